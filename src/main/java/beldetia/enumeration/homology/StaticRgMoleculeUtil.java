package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * R-group structure of an R-group molecule, by indexes of its graph union (taken at creation).
 */
public class StaticRgMoleculeUtil {

    private final RgMolecule rgmol;
    private final MoleculeGraph union;

    public StaticRgMoleculeUtil(RgMolecule rgmol) {
        this.rgmol = rgmol;
        // All indexes passed in and returned refer to this union.
        this.union = rgmol.getGraphUnion();
    }

    /**
     * The union indexes of the R atoms that the R-group member holding the atom can replace
     * (empty for an atom of the root structure).
     */
    public IntVector getParentIndexes(int unionIndex) {
        IntVector r = new IntVector();
        int rgid = rgmol.rgroupIdOf(union.getAtom(unionIndex));
        // An R-group id of zero or less marks a root atom, which has no parents.
        if (rgid <= 0) {
            return r;
        }
        // Every R atom with this group number, in ascending union index order.
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom a = union.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() == rgid) {
                r.add(i);
            }
        }
        return r;
    }
}
