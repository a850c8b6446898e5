package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Listens to state changes of a sketch panel.
 */
public interface SketchChangeListener extends EventListener {

    /**
     * Called with the kind of change in the event's type.
     */
    void stateChanged(SketchChangeEvent e);
}
