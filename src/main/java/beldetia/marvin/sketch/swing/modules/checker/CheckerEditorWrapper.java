/*
 * Chooses an editor component for each cell value. A checker gets the component of the editor that
 * CheckerEditorInstanceProvider returns for it. A checker result gets the shared result editor's
 * component. Any other value gets a label of its text. getCellEditorValue hands back the same
 * object that was being edited, so the cell keeps that object.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor of the checker table: a checker is edited by the editor its descriptor
 * names, a result by the result editor.
 */
public class CheckerEditorWrapper extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    /**
     * One result editor is reused for all result cells.
     */
    private final DefaultCheckerResultEditor resultEditor = new DefaultCheckerResultEditor();
    private Object value;
    private JComponent component;

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        this.value = value;
        if (value instanceof StructureChecker) {
            StructureChecker checker = (StructureChecker) value;
            component = CheckerEditorInstanceProvider.getEditor(checker).getEditorComponent(checker);
        } else if (value instanceof StructureCheckerResult) {
            component = resultEditor.getEditorComponent((StructureCheckerResult) value);
        } else {
            // String.valueOf shows a null value as "null".
            component = new JLabel(String.valueOf(value));
        }
        return component;
    }

    public Object getCellEditorValue() {
        return value;
    }

    /** The height the editor needs, 120 before it was shown. */
    public int getPreferredHeight() {
        // Measures the component made by the last getTableCellEditorComponent call, which may
        // belong to a different row than the one being sized.
        return component != null ? component.getPreferredSize().height : 120;
    }
}
