package beldetia.marvin.modelling.edit;

import beldetia.marvin.modelling.struc.Superposition;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Moves a fragment so that its atoms of the given pairs (fixed atom, fragment atom) get onto
 * the fixed atoms as well as possible (rigid superposition).
 */
public class DirectedMerge {

    /** Moves the fragment and returns the RMS distance of the paired atoms after the move. */
    public static double align(MoleculeGraph fixed, MoleculeGraph fragment, Vector<MolAtom[]> atomPairs) {
        // pair[0] is the fixed atom and pair[1] the fragment atom. The coordinates are copied
        // here, before any atom moves.
        ArrayList<double[]> p = new ArrayList<double[]>();
        ArrayList<double[]> q = new ArrayList<double[]>();
        for (MolAtom[] pair : atomPairs) {
            p.add(new double[] {pair[0].getX(), pair[0].getY(), pair[0].getZ()});
            q.add(new double[] {pair[1].getX(), pair[1].getY(), pair[1].getZ()});
        }
        // With no pairs the fragment stays where it is and 0 is returned.
        if (p.isEmpty()) {
            return 0;
        }
        Superposition s = new Superposition(p, q);
        // Every fragment atom is moved, not only the paired ones.
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            MolAtom a = fragment.getAtom(i);
            double[] r = s.apply(new double[] {a.getX(), a.getY(), a.getZ()});
            a.setXYZ(r[0], r[1], r[2]);
        }
        return Superposition.rms(p, q);
    }
}
