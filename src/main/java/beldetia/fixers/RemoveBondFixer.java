/*
 * Removes each bond listed in a checker result from the result's molecule and reports success
 * without checking what the removal left behind.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Bond remover.
 */
@Fixes({StructureCheckerErrorType.QUERY_BOND, StructureCheckerErrorType.INVALID_COORD_SYSTEM})
public class RemoveBondFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        final Molecule molecule = result.getMolecule();
        // Bonds are removed one by one in list order, and an empty list leaves the molecule
        // unchanged.
        for (final MolBond molBond : result.getBonds()) {
            molecule.removeBond(molBond);
        }
        return true;
    }
}
