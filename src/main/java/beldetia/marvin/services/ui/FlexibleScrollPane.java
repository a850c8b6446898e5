package beldetia.marvin.services.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A ScrollPane-like container, which is only scrolling in one dimension, otherwise its size changes to the rendered component.
 *
 */
public class FlexibleScrollPane extends JScrollPane {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    
    public static final int SCROLLBAR_SIZE = 16;

    private int flexibility;
    private Component viewPortView;

    /**
     * Create a new flexible ScrollPane container for a specific component.
     * @param flexibility Either {@link #HORIZONTAL} or {@link #VERTICAL}. When using {@link #VERTICAL}
     *                    the container follows the height of the component and scrolls horizontally,
     *                    when using {@link #HORIZONTAL} it follows the width and scrolls vertically.
     * @param viewPort View of the container.
     */
    public FlexibleScrollPane(int flexibility, Component viewPort) {
        // The scroll bar is switched off on the axis the pane follows and kept on the other axis.
        super(flexibility == VERTICAL ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
                , flexibility == HORIZONTAL ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        if(!(flexibility == HORIZONTAL || flexibility == VERTICAL) || viewport == null) {
            throw new IllegalArgumentException();
        }
        this.flexibility = flexibility;
        setViewportView(viewPort);
        // Wheel events are sent on to the parent, so scrolling over this pane moves the enclosing
        // container.
        addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Pass the wheel event through to the parent.
                FlexibleScrollPane.this.getParent().dispatchEvent(
                    SwingUtilities.convertMouseEvent(FlexibleScrollPane.this, e,
                        FlexibleScrollPane.this.getParent()));
            }
        });
    }

    @Override
    public void setViewportView(Component view) {

        // A null view is rejected so that resize always has a component to measure.
        if(view == null) {
            throw new IllegalArgumentException();
        }
        viewPortView = view;
        super.setViewportView(view);

        resize();
    }

    private Component getViewPortView() {
        return viewPortView;
    }

    /**
     * Recalculate container size to reflect the component size.
     */
    public void resize() {
        if(getViewPortView() == null || getViewPortView().getPreferredSize() == null) {
            // no view yet. don't try to calculate.
            return;
        }
        Dimension current = getViewPortView().getPreferredSize();
        // The followed dimension takes the view's preferred size and the other drops to zero. Both
        // add SCROLLBAR_SIZE. For example, VERTICAL with a view of 200x300 gives 16x316.
        int height = (flexibility == FlexibleScrollPane.HORIZONTAL ? 0 : current.height) + SCROLLBAR_SIZE;
        int width = (flexibility == FlexibleScrollPane.VERTICAL ? 0 : current.width)  + SCROLLBAR_SIZE;
        Dimension dim = new Dimension(width, height);
        setMinimumSize(dim);
        setPreferredSize(dim);
        repaint();
        validate();
    }
    
}
