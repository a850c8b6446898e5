/*
 * Flags double bonds that carry the trans stereo value inside rings of fewer than eight atoms,
 * taken from the smallest set of smallest rings. check1 walks the consecutive atom pairs of each
 * ring and uses the ring neighbours on either side as references for the stereo calculation. Each
 * matching bond is collected once, and the result highlights only bonds, never atoms.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This checker detects strained small rings containing trans or cumulated double bonds.
 *
 */
@Deprecated
@CheckerInfo(name = "Double Bond Stereo Error Checker", localMenuName = "Double Bond Stereo Error", description = "Detects strained small rings containing trans or cumulated double bonds, or triple bonds", noErrorMessage = "No invalid stereo double bond found", oneErrorMessage = "invalid stereo double bond found", moreErrorMessage = "invalid stereo double bonds found", severity = CheckerSeverity.ERROR)
public class DoubleBondStereoErrorChecker
        extends AbstractStructureChecker {

    /**
     * Creates a new instance.
     */
    public DoubleBondStereoErrorChecker() {
        // The base class keeps INVALID_STEREO as errorType, which check1 passes into its result.
        super(StructureCheckerErrorType.INVALID_STEREO);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Holds the distinct offending bonds; its size becomes the reported error count.
        List<MolBond> deletableBonds = new ArrayList<>();

        int[][] sssr = molecule.getSSSR();
        for (int[] currentRingIndices : sssr) {
            // Only rings of 3 to 7 atoms are inspected; larger rings are skipped entirely.
            if (currentRingIndices.length < 8) {
                int j = 0;
                // Every pair is visited, including the last one, which closes the ring with the
                // bond from the final atom back to the first atom.
                while (j < currentRingIndices.length) {
                    MolAtom atom = molecule.getAtom(currentRingIndices[j]);
                    MolAtom nextAtom = molecule.getAtom(currentRingIndices[(j + 1) % currentRingIndices.length]);
                    MolBond currentBond = atom.getBondTo(nextAtom);
                    // For ring [a,b,c,d,e] and j = 4, the bond is e-a and the reference atoms are
                    // d (before e) and b (after a). Every bond therefore gets a ring neighbour at
                    // both ends.
                    MolAtom maybePreviousAtom = j == 0 ? molecule.getAtom(currentRingIndices[currentRingIndices.length - 1]) : molecule.getAtom(currentRingIndices[j - 1]);
                    MolAtom maybeNextAtom = molecule.getAtom(currentRingIndices[(j + 2) % currentRingIndices.length]);
                    // 64: trans stereo value of the double bond
                    if (currentBond.getType() == MolBond.DOUBLE && currentBond.calcStereo2(maybePreviousAtom, maybeNextAtom) == 64) {
                        // A bond shared by two fused small rings is met once per ring, so this
                        // keeps it listed only once.
                        if (!deletableBonds.contains(currentBond)) {
                            deletableBonds.add(currentBond);
                        }
                    }
                    j++;
                }
            }
        }

        // Returning null signals that nothing was found.
        if (deletableBonds.isEmpty()) {
            return null;
        }

        return new DefaultStructureCheckerResult(
                this,
                new ArrayList<MolAtom>(),
                deletableBonds,
                errorType,
                molecule,
                getErrorDescription(deletableBonds.size()),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon());
    }
}
