/*
 * Rebuilds aromaticity by dearomatizing the reported molecule and aromatizing it again; if
 * dearomatization fails it returns false without aromatizing, so success depends only on that
 * first step.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Dearomatizes the molecule and aromatizes it again.
 */
@Fixes({StructureCheckerErrorType.AROMATICITY})
public class RearomatizeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        if (!mol.dearomatize()) {
            return false;
        }
        mol.aromatize();
        return true;
    }
}
