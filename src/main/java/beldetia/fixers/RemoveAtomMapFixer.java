/*
 * Resets the atom map of each atom listed in a checker result to 0 and always reports success,
 * even for an empty list.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer class to remove atom maps.
 */
@Fixes(StructureCheckerErrorType.ATOM_MAP)
public class RemoveAtomMapFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (final MolAtom atom : result.getAtoms()) {
            atom.setAtomMap(0);
        }
        return true;
    }

}
