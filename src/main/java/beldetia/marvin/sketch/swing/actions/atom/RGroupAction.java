/*
 * R-group radio items of the atom menu, labelled "Off", "R" plus the number, or "Other...". The
 * constructor passes a null atom, so each item stays disabled until setAtom binds one.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Makes the atom the R-group of the number: 0 is "off", Integer.MIN_VALUE asks for the number.
 */
class RGroupAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    RGroupAction(SketchPanel panel, int r) {
        super(panel, r == 0 ? "Off" : r == Integer.MIN_VALUE ? "Other..." : "R" + r, null, r);
    }

    protected int getValue(MolAtom a) {
        // An atom that is not an R-group atom reads as 0, so the "Off" item is checked for it
        // whatever R-group number it stores.
        return a.getAtno() == MolAtom.RGROUP ? a.getRgroup() : 0;
    }

    protected void apply(MolAtom a, int r) {
        // The prompt value asks for the number; cancel returns without changing the atom.
        if (r == Integer.MIN_VALUE) {
            Integer n = MenuUtil.showIntegerInputDialog(panel, "R-group number:", "R-group");
            if (n == null) {
                return;
            }
            r = n.intValue();
        }
        panel.getCanvas().setRGroup(a, r);
    }
}
