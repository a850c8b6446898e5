package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Removes the chiral flag (absolute stereo) of the molecule.
 */
@Fixes({StructureCheckerErrorType.INVALID_CHIRAL_FLAG})
public class AbsoluteStereoFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // Only the flag changes; atom stereo marks stay. Always reports success.
        result.getMolecule().setAbsStereo(false);
        return true;
    }
}
