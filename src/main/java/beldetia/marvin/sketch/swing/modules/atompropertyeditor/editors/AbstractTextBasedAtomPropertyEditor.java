/*
 * Serves as both the text field cell editor and the cell renderer of a property value, with
 * validity decided by the subclass's isValid(String). Editing cannot stop while the text is
 * invalid, so the table keeps the field open. The renderer paints an invalid non-null value red
 * and leaves null values in the table's foreground colour.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Edits a property value as text; an invalid text is shown red and cannot be accepted.
 */
public abstract class AbstractTextBasedAtomPropertyEditor extends DefaultCellEditor
        implements TableCellRenderer, PropertyValidationSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Cells are rendered through this separate label, not through the editor's text field.
     */
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

    public AbstractTextBasedAtomPropertyEditor() {
        super(new JTextField());
    }

    /** Whether the text is a valid value. */
    protected abstract boolean isValid(String value);

    /**
     * For an editor built on a JTextField, getCellEditorValue returns the field's text, so the
     * cast to String holds here.
     */
    public boolean isValid() {
        return isValid((String) getCellEditorValue());
    }

    public boolean stopCellEditing() {
        // Validity is checked first and short-circuits, so an invalid text leaves the editor open
        // and super never commits the value.
        return isValid() && super.stopCellEditing();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel l = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Null counts as valid, so empty cells are not painted red. The foreground is set on every
        // call because the same label is reused for all cells.
        l.setForeground(value == null || isValid(value.toString()) ? table.getForeground() : Color.RED);
        return l;
    }
}
