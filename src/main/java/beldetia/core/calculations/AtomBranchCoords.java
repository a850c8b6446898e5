/*
 * Computes where new branches of an atom should point: in 2D as a start angle and step, and in 3D
 * as absolute points at a given distance. branchAngles2d finds the widest gap between the existing
 * bond directions. branchCoords3d turns the bonds into unit vectors and chooses directions by bond
 * count: fixed tetrahedral corners, a cone around the reverse of a single bond, or a pair split
 * around the bisector. perpendiculars supplies two unit vectors orthogonal to an axis for the 3D
 * cases.
 */
package beldetia.core.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.Arrays;

/**
 * Directions for new branches (e.g. hydrogens) of an atom, away from its bonds.
 */
public final class AtomBranchCoords {
    private AtomBranchCoords() {
    }

    /**
     * Angles for n new branches in 2D: {phi0, dphi}; branch k (1..n) goes at phi0 + k*dphi,
     * spread evenly in the largest free angle between the bonds.
     */
    public static double[] branchAngles2d(MolAtom a, int n) {
        int nb = a.getBondCount();
        if (nb == 0) {
            // With no bonds the full circle is split into n steps. The start is -d, so branch 1
            // lands at angle 0; for n = 4 the branches go to 0°, 90°, 180° and 270°.
            double d = 2 * Math.PI / Math.max(n, 1);
            return new double[] {-d, d};
        }
        double[] ang = new double[nb];
        for (int i = 0; i < nb; i++) {
            MolAtom l = a.getLigand(i);
            ang[i] = Math.atan2(l.getY() - a.getY(), l.getX() - a.getX());
        }
        Arrays.sort(ang);
        double best = -1, start = ang[0];
        for (int i = 0; i < nb; i++) {
            // The last gap wraps around to the first angle plus 2π, so the gap across ±π is
            // counted. For bonds at 0 and π/2, the gaps are π/2 and 3π/2. The best gap starts at
            // π/2, and with n = 2 the step is π/2, giving branches at π and 3π/2.
            double next = i + 1 < nb ? ang[i + 1] : ang[0] + 2 * Math.PI;
            double gap = next - ang[i];
            if (gap > best) {
                best = gap;
                start = ang[i];
            }
        }
        return new double[] {start, best / (n + 1)};
    }

    /** Positions of n new branches at the given distance, tetrahedral-like around the bonds. */
    public static DPoint3[] branchCoords3d(MolAtom a, int n, double len) {
        DPoint3 c = a.getLocation();
        int nb = a.getBondCount();
        DPoint3[] v = new DPoint3[nb];
        DPoint3 sum = new DPoint3();
        for (int i = 0; i < nb; i++) {
            v[i] = a.getLigand(i).getLocation();
            v[i].subtract(c);
            v[i].normalize();
            sum.add(v[i]);
        }
        DPoint3[] d = new DPoint3[Math.max(n, 0)];
        // The tetrahedral bond angle, used for the cone opening and for the split around the
        // bisector.
        double tet = Math.toRadians(109.47);
        if (nb == 0) {
            DPoint3[] t = {new DPoint3(1, 1, 1), new DPoint3(-1, -1, 1), new DPoint3(-1, 1, -1),
                           new DPoint3(1, -1, -1)};
            for (int k = 0; k < n; k++) {
                // With more than four branches, the four corner directions repeat.
                d[k] = t[k % 4];
            }
        } else if (nb == 1) {
            DPoint3 axis = new DPoint3(-v[0].x, -v[0].y, -v[0].z);
            DPoint3[] uw = perpendiculars(axis);
            // The new bonds lie 70.53° from the axis that points away from the existing bond,
            // which puts them 109.47° from that bond.
            double theta = Math.PI - tet;
            for (int k = 0; k < n; k++) {
                // The step around the cone uses at least three slots, so one or two branches still
                // get 120° spacing, as with three.
                double phi = 2 * Math.PI * k / Math.max(n, 3);
                d[k] = new DPoint3(axis.x * Math.cos(theta) + (uw[0].x * Math.cos(phi) + uw[1].x * Math.sin(phi)) * Math.sin(theta),
                                   axis.y * Math.cos(theta) + (uw[0].y * Math.cos(phi) + uw[1].y * Math.sin(phi)) * Math.sin(theta),
                                   axis.z * Math.cos(theta) + (uw[0].z * Math.cos(phi) + uw[1].z * Math.sin(phi)) * Math.sin(theta));
            }
        } else {
            // The bisector points opposite the sum of the unit bond vectors. When these cancel, as
            // with two opposite bonds, a perpendicular of the first bond is used instead.
            DPoint3 b = new DPoint3(-sum.x, -sum.y, -sum.z);
            if (b.length() < 1e-6) {
                b = perpendiculars(v[0])[0];
            }
            b.normalize();
            // p is normal to the plane of the first two bonds; collinear bonds give a near-zero
            // cross product, which the next check replaces.
            DPoint3 p = nb >= 2 ? DPoint3.cross(v[0], v[1]) : perpendiculars(b)[0];
            if (p.length() < 1e-6) {
                p = perpendiculars(b)[0];
            }
            p.normalize();
            double half = tet / 2;
            for (int k = 0; k < n; k++) {
                if (n == 1) {
                    d[k] = b;
                } else {
                    // Branches alternate sides of the bonds' plane at half the tetrahedral angle
                    // from the bisector, so a pair lies 109.47° apart; a third or later branch
                    // repeats one of these two directions.
                    double s = (k % 2 == 0 ? 1 : -1) * Math.sin(half);
                    d[k] = new DPoint3(b.x * Math.cos(half) + p.x * s, b.y * Math.cos(half) + p.y * s,
                                       b.z * Math.cos(half) + p.z * s);
                }
            }
        }
        DPoint3[] r = new DPoint3[d.length];
        for (int k = 0; k < d.length; k++) {
            // Each direction is copied before it is normalized and scaled, so shared vectors such
            // as the corner array entries or b are not changed. The result is then placed len away
            // from the atom.
            DPoint3 x = new DPoint3(d[k]);
            x.normalize();
            x.scale(len);
            x.add(c);
            r[k] = x;
        }
        return r;
    }

    private static DPoint3[] perpendiculars(DPoint3 a) {
        // The reference axis is chosen so that it is not nearly parallel to a, which keeps the
        // cross product away from zero; w = a × u completes the perpendicular pair.
        DPoint3 t = Math.abs(a.x) < 0.9 ? new DPoint3(1, 0, 0) : new DPoint3(0, 1, 0);
        DPoint3 u = DPoint3.cross(a, t);
        u.normalize();
        DPoint3 w = DPoint3.cross(a, u);
        w.normalize();
        return new DPoint3[] {u, w};
    }
}
