/*
 * Reports a molecule that splits into more than one disconnected fragment and highlights no atoms
 * or bonds. The value of getFragCount(1) decides whether there is an error, and the same value is
 * the count in the error description.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

@CheckerInfo(
    name = "Multicomponent Checker",
    localMenuName = "Multicomponent",
    description = "Detects disconnected fragments",
    noErrorMessage = "No multicomponent found",
    oneErrorMessage = "multicomponent found",
    moreErrorMessage = "multicomponents found")

public class MultiComponentChecker extends AbstractStructureChecker {

    public MultiComponentChecker() {
        super(StructureCheckerErrorType.MULTI_COMPONENT);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // A fragment count of 1 or less yields null. With 3 fragments the result is built and its
        // description gets the count 3.
        return molecule.getFragCount(1) <= 1
                ? null
                : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), errorType, molecule,
                        getErrorDescription(molecule.getFragCount(1)), getName(),
                        getLocalMenuName(), getHelpText(), getIcon());
    }
}
