package beldetia.struc;

/**
 * Affine 3D transformation stored as a 4x4 matrix. Points are column vectors: p' = M p.
 */
public class CTransform3D implements java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * mRC is row R, column C. m30..m33 is the bottom row, which is 0 0 0 1 for an affine
     * transformation.
     */
    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /** Creates the identity transformation. */
    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        setZero();
        m00 = m11 = m22 = m33 = 1;
    }

    public void setZero() {
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    public void set(CTransform3D t) {
        double[] a = t.toArray();
        fromArray(a);
    }

    private double[] toArray() {
        return new double[] {m00, m01, m02, m03, m10, m11, m12, m13,
                             m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void fromArray(double[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    /** this = this * t, so t acts first. */
    public void mul(CTransform3D t) {
        // The product is built in a separate array, so mul(this) never reads an entry it has
        // already overwritten.
        double[] a = toArray(), b = t.toArray(), c = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    // Row-major: entry (i, j) is at index 4 * i + j.
                    s += a[4 * i + k] * b[4 * k + j];
                }
                c[4 * i + j] = s;
            }
        }
        fromArray(c);
    }

    /** Sets only the translation part. */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /** Sets a rotation of phi radians around the axis (x, y, z) through the origin. */
    public void setRotation(double x, double y, double z, double phi) {
        double l = Math.sqrt(x * x + y * y + z * z);
        setIdentity();
        // A zero-length axis gives the identity.
        if (l == 0) {
            return;
        }
        x /= l;
        y /= l;
        z /= l;
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        // Rotation about a unit axis. Axis (0, 0, 1) with phi = pi/2 gives m01 = -1 and m10 = 1,
        // mapping (1, 0, 0) to (0, 1, 0).
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /** Sets the translation so that the linear part acts around the point c. */
    public void setRotationCenter(DPoint3 c) {
        // t = c - L c makes p' = L (p - c) + c, so c stays put. A quarter turn about z with c =
        // (1, 0, 0) gives t = (1, -1, 0).
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    /** Scale factor of the linear part (cube root of its determinant's absolute value). */
    public double getScale() {
        // A uniform scale of 2 has determinant 8 and gives 2. A mirror's negative determinant is
        // taken as its absolute value.
        return Math.cbrt(Math.abs(determinant3D()));
    }

    /** Rescales the linear part to the given uniform scale, keeping the rotation. */
    public void setScale(double s) {
        double old = getScale();
        // For a zero scale the diagonal is first set to 1, avoiding the division by zero.
        double f = old == 0 ? s : s / old;
        if (old == 0) {
            m00 = m11 = m22 = 1;
        }
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    public double determinant2D() {
        // Determinant of the xy block only. A negative value means the transformation mirrors the
        // plane.
        return m00 * m11 - m01 * m10;
    }

    private double determinant3D() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
               + m02 * (m10 * m21 - m11 * m20);
    }

    /** Inverts the affine transformation; a singular one is left unchanged. */
    public void invert() {
        double d = determinant3D();
        // Only an exactly zero determinant counts as singular.
        if (d == 0) {
            return;
        }
        // The inverse of the linear part is its adjugate divided by the determinant.
        double a00 = (m11 * m22 - m12 * m21) / d, a01 = (m02 * m21 - m01 * m22) / d,
               a02 = (m01 * m12 - m02 * m11) / d;
        double a10 = (m12 * m20 - m10 * m22) / d, a11 = (m00 * m22 - m02 * m20) / d,
               a12 = (m02 * m10 - m00 * m12) / d;
        double a20 = (m10 * m21 - m11 * m20) / d, a21 = (m01 * m20 - m00 * m21) / d,
               a22 = (m00 * m11 - m01 * m10) / d;
        // The new translation is -A^-1 t, so the inverse maps p' = A p + t back to p.
        double t0 = -(a00 * m03 + a01 * m13 + a02 * m23);
        double t1 = -(a10 * m03 + a11 * m13 + a12 * m23);
        double t2 = -(a20 * m03 + a21 * m13 + a22 * m23);
        // The bottom row is reset to 0 0 0 1, because the inverse is affine.
        setIdentity();
        m00 = a00; m01 = a01; m02 = a02; m03 = t0;
        m10 = a10; m11 = a11; m12 = a12; m13 = t1;
        m20 = a20; m21 = a21; m22 = a22; m23 = t2;
    }

    /** Whether the linear part turns points out of the xy plane. */
    public boolean is3d() {
        // The tolerance absorbs rounding; for example, sin(pi) is about 1.2e-16 rather than 0.
        double e = 1e-9;
        return Math.abs(m02) > e || Math.abs(m12) > e || Math.abs(m20) > e || Math.abs(m21) > e;
    }

    /** Sets a rotation by the Euler angles (x, y, z rotations applied in that order). */
    public void setEuler(double ax, double ay, double az) {
        CTransform3D rx = new CTransform3D(), ry = new CTransform3D(), rz = new CTransform3D();
        rx.setRotation(1, 0, 0, ax);
        ry.setRotation(0, 1, 0, ay);
        rz.setRotation(0, 0, 1, az);
        // The result is Rz Ry Rx. Since mul lets its argument act first, points are turned about x
        // first, then y, then z.
        setIdentity();
        mul(rz);
        mul(ry);
        mul(rx);
    }

    /** Euler angles (x, y, z) of the rotation part, inverse of setEuler. */
    public double[] getEuler() {
        // The scale is divided out, so a scaled rotation gives the same angles. A zero scale gives
        // zero angles.
        double s = getScale();
        if (s == 0) {
            return new double[3];
        }
        double r20 = m20 / s, r21 = m21 / s, r22 = m22 / s, r10 = m10 / s, r00 = m00 / s;
        // Rounding can push -r20 just past 1, where asin would return NaN. At ay = ±pi/2 the x and
        // z angles are not unique.
        double ay = Math.asin(Math.max(-1, Math.min(1, -r20)));
        double ax = Math.atan2(r21, r22);
        double az = Math.atan2(r10, r00);
        return new double[] {ax, ay, az};
    }

    /** Transforms the point in place. */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        double w = m30 * p.x + m31 * p.y + m32 * p.z + m33;
        // w is 1 for an affine transformation. w = 0 leaves the point undivided.
        if (w != 1 && w != 0) {
            x /= w;
            y /= w;
            z /= w;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    @Override
    public Object clone() {
        // Copies through the copy constructor rather than Object.clone.
        return new CTransform3D(this);
    }

    @Override
    public String toString() {
        // The bottom row is left out.
        return "[" + m00 + " " + m01 + " " + m02 + " " + m03 + "; " + m10 + " " + m11 + " " + m12
               + " " + m13 + "; " + m20 + " " + m21 + " " + m22 + " " + m23 + "]";
    }
}
