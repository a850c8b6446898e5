/*
 * Offers valence choices for the selected atom: -1, 0, and then 1 through MAX_VALENCE_INDEX. That
 * gives ten ValenceAction entries, built once and rebound to each new atom on update.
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

public class AtomValenceListAction extends AbstractDynamicAction implements PopupActionProvider {

    /**
     * Highest valence offered; with 8 the list ends at 8.
     */
    private static final int MAX_VALENCE_INDEX = 8;


    public AtomValenceListAction() {
    }

    public AtomValenceListAction(SketchPanel panel) {
        super(panel);
    }


    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        // The -1 and 0 entries lead the list, in that order.
        result.add(new ValenceAction(getPanel(), -1));
        result.add(new ValenceAction(getPanel(), 0));
        for (int i = 1; i <= MAX_VALENCE_INDEX; i++) {
            result.add(new ValenceAction(getPanel(), i));
        }
        return updateActions((Action[])(Action[])result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Elements are cast to ValenceAction, so only arrays from createActions fit; a null
        // selection is passed through to setAtom.
        for (int i = 0; i < actions.length; i++) {
            ((ValenceAction) (actions[i])).setAtom((MolAtom) selection);
        }
        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // S-group atoms get no popup entry.
        return (atom != null && !isSGroupAtom(atom)) ? createLocalInstance(atom) : null;
    }
}
