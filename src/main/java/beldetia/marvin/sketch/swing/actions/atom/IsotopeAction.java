/*
 * Isotope radio item of the atom menu: it is checked while the atom's mass number equals the
 * item's, and picking it sets that number.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Sets the mass number of the atom; 0 is the natural mixture.
 */
class IsotopeAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    IsotopeAction(SketchPanel panel, MolAtom atom, String name, int massno) {
        super(panel, name, atom, massno);
    }

    /**
     * setAtom compares this with the item's value to decide the check mark.
     */
    protected int getValue(MolAtom a) {
        return a.getMassno();
    }

    protected void apply(MolAtom a, int massno) {
        panel.getCanvas().setIsotope(a, massno);
    }
}
