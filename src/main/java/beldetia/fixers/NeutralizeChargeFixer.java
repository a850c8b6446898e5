/*
 * Sets every charged atom of the reported molecule to zero charge and rechecks its valence,
 * returning true only if no neutralized atom ends up with a valence error.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Removes the charges of the molecule's atoms; the implicit hydrogens follow.
 */
@Fixes({StructureCheckerErrorType.MOLECULE_CHARGE})
public class NeutralizeChargeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        boolean succed = true;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getCharge() != 0) {
                atom.setCharge(0);
                atom.valenceCheck();
                // One failing atom does not stop the loop, so the remaining charged atoms are
                // still neutralized.
                succed &= !atom.hasValenceError();
            }
        }
        return succed;
    }
}
