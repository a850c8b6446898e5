/*
 * Represents a point halfway along one segment of a polyline that follows the line as its points
 * move. With no line it behaves as an ordinary point with stored coordinates. The Sticky subclass
 * marks such points when they belong to another object.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * The midpoint of segment pos (from point pos to point pos+1) of a polyline. Without a line it
 * keeps its own coordinates.
 */
public class MMidPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private MPolyline line;
    private int pos;

    public MMidPoint(MPolyline l, int pos) {
        this(l, pos, 0, 0, 0);
    }

    public MMidPoint(MPolyline l, int pos, double x, double y, double z) {
        super(x, y, z);
        this.line = l;
        this.pos = pos;
    }

    public Object clone() {
        return new MMidPoint(line, pos, x, y, z);
    }

    public MPolyline getParentLine() {
        return line;
    }

    public int getPositionInPolyline() {
        return pos;
    }

    public boolean isFree() {
        return line == null;
    }

    public DPoint3 getLocation() {
        if (line == null || line.getPointCount() == 0) {
            return super.getLocation();
        }
        int n = line.getPointCount();
        // The index wraps modulo the point count, so the segment after the last point closes back
        // to the first: with 3 points, pos 2 averages points 2 and 0.
        DPoint3 a = line.getPoint(pos % n).getLocation();
        DPoint3 b = line.getPoint((pos + 1) % n).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    public boolean isChildOf(MObject o) {
        // Compares by identity with the parent line, so null is never a parent.
        return o != null && o == line;
    }

    /** A point of another object glued to a line midpoint. */
    public static class Sticky extends MMidPoint {
        private static final long serialVersionUID = 1L;

        public Sticky(MPolyline l, int pos) {
            super(l, pos);
        }

        public Object clone() {
            return new Sticky(getParentLine(), getPositionInPolyline());
        }
    }
}
