package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

/**
 * Radio item of an atom menu that gives the bound atom one value of a property (map number,
 * R-group, valence ...). It is selected while the atom has that value.
 */
abstract class AtomValueAction extends AbstractStateAction {

    private static final long serialVersionUID = 1L;

    protected final SketchPanel panel;
    protected final int value;
    /**
     * Not final, so setAtom can bind the same item to another atom.
     */
    protected MolAtom atom;

    AtomValueAction(SketchPanel panel, String name, MolAtom atom, int value) {
        super(name);
        this.panel = panel;
        this.value = value;
        setRadio(true);
        // Must run after value is assigned, because setAtom compares the atom's value with it.
        setAtom(atom);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        // With no atom the item is disabled and unselected.
        setEnabled(atom != null);
        setSelected(atom != null && getValue(atom) == value);
    }

    /** The atom's current value of the property. */
    protected abstract int getValue(MolAtom atom);

    /** Gives the value to the atom through the canvas, so that it is undoable. */
    protected abstract void apply(MolAtom atom, int value);

    public void actionPerformed(ActionEvent e) {
        // With no atom bound, the action does nothing.
        if (atom != null) {
            apply(atom, value);
        }
    }
}
