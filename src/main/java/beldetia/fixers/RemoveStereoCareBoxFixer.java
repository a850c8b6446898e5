package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import java.util.List;

/**
 * Fixer class to remove stereo care boxes.
 */
@Fixes({StructureCheckerErrorType.STEREO_CARE_BOX, StructureCheckerErrorType.QUERY_BOND})
public class RemoveStereoCareBoxFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        final List<MolBond> bonds = result.getBonds();

        // The mask clears only bit 0x200 and keeps every other bond flag; an empty bond list
        // changes nothing.
        for (final MolBond bond : bonds) {
            // clears the stereo care box flag
            bond.setFlags(bond.getFlags() & ~0x200);
        }

        return true;
    }

}
