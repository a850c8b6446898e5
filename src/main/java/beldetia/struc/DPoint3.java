/*
 * Mutable 3D point or vector with public double coordinates, which CTransform3D reads and
 * overwrites in place. The instance add, subtract, scale and normalize change this point, while
 * the static add and cross return new points and leave their arguments as they are.
 */
package beldetia.struc;

/**
 * A point or vector in 3D space with double coordinates.
 */
public class DPoint3 implements java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(DPoint3 p) {
        set(p.x, p.y, p.z);
    }

    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    /** Returns the sum of two points as a new point. */
    public static DPoint3 add(DPoint3 a, DPoint3 b) {
        return new DPoint3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void normalize() {
        double l = length();
        // A zero vector is left unchanged rather than divided by zero.
        if (l > 0) {
            scale(1 / l);
        }
    }

    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Ignores z and measures only the projections on the xy plane.
     */
    public double distance2D(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Angle of the point (ox, oy) seen from this point, measured from the x axis. */
    public double angle2D(double ox, double oy) {
        // atan2 gives a result in -pi..pi; e.g. from (0, 0) towards (0, 1) it is pi/2.
        return Math.atan2(oy - y, ox - x);
    }

    /** Angle between this vector and the other one. */
    public double angle3D(DPoint3 p) {
        double l = length() * p.length();
        // A zero-length vector has no direction, so 0 is returned.
        if (l == 0) {
            return 0;
        }
        double c = (x * p.x + y * p.y + z * p.z) / l;
        // Rounding can push the cosine slightly past 1 or -1, where acos would give NaN, so it is
        // clamped first.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    public double dot(DPoint3 p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public static DPoint3 cross(DPoint3 a, DPoint3 b) {
        // Right-handed: the x axis crossed with the y axis gives (0, 0, 1).
        return new DPoint3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        // Exact comparison with no tolerance, so points that differ only by rounding are unequal.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public Object clone() {
        return new DPoint3(this);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
