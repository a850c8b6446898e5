/*
 * Keeps an undo command enabled only while an editor exists and reports undo as enabled. It
 * refreshes at construction with a panel and on a null or type 0 change event. Invoking it undoes
 * through the panel, and does nothing when no panel is attached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class UndoAction extends AbstractContextAction {

    public UndoAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the assoziated panel
     */
    public UndoAction(SketchPanel panel) {
        super(panel);
        update();
    }

    private void update() {
        setEnabled(getEditor() != null && getEditor().isUndoEnabled());
    }

    public void stateChanged(SketchChangeEvent ev) {
        if (ev == null || ev.getType() == 0) {
            update();
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().undo();
        }
    }
}
