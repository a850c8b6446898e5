/*
 * Finds the highest map number in the molecule in one pass, then numbers the unmapped atoms upward
 * from it in atom order in a second.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Gives every atom without map number the next free map number of the molecule.
 */
@Fixes({StructureCheckerErrorType.MISSING_ATOM_MAP})
public class MapMoleculeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        // Starting at 0 means a molecule with no maps gets the numbers 1 to n.
        int max = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            max = Math.max(max, mol.getAtom(i).getAtomMap());
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtomMap() == 0) {
                // For example, maps 0, 3, 0 become 4, 3, 5, so new numbers never clash with
                // existing ones.
                atom.setAtomMap(++max);
            }
        }
        return true;
    }
}
