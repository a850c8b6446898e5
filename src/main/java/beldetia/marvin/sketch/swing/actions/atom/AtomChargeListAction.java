/*
 * Builds the charge choices for the popup. There is one radio-style ChargeAction for each charge
 * from -MAX_CHARGE to +MAX_CHARGE, plus a custom entry. createActions(Object) builds the list and
 * binds it to the selected atom. updateActions(Action[], Object) only rebinds the same entries to
 * a newly selected atom, so the list itself never changes with the selection.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class AtomChargeListAction extends AbstractDynamicAction implements PopupActionProvider {

    /**
     * Sets the range of the fixed entries. With 2 the list is -2, -1, 0, +1, +2 and then the
     * custom entry, six actions in all.
     */
    public static final int MAX_CHARGE = 2;

    public AtomChargeListAction() {
    }

    public AtomChargeListAction(SketchPanel panel) {
        super(panel);
    }


    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] createActions(Object selection) {
        ChargeAction[] result = createActions();
        updateActions(result, (MolAtom)selection);
        return result;
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        updateActions(actions, (MolAtom)selection);
        return actions;
    }

    private void updateActions(Action[] actionList, MolAtom atom) {
        for(int i=0; i<actionList.length; i++) {
            // Null slots are skipped; every non-null entry is cast to ChargeAction.
            if(actionList[i] != null) {
                ((ChargeAction)actionList[i]).setAtom(atom);
            }
        }
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // Atoms that isSGroupAtom accepts get no popup entry and yield null.
        return (atom != null && !isSGroupAtom(atom)) ? createLocalInstance(atom) : null;
    }


    private ChargeAction[] createActions() {
        List result = new ArrayList();
        // Counts down so that the negative charges come out in ascending order, with -2 before -1.
        for(int i=MAX_CHARGE; i>=1; i--) {
            result.add(createAction(-i));
        }
        result.add(createAction(0));
        for(int i=1; i<=MAX_CHARGE; i++) {
            result.add(createAction(i));
        }
        // Integer.MAX_VALUE marks the entry that asks the user for a charge; ChargeAction tests
        // for exactly this value.
        result.add(createAction(Integer.MAX_VALUE));
        return (ChargeAction[])(ChargeAction[])result.toArray(new ChargeAction[result.size()]);
    }

    private ChargeAction createAction(int charge) {
        return new ChargeAction(getPanel(), charge);
    }

}
