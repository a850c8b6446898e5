/*
 * Fixes bond angle, bond length and overlap errors by calculating new two-dimensional coordinates
 * for the whole molecule, not only the reported atoms; the fix reports whatever clean returns.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Calculates new 2D coordinates for the whole molecule.
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH,
        StructureCheckerErrorType.OVERLAPPING_ATOMS, StructureCheckerErrorType.OVERLAPPING_BONDS})
public class CleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().clean(2, null);
    }
}
