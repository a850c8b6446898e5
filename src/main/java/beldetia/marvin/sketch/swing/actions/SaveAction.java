/*
 * Saves the sketch through the panel's doSave. Invocation does nothing while no panel is attached,
 * which is the state the no-argument constructor leaves.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class SaveAction extends AbstractSaveAction {

    public SaveAction(SketchPanel p) {
        super(p);
    }

    public SaveAction() {
        // panel is later specified
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doSave();
        }
    }
}
