/*
 * Reports each atom that has a valence error, as judged by MolAtom's own valence check.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(name = "Valence Error Checker",
localMenuName = "Valence Error",
description = "Detects valence errors",
noErrorMessage = "No valence error found",
oneErrorMessage = "valence error found",
moreErrorMessage = "valence errors found",
severity = CheckerSeverity.ERROR)
public class ValenceErrorChecker extends AtomChecker {

    public ValenceErrorChecker() {
        super(StructureCheckerErrorType.VALENCE);
    }

    @Override
    protected boolean check(Molecule mol, MolAtom atom) {
        // valenceCheck runs first so that hasValenceError reads the outcome of a fresh check, not
        // a value left from before.
        atom.valenceCheck();
        return atom.hasValenceError();
    }

}
