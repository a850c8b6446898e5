/*
 * Flags an atom when its extra label is present and not empty; check is the per-atom test this
 * class supplies to AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Atom Value Checker",
    localMenuName = "Atom Value",
    description = "Detects atoms with atom value",
    noErrorMessage = "No atom value found",
    oneErrorMessage = "atom with atom value found",
    moreErrorMessage = "atoms with atom value found")
public class AtomValueChecker extends AtomChecker {

    public AtomValueChecker() {
        super(StructureCheckerErrorType.ATOM_VALUE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // The null test runs first so that isEmpty is never called on a missing label; an empty
        // label counts as no atom value.
        return atom.getExtraLabel() != null && !atom.getExtraLabel().isEmpty();
    }
}
