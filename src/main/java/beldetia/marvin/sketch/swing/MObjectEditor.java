package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

/**
 * Editor of a graphics object in place (for example the text of a text box) while it has the
 * focus on the canvas.
 */
public abstract class MObjectEditor {

    /**
     * Called once, after the editor is loaded.
     */
    public abstract void init(SketchPanel panel);

    /** The object to edit. */
    public abstract void setMObject(MObject o);

    /** The editor becomes active. */
    public abstract void beginEditing();

    /** The editor stops being active. */
    public abstract void endEditing();

    /** Shows the state of the edited object. */
    public abstract void update();
}
