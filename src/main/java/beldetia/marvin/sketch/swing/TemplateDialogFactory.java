package beldetia.marvin.sketch.swing;

/**
 * Makes the template library manager window; loaded as a module by name.
 */
public interface TemplateDialogFactory {

    /**
     * The panel that the dialog made by createTemplateLibraryDialog works on.
     */
    void setSketchPanel(SketchPanel panel);

    Object createTemplateLibraryDialog();
}
