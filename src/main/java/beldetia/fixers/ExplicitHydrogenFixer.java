/*
 * Hands only the reported atoms to Hydrogenize.removeHAtoms, so other explicit hydrogens stay; the
 * fix succeeds exactly when that call returns true.
 */
package beldetia.fixers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the reported explicit hydrogens (they become implicit).
 */
@Fixes({StructureCheckerErrorType.EXPLICIT_H})
public class ExplicitHydrogenFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        return Hydrogenize.removeHAtoms(result.getMolecule(), result.getAtoms().toArray(new MolAtom[0]), 0, false);
    }
}
