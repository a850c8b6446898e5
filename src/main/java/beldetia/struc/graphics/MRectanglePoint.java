package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A corner (0-3) or edge midpoint (4-7) of a rectangle. Without a rectangle it keeps its own
 * coordinates.
 */
public class MRectanglePoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private MRectangle rect;
    private int pos;

    public MRectanglePoint(MRectangle r, int pos) {
        this(r, pos, 0, 0, 0);
    }

    public MRectanglePoint(MRectangle r, int pos, double x, double y, double z) {
        super(x, y, z);
        this.rect = r;
        this.pos = pos;
    }

    public Object clone() {
        // The clone keeps the same rectangle, so it still follows that rectangle's corners.
        return new MRectanglePoint(rect, pos, x, y, z);
    }

    public MRectangle getParentRect() {
        return rect;
    }

    public int getPositionInRect() {
        return pos;
    }

    public boolean isFree() {
        // Only an unattached point is free, so MPolyline copies clone it instead of sharing it.
        return rect == null;
    }

    public DPoint3 getLocation() {
        // While attached, the stored coordinates are ignored and the location is computed on every
        // call.
        return rect != null ? rect.getRectPointLocation(pos) : super.getLocation();
    }

    public boolean isChildOf(MObject o) {
        // Null never matches, even for a free point.
        return o != null && o == rect;
    }

    /** A handle of its rectangle, which is the object that the object actions act on. */
    public boolean isInternalSelectable() {
        return true;
    }

    /** A point of another object glued to a rectangle point. */
    public static class Sticky extends MRectanglePoint {
        private static final long serialVersionUID = 1L;

        public Sticky(MRectangle r, int pos) {
            super(r, pos);
        }

        public Object clone() {
            // The clone keeps the rectangle and position, but not the point's own coordinates.
            return new Sticky(getParentRect(), getPositionInRect());
        }

        /** A point of the glued object, not a handle of the rectangle. */
        public boolean isInternalSelectable() {
            return false;
        }
    }
}
