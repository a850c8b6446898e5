/*
 * Opens the data editor for a data Sgroup and is enabled only when the selection is a DataSgroup.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class EditDataAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public EditDataAction() {
    }

    public EditDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        // The cast is unchecked; isEnabledFor accepts only DataSgroup selections.
        getPanel().doEditData((DataSgroup) selection);
    }

    protected boolean isEnabledFor(Object selection) {
        return selection instanceof DataSgroup;
    }

    protected Object getSelection() {
        return getSelectedDataSGroup();
    }

    public Action createLocalInstance(Context ctx) {
        // A popup gets a local instance only when the context holds a data Sgroup; otherwise the
        // result is null.
        DataSgroup dataBracket = lookupDataSgroup(ctx);
        return (dataBracket != null) ?
               createLocalInstance(dataBracket) :
               null;
    }
}
