/*
 * Clears the extra label of each atom listed in a checker result by setting it to null. No atom is
 * checked afterwards, so it always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer class to remove atom values (extra labels).
 */
@Fixes(StructureCheckerErrorType.ATOM_VALUE)
public class RemoveAtomValueFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (final MolAtom atom : result.getAtoms()) {
            atom.setExtraLabel(null);
        }
        return true;
    }

}
