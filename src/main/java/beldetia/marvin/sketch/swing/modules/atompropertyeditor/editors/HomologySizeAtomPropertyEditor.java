package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * Edits the SIZE homology property: LOW (1-6 carbons), MID (7-10), HIGH (11-) and their combinations.
 */
public class HomologySizeAtomPropertyEditor extends ChoiceAtomPropertyEditor {

    private static final long serialVersionUID = 1L;

    public HomologySizeAtomPropertyEditor() {
        // Combinations are single strings with commas and no spaces, and isValid matches them
        // exactly.
        super(new String[] {"LOW", "MID", "HIGH", "LOW,MID", "MID,HIGH", "LOW,HIGH", "LOW,MID,HIGH"});
    }
}
