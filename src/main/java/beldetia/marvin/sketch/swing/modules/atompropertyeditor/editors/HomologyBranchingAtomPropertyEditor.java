package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * Edits the BRANCHING homology property: branched or straight chains.
 */
public class HomologyBranchingAtomPropertyEditor extends ChoiceAtomPropertyEditor {

    private static final long serialVersionUID = 1L;

    public HomologyBranchingAtomPropertyEditor() {
        // The combo box lists the values in this order.
        super(new String[] {"branched", "straight"});
    }
}
