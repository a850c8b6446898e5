/*
 * Edits a property by choosing from a fixed list of strings in a combo box, and renders the stored
 * value as plain text. A value is valid only when it equals one of the listed strings exactly, so
 * a value outside the list, or null, is invalid.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Edits a property that takes one of a few values, with a combo box.
 */
public class ChoiceAtomPropertyEditor extends DefaultCellEditor
        implements TableCellRenderer, PropertyValidationSupport {

    private static final long serialVersionUID = 1L;

    /**
     * This is the array given to the constructor, kept so isValid can compare against the allowed
     * strings.
     */
    private final String[] values;
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

    public ChoiceAtomPropertyEditor(String[] values) {
        super(new JComboBox(values));
        this.values = values;
    }

    public boolean isValid() {
        Object v = getCellEditorValue();
        for (String s : values) {
            // The list string is on the left, so a null editor value gives false instead of
            // throwing.
            if (s.equals(v)) {
                return true;
            }
        }
        return false;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
