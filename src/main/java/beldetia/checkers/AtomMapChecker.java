package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This class detects atom maps that is atoms with nonzero atom maps.
 */
@CheckerInfo(
    name = "Atom Map Checker",
    localMenuName = "Atom Map",
    description = "Detects atom maps",
    noErrorMessage = "No atom map found",
    oneErrorMessage = "atom map found",
    moreErrorMessage = "atom maps found")
public class AtomMapChecker extends AtomChecker {
    
    /**
     * Constructs a new AtomMapChecker.
     */
    public AtomMapChecker() {
        super(StructureCheckerErrorType.ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule mol, MolAtom atom) {
        // Zero means no map, so any nonzero value, negative included, is reported.
        return atom.getAtomMap() != 0;
    }

}
