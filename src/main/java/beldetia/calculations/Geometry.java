/*
 * Computes a force-field energy for a 3D molecule and lowers it by moving the atoms. setMolecule
 * reads the bonds and builds a list of terms: bond stretch, angle bend, torsion and van der Waals.
 * Each term holds atom indices in one list and its parameters in a parallel list, and the terms of
 * each atom are indexed as well. calculateDreidingEnergy and minimize read the atoms' current
 * coordinates, so setMolecule must be called first, and again whenever atoms or bonds change.
 * minimize changes the molecule's coordinates in place.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Geometry of a 3D molecule: dihedral angles and a Dreiding type force field energy (kcal/mol):
 * harmonic bond stretch, harmonic cosine angle bend, threefold torsion of single bonds between
 * sp3 atoms and Lennard-Jones van der Waals terms of atoms more than two bonds apart. The terms
 * are set up by setMolecule from the bonds; the energy is taken at the current coordinates.
 */
public class Geometry {

    /**
     * Bond energy is 0.5*K_BOND*d*d, so a bond 0.1 Angstrom off its rest length adds 0.5*700*0.01
     * = 3.5.
     */
    private static final double K_BOND = 700;
    private static final double K_ANGLE = 100;
    private static final double V_TORSION = 2;
    /**
     * Well depth: at the contact distance q is 1, so the van der Waals term is 0.1*(1-2) = -0.1.
     */
    private static final double D_VDW = 0.1;

    private Molecule mol;
    private int[][] bonded;
    /** Terms: {kind, atoms...}; kind 0 bond, 1 angle, 2 torsion, 3 van der Waals. */
    private final ArrayList<int[]> terms = new ArrayList<int[]>();
    /**
     * Parameters by kind: bond {r0, 0}; angle {cos theta0, sin^2 theta0}; torsion {barrier share,
     * 0}; van der Waals {contact distance, 0}.
     */
    private final ArrayList<double[]> params = new ArrayList<double[]>();
    /**
     * For each atom, the indices of the terms it appears in, so moving one atom needs only those
     * terms.
     */
    private int[][] termsOfAtom;
    /**
     * Set by calculateDreidingEnergy and minimize; it goes stale once coordinates change
     * elsewhere.
     */
    private double energy;

    public void setMolecule(Molecule m) {
        mol = m;
        int n = m.getAtomCount();
        ArrayList<ArrayList<Integer>> nb = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            nb.add(new ArrayList<Integer>());
        }
        // Clearing lets one instance be reused for another molecule without keeping the old terms.
        terms.clear();
        params.clear();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int x = m.indexOf(b.getAtom1());
            int y = m.indexOf(b.getAtom2());
            nb.get(x).add(y);
            nb.get(y).add(x);
            int t = b.getType();
            // The rest length is the sum of the radii, shortened by bond order: C-C 0.77+0.77 =
            // 1.54, aromatic 1.47, C=C 1.41.
            double r0 = radius(x) + radius(y) - (t == 2 ? 0.13 : t == 3 ? 0.2 : t == MolBond.AROMATIC ? 0.07 : 0);
            addTerm(new int[] {0, x, y}, r0, 0);
        }
        bonded = new int[n][];
        for (int i = 0; i < n; i++) {
            bonded[i] = new int[nb.get(i).size()];
            for (int k = 0; k < bonded[i].length; k++) {
                bonded[i][k] = nb.get(i).get(k);
            }
        }
        for (int j = 0; j < n; j++) {
            double theta0 = Math.toRadians(idealAngle(j));
            double s = Math.sin(theta0);
            for (int a = 0; a < bonded[j].length; a++) {
                for (int c = a + 1; c < bonded[j].length; c++) {
                    // Dividing by sin^2 theta0 makes the cosine term match a harmonic angle term
                    // near theta0; a linear atom has sin^2 near 0, so 1 is used instead. At 109.47
                    // degrees cos is about -0.333 and sin^2 about 0.889.
                    addTerm(new int[] {1, bonded[j][a], j, bonded[j][c]}, Math.cos(theta0), s * s < 1e-6 ? 1 : s * s);
                }
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int x = m.indexOf(b.getAtom1());
            int y = m.indexOf(b.getAtom2());
            // Only single bonds between two tetrahedral atoms get torsions; the exact comparison
            // works because idealAngle returns this same literal.
            if (b.getType() != 1 || idealAngle(x) != 109.47 || idealAngle(y) != 109.47) {
                continue;
            }
            // Each of the nt torsions about the bond gets V/nt, so the barrier sums to V_TORSION.
            // Ethane has 3*3 = 9 torsions of 2/9 each. With nt 0, the loops add nothing.
            int nt = (bonded[x].length - 1) * (bonded[y].length - 1);
            for (int w : bonded[x]) {
                for (int z : bonded[y]) {
                    if (w != y && z != x) {
                        addTerm(new int[] {2, w, x, y, z}, V_TORSION / nt, 0);
                    }
                }
            }
        }
        // Each pair more than two bonds apart gets a contact distance of the radii plus 2.0, for
        // example 3.54 for C...C. The number of terms grows with the square of the atom count.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!withinTwoBonds(i, j)) {
                    addTerm(new int[] {3, i, j}, radius(i) + radius(j) + 2.0, 0);
                }
            }
        }
        // Inverts the terms into per-atom lists; a term appears once under each of its atoms.
        ArrayList<ArrayList<Integer>> of = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            of.add(new ArrayList<Integer>());
        }
        for (int k = 0; k < terms.size(); k++) {
            int[] t = terms.get(k);
            for (int a = 1; a < t.length; a++) {
                of.get(t[a]).add(k);
            }
        }
        termsOfAtom = new int[n][];
        for (int i = 0; i < n; i++) {
            termsOfAtom[i] = new int[of.get(i).size()];
            for (int k = 0; k < termsOfAtom[i].length; k++) {
                termsOfAtom[i][k] = of.get(i).get(k);
            }
        }
    }

    private void addTerm(int[] atoms, double p0, double p1) {
        terms.add(atoms);
        params.add(new double[] {p0, p1});
    }

    public double dreidingEnergy() {
        return energy;
    }

    public void calculateDreidingEnergy() {
        double e = 0;
        for (int k = 0; k < terms.size(); k++) {
            e += term(k);
        }
        energy = e;
    }

    private double term(int k) {
        int[] t = terms.get(k);
        double[] p = params.get(k);
        switch (t[0]) {
            case 0: {
                double d = distance(t[1], t[2]) - p[0];
                return 0.5 * K_BOND * d * d;
            }
            case 1: {
                // Harmonic in the cosine: (cos theta - cos theta0)^2 times K_ANGLE/(2 sin^2
                // theta0).
                double d = Math.cos(Math.toRadians(angle(t[1], t[2], t[3]))) - p[0];
                return 0.5 * K_ANGLE / p[1] * d * d;
            }
            case 2:
                // Threefold: the full share at 0 degrees (eclipsed), zero at 60 degrees
                // (staggered).
                return 0.5 * p[0] * (1 + Math.cos(3 * Math.toRadians(dihedral(t[1], t[2], t[3], t[4]))));
            default: {
                // Capping the distance at 0.5 keeps overlapping atoms at a large finite energy
                // instead of infinity.
                double q = p[0] / Math.max(distance(t[1], t[2]), 0.5);
                double q6 = q * q * q * q * q * q;
                return D_VDW * (q6 * q6 - 2 * q6);
            }
        }
    }

    /** The energy of the terms that involve the atom. */
    private double atomEnergy(int i) {
        double e = 0;
        // When only atom i moves, the change in this sum equals the change in the total energy,
        // because no other term changes.
        for (int k : termsOfAtom[i]) {
            e += term(k);
        }
        return e;
    }

    /**
     * Minimizes the Dreiding energy by steepest descent (numerical gradient), moving the atoms;
     * returns the final energy.
     */
    public double minimize(int maxSteps) {
        final double h = 1e-5;
        int n = mol.getAtomCount();
        // Starts from the energy at the current coordinates; setMolecule must have been called.
        calculateDreidingEnergy();
        double e = energy;
        double step = 0.02;
        // Stops after maxSteps, or once the step size has been halved below 1e-5.
        for (int it = 0; it < maxSteps && step > 1e-5; it++) {
            double[] grad = new double[3 * n];
            double norm = 0;
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                double[] p = {a.getX(), a.getY(), a.getZ()};
                double e0 = atomEnergy(i);
                for (int k = 0; k < 3; k++) {
                    double[] q = p.clone();
                    q[k] += h;
                    a.setXYZ(q[0], q[1], q[2]);
                    // Forward-difference derivative, using only the terms of atom i.
                    grad[3 * i + k] = (atomEnergy(i) - e0) / h;
                    norm += grad[3 * i + k] * grad[3 * i + k];
                }
                // Restores the atom so that each atom's gradient is taken at the unmoved geometry.
                a.setXYZ(p[0], p[1], p[2]);
            }
            norm = Math.sqrt(norm);
            // A gradient norm below 1e-3 counts as converged.
            if (norm < 1e-3) {
                break;
            }
            double[] old = new double[3 * n];
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                old[3 * i] = a.getX();
                old[3 * i + 1] = a.getY();
                old[3 * i + 2] = a.getZ();
                // Moves all atoms along the normalized negative gradient, so the whole 3n-vector
                // moves by exactly step.
                a.setXYZ(old[3 * i] - step * grad[3 * i] / norm, old[3 * i + 1] - step * grad[3 * i + 1] / norm,
                        old[3 * i + 2] - step * grad[3 * i + 2] / norm);
            }
            calculateDreidingEnergy();
            // An accepted step grows by 1.2 (0.02 to 0.024); a rejected one restores the
            // coordinates and halves (0.02 to 0.01).
            if (energy < e) {
                e = energy;
                step *= 1.2;
            } else {
                for (int i = 0; i < n; i++) {
                    mol.getAtom(i).setXYZ(old[3 * i], old[3 * i + 1], old[3 * i + 2]);
                }
                step /= 2;
            }
        }
        // After a rejected step the field still holds the rejected energy, so the best accepted
        // value is stored again.
        energy = e;
        return e;
    }

    /**
     * True when j is a neighbour of i or shares a neighbour with it, meaning the pair is 1-2 or
     * 1-3.
     */
    private boolean withinTwoBonds(int i, int j) {
        for (int k : bonded[i]) {
            if (k == j) {
                return true;
            }
            for (int l : bonded[k]) {
                if (l == j) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Covalent radius (Angstrom). */
    private double radius(int i) {
        // Elements not listed get 0.9.
        switch (mol.getAtom(i).getAtno()) {
            case 1: return 0.33;
            case 6: return 0.77;
            case 7: return 0.70;
            case 8: return 0.66;
            case 9: return 0.64;
            case 16: return 1.04;
            case 17: return 0.99;
            case 35: return 1.14;
            default: return 0.9;
        }
    }

    /** 180 with a triple bond or two double bonds, 120 with one double or aromatic bond, else tetrahedral. */
    private double idealAngle(int i) {
        MolAtom a = mol.getAtom(i);
        int dbl = 0;
        int arom = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            if (t == 3) {
                return 180;
            }
            if (t == 2) {
                dbl++;
            } else if (t == MolBond.AROMATIC) {
                arom++;
            }
        }
        // Two double bonds on a two-bonded atom (as in an allene centre) give 180; a carbonyl
        // carbon with one double bond gives 120.
        return dbl >= 2 && a.getBondCount() == 2 ? 180 : dbl + arom > 0 ? 120 : 109.47;
    }

    private double distance(int i, int j) {
        MolAtom a = mol.getAtom(i);
        MolAtom b = mol.getAtom(j);
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Angle i-j-k in degrees. */
    public double angle(int i, int j, int k) {
        double[] u = vec(j, i);
        double[] v = vec(j, k);
        // Clamping keeps rounding from pushing the cosine past 1 and making acos return NaN.
        double c = dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
    }

    /** Dihedral angle i-j-k-l in degrees, -180..180. */
    public double dihedral(int i, int j, int k, int l) {
        double[] b1 = vec(i, j);
        double[] b2 = vec(j, k);
        double[] b3 = vec(k, l);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double len = Math.sqrt(dot(b2, b2));
        // m1 is n1 crossed with the unit vector along j-k, so atan2 gives the signed angle between
        // the two planes.
        double[] m1 = cross(n1, new double[] {b2[0] / len, b2[1] / len, b2[2] / len});
        return Math.toDegrees(Math.atan2(dot(m1, n2), dot(n1, n2)));
    }

    /**
     * Vector from atom i to atom j.
     */
    private double[] vec(int i, int j) {
        MolAtom a = mol.getAtom(i);
        MolAtom b = mol.getAtom(j);
        return new double[] {b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ()};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
