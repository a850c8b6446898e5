/*
 * Renders checker results in a table as a reused opaque label. It shows the description with the
 * icon of the checker that reported the result, or no icon when the result has no source. Other
 * values show as their string. Every call resets icon, text and background, so no earlier row's
 * data stays on the label.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a problem found by a checker: the checker's icon and the problem's description.
 */
public class ResultCellRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public ResultCellRenderer() {
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (value instanceof StructureCheckerResult) {
            StructureCheckerResult r = (StructureCheckerResult) value;
            // getSource may be null, so it is checked before its descriptor is asked for.
            setIcon(r.getSource() != null ? r.getSource().getDescriptor().getIcon() : null);
            setText(r.getDescription());
        } else {
            setIcon(null);
            setText(value != null ? value.toString() : "");
        }
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
