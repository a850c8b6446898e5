/*
 * Represents a checker result whose error type is always ATOM_QUERY_PROPERTY and which also
 * carries a list of property strings. Equality and hashing extend the base comparison with that
 * list.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class AtomQueryPropertyCheckerResult extends DefaultStructureCheckerResult {
    
    private final List<String> properties;
    
    public AtomQueryPropertyCheckerResult(StructureChecker source, List<MolAtom> atoms, Molecule molecule, String description, List<String> properties, String name, String localMenuName, String helpText, Icon icon) {
        // Bonds are passed as null, so the base constructor stores an empty bond list.
        super(source, atoms, null, StructureCheckerErrorType.ATOM_QUERY_PROPERTY, molecule, description, name, localMenuName, helpText, icon);
        this.properties = properties;
    }

    public List<String> getProperties() {
        return properties;
    }
    
    @Override
    public boolean equals(Object obj) {
        // super.equals already requires exactly the same runtime class, so the instanceof test
        // only guards the cast.
        if (super.equals(obj) && obj instanceof AtomQueryPropertyCheckerResult) {
            return properties.equals(((AtomQueryPropertyCheckerResult)obj).properties);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Adds 31 times the list hash to the base hash. Like equals, this requires properties to
        // be non-null.
        return super.hashCode() + (31 * properties.hashCode());
    }
    
}
