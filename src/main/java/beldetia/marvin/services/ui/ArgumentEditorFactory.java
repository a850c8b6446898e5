/*
 * Builds Swing table editors for lists of ServiceArgument objects and returns them through the
 * ServiceArgumentEditor interface. ArgumentTable lets the user pick a type, name, evaluation mode
 * and value for each row. It rebuilds the row's argument object whenever a cell other than the
 * value cell finishes editing, and can keep a trailing blank row for adding arguments.
 * SimpleArgumentTable shows a fixed list in which only constant values can be edited. In both
 * tables the value column holds the argument instances, so getServiceArguments and
 * hasValidArguments read whatever setServiceArguments and later edits left in the model.
 */
package beldetia.marvin.services.ui;

import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.sketch.swing.modules.services.SketchBasedDocumentArgument;
import beldetia.marvin.sketch.swing.modules.services.SketchBasedMoleculeArgument;
import beldetia.marvin.sketch.swing.modules.services.SketchBasedSelectionArgument;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Factory methods to create service argument editors in various ways.
 *
 */
public class ArgumentEditorFactory {
    
    /**
     * Enum of the available argument types and their respective service argument instantiation to
     * be used in the editor tables.
     * 
     *
     */
    private static enum EvaluationType {
        /**
         * Each constant is a way an argument gets its value; getCellEditor offers only the ones
         * that fit the row's type, and the combo shows their toString text.
         */
        ACTIVE_DOCUMENT,
        ACTIVE_MOLECULE,
        ACTIVE_SELECTION,
        CHEMICAL_TERMS,
        MOLECULE_FORMAT,
        MANUAL;
        
        @Override
        public String toString() {
            // The display text comes from the constant name, e.g. ACTIVE_DOCUMENT becomes "ACTIVE
            // DOCUMENT" after the replacement and then "Active document"; the escaped space in the
            // replacement string yields a plain space.
            String base = super.toString();
            //replace underscore with spaces
            base = base.replaceAll("_", "\\ ");
            //capitalize the first char, put the rest to lower
            base = base.substring(0, 1).toUpperCase() + base.substring(1).toLowerCase();
            return base;
        }
    }
    
    /**
     * Editable table of {@link ServiceArgument} instances.
     * 
     *
     */
    private static class ArgumentTable extends JTable implements ServiceArgumentEditor {

        /**
         * These indices must match the order of the header names passed to the model in the
         * constructor.
         */
        private static final int CLASS_COL_INDEX = 0;
        private static final int NAME_COL_INDEX = 1;
        private static final int EVAL_COL_INDEX = 2;
        private static final int VALUE_COL_INDEX = 3;

        /**
         * A single combo editor is shared by every row of the evaluation column; getCellEditor
         * refills its items for the row being edited.
         */
        private final TableCellEditor evaluationEditor = new DefaultCellEditor(new JComboBox());
        /**
         * When true, the type column is editable, the table keeps an empty row at the bottom for
         * new arguments, and validation skips that last row.
         */
        private final boolean allowNewRow;
        
        private ArgumentTable(boolean allowNewRow, Set<Class<?>> supportedClasses) {
            // The model starts with one blank row when new rows are allowed, otherwise with none.
            super(new DefaultTableModel(new Object[]{"Type", "Name", "Evaluation", "Value"}, allowNewRow ? 1 : 0));
            final JComboBox classEditorCombo = new JComboBox<>();
            // Class entries are shown by simple name in black; any other entry, such as the remove
            // marker, keeps its default text in gray.
            classEditorCombo.setRenderer(new DefaultListCellRenderer() {

                @Override
                @SuppressWarnings("rawtypes")
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if(value instanceof Class) {
                        label.setForeground(Color.BLACK);
                        label.setText(((Class)value).getSimpleName());
                    }
                    else {
                        label.setForeground(Color.GRAY);
                    }

                    return label;
                }
            });
            final JTextField nameEditorText = new JTextField();
            // Every change to the name text is pushed at once into the argument of the row being
            // edited, so the name stays current before editingStopped runs.
            nameEditorText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    // getEditingRow is -1 when no cell is being edited; the property change is
                    // still fired in that case.
                    if(getEditingRow() != -1 && getValueAt(getEditingRow(), VALUE_COL_INDEX) instanceof ServiceArgument) {
                        ((ServiceArgument) getValueAt(getEditingRow(), VALUE_COL_INDEX)).setName(nameEditorText.getText());
                    }
                    firePropertyChange("serviceArgument", false, true);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });

            // The evaluation column gets no editor here; getCellEditor supplies the shared combo
            // for it.
            getColumnModel().getColumn(CLASS_COL_INDEX).setCellEditor(new DefaultCellEditor(classEditorCombo));
            getColumnModel().getColumn(NAME_COL_INDEX).setCellEditor(new DefaultCellEditor(nameEditorText));
            getColumnModel().getColumn(VALUE_COL_INDEX).setCellEditor(new ServiceArgumentTableCellSupport());

            // Column 0 is the type column; a null type shows the gray "<Select Type>" prompt, and
            // any other non-Class value keeps its default text.
            getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                    label.setForeground(Color.BLACK);

                    if(value instanceof Class) {
                        label.setText(((Class) value).getSimpleName());
                    }
                    else if(value == null) {
                        label.setForeground(Color.GRAY);
                        label.setText("<Select Type>");
                    }
                    return label;
                }
            });
            // The same support class renders and edits the value column, with separate instances
            // for the two roles.
            getColumnModel().getColumn(VALUE_COL_INDEX).setCellRenderer(new ServiceArgumentTableCellSupport());

            this.allowNewRow = allowNewRow;
            if (allowNewRow) {
                // The combo is filled only when new rows are allowed, since otherwise
                // getCellEditor makes the type column read-only; items follow the set's iteration
                // order.
                for(Class<?> supportedClass: supportedClasses) {
                    classEditorCombo.addItem(supportedClass);
                }


                final String REMOVE_ITEM = "<Remove Argument>";
                // The remove marker always comes after all supported types.
                classEditorCombo.addItem(REMOVE_ITEM);
                classEditorCombo.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Only selecting the remove marker reacts; deselection events and choosing
                        // a real type are ignored.
                        if(e.getStateChange() == ItemEvent.SELECTED && REMOVE_ITEM.equals(e.getItem())) {
                            if(JOptionPane.showConfirmDialog(ArgumentTable.this, "Do you want to remove this argument?", "Remove argument", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                // The row is captured before editing is cancelled, because
                                // cancelling resets the editing row to -1.
                                final int row = getEditingRow();
                                if (getCellEditor() != null) {
                                    // Cancelling stops the marker string from being committed as
                                    // the row's type.
                                    getCellEditor().cancelCellEditing();
                                }
                                // Removal is deferred until the combo's event handling has
                                // finished.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(row != -1) {
                                            // With more than one row the row is removed; otherwise
                                            // the selected row's cells are set to null so the
                                            // table keeps a row.
                                            if(getRowCount() > 1) {
                                                ((DefaultTableModel) getModel()).removeRow(row);
                                            }
                                            else {
                                                for (int i = 0; i < getColumnCount(); i++) {
                                                    setValueAt(null, getSelectedRow(), i);
                                                }
                                            }
                                        }
                                    }
                                });
                                
                            }
                            else {
                                // On "No" the edit is cancelled so the previous type remains.
                                if (getCellEditor() != null) {
                                    getCellEditor().cancelCellEditing();
                                }
                            }
                        }
                    }
                });
            }
            getTableHeader().setReorderingAllowed(false);

            
        }

        /**
         * A finished edit of the type, name or evaluation cell replaces the row's argument with a
         * new one built from those cells. Edits of the value cell keep the existing instance.
         */
        @Override
        public void editingStopped(ChangeEvent e) {
            //make sure, that the service argument instances does not change when editing the value column
            if(getEditingColumn() != VALUE_COL_INDEX) {
                // The row is read before super.editingStopped, which clears the editing row.
                int row = getEditingRow();
                super.editingStopped(e);

                // If the type or evaluation is still missing, argument stays null and the value
                // cell is cleared below.
                ServiceArgument<?> argument = null;
                if(getValueAt(row, CLASS_COL_INDEX) instanceof Class
                        && getValueAt(row, EVAL_COL_INDEX) instanceof EvaluationType) {
                    Class<?> argumentClass = (Class<?>) getValueAt(row, CLASS_COL_INDEX);
                    // The old argument's value is carried over as text, e.g. an Integer argument
                    // holding 5 with MANUAL evaluation is rebuilt by createConstantFromString("5",
                    // Integer.class). With no prior argument the text is empty.
                    String value = getValueAt(row, VALUE_COL_INDEX) instanceof ServiceArgument ? String.valueOf(((ServiceArgument) getValueAt(row, VALUE_COL_INDEX)).getValue()) : "";
                    switch ((EvaluationType) getValueAt(row, EVAL_COL_INDEX)) {
                        case MANUAL:
                            argument = ServiceArgument.createConstantFromString(value, argumentClass);
                            break;
                        case CHEMICAL_TERMS:
                            if (getValueAt(row, VALUE_COL_INDEX) instanceof ChemicalTermsArgument) {
                                // A chemical terms argument keeps its expression instead of its
                                // value text.
                                value = ((ChemicalTermsArgument) getValueAt(row, VALUE_COL_INDEX)).getExpression();
                            }
                            argument = new ChemicalTermsArgument<>(value);
                            ((ChemicalTermsArgument) argument).setType(argumentClass);
                            break;
                        case MOLECULE_FORMAT:
                            // The expression is reused only if the row already held an exporter
                            // argument; otherwise a default one is created.
                            if (getValueAt(row, VALUE_COL_INDEX) instanceof MoleculeExporterArgument) {
                                value = ((MoleculeExporterArgument) getValueAt(row, VALUE_COL_INDEX)).getExpression();
                                argument = new MoleculeExporterArgument(value);
                            } else {
                                argument = new MoleculeExporterArgument();
                            }
                            break;
                        // Sketch-based arguments carry no stored value, so nothing is copied into
                        // them.
                        case ACTIVE_DOCUMENT:
                            argument = new SketchBasedDocumentArgument();
                            break;
                        case ACTIVE_MOLECULE:
                            argument = new SketchBasedMoleculeArgument();
                            break;
                        case ACTIVE_SELECTION:
                            argument = new SketchBasedSelectionArgument();
                            break;
                    }

                    if(argument != null) {
                        // The name is copied from the name column; a null name stays null.
                        Object name = getValueAt(row, NAME_COL_INDEX);
                        argument.setName(name == null ? null : String.valueOf(name));
                    }
                }
                setValueAt(argument, row, VALUE_COL_INDEX);
            }
            else {
                super.editingStopped(e);
            }

            // After any edit, if the last row now has a type, a new blank row is appended, so one
            // empty row stays at the bottom.
            if(allowNewRow && getValueAt(getRowCount()-1, CLASS_COL_INDEX) != null) {
                ((DefaultTableModel) getModel()).insertRow(getRowCount(), new Object[] {null, null, null, null});
            }

        }

        /**
         * Returning null makes JTable refuse to start editing that cell, which is how these rules
         * make cells read-only.
         */
        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            // Types of existing arguments are fixed unless new rows are allowed.
            if(column == CLASS_COL_INDEX && !allowNewRow) {
                return null;
            }
            if(column == EVAL_COL_INDEX) {
                // In an add-row table the evaluation cannot be chosen before a type.
                if(allowNewRow && getValueAt(row, CLASS_COL_INDEX) == null) {
                    return null;
                }
                else {
                    // The combo is refilled for this row's type: Molecule offers chemical terms,
                    // active molecule and active selection; MDocument offers active document;
                    // String adds molecule format before chemical terms and manual; any other type
                    // gets chemical terms and manual.
                    JComboBox combo = (JComboBox) evaluationEditor.getTableCellEditorComponent(this, null, false, row, column);
                    combo.removeAllItems();
                    Object value = getValueAt(row, CLASS_COL_INDEX);
                    if(Molecule.class.equals(value)) {
                        combo.addItem(EvaluationType.CHEMICAL_TERMS);
                        combo.addItem(EvaluationType.ACTIVE_MOLECULE);
                        combo.addItem(EvaluationType.ACTIVE_SELECTION);
                    }
                    else if(MDocument.class.equals(value)){
                        combo.addItem(EvaluationType.ACTIVE_DOCUMENT);
                    }
                    else {
                        if(String.class.equals(value)) {
                            combo.addItem(EvaluationType.MOLECULE_FORMAT);
                        }
                        combo.addItem(EvaluationType.CHEMICAL_TERMS);
                        combo.addItem(EvaluationType.MANUAL);
                    }

                    return evaluationEditor;
                }
            }
            // The value is editable only for manual, chemical terms and molecule format rows;
            // other modes take their value from the sketch, and add-row tables also block rows
            // without an evaluation.
            if(column == VALUE_COL_INDEX
                    &&((allowNewRow && getValueAt(row, EVAL_COL_INDEX) == null)
                    || (getValueAt(row, EVAL_COL_INDEX) != EvaluationType.MANUAL
                    && getValueAt(row, EVAL_COL_INDEX) != EvaluationType.CHEMICAL_TERMS
                    && getValueAt(row, EVAL_COL_INDEX) != EvaluationType.MOLECULE_FORMAT))) {
                return null;
            }
            return super.getCellEditor(row, column);
        }

        
        /**
         * Rows are rebuilt from the list. Each argument's class selects the evaluation mode, and a
         * dynamic argument of an unlisted class leaves it null. Arguments named "Unnamed" are
         * renamed on the passed instance, e.g. the third becomes "arg2".
         */
        @Override
        public void setServiceArguments(List<ServiceArgument<?>> argumentList) {
            ((DefaultTableModel) getModel()).setRowCount(0);
            ((DefaultTableModel) getModel()).setRowCount(argumentList.size());
            
            for(int i=0; i<argumentList.size(); i++) {
                setValueAt(argumentList.get(i).getType(), i, CLASS_COL_INDEX);

                if (argumentList.get(i) instanceof DynamicArgument) {
                    if (argumentList.get(i) instanceof ChemicalTermsArgument) {
                        setValueAt(EvaluationType.CHEMICAL_TERMS, i, EVAL_COL_INDEX);
                    }
                    else if (argumentList.get(i) instanceof SketchBasedDocumentArgument) {
                        setValueAt(EvaluationType.ACTIVE_DOCUMENT, i, EVAL_COL_INDEX);
                    }
                    else if (argumentList.get(i) instanceof MoleculeExporterArgument) {
                        setValueAt(EvaluationType.MOLECULE_FORMAT, i, EVAL_COL_INDEX);
                    }
                    else if (argumentList.get(i) instanceof SketchBasedMoleculeArgument) {
                        setValueAt(EvaluationType.ACTIVE_MOLECULE, i, EVAL_COL_INDEX);
                    }
                    else if (argumentList.get(i) instanceof SketchBasedSelectionArgument) {
                        setValueAt(EvaluationType.ACTIVE_SELECTION, i, EVAL_COL_INDEX);
                    }
                }
                else {
                    setValueAt(EvaluationType.MANUAL, i, EVAL_COL_INDEX);
                }

                if("Unnamed".equals(argumentList.get(i).getName())) {
                    argumentList.get(i).setName("arg" + i);
                }
                setValueAt(argumentList.get(i).getName(), i, NAME_COL_INDEX);

                setValueAt(argumentList.get(i), i, VALUE_COL_INDEX);
            }
            // The row-count check comes first so an empty list never reads row -1; a trailing
            // blank row is then ensured.
            if(allowNewRow && (getRowCount() == 0 || getValueAt(getRowCount()-1, CLASS_COL_INDEX) != null)) {
                ((DefaultTableModel) getModel()).addRow(new Object[] {null, null, null, null});
            }
        }

        /**
         * Collects value-column arguments in row order, skipping rows without one such as the
         * trailing blank row.
         */
        @Override
        public List<ServiceArgument<?>> getServiceArguments() {
            List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();
            for(int i=0;i<getRowCount();i++){
                if(getValueAt(i, VALUE_COL_INDEX) instanceof ServiceArgument) {
                    arguments.add((ServiceArgument<?>) getValueAt(i, VALUE_COL_INDEX));
                }
            }
            return arguments;
        }

        /**
         * Every row except the trailing blank one must hold a valid argument with a non-blank
         * name, and trimmed names must be distinct. For example, two rows named "a" and " a " give
         * a one-element set against two rows, so the result is false.
         */
        @Override
        public boolean hasValidArguments() {
            boolean valid = true;
            int lastRow = getRowCount();
            // With only the blank row present, lastRow is 0, the loop is skipped and the empty set
            // matches, so the result is true.
            if(allowNewRow) {
                lastRow--;
            }

            Set<String> nameSet = new HashSet<String>();
            for(int i=0;i<lastRow && valid;i++) {
                if(getValueAt(i, VALUE_COL_INDEX) instanceof ServiceArgument) {
                    ServiceArgument<?> argument = (ServiceArgument<?>) getValueAt(i, VALUE_COL_INDEX);
                    valid = argument.isValid() && argument.getName() != null && argument.getName().trim().length()>0;
                    if(valid) {
                        nameSet.add(argument.getName().trim());
                    }
                }
                else {
                    valid = false;
                }
            }
            if(valid) {
                valid = nameSet.size() == lastRow;
            }
            return valid;
        }

        @Override
        public Component getEditor() {
            // The table itself is the editing component returned to callers.
            return this;
        }

    }

    /**
     * {@link SimpleArgumentTable} variant of the editor with fixed size arguments but editable
     * values (in table cells).
     * 
     *
     */
    private static class SimpleArgumentTable extends JTable implements ServiceArgumentEditor {

        private static final long serialVersionUID = 7327813364855158581L;
        private static final int NAME_COL_INDEX = 0;
        private static final int VALUE_COL_INDEX = 1;

        /**
         * Holds the same arguments as the rows in the same order; getCellEditor indexes it by row
         * number.
         */
        private final List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();


        /**
         * Dynamic arguments that the support class would render as a text component are shown
         * instead as a label with their placeholder text. The label is made opaque so the
         * decoration's background paints.
         */
        private final TableCellRenderer valueRenderer = new ServiceArgumentTableCellSupport() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(value instanceof DynamicArgument && component instanceof JTextComponent) {
                    component = new JLabel(((DynamicArgument) value).getPlaceholderText());
                    ((JLabel)component).setOpaque(true);
                }
                ServiceArgumentTableCellSupport.decorateComponent(table, component, isSelected, hasFocus);
                return component;
            }
        };

        private final TableCellEditor valueEditor = new ServiceArgumentTableCellSupport();

        private SimpleArgumentTable() {
            // The table has no rows until setServiceArguments fills it.
            super(new DefaultTableModel(new Object[]{"Name", "Value"}, 0));
            
            getColumnModel().getColumn(VALUE_COL_INDEX).setCellRenderer(valueRenderer);
            getColumnModel().getColumn(VALUE_COL_INDEX).setCellEditor(valueEditor);

            getTableHeader().setReorderingAllowed(false);
        }

        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            // Names are read-only, and so are dynamic arguments; only constant values get the
            // value editor.
            if(column == NAME_COL_INDEX) {
                return null;
            }
            else if(arguments.get(row) instanceof DynamicArgument) {
                return null;
            }
            else {
                return super.getCellEditor(row, column);
            }
        }

        @Override
        public void setServiceArguments(List<ServiceArgument<?>> arguments) {
            // The incoming elements are copied into the internal list before the rows are rebuilt,
            // keeping row indices aligned with it.
            this.arguments.clear();
            this.arguments.addAll(arguments);

            ((DefaultTableModel) getModel()).setRowCount(0);
            ((DefaultTableModel) getModel()).setRowCount(arguments.size());
            for(int i=0; i<arguments.size(); i++) {
                setValueAt(arguments.get(i).getName(), i, NAME_COL_INDEX);
                setValueAt(arguments.get(i), i, VALUE_COL_INDEX);
            }
        }

        @Override
        public List<ServiceArgument<?>> getServiceArguments() {
            // Returns the internal list itself, not a copy, holding the instances passed to
            // setServiceArguments.
            return arguments;
        }

        @Override
        public boolean hasValidArguments() {
            // Validity only requires that no value cell is null; argument validity and names are
            // not checked, and an empty table is valid.
            boolean valid = true;

            for(int i=0;i<getRowCount() && valid;i++) {
                if(getValueAt(i, VALUE_COL_INDEX) == null) {
                    valid = false;
                }
            }
            return valid;
        }

        @Override
        public Component getEditor() {
            return this;
        }
    }

    /**
     * Create a new argument editor.
     */
    public static ServiceArgumentEditor createServiceArgumentEditor() {
        // No new rows and an empty class set give a table whose type column is read-only.
        return createServiceArgumentEditor(false, Collections.EMPTY_SET);
    }

    /**
     * With allowNewRow true, supportedClasses become the choices in the type combo, followed by
     * the remove marker.
     */
    public static ServiceArgumentEditor createServiceArgumentEditor(boolean allowNewRow, Set<Class<?>> supportedClasses) {
        ArgumentTable argumentTable = new ArgumentTable(allowNewRow, supportedClasses);
        argumentTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        return argumentTable;
    }

    /**
     * Create a new argument editor based on the arguments.
     */
    public static ServiceArgumentEditor createFillArgumentTable(List<ServiceArgument<?>> arguments) {
        // The table is filled at creation, so its row count is fixed by the given list.
        SimpleArgumentTable argumentTable = new SimpleArgumentTable();
        argumentTable.setServiceArguments(arguments);
        argumentTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        return argumentTable;
    }
}
