/*
 * Creates a group with code 19: directly from the selection when its main molecule graph holds
 * anything, otherwise through the inherited sketch-mode handling.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class CreateRepeatingGroupAction extends AbstractSketchModeAction {

    public CreateRepeatingGroupAction() {
    }

    public CreateRepeatingGroupAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!getPanel().getEditor().getSelectionDocument().getMainMoleculeGraph().isEmpty()) {
            getPanel().doCreateGroup(19);
        } else {
            super.actionPerformed(e);
        }
    }

    protected SketchMode createSketchMode() {
        // Passes the same code 19 as the direct path in actionPerformed, so both paths ask for the
        // same group code.
        return new GroupSelectSM(getEditor(), 19);
    }
}
