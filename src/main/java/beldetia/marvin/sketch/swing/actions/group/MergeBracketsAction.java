/*
 * Merges brackets in the sketch; its enabled state is tracked from sketch change events and reused
 * for popups.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MergeBracketsAction extends AbstractContextAction
        implements PopupActionProvider {

    public MergeBracketsAction() {
    }

    public MergeBracketsAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    public void stateChanged(SketchChangeEvent e) {
        // Only events of type 0 update the state, which then comes from the editor's
        // isBracketMergePossible; other events leave it unchanged.
        if (e.getType() == 0) {
            setEnabled(getEditor().isBracketMergePossible());
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doMergeBrackets();
    }

    public Action createLocalInstance(Context ctx) {
        // A popup gets this shared instance itself rather than a copy, and only while it is
        // enabled; otherwise null.
        return (isEnabled()) ? this : null;
    }
}
