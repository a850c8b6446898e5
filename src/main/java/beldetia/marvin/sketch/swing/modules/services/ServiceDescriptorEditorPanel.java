/*
 * Edits a service descriptor in a panel with a kind chooser at the top, that kind's editor in the
 * middle and the accept and cancel buttons below. The kinds are the descriptor classes the
 * provider supports, kept in types at the same index as their names in the combo. setDescriptor
 * either edits a given descriptor with the combo disabled, or makes a new one of the first kind
 * with the combo enabled so that another kind can be chosen. showEditor swaps in the provider's
 * editor for the descriptor's class and moves the validity listener to it, so accept is enabled
 * only while that editor reports the descriptor valid.
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.XMLBasedServiceDescriptorEditorProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits one service descriptor with the editor configured for its kind. A new descriptor starts
 * with the choice of its kind. Accept is enabled while the editor finds the descriptor valid.
 */
public class ServiceDescriptorEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final XMLBasedServiceDescriptorEditorProvider provider =
        new XMLBasedServiceDescriptorEditorProvider();
    private final Action acceptAction;
    private final JPanel editorHolder = new JPanel(new BorderLayout());
    private final JComboBox typeCombo = new JComboBox();
    /**
     * Entry i is the class of item i in typeCombo.
     */
    private final List<Class<ServiceDescriptor>> types = new ArrayList<Class<ServiceDescriptor>>();
    private ServiceDescriptorEditor<ServiceDescriptor> editor;

    /**
     * Reacts only to validity changes, and only of the editor it is attached to; showEditor moves
     * it from editor to editor.
     */
    private final PropertyChangeListener validListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (ServiceDescriptorEditor.PROPERTY_KEY_VALID.equals(evt.getPropertyName())) {
                acceptAction.setEnabled(editor != null && editor.isValid());
            }
        }
    };

    public ServiceDescriptorEditorPanel(Action acceptAction, Action cancelAction) {
        super(new BorderLayout(0, 4));
        this.acceptAction = acceptAction;
        for (Class<ServiceDescriptor> c : provider.getSupportedDescriptors()) {
            types.add(c);
            String name = c.getSimpleName();
            try {
                // A descriptor is made only to ask it for its name; a class that cannot be made
                // keeps its simple class name.
                name = newDescriptor(c).getSimpleName();
            } catch (IllegalArgumentException e) {
                // the class name then
            }
            typeCombo.addItem(name);
        }
        typeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int i = typeCombo.getSelectedIndex();
                // Acts only while the combo is enabled, that is while a new descriptor is being
                // made; each choice starts a fresh descriptor of that kind, dropping whatever had
                // been entered.
                if (i >= 0 && typeCombo.isEnabled()) {
                    showEditor(newDescriptor(types.get(i)));
                }
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Service type:"));
        top.add(typeCombo);
        add(top, BorderLayout.NORTH);
        add(editorHolder, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(acceptAction));
        buttons.add(new JButton(cancelAction));
        add(buttons, BorderLayout.SOUTH);
    }

    private static ServiceDescriptor newDescriptor(Class<ServiceDescriptor> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure of the no-argument constructor or of reflection becomes an
            // IllegalArgumentException that names the class.
            throw new IllegalArgumentException("Cannot make a " + c.getName(), e);
        }
    }

    /**
     * Edits the descriptor; null starts a new one of the first kind.
     * @throws IllegalArgumentException if there is no editor for the descriptor's kind
     */
    public void setDescriptor(ServiceDescriptor descriptor) {
        // An existing descriptor keeps its kind: the combo is disabled, and its listener ignores
        // selections while disabled.
        typeCombo.setEnabled(descriptor == null);
        if (descriptor == null) {
            if (types.isEmpty()) {
                throw new IllegalArgumentException("No service types are configured");
            }
            typeCombo.setSelectedIndex(0);
            descriptor = newDescriptor(types.get(0));
        }
        showEditor(descriptor);
    }

    @SuppressWarnings("unchecked")
    private void showEditor(ServiceDescriptor descriptor) {
        ServiceDescriptorEditor<ServiceDescriptor> e = (ServiceDescriptorEditor<ServiceDescriptor>)
            provider.getEditor(descriptor.getClass());
        // Thrown before any state changes, so the previous editor stays shown and bound.
        if (e == null) {
            throw new IllegalArgumentException("No editor for " + descriptor.getClass().getName());
        }
        if (editor != null) {
            // Removed first so the old editor's validity changes can no longer enable or disable
            // accept.
            editor.getPropertyChangeSupport().removePropertyChangeListener(validListener);
        }
        editor = e;
        editor.setDescriptor(descriptor);
        editor.getPropertyChangeSupport().addPropertyChangeListener(validListener);
        // Set at once, because the listener only reports later changes.
        acceptAction.setEnabled(editor.isValid());
        editorHolder.removeAll();
        editorHolder.add(editor.getEditor(), BorderLayout.CENTER);
        // Needed after removeAll and add so the holder lays out and paints the new editor.
        revalidate();
        repaint();
    }

    /**
     * The edited descriptor, or null when nothing is edited.
     */
    public ServiceDescriptor getDescriptor() {
        return editor != null ? editor.getDescriptor() : null;
    }
}
