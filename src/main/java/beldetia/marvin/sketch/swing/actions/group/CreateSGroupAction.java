/*
 * Creates an Sgroup from the current selection, or, when nothing is selected, defers to the
 * inherited sketch-mode handling, for which createSketchMode supplies a GroupSelectSM with code
 * 10. Popup menus get a Stub that forwards to this action.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CreateSGroupAction extends AbstractSketchModeAction
        implements PopupActionProvider {

    public CreateSGroupAction() {
    }

    public CreateSGroupAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (getEditor().hasSelection()) {
            getPanel().doCreateGroup(10);
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected SketchMode createSketchMode() {
        return new GroupSelectSM(getEditor(), 10);
    }

    public Action createLocalInstance(Context ctx) {
        Action action = new Stub();
        // The stub's enabled state is taken from the editor's selection when the popup instance is
        // built and is not updated afterwards.
        action.setEnabled(getEditor().hasSelection());
        return action;
    }

    private class Stub extends AbstractAction {
        /**
         * Forwards to the outer action, so the stub repeats the same selection check when it
         * fires.
         */
        public void actionPerformed(ActionEvent e) {
            CreateSGroupAction.this.actionPerformed(e);
        }
    }
}
