package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Converts crossed double bonds to the wiggly ligand representation: the double bond loses its
 * cis/trans flags and a single bond at its first atom becomes wiggly.
 */
@Fixes({StructureCheckerErrorType.CROSSED_DOUBLE_BOND})
public class CrossedDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean succed = true;
        for (MolBond d : result.getBonds()) {
            // A single bond at the first atom is preferred, else one at the second. The double
            // bond itself is never chosen.
            MolBond w = single(d, d.getAtom1());
            if (w == null) {
                w = single(d, d.getAtom2());
            }
            if (w == null) {
                // With no single bond at either end, this bond stays unchanged and the result is
                // false.
                succed = false;
                continue;
            }
            // Clears only the STEREO2 bits.
            d.setFlags(0, MolBond.STEREO2_MASK);
            // Swapped so the wiggly bond starts at an atom of the double bond.
            if (w.getAtom1() != d.getAtom1() && w.getAtom1() != d.getAtom2()) {
                w.swap();
            }
            w.setFlags(MolBond.WIGGLY, MolBond.STEREO1_MASK);
        }
        return succed;
    }

    private static MolBond single(MolBond d, MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b != d && b.getType() == MolBond.SINGLE) {
                return b;
            }
        }
        return null;
    }
}
