/*
 * Sets the mass number of every reported atom to zero, which keeps the element but drops the
 * isotope, so the fix never fails.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Converts isotopes into elemental atoms (natural mass).
 */
@Fixes({StructureCheckerErrorType.ISOTOPE})
public class IsotopeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setMassno(0);
        }
        return true;
    }
}
