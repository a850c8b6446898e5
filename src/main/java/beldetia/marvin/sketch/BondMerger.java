package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The transformation that puts a fragment onto a molecule: a fragment atom onto a molecule atom,
 * or a fragment bond (or atom pair) onto a molecule bond. Rotation is about the axis
 * perpendicular to the screen, so trot, the molecule to screen rotation, decides the plane.
 */
public class BondMerger {

    private final CTransform3D transform;

    /**
     * Moves fragment atom am onto molecule atom a.
     */
    public BondMerger(MolAtom a, MolAtom am, CTransform3D trot) {
        DPoint3 p = a.getLocation();
        DPoint3 q = am.getLocation();
        transform = new CTransform3D();
        // Only shifts; trot plays no part here.
        transform.setTranslation(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    /**
     * Moves fragment atom am[0] onto molecule atom a[0] and turns fragment atom am[1] towards a[1].
     */
    public BondMerger(MolAtom[] a, MolAtom[] am, CTransform3D trot) {
        // am[1] is only turned towards a[1], not moved onto it, so the fragment keeps its bond
        // lengths.
        transform = align(a[0].getLocation(), a[1].getLocation(),
                          am[0].getLocation(), am[1].getLocation(), trot);
    }

    /**
     * Puts fragment bond rb onto molecule bond b, the first atom onto the first atom.
     */
    public BondMerger(MolBond b, MolBond rb, CTransform3D trot) {
        transform = align(b.getAtom1().getLocation(), b.getAtom2().getLocation(),
                          rb.getAtom1().getLocation(), rb.getAtom2().getLocation(), trot);
    }

    public CTransform3D getTransform() {
        return transform;
    }

    /**
     * Tells whether the two bonds point more than 90 degrees apart on the screen.
     */
    public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D trot) {
        double[] v1 = direction(b1.getAtom1().getLocation(), b1.getAtom2().getLocation(), trot);
        double[] v2 = direction(b2.getAtom1().getLocation(), b2.getAtom2().getLocation(), trot);
        return v1[0] * v2[0] + v1[1] * v2[1] < 0;
    }

    /**
     * Only the screen x and y are used, so differences in depth are ignored.
     */
    private static double[] direction(DPoint3 p1, DPoint3 p2, CTransform3D trot) {
        if (trot != null) {
            trot.transform(p1);
            trot.transform(p2);
        }
        return new double[] {p2.x - p1.x, p2.y - p1.y};
    }

    /**
     * The axis perpendicular to the screen, in molecule coordinates.
     */
    private static double[] screenNormal(CTransform3D trot) {
        if (trot == null) {
            return new double[] {0, 0, 1};
        }
        DPoint3 o = new DPoint3(0, 0, 0);
        DPoint3 ex = new DPoint3(1, 0, 0);
        DPoint3 ey = new DPoint3(0, 1, 0);
        DPoint3 ez = new DPoint3(0, 0, 1);
        trot.transform(o);
        trot.transform(ex);
        trot.transform(ey);
        trot.transform(ez);
        // The z components of the images of the unit axes, less the shift of the origin. With no
        // rotation this gives (0, 0, 1).
        return new double[] {ex.z - o.z, ey.z - o.z, ez.z - o.z};
    }

    /**
     * Rotation about q1 that turns q1-q2 in the direction of p1-p2, then the shift of q1 onto p1.
     */
    private static CTransform3D align(DPoint3 p1, DPoint3 p2, DPoint3 q1, DPoint3 q2,
            CTransform3D trot) {
        // Copies are passed, since direction transforms its points and the atoms must stay where
        // they are.
        double[] vp = direction(new DPoint3(p1.x, p1.y, p1.z), new DPoint3(p2.x, p2.y, p2.z), trot);
        double[] vq = direction(new DPoint3(q1.x, q1.y, q1.z), new DPoint3(q2.x, q2.y, q2.z), trot);
        // e.g. vp (0, 1) and vq (1, 0) give phi = 90 degrees.
        double phi = Math.atan2(vp[1], vp[0]) - Math.atan2(vq[1], vq[0]);
        CTransform3D rot = new CTransform3D();
        double[] n = screenNormal(trot);
        rot.setRotation(n[0], n[1], n[2], phi);
        rot.setRotationCenter(q1);
        CTransform3D t = new CTransform3D();
        t.setTranslation(p1.x - q1.x, p1.y - q1.y, p1.z - q1.z);
        t.mul(rot);
        return t;
    }
}
