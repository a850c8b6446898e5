/*
 * Ungroups every data S-group of the result's molecule, ignoring the result's atom and bond lists,
 * and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * A fixer removing attached data in a molecule.
 */
@Fixes(StructureCheckerErrorType.ATTACHED_DATA)
public class RemoveAttachedDataFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        // The S-groups are read into an array once, before any ungrouping, and the loop walks that
        // array.
        Sgroup[] sgroups = result.getMolecule().getSgroupArray();
        for (int i = 0; i < sgroups.length; i++) {
            if (sgroups[i] instanceof DataSgroup) {
                 result.getMolecule().ungroupSgroup(sgroups[i]);
            }
        }
        return true;
    }

}
