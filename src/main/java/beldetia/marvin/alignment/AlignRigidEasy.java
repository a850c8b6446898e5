/*
 * Fits the rotatable molecule onto the reference from paired atom coordinates. align collects the
 * pair points and builds the fit. getRotatedMolecule then applies the fit to every atom of the
 * rotatable molecule, changing its coordinates in place. Both molecules must be set before align.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.Superposition;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Rigid 3D superposition of a molecule onto a reference by atom pairs (reference index,
 * rotatable index).
 */
public class AlignRigidEasy {

    private Molecule reference;
    private Molecule rotatable;
    private Superposition fit;
    private double rmsd;

    public void setReference(Molecule m) {
        reference = m;
    }

    public void setRotatable(Molecule m) {
        rotatable = m;
    }

    public void align(int[][] pairs) {
        ArrayList<double[]> p = new ArrayList<double[]>();
        ArrayList<double[]> q = new ArrayList<double[]>();
        for (int[] pr : pairs) {
            p.add(point(reference.getAtom(pr[0])));
            q.add(point(rotatable.getAtom(pr[1])));
        }
        // With no pairs there is no fit, and getRotatedMolecule returns the molecule unmoved.
        fit = p.isEmpty() ? null : new Superposition(p, q);
        rmsd = Superposition.rms(p, q);
    }

    public double rmsd() {
        return rmsd;
    }

    /** Moves the rotatable molecule to its aligned position and returns it. */
    public Molecule getRotatedMolecule() {
        if (fit != null) {
            for (int i = 0; i < rotatable.getAtomCount(); i++) {
                MolAtom a = rotatable.getAtom(i);
                double[] r = fit.apply(point(a));
                a.setXYZ(r[0], r[1], r[2]);
            }
        }
        return rotatable;
    }

    /**
     * Also used by Alignment to read atom coordinates as x, y, z arrays.
     */
    static double[] point(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }
}
