/*
 * Removes a selected Sgroup from the sketch and is enabled only when the selection is an Sgroup.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;

import javax.swing.Action;

public class RemoveSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public RemoveSGroupAction() {
    }

    public RemoveSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        // Wraps the Sgroup in a new SgroupPO for the panel; the cast is unchecked, and
        // isEnabledFor admits only Sgroup selections.
        getPanel().doRemoveSgroup(new SgroupPO((Sgroup) selection));
    }

    protected boolean isEnabledFor(Object selection) {
        return selection instanceof Sgroup;
    }

    protected Object getSelection() {
        return getSelectedSGroup();
    }

    public Action createLocalInstance(Context ctx) {
        // A popup gets a local instance only when the context yields an Sgroup and that instance
        // is enabled; in every other case the result is null.
        Sgroup selection = lookupSGroup(ctx);
        if (selection != null) {
            Action action = null;
            action = createLocalInstance(selection);
            if (action.isEnabled()) {
                return action;
            }
        }
        return null;
    }
}
