package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A line through points; with arrow heads at its ends it is an arrow. Two-point lines can be drawn
 * as circular arcs (arc angle in degrees).
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;

    /** End indexes for the arrow properties: the first point is the tail, the last the head. */
    public static final int TAIL = 0;
    public static final int HEAD = 1;

    /** Polyline flag: the last point is joined to the first one. */
    public static final int CLOSED_FLAG = 1;

    /** Arrow flags: only one half of the head is drawn, or the head points backward. */
    public static final int ARROW_HALF_LEFT = 1;
    public static final int ARROW_HALF_RIGHT = 2;
    public static final int ARROW_HALF_MASK = 3;
    public static final int ARROW_BACK_FLAG = 4;

    public static final double DEFAULT_THICKNESS = 0.05;

    private MPoint[] points;
    private int flags;
    private double thickness = DEFAULT_THICKNESS;
    private double arcAngle;
    private int[] arrowFlags = new int[2];
    private double[] arrowLength = new double[2];
    private double[] arrowWidth = new double[2];
    private double[] skip = new double[2];

    public MPolyline() {
        points = new MPoint[0];
    }

    public MPolyline(MPoint p1, MPoint p2) {
        points = new MPoint[] {p1, p2};
    }

    /**
     * A line through p1, p2 and the optional p3, p4 (skipped when null); missing end points are
     * created at the origin.
     */
    public MPolyline(MPoint p1, MPoint p2, MPoint p3, MPoint p4) {
        // Null end points are replaced by new points, so the line always has at least two points.
        this(p1 != null ? p1 : new MPoint(), p2 != null ? p2 : new MPoint());
        for (MPoint p : new MPoint[] {p3, p4}) {
            if (p != null) {
                // The array grows by one for each non-null extra point, keeping p3 before p4.
                MPoint[] q = new MPoint[points.length + 1];
                System.arraycopy(points, 0, q, 0, points.length);
                q[points.length] = p;
                points = q;
            }
        }
    }

    /** A copy of line l (same points) continued with point p. */
    public MPolyline(MPolyline l, MPoint p) {
        super(l);
        copyPolylineProperties(l);
        // The points of l are shared, not cloned; only the array is new.
        points = new MPoint[l.points.length + 1];
        System.arraycopy(l.points, 0, points, 0, l.points.length);
        points[l.points.length] = p;
    }

    protected MPolyline(MPolyline l) {
        super(l);
        points = new MPoint[l.points.length];
        for (int i = 0; i < points.length; i++) {
            // Free points are cloned. Points that are not free are shared, so the copy stays bound
            // to the same objects.
            points[i] = l.points[i].isFree() ? (MPoint) l.points[i].clone() : l.points[i];
        }
        copyPolylineProperties(l);
    }

    public Object clone() {
        return new MPolyline(this);
    }

    private void copyPolylineProperties(MPolyline l) {
        flags = l.flags;
        thickness = l.thickness;
        arcAngle = l.arcAngle;
        // The arrays are cloned so the two lines do not share arrow settings.
        arrowFlags = l.arrowFlags.clone();
        arrowLength = l.arrowLength.clone();
        arrowWidth = l.arrowWidth.clone();
        skip = l.skip.clone();
    }

    /** Gives l the line style (not the points) of this line, as a drawing mode gives its new lines. */
    public void copyProperties(MPolyline l) {
        // Only the style of l changes; its points stay as they are.
        l.copyPolylineProperties(this);
        l.setColor(getColor());
        l.setLineColor(getLineColor());
        l.setBackground(getBackground());
    }

    public int getPointCount() {
        return points.length;
    }

    public MPoint getPoint(int i) {
        return points[i];
    }

    public MPoint[] getPoints() {
        // A copy of the array is returned, but the points in it are shared.
        return points.clone();
    }

    public void setPoints(MPoint[] p) {
        // Null gives a line with no points.
        points = p != null ? p.clone() : new MPoint[0];
    }

    public void setPoint(int i, MPoint p) {
        points[i] = p;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public boolean isClosed() {
        return (flags & CLOSED_FLAG) != 0;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    public void setArrowFlags(int end, int f) {
        arrowFlags[end] = f;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    /** The length left empty between the end point and the drawn line end. */
    public double getSkip(int end) {
        return skip[end];
    }

    public void setSkip(int end, double d) {
        skip[end] = d;
    }

    /** An arrow has a head at one of its ends at least. */
    public boolean isArrow() {
        // A head is drawn only when both its length and its width are nonzero.
        return (arrowLength[HEAD] != 0 && arrowWidth[HEAD] != 0)
            || (arrowLength[TAIL] != 0 && arrowWidth[TAIL] != 0);
    }

    public boolean hasOutline() {
        return true;
    }

    /** Only closed shapes with a background are filled. */
    public boolean hasFace() {
        return isClosed() && getBackground() != null;
    }

    public boolean isEmpty() {
        // Fewer than two points is treated as empty.
        return points.length < 2;
    }

    public boolean isInternalSelectable() {
        return true;
    }

    public boolean containsAtom(MolAtom a) {
        for (MPoint p : points) {
            if (p.containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    public boolean isChildOf(MObject o) {
        for (MPoint p : points) {
            // The object itself is skipped, so a point equal to o does not make the line its
            // child.
            if (p != o && (p.isChildOf(o))) {
                return true;
            }
        }
        return false;
    }

    /** Distance from the nearest segment. */
    public double distanceFrom(double x, double y, CTransform3D t) {
        int n = points.length;
        // A single point is measured directly. With no points the loop does not run, and
        // Double.MAX_VALUE is returned.
        if (n == 1) {
            return points[0].distanceFrom(x, y, t);
        }
        double d = Double.MAX_VALUE;
        // A closed line adds the segment from the last point back to the first, through (i + 1) %
        // n.
        int nseg = isClosed() ? n : n - 1;
        for (int i = 0; i < nseg; i++) {
            DPoint3 a = points[i].getLocation(t);
            DPoint3 b = points[(i + 1) % n].getLocation(t);
            d = Math.min(d, segmentDistance(x, y, a, b));
        }
        return d;
    }

    static double segmentDistance(double x, double y, DPoint3 a, DPoint3 b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double l2 = dx * dx + dy * dy;
        // u is the projection of (x, y) on the segment as a fraction of it. A zero-length segment
        // measures to a.
        double u = l2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / l2;
        // Clamping u to 0..1 measures to the nearest end beyond the segment. Example: a=(0,0),
        // b=(2,0), point (3,1) gives u=1.5, clamped to 1, distance 1.
        u = Math.max(0, Math.min(1, u));
        return Math.hypot(a.x + u * dx - x, a.y + u * dy - y);
    }

    public void setAttribute(String key, String val) {
        String k = key.toLowerCase();
        if (k.equals("thickness")) {
            thickness = parseDouble(key, val);
        } else if (k.equals("arcangle")) {
            arcAngle = parseDouble(key, val);
        } else if (k.equals("flags")) {
            flags = parseInt(key, val);
        } else if (k.equals("closed")) {
            // Only the closed bit changes. A later "flags" key overwrites it.
            flags = Boolean.parseBoolean(val) ? flags | CLOSED_FLAG : flags & ~CLOSED_FLAG;
        } else if (k.startsWith("head") || k.startsWith("tail")) {
            int end = k.startsWith("head") ? HEAD : TAIL;
            // The key suffix names the property, e.g. "headLength" gives "length". Unknown
            // suffixes are ignored.
            String p = k.substring(4);
            if (p.equals("flags")) {
                arrowFlags[end] = parseInt(key, val);
            } else if (p.equals("length")) {
                arrowLength[end] = parseDouble(key, val);
            } else if (p.equals("width")) {
                arrowWidth[end] = parseDouble(key, val);
            } else if (p.equals("skip")) {
                skip[end] = parseDouble(key, val);
            }
        } else {
            super.setAttribute(key, val);
        }
    }

    /** Radius of the arc through p1 and p2 with the given angle (degrees). */
    public static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        double c = Math.hypot(p2.x - p1.x, p2.y - p1.y);
        // Uses chord = 2r sin(angle/2). Example: points 2 apart at 180 degrees give r=1. An angle
        // of 0 gives an infinite radius for distinct points.
        return c / (2 * Math.sin(Math.toRadians(angle) / 2));
    }

    /**
     * Center of the arc from p1 to p2 with the given angle (degrees); a positive angle turns
     * counterclockwise around the center.
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double c = Math.hypot(dx, dy);
        // h is the distance from the chord midpoint to the center, as a fraction of the chord.
        // Multiplying by (-dy, dx) turns it to the left of p1->p2. Example: (0,0), (2,0) at 90
        // degrees gives h=0.5 and center (1,1). Coincident points give the midpoint.
        double h = c == 0 ? 0 : 0.5 / Math.tan(Math.toRadians(angle) / 2);
        return new DPoint3((p1.x + p2.x) / 2 - dy * h, (p1.y + p2.y) / 2 + dx * h,
                           (p1.z + p2.z) / 2);
    }

    /** Rotates p in place around center by dphi radians in the xy plane. */
    public static void rotate(DPoint3 center, double dphi, DPoint3 p) {
        // Polar rotation in x and y only; z is left unchanged.
        double phi = Math.atan2(p.y - center.y, p.x - center.x) + dphi;
        double r = Math.hypot(p.x - center.x, p.y - center.y);
        p.x = center.x + r * Math.cos(phi);
        p.y = center.y + r * Math.sin(phi);
    }
}
