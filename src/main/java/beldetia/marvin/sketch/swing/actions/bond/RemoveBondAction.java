/*
 * Removes a bond from the sketch canvas. The bond is either the panel's selected bond or, through
 * createLocalInstance, the bond found in a popup context. isEnabledFor accepts only MolBond
 * selections.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

/**
 * Action for removing the selected bond.
 */
public class RemoveBondAction extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveBondAction() {
    }

    /**
     * Constructor which gets the sketch panel to operate on as argument.
     */
    public RemoveBondAction(SketchPanel panel) {
        super(panel);
        // The state is refreshed as soon as a panel is attached.
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        getCanvas().removeBond((MolBond)selection);
    }

    @Override
    protected Object getSelection() {
        return getSelectedBond();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        return o instanceof MolBond;
    }

    @Override
    public Action createLocalInstance(Context context) {
        MolBond bond = lookupBond(context);
        // With no bond in the context, null is returned, so the popup offers no remove entry.
        return bond != null ? createLocalInstance(bond) : null;
    }
}
