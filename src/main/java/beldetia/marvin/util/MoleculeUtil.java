package beldetia.marvin.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure editing helpers.
 */
public class MoleculeUtil {

    /**
     * Moves the bond to the end of the bond list (front: painted over the bonds it crosses) or
     * to its start (back: painted under them).
     */
    public static void arrangeCrossingBonds(MolBond bond, Molecule mol, boolean front) {
        int n = mol.getBondCount();
        // A bond that is not in mol leaves the bond list unchanged.
        if (mol.indexOf(bond) < 0) {
            return;
        }
        List<MolBond> rest = new ArrayList<MolBond>();
        for (int i = 0; i < n; i++) {
            MolBond b = mol.getBond(i);
            if (b != bond) {
                rest.add(b);
            }
        }
        // All bonds are removed and added again, so the other bonds keep their relative order.
        for (int i = n - 1; i >= 0; i--) {
            mol.removeBond(i);
        }
        if (!front) {
            mol.add(bond);
        }
        for (MolBond b : rest) {
            mol.add(b);
        }
        if (front) {
            mol.add(bond);
        }
    }
}
