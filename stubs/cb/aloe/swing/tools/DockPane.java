// Stand-in for cb.aloe.swing.tools.DockPane of the Aloe Swing tools (served by no registry): a panel that holds
// one content component in its centre and named toolbars docked on its top, left, bottom or right side, which
// can be docked and hidden by name.
package cb.aloe.swing.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class DockPane extends JPanel {

    private final Map<String, JToolBar> toolBars = new LinkedHashMap<>();
    private final Map<String, Integer> positions = new LinkedHashMap<>();
    private final int defaultPosition;
    private final JPanel top = new JPanel(new WrapLayout());
    private final JPanel bottom = new JPanel(new WrapLayout());
    private final JPanel left = new JPanel();
    private final JPanel right = new JPanel();
    private Component content;

    /**
     * @param position side where toolbars are docked by default: SwingConstants.TOP (1), LEFT (2),
     *                 BOTTOM (3) or RIGHT (4)
     * @param hgap horizontal gap between the content and the side toolbars
     * @param vgap vertical gap between the content and the top/bottom toolbars
     * @param border empty border width around the pane
     */
    public DockPane(int position, int hgap, int vgap, int border) {
        super(new BorderLayout(hgap, vgap));
        defaultPosition = position;
        left.setLayout(new BoxLayout(left, BoxLayout.X_AXIS));
        right.setLayout(new BoxLayout(right, BoxLayout.X_AXIS));
        add(top, BorderLayout.NORTH);
        add(bottom, BorderLayout.SOUTH);
        add(left, BorderLayout.WEST);
        add(right, BorderLayout.EAST);
        if (border > 0) {
            setBorder(javax.swing.BorderFactory.createEmptyBorder(border, border, border, border));
        }
    }

    /** Sets the component shown in the centre. */
    public void setContent(Component c) {
        if (content != null) {
            remove(content);
        }
        content = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    /** Adds a named toolbar, docked on the default side. */
    public void addToolBar(String name, JToolBar toolBar) {
        addToolBar(name, toolBar, defaultPosition);
    }

    /** Adds a named toolbar, docked on the given side (SwingConstants.TOP, LEFT, BOTTOM or RIGHT). */
    public void addToolBar(String name, JToolBar toolBar, int position) {
        hideToolBar(name);
        toolBars.put(name, toolBar);
        positions.put(name, position);
        dockToolBar(name);
    }

    public JToolBar getToolBar(String name) {
        return toolBars.get(name);
    }

    public String[] getToolBarNames() {
        return toolBars.keySet().toArray(new String[0]);
    }

    public boolean isToolBarVisible(String name) {
        JToolBar tb = toolBars.get(name);
        return tb != null && tb.getParent() != null && tb.isVisible();
    }

    /** Docks the named toolbar on its side and shows it. */
    public void dockToolBar(String name) {
        JToolBar tb = toolBars.get(name);
        if (tb == null) {
            return;
        }
        JPanel side = side(positions.get(name));
        if (tb.getParent() != side) {
            if (tb.getParent() != null) {
                tb.getParent().remove(tb);
            }
            tb.setOrientation(side == left || side == right ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
            side.add(tb);
        }
        tb.setVisible(true);
        revalidate();
        repaint();
    }

    /** Removes the named toolbar from its side. */
    public void hideToolBar(String name) {
        JToolBar tb = toolBars.get(name);
        if (tb != null && tb.getParent() != null) {
            tb.getParent().remove(tb);
            revalidate();
            repaint();
        }
    }

    /** A left-aligned flow whose preferred height counts the rows wrapped at the width of the pane. */
    private static final class WrapLayout extends FlowLayout {
        WrapLayout() {
            super(FlowLayout.LEFT, 0, 0);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            Dimension one = super.preferredLayoutSize(target);
            Container pane = target.getParent();
            int width = pane == null ? 0 : pane.getWidth() - pane.getInsets().left - pane.getInsets().right;
            if (width <= 0 || one.width <= width) {
                return one;
            }
            int x = 0;
            int rowHeight = 0;
            int height = 0;
            for (Component c : target.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();
                    if (x > 0 && x + d.width > width) {
                        height += rowHeight;
                        x = 0;
                        rowHeight = 0;
                    }
                    x += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
            Insets in = target.getInsets();
            return new Dimension(width, height + rowHeight + in.top + in.bottom);
        }
    }

    private JPanel side(int position) {
        switch (position) {
        case SwingConstants.LEFT: return left;
        case SwingConstants.BOTTOM: return bottom;
        case SwingConstants.RIGHT: return right;
        default: return top;
        }
    }
}
