/*
 * Sets each listed atom's radical to 0 and keeps the change only if the atom's valence check
 * passes.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer class to clear radicals.
 */
@Fixes(StructureCheckerErrorType.RADICAL)
public class RemoveRadicalFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (final MolAtom atom : result.getAtoms()) {
            int oldRadical = atom.getRadical();

            atom.setRadical(0);
            atom.valenceCheck();
            // At the first failing atom, its old radical is restored and the method returns false
            // at once. Atoms processed earlier keep radical 0, and later ones are not touched.
            if (atom.hasValenceError()) {
                atom.setRadical(oldRadical);
                return false;
            }
        }
        return true;
    }

}
