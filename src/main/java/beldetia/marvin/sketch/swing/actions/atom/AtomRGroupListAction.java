/*
 * Offers R-group number choices for the selected atom. The entries run from 0 to MAX_GROUP_NUMBER,
 * plus one marked with Integer.MIN_VALUE, seven in all. The list is built once and is only rebound
 * to a new atom on update.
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

public class AtomRGroupListAction extends AbstractDynamicAction implements PopupActionProvider {


    /**
     * With 5, the numbered entries after the 0 entry run from 1 to 5.
     */
    private static final int MAX_GROUP_NUMBER = 5;


    public AtomRGroupListAction() {
    }

    public AtomRGroupListAction(SketchPanel panel) {
        super(panel);
    }


    protected Action[] createActions(Object selection) {
        List result = new ArrayList();

        result.add(new RGroupAction(getPanel(), 0));

        for (int i = 1; i <= MAX_GROUP_NUMBER; i++) {
            result.add(new RGroupAction(getPanel(), i));
        }
        result.add(new RGroupAction(getPanel(), Integer.MIN_VALUE));

        return updateActions((Action[])(Action[])result.toArray(new Action[result.size()]), selection);
    }


    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Each element is cast to RGroupAction, so only arrays built by createActions may be
        // passed in; a null selection reaches setAtom unchanged.
        for (int i = 0; i < actions.length; i++) {
            ((RGroupAction) (actions[i])).setAtom((MolAtom) selection);
        }
        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        // Without an atom in the context there is no entry; no other check is made.
        return (atom != null) ? createLocalInstance(atom) : null;
    }

}
