package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A rectangle given by its corners in the order (xmin,ymax), (xmax,ymax), (xmax,ymin),
 * (xmin,ymin). Its handles are the corners and the edge midpoints (MRectanglePoint 4..7).
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Transformation option bit: the shape stays upright, only scaled, when the view rotates. */
    public static final int TOPT_2D = 1;

    private int toption;
    private int tcenter = -1;

    public MRectangle() {
        MPoint[] p = new MPoint[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new MPoint();
        }
        setPoints(p);
        setFlags(CLOSED_FLAG);
    }

    protected MRectangle(MRectangle r) {
        super(r);
        toption = r.toption;
        tcenter = r.tcenter;
    }

    public Object clone() {
        return new MRectangle(this);
    }

    public int getTOption() {
        return toption;
    }

    public void setTOption(int o) {
        toption = o;
    }

    /** Index of the point that stays in place when the shape is resized, -1 for the center. */
    public int getTCenter() {
        return tcenter;
    }

    public void setTCenter(int c) {
        tcenter = c;
    }

    public int getPointRefCount() {
        // Four corners plus four edge midpoints.
        return 8;
    }

    public MPoint getPointRef(int i, CTransform3D t) {
        // Corners are the stored points. Each midpoint is a new MRectanglePoint that computes its
        // place from the rectangle.
        return i < 4 ? getPoint(i) : new MRectanglePoint(this, i);
    }

    /** Location of corner (0-3) or edge midpoint (4-7, the edge starting at corner i-4). */
    public DPoint3 getRectPointLocation(int pos) {
        if (pos < 4) {
            return getPoint(pos).getLocation();
        }
        DPoint3 a = getPoint(pos - 4).getLocation();
        // (pos - 3) % 4 is the next corner, wrapping around: pos 7 is the edge from corner 3 to
        // corner 0.
        DPoint3 b = getPoint((pos - 3) % 4).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /** Makes the rectangle axis-parallel in the xy plane, keeping its bounding box. */
    public void transformTo2D() {
        // Starts from inverted extremes so any point widens them. The order is xmin, ymin, xmax,
        // ymax, as used below.
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        updateBoundingRect(r, null);
        double z = 0;
        for (int i = 0; i < 4; i++) {
            // The new plane is at the mean z of the four corners.
            z += getPoint(i).getLocation().z / 4;
        }
        getPoint(0).setLocation(new DPoint3(r[0], r[3], z));
        getPoint(1).setLocation(new DPoint3(r[2], r[3], z));
        getPoint(2).setLocation(new DPoint3(r[2], r[1], z));
        getPoint(3).setLocation(new DPoint3(r[0], r[1], z));
    }

    /** True if the 2D position of the atom is inside the rectangle. */
    public boolean containsAtom(MolAtom a) {
        // Only x and y are compared; z does not matter.
        DPoint3 p = a.getLocation();
        return containsPoint(p, null);
    }

    public boolean containsPoint(DPoint3 p, CTransform3D t) {
        boolean in = false;
        // Even-odd ray test: each edge crossing a ray to the right toggles the result, so any
        // quadrilateral works, not only axis-parallel ones. j trails i, starting at 3, so the
        // edges are 3-0, 0-1, 1-2, 2-3. The y test ensures b.y != a.y before the division.
        for (int i = 0, j = 3; i < 4; j = i++) {
            DPoint3 a = getPoint(i).getLocation(t);
            DPoint3 b = getPoint(j).getLocation(t);
            if ((a.y > p.y) != (b.y > p.y)
                && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                in = !in;
            }
        }
        return in;
    }

    public boolean isChildOf(MObject o) {
        // Always false, so the point checks of MPolyline do not apply.
        return false;
    }

    public void setAttribute(String key, String val) {
        if (key.equalsIgnoreCase("toption")) {
            // Names are matched first: NOROT gives TOPT_2D and ALLPOINT gives 0; anything else is
            // read as a number.
            toption = val.equalsIgnoreCase("NOROT") ? TOPT_2D
                : val.equalsIgnoreCase("ALLPOINT") ? 0 : parseInt(key, val);
        } else if (key.equalsIgnoreCase("tcenter")) {
            tcenter = parseInt(key, val);
        } else {
            super.setAttribute(key, val);
        }
    }
}
