/*
 * Keeps a redo command's enabled state in step with the editor's redo availability, and sends each
 * invocation to the panel's redo. The panel constructor computes the first state. After that,
 * stateChanged refreshes it on a null event or an event of type 0.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class RedoAction extends AbstractContextAction {

    /**
     * Creates a new instance.
     */
    public RedoAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the assoziated panel
     */
    public RedoAction(SketchPanel panel) {
        super(panel);
        update();
    }

    private void update() {
        setEnabled(getEditor() != null && getEditor().isRedoEnabled());
    }

    public void stateChanged(SketchChangeEvent ev) {
        // A null event is accepted here and forces a refresh, and so does type 0. Every other type
        // leaves the enabled state as it was.
        if (ev == null || ev.getType() == 0) {
            update();
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().redo();
    }
}
