package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Converts the aromatic rings of the molecule into Kekule form.
 */
@Fixes({StructureCheckerErrorType.AROMATICITY})
public class DearomatizeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // Acts on the whole molecule and returns dearomatize's result.
        return result.getMolecule().dearomatize();
    }
}
