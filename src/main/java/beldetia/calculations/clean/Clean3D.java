package beldetia.calculations.clean;

import beldetia.calculations.Geometry;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point3d;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * 3D cleaning. The 3D model is built by the CDK ModelBuilder3D (with explicit hydrogens, which
 * are dropped again), one fragment at a time, the fragments placed side by side; the heavy atoms
 * are written back, given the parities and cis/trans stereo they had (the builder does not keep
 * them) and their geometry refined by minimizing the Dreiding energy of Geometry. Returns 0 on
 * success, 1 on failure.
 */
public class Clean3D {

    /** Minimization steps; the options "S{fast}" and "S{fine}" take fewer or more. */
    private static final int MINIMIZE_STEPS = 300;

    /** Space between the fragments (Angstrom). */
    private static final double FRAGMENT_GAP = 3;

    /**
     * Returns 1 for a null molecule or any exception, and 0 for an empty molecule without touching
     * it. After the stereo rounds it returns 0 even if the last check still found stereo to mend.
     */
    public int optimization3D(Molecule m, String opts, MProgressMonitor pmon) {
        if (m == null) {
            return 1;
        }
        if (m.getAtomCount() == 0) {
            return 0;
        }
        try {
            // Parities and cis/trans flags are read before conversion, indexed by atom and bond
            // index of m, because the builder loses them.
            int[] parity = new int[m.getAtomCount()];
            int[] ct = new int[m.getBondCount()];
            for (int i = 0; i < parity.length; i++) {
                parity[i] = m.getParity(i);
            }
            for (int i = 0; i < ct.length; i++) {
                // Only the cis, trans and unspecified bits are kept, so the comparison in
                // keepStereo ignores other stereo flags.
                ct[i] = m.getStereo2(m.getBond(i)) & (MolBond.CIS | MolBond.TRANS | MolBond.CTUNSPEC);
            }
            IAtomContainer ac = CdkConvert.toCdk(m);
            // Input coordinates are cleared so that any point left after building comes from the
            // builder; the null check further down depends on this.
            for (IAtom a : ac.atoms()) {
                a.setPoint2d(null);
                a.setPoint3d(null);
            }
            boolean arom = false;
            for (IBond b : ac.bonds()) {
                arom |= b.isAromatic();
            }
            // Aromatic bonds get explicit orders before atom typing. A structure with no Kekulé
            // form throws here and the method returns 1.
            if (arom) {
                Kekulization.kekulize(ac);
            }
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            // The added hydrogens come after the existing atoms, so atoms 0 to m.getAtomCount() -
            // 1 stay the atoms of m for the check and copy3D below.
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
            if (pmon != null && pmon.isCanceled()) {
                return 1;
            }
            ModelBuilder3D mb3d = ModelBuilder3D.getInstance(CdkConvert.BUILDER);
            // the builder takes connected structures only
            double x0 = 0;
            // Each fragment is shifted along x to start at x0. For example, a fragment spanning
            // -1..2 moves to 0..3, and the next one starts at 3 + 3 = 6.
            for (IAtomContainer f : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
                build(mb3d, f);
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (IAtom a : f.atoms()) {
                    min = Math.min(min, a.getPoint3d().x);
                    max = Math.max(max, a.getPoint3d().x);
                }
                for (IAtom a : f.atoms()) {
                    a.getPoint3d().x += x0 - min;
                }
                x0 += max - min + FRAGMENT_GAP;
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                // A heavy atom without a point means its fragment was not built.
                if (ac.getAtom(i).getPoint3d() == null) {
                    return 1;
                }
            }
            CdkConvert.copy3D(ac, m);
            m.setDim(3);
            Geometry g = new Geometry();
            g.setMolecule(m);
            // a mended centre strains the geometry, which is checked again after minimizing
            String o = opts != null ? opts : "";
            // 300 steps by default, 50 with "S{fast}" and 1200 with "S{fine}"; "S{fast}" wins if
            // both are given.
            int steps = o.contains("S{fast}") ? MINIMIZE_STEPS / 6 : o.contains("S{fine}") ? MINIMIZE_STEPS * 4 : MINIMIZE_STEPS;
            // At most three rounds of mending and minimizing. The round whose check found nothing
            // to mend still minimizes once, then the loop stops.
            for (int k = 0; k < 3; k++) {
                boolean kept = keepStereo(m, parity, ct);
                g.minimize(steps);
                if (kept) {
                    break;
                }
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Builds a fragment; one of a single heavy atom (which the builder refuses) gets its H atoms around it. */
    private static void build(ModelBuilder3D mb3d, IAtomContainer f) throws Exception {
        // Hydrogens are explicit here, so only atomic numbers other than 1 count as heavy.
        int heavy = 0;
        for (IAtom a : f.atoms()) {
            heavy += a.getAtomicNumber() == 1 ? 0 : 1;
        }
        // Fragments with zero or one heavy atom are placed by hand, since the builder refuses
        // them.
        if (heavy > 1) {
            mb3d.generate3DCoordinates(f, false);
            return;
        }
        // Row 0 is the origin; rows 1 to 4 are alternate cube corners, which form a tetrahedron.
        // Scaled by 0.6, each lies about 1.04 from the origin.
        double[][] dirs = {{0, 0, 0}, {1, 1, 1}, {-1, -1, 1}, {-1, 1, -1}, {1, -1, -1}};
        int h = 0;
        for (IAtom a : f.atoms()) {
            // The heavy atom, and any hydrogen beyond the fourth, goes to the origin. For water, O
            // sits at 0,0,0 and the hydrogens at (0.6,0.6,0.6) and (-0.6,-0.6,0.6).
            double[] d = dirs[a.getAtomicNumber() == 1 && h < 4 ? ++h : 0];
            a.setPoint3d(new Point3d(d[0] * 0.6, d[1] * 0.6, d[2] * 0.6));
        }
    }

    /**
     * Gives the built molecule the stereo it had: a mirror image when most tetrahedral centres are
     * wrong, then each wrong centre is put through the plane of three ligands (a fourth, terminal
     * ligand following it); a wrong double bond gets the atoms on one side turned about its axis.
     * Returns whether the stereo was right.
     */
    private static boolean keepStereo(Molecule m, int[] parity, int[] ct) {
        int centres = 0, wrong = 0;
        for (int i = 0; i < parity.length; i++) {
            // Only centres with a defined parity (1 or 2) that are still tetrahedral count.
            if ((parity[i] == 1 || parity[i] == 2) && m.getParityType(i) == StereoConstants.PARITY_TETRAHEDRAL) {
                centres++;
                wrong += m.getParity(i) != parity[i] ? 1 : 0;
            }
        }
        // Mirroring z flips every centre. With 3 centres of which 2 are wrong, mirroring leaves 1
        // to invert. Cis/trans is unaffected by the mirror.
        if (2 * wrong > centres) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                a.setXYZ(a.getX(), a.getY(), -a.getZ());
            }
        }
        // Parities are read again after the mirror, so only centres still wrong are inverted.
        for (int i = 0; i < parity.length; i++) {
            if ((parity[i] == 1 || parity[i] == 2) && m.getParityType(i) == StereoConstants.PARITY_TETRAHEDRAL
                    && m.getParity(i) != parity[i]) {
                invert(m.getAtom(i));
            }
        }
        for (int i = 0; i < ct.length; i++) {
            MolBond b = m.getBond(i);
            if ((ct[i] == MolBond.CIS || ct[i] == MolBond.TRANS) && m.getStereo2(b) != ct[i]) {
                // If atom2's side reaches atom1 (a ring), turn leaves the bond unchanged, and it
                // counts as wrong again in the next round.
                turn(m, b, b.getAtom2());
                wrong++;
            }
        }
        // wrong holds the centres found wrong before any mending plus the bonds turned, so true
        // means nothing needed changing.
        return wrong == 0;
    }

    /** Inverts a centre with three ligands, or four of which one is terminal. */
    private static void invert(MolAtom a) {
        MolAtom t = null;
        MolAtom[] l = new MolAtom[3];
        int n = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom x = a.getLigand(k);
            // With four bonds, the first one-bond ligand becomes t and is left out of the plane.
            // With three bonds, all three ligands define the plane.
            if (t == null && a.getBondCount() == 4 && x.getBondCount() == 1) {
                t = x;
            } else if (n < 3) {
                l[n++] = x;
            }
        }
        // Atoms with fewer than three plane ligands, or four bonds and no terminal ligand, are
        // left as they are.
        if (n < 3 || (a.getBondCount() == 4 && t == null)) {
            return;
        }
        // d is the signed distance of a from the plane through l0, l1 and l2. nn becomes the unit
        // normal pointing from a towards the plane.
        double[] u = sub(l[1], l[0]), v = sub(l[2], l[0]), c = sub(a, l[0]);
        double[] nn = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        double len = Math.sqrt(dot(nn, nn));
        double d = dot(c, nn) / len;
        double tl = t == null ? 0 : Math.sqrt(dot(sub(t, a), sub(t, a)));
        for (int k = 0; k < 3; k++) {
            nn[k] *= -Math.signum(d) / len;
        }
        // Moving 2|d| along nn reflects a through the plane: with the plane at z = 0, a at z = 0.5
        // goes to z = -0.5. An atom lying in the plane (d = 0) does not move.
        a.setXYZ(a.getX() + 2 * Math.abs(d) * nn[0], a.getY() + 2 * Math.abs(d) * nn[1], a.getZ() + 2 * Math.abs(d) * nn[2]);
        if (t != null) {
            // t keeps its old distance from a and is set further along the same normal, beyond the
            // new position of a.
            t.setXYZ(a.getX() + tl * nn[0], a.getY() + tl * nn[1], a.getZ() + tl * nn[2]);
        }
    }

    /** Turns the atoms on the side of b that holds atom s by 180 degrees about b (not in a ring). */
    private static void turn(Molecule m, MolBond b, MolAtom s) {
        MolAtom o = b.getOtherAtom(s);
        // Breadth-first collection of the atoms reached from s without crossing b. Reaching o
        // means b lies in a ring, and nothing is moved.
        Set<MolAtom> side = new HashSet<MolAtom>();
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        side.add(s);
        todo.add(s);
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom x = a.getLigand(k);
                if (a.getBond(k) != b && side.add(x)) {
                    if (x == o) {
                        return;
                    }
                    todo.add(x);
                }
            }
        }
        // u is the unit bond direction. A half turn about the axis through o maps v to 2(u·v)u -
        // v; with u = (1,0,0), v = (1,1,0) becomes (1,-1,0). s lies on the axis and stays put.
        double[] u = sub(s, o);
        double len = Math.sqrt(dot(u, u));
        for (int k = 0; k < 3; k++) {
            u[k] /= len;
        }
        for (MolAtom a : side) {
            double[] v = sub(a, o);
            double p = 2 * dot(u, v);
            a.setXYZ(o.getX() + p * u[0] - v[0], o.getY() + p * u[1] - v[1], o.getZ() + p * u[2] - v[2]);
        }
    }

    private static double[] sub(MolAtom a, MolAtom b) {
        return new double[] {a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ()};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
