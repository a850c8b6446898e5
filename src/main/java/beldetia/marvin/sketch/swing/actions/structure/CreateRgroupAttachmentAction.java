/*
 * Drawing-mode action that places an atom built from a fixed template with R-group attachment
 * point order -1. It is enabled only if the editor allows a molecule holding that template, and
 * shown as selected only when the editor's atom mode uses a matching atom.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class CreateRgroupAttachmentAction extends AbstractSketchModeAction {
    private MolAtom atom;
    /**
     * Holds the template atom only so that the editor can be asked whether such an atom may be
     * drawn.
     */
    private Molecule mol;

    public CreateRgroupAttachmentAction() {
        atom = new MolAtom(138);
        atom.setRgroupAttachmentPointOrder(-1);
        mol = new Molecule();
        mol.add(atom);
    }

    @Override
    protected SketchMode createSketchMode() {
        return new AtomSM(getEditor(), atom);
    }

    @Override
    protected void update() {
        super.update();
        setEnabled(isAllowed());
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(mol);
    }

    @Override
    protected boolean isModeSelected() {
        SketchMode editorMode = getEditor().getSketchMode();
        if (!(editorMode instanceof AtomSM)) {
            return false;
        }
        MolAtom smAtom = ((AtomSM) editorMode).getAtom();
        // Besides an equal atom, the attachment point order must match, so an atom mode with
        // another order is not shown as this action.
        return Utils.equals(smAtom, atom) && atom.getRgroupAttachmentPointOrder() == smAtom.getRgroupAttachmentPointOrder();
    }

}
