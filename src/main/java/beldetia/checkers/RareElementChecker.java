/*
 * Flags atoms of real elements that are not in the common-element list filled in the constructor.
 * check first excludes atomic numbers of 128 and above, then inverts the inherited AtomTypeChecker
 * test.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Rare Element Checker",
    localMenuName = "Rare Element",
    description = "Detects elements that are uncommon in organic compounds",
    noErrorMessage = "No rare element found",
    oneErrorMessage = "rare element found",
    moreErrorMessage = "rare elements found")

public class RareElementChecker extends AtomTypeChecker {

    public RareElementChecker() {
        super(StructureCheckerErrorType.RARE_ELEMENT);
        // These symbols fill the inherited types collection. Adding or removing one changes which
        // elements are treated as common.
        types.add("H");
        types.add("Li");
        types.add("Na");
        types.add("K");
        types.add("Mg");
        types.add("Ca");
        types.add("B");
        types.add("C");
        types.add("N");
        types.add("O");
        types.add("F");
        types.add("Cl");
        types.add("Br");
        types.add("I");
        types.add("Al");
        types.add("P");
        types.add("S");
        types.add("Cr");
        types.add("Mn");
        types.add("Fe");
        types.add("Co");
        types.add("Ni");
        types.add("Cu");
        types.add("Zn");
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // An atom numbered 128 or above is never reported. Below that, an atom is reported only
        // when the inherited check returns false for it.
        return component.getAtno() < 128 && !super.check(molecule, component);
    }
}
