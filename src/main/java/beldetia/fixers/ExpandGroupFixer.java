/*
 * Without an S-group result, expands every group of the molecule and reports success. Otherwise it
 * expands only the listed superatom groups that are contracted, and reports true only if each
 * expansion succeeded.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Expands the contracted abbreviated groups of the result (every group of the molecule when the
 * result lists none).
 */
@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP,
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED})
public class ExpandGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (!(result instanceof SgroupCheckerResult)) {
            result.getMolecule().expandSgroups();
            return true;
        }
        boolean succed = true;
        for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
            // Other group types and groups already expanded are skipped and do not affect the
            // result.
            if (group instanceof SuperatomSgroup && ((SuperatomSgroup) group).isContracted()) {
                // With &=, expand still runs for every group after one fails.
                succed &= ((SuperatomSgroup) group).expand(0);
            }
        }
        return succed;
    }
}
