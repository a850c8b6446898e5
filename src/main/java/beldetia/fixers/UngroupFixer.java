/*
 * Fixes abbreviated-group errors by expanding groups: when the result carries a list of Sgroups
 * only those are ungrouped, otherwise all of the molecule's Sgroups are ungrouped in one call.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

@Fixes(value = {StructureCheckerErrorType.ABBREVIATED_GROUP, 
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
public class UngroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof SgroupCheckerResult) {
            boolean succed = true;
            for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
                // The non-short-circuit &= still ungroups every listed group after a failure, and
                // the result is true only if each call succeeded; an empty list returns true.
                succed &= result.getMolecule().ungroupSgroup(group);
            }
            
            return succed;
        } else {
            return result.getMolecule().ungroupSgroups();
        }
    }

}
