/*
 * Clears each listed atom's alias, rechecks its valence and reports true only if no atom is left
 * with a valence error.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer class to remove ligand aliases. 
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE })
public class RemoveAliasFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean succed = true;
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            atom.valenceCheck();
            // Every atom is still processed after a failure, and an empty list returns true.
            succed &= !atom.hasValenceError();
        }
        return succed;
    }

}
