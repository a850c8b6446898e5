package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * Edits the RINGTYPE homology property: multicyclic or monocyclic rings.
 */
public class HomologyRingTypeAtomPropertyEditor extends ChoiceAtomPropertyEditor {

    private static final long serialVersionUID = 1L;

    public HomologyRingTypeAtomPropertyEditor() {
        // The combo box lists the values in this order.
        super(new String[] {"multicyclic", "monocyclic"});
    }
}
