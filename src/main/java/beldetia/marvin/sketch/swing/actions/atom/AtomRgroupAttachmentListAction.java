/*
 * Lists R-group attachment point orders for the selected atom. The list has a 'none' entry with
 * value 0, then the orders from 1 up to the parent graph's maximum attachment point order. The
 * entries depend on the atom and its parent, so they are rebuilt on every update.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomRgroupAttachmentListAction extends AbstractDynamicAction implements PopupActionProvider {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(AtomRgroupAttachmentListAction.class.getName());

    public AtomRgroupAttachmentListAction() {
    }

    public AtomRgroupAttachmentListAction(SketchPanel panel) {
        super(panel);
    }


    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        // With no atom, the result is an empty list.
        if(selection == null) {
            return new Action[0];
        }

        MolAtom atom = (MolAtom)selection;

        List result = new ArrayList();
        result.add(new RgroupAttachmentAction(getPanel(), atom, bundle.getString("noneLabel"), 0));
        MoleculeGraph parent = atom.getParent();
        // The bound is read from the parent graph on each pass; a maximum of 2 yields none, 1, 2.
        for(int i=1; i<= parent.getMaxRgroupAttachmentPointOrder(); i++) {
            result.add(new RgroupAttachmentAction(getPanel(), atom, Integer.toString(i), i));
        }

        // A maximum of 0 or less leaves only 'none', so an empty array is returned instead.
        return result.size() > 1
                   ? (Action[])result.toArray(new Action[result.size()])
                   : new Action[0];
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Entries hold the atom, so they are rebuilt rather than rebound.
        return createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return (atom != null) ? createLocalInstance(atom) : null;
    }
}
