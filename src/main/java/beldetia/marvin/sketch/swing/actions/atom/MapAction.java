/*
 * Atom map radio items: one for each number, plus an off item and one that asks for the number.
 * The constructor passes a null atom, so each item stays disabled until setAtom binds one.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Sets the atom map number: 0 is "off", Integer.MIN_VALUE asks for the number.
 */
class MapAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    MapAction(SketchPanel panel, int map) {
        // The label comes from the value: 0 gives "Off", Integer.MIN_VALUE gives "Other...", and 3
        // gives "3".
        super(panel, map == 0 ? "Off" : map == Integer.MIN_VALUE ? "Other..." : Integer.toString(map), null, map);
    }

    protected int getValue(MolAtom a) {
        return a.getAtomMap();
    }

    protected void apply(MolAtom a, int map) {
        // Integer.MIN_VALUE marks the prompt item; the number is asked for, and cancel returns
        // without changing the atom.
        if (map == Integer.MIN_VALUE) {
            Integer n = MenuUtil.showIntegerInputDialog(panel, "Map number:", "Atom Map");
            if (n == null) {
                return;
            }
            map = n.intValue();
        }
        panel.getCanvas().setAtomMap(a, map);
    }
}
