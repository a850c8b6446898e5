/*
 * Menu action that passes 2 to the panel's doClean. It has no enabling or popup logic of its own
 * and calls the panel directly.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean2DAction extends AbstractSketchAction {

    public Clean2DAction() {
    }

    public Clean2DAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doClean(2);
    }

}
