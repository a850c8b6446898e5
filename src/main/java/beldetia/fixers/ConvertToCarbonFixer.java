/*
 * Makes every reported atom a carbon whatever its alias was, so unlike the element conversion it
 * cannot fail and always reports true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the alias of the atoms and makes them carbon atoms.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE})
public class ConvertToCarbonFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            // 6 is carbon's atomic number; valenceCheck follows so the valence state matches the
            // new element.
            atom.setAtno(6);
            atom.valenceCheck();
        }
        return true;
    }
}
