/*
 * Delete command: from a menu it removes the whole selection through the panel, while a popup may
 * swap it for a one-off action that removes a single atom.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Removes the selection from the structure; in the atom popup, the atom the popup is for.
 */
public class DeleteAction extends AbstractSketchAction implements PopupActionProvider {

    private static final long serialVersionUID = 1L;

    public DeleteAction() {
    }

    public DeleteAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doDeleteSelection();
    }

    /**
     * When the context points at an atom, or exactly one atom is selected alone, a new action with
     * this action's name removes just that atom through the canvas. Otherwise this shared instance
     * is returned, and it deletes the selection.
     */
    public Action createLocalInstance(Context context) {
        final MolAtom atom = lookupAtom(context);
        if (atom == null) {
            return this;
        }
        return new AbstractAction((String) getValue(NAME)) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                getCanvas().doRemoveAtom(atom);
            }
        };
    }
}
