package beldetia.marvin.sketch.swing;

/**
 * Makes a dialog of the sketcher; loaded as a module by name.
 */
public interface DialogFactory {

    /**
     * The panel the dialog belongs to.
     */
    void setSketchPanel(SketchPanel panel);

    /**
     * Makes the dialog (not shown yet).
     */
    Object createDialog();

    /**
     * Makes the dialog and shows it.
     */
    void showDialog();
}
