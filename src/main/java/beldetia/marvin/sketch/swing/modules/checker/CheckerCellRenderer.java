/*
 * Renders StructureChecker items in tables and lists using one reused label. The icon, name and
 * enabled state come from the checker. The tool tip is its description plus any text a subclass
 * adds. Any other value is shown as its string, with no icon or tool tip. Both renderer entry
 * points go through render and differ only in where the normal and selection backgrounds come
 * from.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a checker in a table or list: its icon and name, with its description as tool tip.
 */
public class CheckerCellRenderer extends JLabel implements TableCellRenderer, ListCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * When false, checkers get no tool tip at all and getToolTipForItem is not called.
     */
    private final boolean showTooltip;

    public CheckerCellRenderer() {
        this(true);
    }

    public CheckerCellRenderer(boolean showTooltip) {
        this.showTooltip = showTooltip;
        // Made opaque so the background set for selection is actually painted; a JLabel is not
        // opaque by default.
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    /**
     * The tool tip of the checker; subclasses may add to it.
     */
    protected String getToolTipForItem(StructureChecker checker) {
        return getToolTip(checker, null);
    }

    /**
     * The checker's description, followed by the extra text if there is one.
     */
    protected String getToolTip(StructureChecker checker, String extra) {
        String d = checker.getDescriptor().getDescription();
        // Example: description "Finds X" with extra "(strict)" gives "Finds X (strict)". A null or
        // empty extra gives the description alone.
        return extra == null || extra.length() == 0 ? d : d + " " + extra;
    }

    private Component render(Object value, boolean selected, Color bg, Color selBg) {
        if (value instanceof StructureChecker) {
            StructureChecker checker = (StructureChecker) value;
            setIcon(checker.getDescriptor().getIcon());
            setText(checker.getDescriptor().getName());
            // Unavailable checkers are drawn disabled.
            setEnabled(checker.isAvailable());
            setToolTipText(showTooltip ? getToolTipForItem(checker) : null);
        } else {
            // Every property is reset here because the same label serves every cell; otherwise the
            // icon or tool tip from a checker row would stay on later rows.
            setIcon(null);
            setText(value != null ? value.toString() : "");
            setToolTipText(null);
        }
        // Only the background follows the selection; the foreground is left as it is.
        setBackground(selected ? selBg : bg);
        return this;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        return render(value, isSelected, table.getBackground(), table.getSelectionBackground());
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        return render(value, isSelected, list.getBackground(), list.getSelectionBackground());
    }
}
