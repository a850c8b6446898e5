/*
 * Collects every bond whose flags have bit 0x200 set and returns them together as one
 * STEREO_CARE_BOX result, or null when no bond has the bit.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

@CheckerInfo(name = "Stereo Care Box Checker",
        localMenuName = "Stereo Care Box",
        description = "Detects stereo search markers in the molecule",
        noErrorMessage = "No stereo care box found",
        oneErrorMessage = "stereo care box found",
        moreErrorMessage = "stereo care boxes found")
public class StereoCareBoxChecker extends AbstractStructureChecker {

    public StereoCareBoxChecker() {
        super(StructureCheckerErrorType.STEREO_CARE_BOX);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        
        final ArrayList<MolBond> foundBonds = new ArrayList<MolBond>();
        
        // Other flag bits are ignored, so flags 0x201 match while 0x100 does not.
        for (MolBond bond : molecule.getBondArray()) {
            // stereo care box bond flag
            if ((bond.getFlags() & 0x200) != 0) {
                foundBonds.add(bond);
            }
        }
        
        if(foundBonds.isEmpty()) {
            return null;
        }
        
        // The result carries only bonds, with null for atoms, and uses the checker's description
        // instead of a count-based error message.
        final DefaultStructureCheckerResult defaultStructureCheckerResult = new DefaultStructureCheckerResult(
                this,
                null,
                foundBonds,
                StructureCheckerErrorType.STEREO_CARE_BOX,
                molecule,
                getDescription(),
                getName(),
                getLocalMenuName(),
                getLocalMenuName(),
                getIcon());
        
        return defaultStructureCheckerResult;
    }

}
