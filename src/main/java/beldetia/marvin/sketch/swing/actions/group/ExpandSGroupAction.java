/*
 * Expands a contracted Sgroup in the sketch: either the group picked in a popup context or, with
 * no picked group, whatever the panel chooses. getSelection supplies the selected Sgroup,
 * isEnabledFor decides the enabled state from it, and actionPerformed forwards it to the panel;
 * createLocalInstance builds popup copies bound to one group.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ExpandSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public ExpandSGroupAction() {
    }

    public ExpandSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        // A null selection becomes a null SgroupPO, so doExpandSgroup chooses the groups itself.
        SgroupPO sgroup = (selection != null) ? new SgroupPO((Sgroup) selection) : null;
        getPanel().doExpandSgroup(sgroup);
    }

    protected boolean isEnabledFor(Object selection) {
        if (selection == null) {
            // With no group selected, the editor is asked about groups using the false flag; a
            // picked group must be Expandable and not yet expanded.
            return getEditor().hasContractableOrExpandableSgroup(false);
        } else {
            return selection instanceof Expandable && !((Expandable) selection).isExpanded();
        }
    }

    protected Object getSelection() {
        return getSelectedSGroup();
    }

    public Action createLocalInstance(Context ctx) {
        Action action = null;
        Sgroup sgroup = lookupSGroup(ctx);
        MSelectionDocument selection = lookupSelectionDocument(ctx);
        // A group in the context gets a local instance. Otherwise an empty selection document
        // yields this shared instance and a non-empty one yields null, and the result then goes
        // through filterAction.
        if (sgroup != null) {
            action = createLocalInstance(sgroup);
        } else if (selection.isEmpty()) {
            action = this;
        }
        return filterAction(action);
    }
}
