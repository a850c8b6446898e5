/*
 * Atom properties command: it is enabled while one atom is selected, and it opens the panel's
 * property editor for that atom. In a popup it is built for the pointed or single selected atom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Opens the property editor of the selected or pointed atom (SketchPanel.showAtomPropertyEditorDialog).
 */
public class AtomPropertiesAction extends AbstractSelectionAction implements PopupActionProvider {

    public AtomPropertiesAction() {
    }

    public AtomPropertiesAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * With alone false, one selected atom counts even when graphics objects are selected with it;
     * otherwise the result is null.
     */
    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    /**
     * The instanceof test also rules out null, so the action is disabled when no atom is found.
     */
    protected boolean isEnabledFor(Object selection) {
        return selection instanceof MolAtom;
    }

    protected void actionPerformed(Object selection) {
        getPanel().showAtomPropertyEditorDialog((MolAtom) selection);
    }

    /**
     * Returning null rather than this instance keeps the item out of a popup that has no atom.
     */
    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        return atom != null ? createLocalInstance(atom) : null;
    }
}
