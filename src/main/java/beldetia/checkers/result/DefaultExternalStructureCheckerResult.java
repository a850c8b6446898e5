/*
 * Represents a checker result whose error type is always EXTERNAL and which adds a string error
 * code. Equality and hashing extend the base comparison with that code, and two null codes count
 * as equal.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class DefaultExternalStructureCheckerResult extends DefaultStructureCheckerResult implements ExternalStructureCheckerResult {

    private final String errorCode;

    public DefaultExternalStructureCheckerResult(StructureChecker source,
            List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule,
            String description,
            String name, String localMenuName,
            String helpText, String errorCode, Icon icon) {
        // The error type is forced to EXTERNAL, so the caller identifies the problem only through
        // errorCode.
        super(source, atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name, localMenuName,
                helpText, icon);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equalsAsSuper = super.equals(obj);
        if (!equalsAsSuper) {
            return false;
        }
        // This cast cannot fail, because super.equals returns false unless obj has exactly this
        // runtime class.
        DefaultExternalStructureCheckerResult result = (DefaultExternalStructureCheckerResult) obj;
        if (errorCode == null) {
            if (result.errorCode != null) {
                return false;
            }
        } else if (!errorCode.equals(result.errorCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null code contributes 0, which keeps the hash consistent with equals, where two null
        // codes are equal.
        return super.hashCode() + 31 * (errorCode == null ? 0 : errorCode.hashCode());
    }

}
