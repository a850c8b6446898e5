package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Contracts the expanded abbreviated groups of the result (every group of the molecule when the
 * result lists none); the default fixer of abbreviated group errors.
 */
@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP,
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
public class ContractGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // Results without a group list contract every group and always report success.
        if (!(result instanceof SgroupCheckerResult)) {
            result.getMolecule().contractSgroups();
            return true;
        }
        boolean succed = true;
        for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
            // Groups already contracted, and other group types, are skipped.
            if (group instanceof SuperatomSgroup && ((SuperatomSgroup) group).isExpanded()) {
                // &= keeps going after a failure, so the other groups are still contracted.
                succed &= ((SuperatomSgroup) group).contract(0);
            }
        }
        return succed;
    }
}
