package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

/**
 * A property value editor that tells whether the value being edited is valid.
 */
public interface PropertyValidationSupport {

    /**
     * Implementations decide from the editor's current value; a choice editor accepts only its
     * listed strings.
     */
    boolean isValid();
}
