/*
 * Reports a molecule with no atoms as a single error that highlights no atoms or bonds.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * This checker detects empty structure.
 *
 */
@CheckerInfo(name = "Empty Structure Checker", localMenuName = "Empty Structure", description = "Detects structures not containing any atoms", noErrorMessage = "No empty structure found", oneErrorMessage = "empty structure found", moreErrorMessage = "empty structures found")
public class EmptyStructureChecker
        extends AbstractStructureChecker {

    /**
     * Creates a new instance.
     */
    public EmptyStructureChecker() {
        // EMPTY becomes the error type returned by getErrorType() for the result.
        super(StructureCheckerErrorType.EMPTY);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Only the atom count is tested; bonds and other content are not looked at.
        if (molecule.getAtomCount() == 0) {
            // Both lists are empty because there is nothing to highlight. The description comes
            // from getDescription() rather than a count-based message, since one molecule yields
            // at most one such error.
            return new DefaultStructureCheckerResult(
                    this,
                    new ArrayList<MolAtom>(),
                    new ArrayList<MolBond>(),
                    getErrorType(),
                    molecule,
                    getDescription(),
                    getName(),
                    getLocalMenuName(),
                    getHelpText(),
                    getIcon());
        }
        // Null means the molecule has at least one atom.
        return null;
    }
}
