package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * Edits the SATURATION homology property: saturated or unsaturated.
 */
public class HomologySaturationAtomPropertyEditor extends ChoiceAtomPropertyEditor {

    private static final long serialVersionUID = 1L;

    public HomologySaturationAtomPropertyEditor() {
        // The combo box lists the values in this order.
        super(new String[] {"saturated", "unsaturated"});
    }
}
