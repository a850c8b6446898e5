package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * CrossedDoubleBondChecker checks unspecified stereo double bonds represented by crossed double bond symbol.
 * Crossed double bonds represent alkene geometries not specified.
 * They indicate a mixture of the E and Z isomers.
 */
@CheckerInfo(
        name = "Crossed Double-Bond Checker",
        localMenuName = "Crossed Double Bond",
        description = "Detects unspecified stereo double bonds represented by crossed double bond symbol",
        noErrorMessage = "No crossed double-bond found",
        oneErrorMessage = "crossed double bond found",
        moreErrorMessage = "crossed double bonds found"
)
public class CrossedDoubleBondChecker extends BondChecker {
    public CrossedDoubleBondChecker() {
        super(StructureCheckerErrorType.CROSSED_DOUBLE_BOND);
    }

    protected boolean check(Molecule mol, MolBond bond) {
        // 448 is the mask of the stereo flag bits and 192 the value they hold for a crossed double
        // bond; other stereo values are not reported.
        int stereo = bond.getFlags() & 448;
        return stereo == 192;
    }
}
