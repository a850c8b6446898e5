/*
 * Reports reactions in which a reactant or product fails the missing-atom-map check, by running
 * MissingAtomMapChecker on each component.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;

@CheckerInfo(name = "Reaction Map Error Checker",
             localMenuName = "Reaction Map Error",
             description = "Detects reactions having insufficient or invalid atom mapping",
             noErrorMessage = "No invalid reaction map found",
             oneErrorMessage = "invalid reaction map found",
             moreErrorMessage = "invalid reaction maps found",
             severity = CheckerSeverity.ERROR)
public class ReactionMapErrorChecker extends ReactionChecker {

    public ReactionMapErrorChecker() {
        super(StructureCheckerErrorType.INVALID_REACTION_MAP, new MissingAtomMapChecker());
    }

    @Override
    protected boolean isCorrect(StructureCheckerResult result) {
        // A component passes when at least two atoms of the result's molecule are absent from the
        // result's atom list. For example, a molecule of 5 atoms with 4 reported leaves 1, so the
        // component fails.
        return (result.getMolecule().getAtomCount() - result.getAtoms().size()) >= 2;
    }
}
