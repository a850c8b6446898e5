/*
 * Provides a fixed list of atom-map choices: 0 through MAX_MAP_INDEX, plus one entry marked with
 * Integer.MIN_VALUE, seven in all. The same MapAction objects are rebound to each newly selected
 * atom rather than rebuilt.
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

public class AtomMapListAction extends AbstractDynamicAction implements PopupActionProvider {

    private static final int MAX_MAP_INDEX = 5;

    public AtomMapListAction() {
    }

    public AtomMapListAction(SketchPanel panel) {
        super(panel);
    }


    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        result.add(new MapAction(getPanel(), 0));
        for (int i = 1; i <= MAX_MAP_INDEX; i++) {
            result.add(new MapAction(getPanel(), i));
        }
        result.add(new MapAction(getPanel(), Integer.MIN_VALUE));
        // The new list is bound to the selection straight away, by the same routine that later
        // updates use.
        return updateActions((Action[])(Action[])result.toArray(new Action[result.size()]), selection);
    }


    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Every element is cast to MapAction, so only arrays built by createActions fit here; a
        // null selection is passed through to setAtom.
        for (int i = 0; i < actions.length; i++) {
            ((MapAction) (actions[i])).setAtom((MolAtom) selection);
        }
        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // Atoms for which isMappable is false get no popup entry.
        return (atom != null && atom.isMappable()) ? createLocalInstance(atom) : null;
    }
}
