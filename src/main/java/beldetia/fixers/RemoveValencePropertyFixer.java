/*
 * Writes the valence property value -1 to each atom listed in a checker result, without checking
 * the atom afterwards, and always returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes valence property.
 */
@Fixes(StructureCheckerErrorType.VALENCE_PROPERTY)
public class RemoveValencePropertyFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (final MolAtom atom : result.getAtoms()) {
            atom.setValenceProp(-1);
        }
        return true;
    }

}
