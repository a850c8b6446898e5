package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Makes the atom a link node repeated up to the count; 1 is "none". For a selected chain piece
 * (middleAtom) a new link node is made of the selection.
 */
class LinkNodeAction extends AtomValueAction {

    private static final long serialVersionUID = 1L;

    private final boolean middleAtom;

    LinkNodeAction(SketchPanel panel, String name, MolAtom atom, boolean middleAtom, int count) {
        super(panel, name, atom, count);
        this.middleAtom = middleAtom;
    }

    /**
     * A link node is an atom of two bonds (MolEditor.createLinkNode refuses fewer).
     */
    static boolean isEnabledFor(MolAtom atom) {
        // Exactly two bonds. An end atom (one bond) or a branch atom (three bonds) is refused.
        return atom != null && atom.getBondCount() == 2;
    }

    protected int getValue(MolAtom a) {
        return a.getMaxRepetitions();
    }

    protected void apply(MolAtom a, int count) {
        // For a middle atom null is passed, so the canvas makes the link node from the selection,
        // not from this atom.
        panel.getCanvas().setLinkNodeMaxRepetition(middleAtom ? null : a, count);
    }
}
