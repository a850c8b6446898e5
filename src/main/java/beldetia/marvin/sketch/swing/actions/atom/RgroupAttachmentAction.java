package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Sets the order of the R-group attachment point on the atom; 0 removes it.
 */
class RgroupAttachmentAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    RgroupAttachmentAction(SketchPanel panel, MolAtom atom, String name, int order) {
        super(panel, name, atom, order);
    }

    protected int getValue(MolAtom a) {
        // An atom without an attachment point reads 0, so the item that removes it is the selected
        // one.
        return a.getRgroupAttachmentPointOrder();
    }

    protected void apply(MolAtom a, int order) {
        panel.getCanvas().setRgroupAttachmentPointOrder(a, order);
    }
}
