/*
 * Places a point at the weighted mean of a set of atoms, recomputed from their current positions
 * on each getLocation call, so it follows the atoms as they move; an empty set makes it a free
 * point at the location stored by MPoint.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point stuck to a set of atoms: it lies at the weighted mean of the atom positions (equal
 * weights when none are set).
 */
public class MAtomSetPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    /**
     * Never null: setAtoms stores a copy and turns null into an empty array, which isFree reads as
     * a free point.
     */
    private MolAtom[] atoms = new MolAtom[0];
    private double[] weights;

    public MAtomSetPoint() {
    }

    public MAtomSetPoint(MolAtom[] atoms) {
        setAtoms(atoms);
    }

    public Object clone() {
        MAtomSetPoint p = new MAtomSetPoint(atoms);
        p.weights = weights != null ? weights.clone() : null;
        // Copies the stored location so that a free clone keeps its position.
        p.setLocation(super.getLocation());
        return p;
    }

    public MolAtom[] getAtoms() {
        return atoms.clone();
    }

    public void setAtoms(MolAtom[] a) {
        atoms = a != null ? a.clone() : new MolAtom[0];
    }

    public double[] getWeights() {
        return weights;
    }

    public void setWeights(double[] w) {
        weights = w;
    }

    public boolean isFree() {
        return atoms.length == 0;
    }

    public boolean containsAtom(MolAtom a) {
        for (MolAtom b : atoms) {
            if (a == b) {
                return true;
            }
        }
        return false;
    }

    public DPoint3 getLocation() {
        if (atoms.length == 0) {
            return super.getLocation();
        }
        DPoint3 c = new DPoint3();
        double sum = 0;
        for (int i = 0; i < atoms.length; i++) {
            // Weights match atoms by index, and a null or short array gives weight 1 to the rest;
            // atoms at x=0 and x=3 with weights {2} give (2·0+1·3)/3 = 1.
            double w = weights != null && i < weights.length ? weights[i] : 1;
            DPoint3 p = atoms[i].getLocation();
            c.x += w * p.x;
            c.y += w * p.y;
            c.z += w * p.z;
            sum += w;
        }
        // A zero weight sum, as with weights {1,-1}, skips the division and returns the plain
        // weighted sum.
        if (sum != 0) {
            c.x /= sum;
            c.y /= sum;
            c.z /= sum;
        }
        return c;
    }
}
