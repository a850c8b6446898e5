/*
 * Lays out components left to right with 4-pixel gaps and reports a preferred width equal to the
 * scroll pane's viewport, so the rows wrap there and only the height grows as components are
 * added.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * Flow layout for a panel in a scroll pane: the rows wrap at the width of the scroll pane's view,
 * so the panel grows downwards only.
 */
public class FlowScrollLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    private final JScrollPane scrollPane;

    public FlowScrollLayout(JScrollPane scrollPane) {
        super(FlowLayout.LEFT, 4, 4);
        this.scrollPane = scrollPane;
    }

    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            // Before the viewport has a width, plain FlowLayout sizing is used.
            int width = scrollPane.getViewport().getWidth();
            if (width <= 0) {
                return super.preferredLayoutSize(target);
            }
            Insets in = target.getInsets();
            // Example: viewport 200, no insets and gap 4 give maxWidth 192; components 90 wide
            // fill rows of two (x goes to 94, then 188), and the third wraps.
            int maxWidth = width - in.left - in.right - getHgap() * 2;
            int x = 0, rowHeight = 0, height = in.top + in.bottom + getVgap();
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // The x > 0 test puts a component wider than maxWidth alone on its row instead of
                // starting an empty row.
                if (x > 0 && x + d.width > maxWidth) {
                    height += rowHeight + getVgap();
                    x = 0;
                    rowHeight = 0;
                }
                x += d.width + getHgap();
                rowHeight = Math.max(rowHeight, d.height);
            }
            // With 30-pixel rows, the two rows of the example give 4 + 34 + 34 = 72.
            height += rowHeight + getVgap();
            return new Dimension(width, height);
        }
    }
}
