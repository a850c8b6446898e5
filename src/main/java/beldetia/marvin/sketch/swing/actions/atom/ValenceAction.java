package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Sets the valence property of the atom: -1 is "off", 0 is zero valence.
 */
class ValenceAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    ValenceAction(SketchPanel panel, int valence) {
        // Only -1 is labelled Off. 0 shows as "0" because it is a real zero valence.
        super(panel, valence == -1 ? "Off" : Integer.toString(valence), null, valence);
    }

    protected int getValue(MolAtom a) {
        return a.getValenceProp();
    }

    protected void apply(MolAtom a, int valence) {
        panel.getCanvas().setValence(a, valence);
    }
}
