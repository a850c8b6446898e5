package beldetia.struc;

/**
 * A point of a graphics object. Free points keep their own coordinates; subclasses compute their
 * location from atoms or from other objects.
 */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;

    protected double x, y, z;

    public MPoint() {
    }

    public MPoint(double x, double y) {
        this(x, y, 0);
    }

    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Copy constructor behind clone(): super copies the base object state, then the own
     * coordinates are copied.
     */
    protected MPoint(MPoint p) {
        super(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public Object clone() {
        return new MPoint(this);
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        // A free point is its own single point, so only index 0 exists and any other index throws.
        if (i != 0) {
            throw new IndexOutOfBoundsException("point index " + i);
        }
        return this;
    }

    /** True if the point has its own coordinates, false if it follows something else. */
    public boolean isFree() {
        return true;
    }

    /** A copy of the location. */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    /** The location transformed with t (if not null). */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = getLocation();
        if (t != null) {
            // getLocation() returned a fresh copy, so transforming it leaves the stored
            // coordinates unchanged.
            t.transform(p);
        }
        return p;
    }

    public void getLocation(DPoint3 p, CTransform3D t) {
        DPoint3 q = getLocation(t);
        p.x = q.x;
        p.y = q.y;
        p.z = q.z;
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public void setLocation(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets the location from coordinates given in the system of t. */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // Works on a copy so the caller's point is not altered.
        DPoint3 q = new DPoint3(p.x, p.y, p.z);
        if (t != null) {
            // Inverts a copy so the caller's transform stays as it is; the inverse maps p from t's
            // system back into the point's own.
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        setLocation(q);
    }

    public void transform(CTransform3D t, int flags, CTransform3D rt) {
        // A point that follows atoms or other objects is not moved here, since its location
        // derives from them.
        if (isFree()) {
            DPoint3 p = getLocation();
            t.transform(p);
            setLocation(p);
        }
    }

    public double distanceFrom(double px, double py, CTransform3D t) {
        DPoint3 p = getLocation(t);
        // Distance in the transformed plane only; z is ignored.
        return Math.hypot(p.x - px, p.y - py);
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + x + ", " + y + ", " + z + ")";
    }
}
