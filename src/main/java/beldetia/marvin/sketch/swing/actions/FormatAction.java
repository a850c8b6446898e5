/*
 * Opens a formatting dialog for whatever the context points at. Fired directly, it runs the
 * panel's general format command. For popups, createLocalInstance looks for an atom, then a bond,
 * then any MObject in the context, and wraps the first hit in a Delegate that opens the dialog
 * matching that target.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Opens the format dialog.
 */
public class FormatAction extends AbstractSketchAction implements PopupActionProvider {

    /**
     * Creates a new instance of FormatAction.
     */
    public FormatAction() {
    }

    /**
     * Creates a new instance of FormatAction.
     * @param panel the model panel
     */
    public FormatAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doFormat();
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        // The lookup order sets priority: when the context holds both an atom and a bond, the atom
        // is formatted.
        Object target = context.lookup(MolAtom.class);
        if (target == null) {
            target = context.lookup(MolBond.class);
        }
        if (target == null) {
            target = context.lookup(MObject.class);
        }
        // If no target is found, the shared action is returned, so the popup still offers the
        // general format command.
        return target != null ? new Delegate(getPanel(), target) : this;
    }

    private static class Delegate extends AbstractAction {
        private Object target;
        private SketchPanel panel;

        /**
         * Holds the panel given at popup time, not whatever panel the outer action has later.
         */
        public Delegate(SketchPanel panel, Object target) {
            this.target = target;
            this.panel = panel;
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // MObject targets get the canvas object properties dialog; atoms and bonds go to the
            // molecule format dialog.
            if (target instanceof MObject) {
                panel.getCanvas().showObjectPropertiesDialog((MObject) target);
            } else {
                panel.showFormatMoleculeDialog(target);
            }
        }
    }
}
