package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Invalid chiral flag checker.
 * <p/>
 * It reports an invalid chiral flag if the molecule is marked as absolute stereo
 * but the molecule itself is not chiral.
 */
@CheckerInfo(
        name = "Chiral Flag Error Checker",
        localMenuName = "Chiral Flag Error",
        description = "Detects invalid chiral flags",
        noErrorMessage = "No invalid chiral flag found",
        oneErrorMessage = "invalid chiral flag found",
        moreErrorMessage = "invalid chiral flags found",
        severity = CheckerSeverity.ERROR
)
public class ChiralFlagErrorChecker extends AbstractStructureChecker {
    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    protected StructureCheckerResult check1(Molecule mol) {
        // One error is counted per molecule; no atoms or bonds are highlighted, since the fault is
        // the flag itself.
        return mol.isAbsStereo() && !StructureCheckerHelper.isChiral(mol) ? new DefaultStructureCheckerResult(this, new ArrayList<>(), new ArrayList<>(), StructureCheckerErrorType.INVALID_CHIRAL_FLAG, mol, this.getErrorDescription(1), this.getName(), this.getLocalMenuName(), this.getHelpText(), this.getIcon()) : null;
    }
}
