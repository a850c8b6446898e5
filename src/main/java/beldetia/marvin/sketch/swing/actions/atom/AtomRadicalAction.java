/*
 * Toggle action that sets one radical value on the selected atom. The manager picks a value from
 * getValues and hands it to setValue. The action then shows as selected when the atom's radical
 * equals that value, and writes the value through the canvas when performed.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public final class AtomRadicalAction
        extends AbstractSelectionToggleAction
        implements PopupActionProvider,
        EnumeratedAction<Integer> {

    /**
     * Radical value this instance compares against and applies; it stays 0 until setValue is
     * called.
     */
    private int value;

    public AtomRadicalAction() {
        super(true);
    }

    /**
     * A new array is built on each call, so changing it does not affect later calls.
     */
    public Integer[] getValues() {
        return new Integer[]{
                0, 1, 2, 6, 10, 3, 7, 11
        };
    }

    public void setValue(Integer value) {
        this.value = value.intValue();
    }

    protected boolean isSelected(Object object) {
        MolAtom atom = (MolAtom) object;
        // isEnabledFor runs first and rejects null, so getRadical is never called on a null atom.
        return isEnabledFor(atom) && atom.getRadical() == value;
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(Object object) {
        MolAtom atom = (MolAtom) object;
        return atom != null && isNormalAtom(atom);
    }

    protected void actionPerformed(Object selection) {
        getPanel().getCanvas().setRadical((MolAtom) selection, value);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        // A context without an atom yields no popup entry.
        return (atom != null) ? createLocalInstanceIfEnabled(atom) : null;
    }

}
