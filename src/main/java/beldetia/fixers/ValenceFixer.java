/*
 * Repairs valence errors on the flagged atoms by first removing their hydrogen neighbours, then,
 * for each flagged nitrogen still in error, trying its charge one higher and then one lower, and
 * restoring the original charge if neither clears the error. Success is judged by rechecking
 * valences after both passes.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@Fixes(value = {
    StructureCheckerErrorType.VALENCE})
public class ValenceFixer extends AbstractStructureFixer {
    private static final int CHARGE_CORRECTION_LIMIT = 2;

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean fixSucceed = true;
        Molecule mol = result.getMolecule();

        List<MolAtom> removableAtoms = new ArrayList<MolAtom>();
        // Hydrogens (atomic number 1) are found through each flagged atom's connection table row
        // and removed only after all lookups, so the indices read here come from the unmodified
        // molecule.
        for (MolAtom atom : result.getAtoms()) {
            Integer index = mol.indexOf(atom);
            int[][] ctab = mol.getCtab();

            for (int i = 0; i < ctab[index].length; i++) {
                if (mol.getAtom(ctab[index][i]).getAtno() == 1) {
                    removableAtoms.add(mol.getAtom(ctab[index][i]));
                }
            }
        }

        for (MolAtom molAtom : removableAtoms) {
            mol.removeAtom(molAtom);
        }

        for (MolAtom molAtom : result.getAtoms()) {
            if (molAtom.getAtno() == 7) {
                molAtom.valenceCheck();
                int originalCharge = molAtom.getCharge();
                // With a limit of 2 only i = 1 runs, so the charges tried are original+1 and then
                // original-1.
                for (int i = 1; i < CHARGE_CORRECTION_LIMIT
                        && molAtom.hasValenceError(); i++) {
                    if (molAtom.hasValenceError()) {
                        molAtom.setCharge(originalCharge + 1 * i);
                        molAtom.valenceCheck();
                    }
                    if (molAtom.hasValenceError()) {
                        molAtom.setCharge(originalCharge - 1 * i);
                        molAtom.valenceCheck();
                    }
                }
                if (molAtom.hasValenceError()) {
                    molAtom.setCharge(originalCharge);
                }
            }
        }

        for (MolAtom molAtom : result.getAtoms()) {
            molAtom.valenceCheck();
            // Each pass tests the whole molecule's valence error state, not just this atom's.
            fixSucceed &= !mol.hasValenceError();
        }

        return fixSucceed;
    }

}
