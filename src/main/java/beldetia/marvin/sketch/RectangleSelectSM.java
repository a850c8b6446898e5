/*
 * Plugs the SelectUtil rectangle into the inherited selection mode: a selection is in progress
 * while that rectangle exists, and beginning one starts it at the pointer.
 */
package beldetia.marvin.sketch;

/**
 * Selection mode with a rectangle.
 */
public class RectangleSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = 1L;

    public RectangleSelectSM(MolEditor e) {
        super(e);
    }

    public RectangleSelectSM(RectangleSelectSM so) {
        super(so);
    }

    protected boolean isSelecting() {
        return selectUtil.selRect != null;
    }

    protected void beginSelection() {
        selectUtil.begRS();
    }

    public Object clone() {
        return new RectangleSelectSM(this);
    }
}
