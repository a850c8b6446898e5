/*
 * Marks each atom whose atom map is 0, through the per-atom check hook inherited from AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This checker detects atoms without atom maps.
 * 
 */
@CheckerInfo(name = "Missing Atom Map Checker", localMenuName = "Missing Atom Map", description = "Detects atoms without atom maps", noErrorMessage = "No missing atom map", oneErrorMessage = "atom map is missing", moreErrorMessage = "atoms maps are missing")
public class MissingAtomMapChecker
        extends AtomChecker {

    /**
     * Creates a new instance.
     */
    public MissingAtomMapChecker() {
        super(StructureCheckerErrorType.MISSING_ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Only the value 0 is flagged; any other map number, such as 3, passes regardless of the
        // other atoms.
        return component.getAtomMap() == 0;
    }

}
