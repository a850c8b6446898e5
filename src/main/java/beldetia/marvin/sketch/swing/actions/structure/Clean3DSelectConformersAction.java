/*
 * Menu action that calls the panel's doClean3dSelConf. It has no enabling or popup logic of its
 * own and calls the panel directly.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean3DSelectConformersAction extends AbstractSketchAction {

    public Clean3DSelectConformersAction() {
    }

    public Clean3DSelectConformersAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doClean3dSelConf();
    }

}
