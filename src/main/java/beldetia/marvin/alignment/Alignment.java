// Stand-in for the 3D alignment engine (rigid superposition, Gaussian overlap).
package beldetia.marvin.alignment;

import beldetia.calculations.clean.CdkConvert;
import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.Superposition;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the 3D alignment engine: each added molecule is superposed rigidly on the first
 * one, by the atoms with equal user map numbers, else by a substructure match between the two
 * (CDK), else by its principal axes with the best Gaussian overlap. Flexible molecules are also
 * tried in conformers (random torsions, see MD) up to the conformer count; the one with the best
 * overlap is kept. Ring flexibility is not handled. Needs the "3D Alignment" licence.
 */
public class Alignment {

    private static final String LICENSE = "3D Alignment";

    /**
     * Fixed at construction. It decides whether common atoms are searched (all but pharmacophore)
     * and whether their count is checked (MCS only).
     */
    private final AlignmentProperties method;
    private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
    /**
     * At least 1, and it counts the input pose itself: 3 means the pose plus up to two generated
     * conformers.
     */
    private int conformerCount = 1;
    private int minimumCommonSize = 0;
    private String licenseEnvironment = "";
    private MProgressMonitor progressMonitor = null;
    private final List<Molecule> molecules = new ArrayList<Molecule>();
    /**
     * Parallel to molecules: entry k says whether molecule k may be tried in other conformers.
     */
    private final List<Boolean> flexible = new ArrayList<Boolean>();
    /**
     * Entry k holds the pairs for molecule k. An entry is used only when it has at least three
     * pairs.
     */
    private final List<int[][]> constraints = new ArrayList<int[][]>();
    private double tanimoto = 0;

    public Alignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    public Alignment(AlignmentProperties method) {
        this.method = method;
    }

    public void setMode(AlignmentAccuracyMode mode) { this.mode = mode; }
    public void setConformerCount(int n) { conformerCount = Math.max(1, n); }
    public void setMinimumCommonSize(int n) { minimumCommonSize = n; }
    /** Not handled by this stand-in: rings are kept rigid. */
    public void setFlexibleRingSize(int size) { }
    /** Not handled by this stand-in: rings are kept rigid. */
    public void setFlexibleRingRotatableBondCount(int count) { }
    public void setLicenseEnvironment(String env) { licenseEnvironment = env == null ? "" : env; }
    public void setProgressMonitor(MProgressMonitor pmon) { progressMonitor = pmon; }

    public void removeAllConstraints() {
        constraints.clear();
    }

    public void removeAllMolecules() {
        molecules.clear();
        flexible.clear();
    }

    /** Adds a molecule; the first one (movable false) is the fixed reference. */
    public void addMolecule(Molecule mol, boolean isFlexible, boolean movable) {
        molecules.add(mol);
        // A molecule counts as flexible only if it is also movable. align never moves the first
        // molecule in any case.
        flexible.add(isFlexible && movable);
    }

    /** Atom pairs (reference index, index) of atoms with equal map numbers, per added molecule. */
    public void addConstraintsFromUserMappedAtoms() {
        // Rebuilt from scratch for the molecules added so far, so molecules added later get no
        // entry. Needs at least one molecule.
        constraints.clear();
        Molecule ref = molecules.get(0);
        for (Molecule m : molecules) {
            ArrayList<int[]> pairs = new ArrayList<int[]>();
            for (int i = 0; i < ref.getAtomCount(); i++) {
                int map = ref.getAtom(i).getAtomMap();
                // Map number 0 means unmapped and is skipped. A map number that occurs on several
                // atoms of m gives one pair for each.
                for (int j = 0; map > 0 && j < m.getAtomCount(); j++) {
                    if (m.getAtom(j).getAtomMap() == map) {
                        pairs.add(new int[] {i, j});
                    }
                }
            }
            // Entry 0 pairs the reference with itself and is never used by align.
            constraints.add(pairs.toArray(new int[pairs.size()][]));
        }
    }

    public void align() throws AlignmentException {
        // The license is checked first, so an unlicensed call fails even with too few molecules.
        if (!LicenseHandler.getInstance().isLicensed(LICENSE, licenseEnvironment)) {
            throw new AlignmentException(LicenseHandler.getInstance().getLicenseExceptionMessage(LICENSE));
        }
        if (molecules.size() < 2) {
            throw new AlignmentException("At least two molecules are needed for alignment.");
        }
        Molecule ref = molecules.get(0);
        double sum = 0;
        for (int k = 1; k < molecules.size(); k++) {
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                throw new AlignmentException("Alignment canceled.");
            }
            Molecule m = molecules.get(k);
            // User pairs are used only when there are at least three, the minimum for a rigid fit.
            // Otherwise pairs start as null, and for every method but pharmacophore, common atoms
            // are searched.
            int[][] pairs = k < constraints.size() && constraints.get(k).length >= 3 ? constraints.get(k) : null;
            if (pairs == null && method != AlignmentProperties.GAUSS_FAST_PHARMACOPHORE) {
                pairs = commonAtoms(ref, m);
                // Only the MCS method enforces the minimum size. A missing match counts as size 0,
                // so any positive minimum then fails.
                if (method == AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS
                        && (pairs == null ? 0 : pairs.length) < minimumCommonSize) {
                    throw new AlignmentException("The common substructure is smaller than " + minimumCommonSize + " atoms.");
                }
            }
            Molecule best = null;
            // Overlap is never negative, so -1 makes the first candidate win. Later candidates
            // replace it only when strictly better.
            double bestOverlap = -1;
            List<Molecule> candidates = new ArrayList<Molecule>();
            // A clone, so trying poses leaves m untouched until the winner is copied back.
            candidates.add(m.cloneMolecule());
            if (flexible.get(k) && conformerCount > 1) {
                MD md = new MD(new MDSettings(), m);
                for (int c = 1; c < conformerCount && md.hasNext(); c++) {
                    candidates.add(md.next());
                }
            }
            for (Molecule c : candidates) {
                superpose(ref, c, pairs);
                double o = overlap(ref, c);
                if (o > bestOverlap) {
                    bestOverlap = o;
                    best = c;
                }
            }
            // Coordinates are copied by index, so every candidate must keep m's atom order.
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom b = best.getAtom(i);
                m.getAtom(i).setXYZ(b.getX(), b.getY(), b.getZ());
            }
            // Volume Tanimoto of this molecule: its overlap with the reference, divided by the two
            // self overlaps minus that overlap. For example, self overlaps 10 and 8 with a cross
            // overlap of 6 give 6 / (10 + 8 - 6) = 0.5. The self overlap of m uses its new
            // coordinates, which are those of the chosen conformer.
            sum += bestOverlap / (overlap(ref, ref) + overlap(m, m) - bestOverlap);
        }
        // Mean over the molecules after the reference: values 0.5 and 0.7 give 0.6. When the run
        // is cancelled, earlier molecules stay moved and this value is not updated.
        tanimoto = sum / (molecules.size() - 1);
    }

    /** Pairs of a substructure match of one molecule in the other, or null. */
    private static int[][] commonAtoms(Molecule ref, Molecule m) {
        IAtomContainer a = CdkConvert.configure(CdkConvert.toCdk(ref));
        IAtomContainer b = CdkConvert.configure(CdkConvert.toCdk(m));
        // The molecule with fewer atoms is the query, with the reference chosen on a tie. The
        // query is searched as a substructure of the other molecule.
        boolean refSmaller = ref.getAtomCount() <= m.getAtomCount();
        Pattern p = VentoFoggia.findSubstructure(refSmaller ? a : b);
        int[] map = p.match(refSmaller ? b : a);
        if (map.length == 0) {
            return null;
        }
        int[][] pairs = new int[map.length][];
        for (int i = 0; i < map.length; i++) {
            // Pairs always come out as (reference index, m index), whichever side was the query.
            // CDK container indices are used directly as molecule atom indices.
            pairs[i] = refSmaller ? new int[] {i, map[i]} : new int[] {map[i], i};
        }
        return pairs;
    }

    /** Moves m onto ref by the atom pairs, else by principal axes (best overlap of the tries). */
    private void superpose(Molecule ref, Molecule m, int[][] pairs) {
        // commonAtoms can return fewer than three pairs, and then the principal-axes route is
        // used.
        if (pairs != null && pairs.length >= 3) {
            ArrayList<double[]> p = new ArrayList<double[]>();
            ArrayList<double[]> q = new ArrayList<double[]>();
            for (int[] pr : pairs) {
                p.add(AlignRigidEasy.point(ref.getAtom(pr[0])));
                q.add(AlignRigidEasy.point(m.getAtom(pr[1])));
            }
            move(m, new Superposition(p, q));
            return;
        }
        double[][] fr = axes(ref);
        double[][] fm = axes(m);
        // Original coordinates, so each try starts from the same pose rather than from the
        // previous try.
        double[][] start = coords(m);
        double bestO = -1;
        double[][] bestC = null;
        // Each sign pattern has an even number of -1 entries, so it flips pairs of axes. It is
        // therefore a rotation, never a mirror image.
        int[][] signs = {{1, 1, 1}, {-1, -1, 1}, {-1, 1, -1}, {1, -1, -1}};
        // Capped at the four patterns: FAST tries one, while NORMAL and ACCURATE both try all
        // four.
        int tries = Math.min(signs.length, mode.getStartCount());
        for (int t = 0; t < tries; t++) {
            for (int i = 0; i < start.length; i++) {
                double[] d = {start[i][0] - fm[3][0], start[i][1] - fm[3][1], start[i][2] - fm[3][2]};
                double[] r = new double[3];
                for (int k = 0; k < 3; k++) {
                    // Takes the atom's coordinate along m's axis k, applies the sign, and lays it
                    // along the reference's axis k. For example, an atom 2 units along m's first
                    // axis with pattern {-1, -1, 1} ends 2 units before the reference centroid on
                    // the reference's first axis.
                    double c = signs[t][k] * (d[0] * fm[k][0] + d[1] * fm[k][1] + d[2] * fm[k][2]);
                    for (int x = 0; x < 3; x++) {
                        r[x] += c * fr[k][x];
                    }
                }
                // Adding the reference centroid back makes m's centroid land on it.
                m.getAtom(i).setXYZ(r[0] + fr[3][0], r[1] + fr[3][1], r[2] + fr[3][2]);
            }
            double o = overlap(ref, m);
            if (o > bestO) {
                bestO = o;
                bestC = coords(m);
            }
        }
        // bestC is set on the first try, because overlap is never below 0.
        for (int i = 0; i < bestC.length; i++) {
            m.getAtom(i).setXYZ(bestC[i][0], bestC[i][1], bestC[i][2]);
        }
    }

    private static void move(Molecule m, Superposition s) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            double[] r = s.apply(AlignRigidEasy.point(m.getAtom(i)));
            m.getAtom(i).setXYZ(r[0], r[1], r[2]);
        }
    }

    private static double[][] coords(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            c[i] = AlignRigidEasy.point(m.getAtom(i));
        }
        return c;
    }

    /** Rows 0-2: principal axes (right handed), row 3: centroid. */
    private static double[][] axes(Molecule m) {
        double[][] c = coords(m);
        double[] cen = new double[3];
        for (double[] p : c) {
            for (int k = 0; k < 3; k++) {
                // An empty molecule leaves the centroid at the origin, because the loop body never
                // runs.
                cen[k] += p[k] / c.length;
            }
        }
        double[][] cov = new double[3][3];
        for (double[] p : c) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    cov[a][b] += (p[a] - cen[a]) * (p[b] - cen[b]);
                }
            }
        }
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int it = 0; it < 30; it++) { // orthogonal (power) iteration
            double[][] w = new double[3][3];
            for (int k = 0; k < 3; k++) {
                for (int a = 0; a < 3; a++) {
                    for (int b = 0; b < 3; b++) {
                        // A tiny shift on the diagonal keeps the products nonzero when the
                        // covariance is zero, as for a single atom, so normalising still works.
                        w[k][a] += (cov[a][b] + (a == b ? 1e-6 : 0)) * v[k][b];
                    }
                }
            }
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < k; j++) {
                    double d = w[k][0] * w[j][0] + w[k][1] * w[j][1] + w[k][2] * w[j][2];
                    for (int a = 0; a < 3; a++) {
                        w[k][a] -= d * w[j][a];
                    }
                }
                double n = Math.sqrt(w[k][0] * w[k][0] + w[k][1] * w[k][1] + w[k][2] * w[k][2]);
                for (int a = 0; a < 3; a++) {
                    // Gram-Schmidt step: a vector that collapses is replaced by unit axis k. Over
                    // the iterations, row 0 tends toward the axis of largest spread.
                    w[k][a] = n < 1e-12 ? (a == k ? 1 : 0) : w[k][a] / n;
                }
            }
            v = w;
        }
        // The third axis is recomputed as the cross product of the first two. This makes each
        // frame right handed, so the sign patterns in superpose stay rotations.
        v[2] = new double[] {v[0][1] * v[1][2] - v[0][2] * v[1][1], v[0][2] * v[1][0] - v[0][0] * v[1][2],
            v[0][0] * v[1][1] - v[0][1] * v[1][0]};
        return new double[][] {v[0], v[1], v[2], cen};
    }

    /** Gaussian overlap of the heavy atoms of two molecules. */
    private static double overlap(Molecule a, Molecule b) {
        double o = 0;
        for (int i = 0; i < a.getAtomCount(); i++) {
            MolAtom x = a.getAtom(i);
            if (x.getAtno() == 1) {
                continue;
            }
            for (int j = 0; j < b.getAtomCount(); j++) {
                MolAtom y = b.getAtom(j);
                if (y.getAtno() == 1) {
                    continue;
                }
                double dx = x.getX() - y.getX(), dy = x.getY() - y.getY(), dz = x.getZ() - y.getZ();
                // Gaussian of the squared distance: coincident atoms add 1, and atoms 1 unit apart
                // add about 0.61. Hydrogens are skipped on both sides.
                o += Math.exp(-0.5 * (dx * dx + dy * dy + dz * dz));
            }
        }
        return o;
    }

    /** Mean volume Tanimoto of the aligned molecules to the reference, valid after align(). */
    public double tanimoto() {
        return tanimoto;
    }

    /** One molecule holding all the molecules, aligned, as fragments. */
    public Molecule getAlignedMoleculesAsFragments() {
        Molecule r = new Molecule();
        for (Molecule m : molecules) {
            // Each molecule is cloned before fusing, so the input molecules are not fused
            // themselves.
            r.fuse(m.cloneMolecule());
        }
        r.setDim(3);
        return r;
    }
}
