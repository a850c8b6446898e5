package beldetia.marvin.sketch.swing;

import java.util.EventObject;

/**
 * Change of the sketcher state. Type 0 is a general state or selection change; other types name
 * the changed part (1 pages, 3 abbreviations, 4 and 6 transformations of the selection, ...).
 */
public class SketchChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;

    public SketchChangeEvent(Object source) {
        // A change of type 0.
        this(source, 0);
    }

    public SketchChangeEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
