/*
 * Flags asymmetric atoms whose chirality value is neither 8 nor 16. One Stereochemistry instance
 * is kept per checker. check1 binds it to the molecule before AtomChecker's per-atom pass, so
 * check relies on that call order.
 */
package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Racemate Checker",
    localMenuName = "Racemate",
    description = "Detects asymmetric tetrahedral atoms with no specific stereo configuration",
    noErrorMessage = "No racemate found",
    oneErrorMessage = "racemate found",
    moreErrorMessage = "racemic stereo centers found")
public class RacemateChecker extends AtomChecker {

    /**
     * Holds the molecule last set in check1, and check looks atoms up in it by index.
     */
    private final Stereochemistry stereo = new Stereochemistry();

    public RacemateChecker() {
        super(StructureCheckerErrorType.RACEMATE);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        // Has to come before super.check1, because check asks stereo about atom indexes of this
        // molecule.
        stereo.setMolecule(molecule);
        return super.check1(molecule);
    }

    @Override
    protected boolean check(final Molecule molecule, final MolAtom component) {
        // The same index is used for the asymmetry test and for getChirality, so both refer to one
        // atom.
        final int atomIndex = molecule.indexOf(component);
        if (stereo.isAsymmetricAtom(atomIndex)) {
            final int chirality = molecule.getChirality(atomIndex);
            // 8 and 16 are the R and S configurations
            return chirality != 8 && chirality != 16;
        }
        return false;
    }
}
