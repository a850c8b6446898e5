/*
 * Contracts an expanded Sgroup in the sketch: either the group picked in a popup context or, with
 * no picked group, whatever the panel chooses. getSelection supplies the selected Sgroup,
 * isEnabledFor decides the enabled state from it, and actionPerformed hands it to the panel;
 * createLocalInstance builds popup copies bound to a specific group.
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

public class ContractSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public ContractSGroupAction() {
    }

    public ContractSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        // A null selection is passed on as a null SgroupPO, which leaves the choice of groups to
        // the panel's doContractSgroup.
        SgroupPO sgroup = (selection != null) ? new SgroupPO((Sgroup) selection) : null;
        getPanel().doContractSgroup(sgroup);
    }

    protected boolean isEnabledFor(Object selection) {
        // With no group selected, the editor is asked about groups using the true flag; a picked
        // group must be Expandable and currently expanded.
        if (selection == null)
            return getEditor().hasContractableOrExpandableSgroup(true);
        return selection instanceof Expandable && ((Expandable) selection).isExpanded();
    }

    protected Object getSelection() {
        return getSelectedSGroup();
    }

    public Action createLocalInstance(Context ctx) {
        MSelectionDocument selection = lookupSelectionDocument(ctx);
        Action action = null;
        Sgroup sgroup = lookupSGroup(ctx);
        // A group in the context gets a local instance. With no group, an empty selection document
        // yields this shared instance and a non-empty one yields null, and either result then goes
        // through filterAction.
        if (sgroup != null) {
            action = createLocalInstance(sgroup);
        } else if (selection.isEmpty()) {
            action = this;
        }
        return filterAction(action);
    }
}
