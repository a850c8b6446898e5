/*
 * Represents a checker result whose error type is always EXPLICIT_H and which also stores an
 * integer implicitize flag. The flag is included in equality and hashing on top of the base
 * fields.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {
    
    private final int implicitizeFlag;
    
    public ExplicitHydrogenResult(StructureChecker source, 
            List<MolAtom> atoms, 
            List<MolBond> bonds, 
            Molecule molecule, 
            String description, 
            int implicitizeFlag, 
            String name, 
            String localMenuName, 
            String helpText, 
            Icon icon) {
        // The error type is fixed to EXPLICIT_H whatever the caller wants, so only the flag and
        // the shared fields vary between results.
        super(source, atoms, bonds, StructureCheckerErrorType.EXPLICIT_H, molecule, description, name, localMenuName, helpText, icon);
        this.implicitizeFlag = implicitizeFlag;
    }

    public int getImplicitizeFlag() {
        return implicitizeFlag;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast cannot fail, because super.equals has already required obj to have exactly this
        // runtime class.
        return this.implicitizeFlag == ((ExplicitHydrogenResult)obj).implicitizeFlag;
    }
    
    @Override
    public int hashCode() {
        // Adds 31 times the flag to the base hash. For example, flag 2 adds 62, and any int
        // overflow wraps around.
        return super.hashCode() + (31 * this.implicitizeFlag);
    }
}
