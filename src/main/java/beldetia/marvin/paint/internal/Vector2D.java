package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

/**
 * Plain two-dimensional vector used by the drawing helpers.
 */
public class Vector2D {
    /**
     * Public and mutable; the static subtract may be given r equal to a or b, since each
     * coordinate is read before it is written.
     */
    public double x, y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Returns this minus v as a new vector. */
    public Vector2D subtract(Vector2D v) {
        return new Vector2D(x - v.x, y - v.y);
    }

    /** Stores a minus b in r. */
    public static void subtract(Vector2D r, Vector2D a, Vector2D b) {
        r.x = a.x - b.x;
        r.y = a.y - b.y;
    }

    public Vector2D add(Vector2D v) {
        return new Vector2D(x + v.x, y + v.y);
    }

    /** Returns this vector scaled by s as a new vector. */
    public Vector2D scalar(double s) {
        return new Vector2D(x * s, y * s);
    }

    /** Perp (2D cross) product of a and b: a.x*b.y - a.y*b.x. */
    public static double perp(Vector2D a, Vector2D b) {
        return a.x * b.y - a.y * b.x;
    }

    public Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }
}
