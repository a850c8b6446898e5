/*
 * Reads the selected atom through getSelectedAtom(false). It shows as selected when the atom's
 * attach value is non-zero, and when performed it asks the canvas to toggle the attribute.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Toggles the attachment point attribute.
 */
public class AttachmentPointAction extends AbstractSelectionToggleAction implements PopupActionProvider {


    public AttachmentPointAction() {
        super(false);
    }

    public AttachmentPointAction(SketchPanel panel) {
        super(panel, false);
    }


    protected boolean isSelected(Object value) {
        MolAtom atom = (MolAtom) value;
        // isEnabledFor rejects null before getAttach is read.
        return isEnabledFor(value) && atom.getAttach() != 0;
    }

    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom) selection;
        getPanel().getCanvas().toggleAtomAttachmentPoint(atom);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(Object object) {
        MolAtom atom = (MolAtom) object;
        // Any non-null atom is accepted; there is no isNormalAtom check here, unlike the radical
        // and stereo actions.
        return atom != null;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        return (atom != null) ? createLocalInstanceIfEnabled(atom) : null;
    }

}
