/*
 * Swing form that edits a local-service descriptor: text fields for name, class and method, plus
 * an argument table limited to the listed types. Every change in a field, the table model or the
 * table's "serviceArgument" property fires a valid event carrying isValid(). setDescriptor must be
 * called before getDescriptor, which otherwise returns null. getDescriptor commits a cell edit in
 * progress, then writes the fields and the full argument list into that same descriptor object.
 */
package beldetia.marvin.services.local;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor of a {@link LocalServiceDescriptor}: its name, class, method and arguments. Valid when the
 * class is on the class path and has a public method of that name, and the arguments are valid.
 * The fields go into the descriptor when it is asked for (getDescriptor).
 */
public class LocalServiceDescriptorEditor implements ServiceDescriptorEditor<LocalServiceDescriptor> {

    /**
     * The old value fired is always null, so each event reaches listeners even when validity has
     * not changed.
     */
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final JTextField nameField = new JTextField(24);
    private final JTextField classField = new JTextField(24);
    private final JTextField methodField = new JTextField(24);
    private final ServiceArgumentEditor argumentEditor;
    private final JPanel panel = new JPanel(new BorderLayout(0, 6));
    /**
     * Null until setDescriptor; getDescriptor writes into this object itself rather than into a
     * copy.
     */
    private LocalServiceDescriptor descriptor;

    public LocalServiceDescriptorEditor() {
        // LinkedHashSet keeps the types in the listed order while dropping duplicates.
        Set<Class<?>> types = new LinkedHashSet<Class<?>>(Arrays.<Class<?>>asList(String.class, Integer.class,
            Long.class, Float.class, Double.class, Boolean.class, Molecule.class, MDocument.class));
        argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(true, types);
        JPanel form = new JPanel(new GridBagLayout());
        String[] labels = {"Name:", "Class:", "Method:"};
        JTextField[] fields = {nameField, classField, methodField};
        // Each row puts its label at the left and its field in column 1, where weightx 1 gives the
        // field all spare width.
        for (int i = 0; i < labels.length; i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 0, 2, 6);
            form.add(new JLabel(labels[i]), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(fields[i], c);
        }
        // One listener shared by all three fields, so each keystroke re-checks validity, including
        // a class lookup.
        DocumentListener changes = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireValid();
            }

            public void removeUpdate(DocumentEvent e) {
                fireValid();
            }

            public void changedUpdate(DocumentEvent e) {
                fireValid();
            }
        };
        nameField.getDocument().addDocumentListener(changes);
        classField.getDocument().addDocumentListener(changes);
        methodField.getDocument().addDocumentListener(changes);
        Component table = argumentEditor.getEditor();
        // Argument edits raise valid events only when the editor component is a JTable.
        if (table instanceof JTable) {
            ((JTable) table).getModel().addTableModelListener(e -> fireValid());
            table.addPropertyChangeListener("serviceArgument", e -> fireValid());
        }
        JPanel args = new JPanel(new BorderLayout());
        args.setBorder(BorderFactory.createTitledBorder("Arguments"));
        args.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(form, BorderLayout.NORTH);
        panel.add(args, BorderLayout.CENTER);
    }

    private void fireValid() {
        support.firePropertyChange(PROPERTY_KEY_VALID, null, Boolean.valueOf(isValid()));
    }

    public JComponent getEditor() {
        return panel;
    }

    /** The descriptor with the edited fields and arguments. */
    public LocalServiceDescriptor getDescriptor() {
        // Without a prior setDescriptor there is no object to fill.
        if (descriptor == null) {
            return null;
        }
        Component table = argumentEditor.getEditor();
        // Commits a cell still being edited so its value is part of getServiceArguments below and
        // is not lost.
        if (table instanceof JTable && ((JTable) table).getCellEditor() != null) {
            ((JTable) table).getCellEditor().stopCellEditing();
        }
        descriptor.setName(nameField.getText().trim());
        descriptor.setClassName(classField.getText().trim());
        descriptor.setMethodName(methodField.getText().trim());
        // Empties the descriptor's arguments and re-adds the editor's in order, so repeated calls
        // leave exactly the table's arguments and no duplicates.
        while (descriptor.getArgumentCount() > 0) {
            descriptor.removeArgument(0);
        }
        for (ServiceArgument<?> a : argumentEditor.getServiceArguments()) {
            descriptor.addArgument(a);
        }
        return descriptor;
    }

    public void setDescriptor(LocalServiceDescriptor descriptor) {
        this.descriptor = descriptor;
        // Both "Unnamed" and null show an empty field, which keeps isValid false until a name is
        // typed.
        nameField.setText("Unnamed".equals(descriptor.getName()) || descriptor.getName() == null ? "" : descriptor.getName());
        classField.setText(descriptor.getClassName() == null ? "" : descriptor.getClassName());
        methodField.setText(descriptor.getMethodName() == null ? "" : descriptor.getMethodName());
        // setText already fires the document listeners; the fireValid below reports the state
        // after all fields and arguments are in place.
        argumentEditor.setServiceArguments(descriptor.getArguments());
        fireValid();
    }

    public boolean isValid() {
        if (nameField.getText().trim().length() == 0 || !argumentEditor.hasValidArguments()) {
            return false;
        }
        try {
            // initialize is false, so looking up the class while typing doesn't run its static
            // initializers; this class's loader is used.
            Class<?> c = Class.forName(classField.getText().trim(), false, getClass().getClassLoader());
            // getMethods includes inherited public methods; only the name is compared, so any
            // overload with any parameter list makes the form valid.
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodField.getText().trim())) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not on the class path
        }
        return false;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return support;
    }
}
