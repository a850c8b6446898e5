package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AtomQueryPropertyCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import java.util.List;

/**
 * Fix code for removing atom query properties.
 */
@Fixes(StructureCheckerErrorType.ATOM_QUERY_PROPERTY)
public class RemoveAtomQueryPropertyFixer extends AbstractStructureFixer {

    /**
     * Fixes the atoms by removing the specified properties.
     *
     * @param atoms atom list
     * @param properties a list of query properties as {@link String}
     */
    private void fix(final List<MolAtom> atoms, final List<String> properties) {
        for (final MolAtom atom : atoms) {
            for (int i = 0; i < properties.size(); i++) {
                // A null value clears the property; an empty property list leaves the atoms
                // unchanged.
                atom.setQProp(properties.get(i), null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        // Only this result type carries the property names; any other result is left alone and
        // reported as not fixed.
        if (result instanceof AtomQueryPropertyCheckerResult) {
            final AtomQueryPropertyCheckerResult r = (AtomQueryPropertyCheckerResult) result;
            fix(r.getAtoms(), r.getProperties());
            return true;
        }
        return false;
    }

}
