package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * Sketch mode that inserts a graphics object (line, arrow, rectangle, text box, bracket ...).
 * The mode holds the template object; the drawn objects are made from it.
 */
public abstract class MObjectSM extends SketchMode {

    private static final long serialVersionUID = 1L;

    private MObject mobject;

    protected MObjectSM(MolEditor e, MObject o) {
        super(e);
        mobject = o;
    }

    protected MObjectSM(MObjectSM so) {
        super(so);
        // The copy gets its own template, so the two modes do not share it.
        mobject = so.mobject != null ? (MObject) so.mobject.clone() : null;
    }

    public MObject getMObject() {
        return mobject;
    }

    /**
     * Sets the template object.
     */
    public void initMObject(MObject o) {
        mobject = o;
    }

    public boolean containedObjectEquals(SketchMode o) {
        // Same class and the very same template instance; a copy made by the copy constructor does
        // not equal its source.
        return o instanceof MObjectSM && o.getClass() == getClass()
            && ((MObjectSM) o).mobject == mobject;
    }
}
