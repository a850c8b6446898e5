/*
 * Flattens the listed atoms onto the z = 0 plane by overwriting each atom's z coordinate. The x
 * and y coordinates are left as they are, and the fixer always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer code to remove the z coordinate.
 */
@Fixes(StructureCheckerErrorType.THREE_DIM)
public class RemoveZCoordinateFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (final MolAtom atom : result.getAtoms()) {
            atom.setZ(0.0);
        }
        return true;
    }

}
