/*
 * Builds popup entries that set the ligand order of an R-group atom at either end of the selected
 * or context bond. createActions chooses which end comes first by comparing R-group numbers.
 * addActions then adds one radio Delegate per possible order for each end that is an R-group, with
 * a null separator between the two groups. Each Delegate marks itself selected if it matches the
 * atom's current ligand order, and when triggered hands atom, bond and order to the canvas. With
 * no qualifying bond, a single placeholder entry is returned instead.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.util.swing.NullAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action for adjusting ligand order for R-group atoms.
 */
public class LigandOrderAction extends AbstractDynamicAction implements PopupActionProvider {
    /**
     * The one-entry menu shown when the bond is null or neither of its atoms is an R-group atom.
     */
    private static final Action[] EMPTY_ARRAY = new Action[] {
        new NullAction("(none applicable)", false)
    };

    @Override
    protected Action[] createActions(Object selection) {
        // The selection comes from getSelection, so it is the selected bond or null.
        MolBond bond = (MolBond)selection;
        if (bond != null && hasRGroup(bond)) {
            // The end with the lower R-group number is listed first, and on a tie the second atom
            // is used. Example: atom1 is R2 and atom2 is R1, so atom2's entries come above
            // atom1's.
            MolAtom firstAtom = bond.getAtom1().getRgroup() < bond.getAtom2().getRgroup() ? bond.getAtom1() : bond.getAtom2();
            List<Action> result = new ArrayList<Action>();
            addActions(firstAtom, bond, result);
            // The opposite end is processed next; addActions adds nothing for it if it is not an
            // R-group atom.
            addActions(bond.getOtherAtom(firstAtom), bond, result);
            return result.toArray(new Action[result.size()]);
        } else {
            return EMPTY_ARRAY;
        }
    }

    @Override
    protected Action[] updateActions(Action[] actions, Object selection) {
        // The entries are rebuilt rather than patched, so changes in bond count and in the current
        // order always show.
        return createActions(selection);
    }

    @Override
    protected Object getSelection() {
        return getSelectedBond();
    }

    @Override
    public Action createLocalInstance(Context context) {
        // This shared instance is used only when the document selection is non-empty and the
        // selected bond has an R-group end. Otherwise the bond is looked up from the context, and
        // null means no popup entry.
        if (!getSelectionDocument().isEmpty() && getSelectedBond() != null && hasRGroup(getSelectedBond())) {
            return this;
        } else {
            MolBond aBond = lookupBond(context);
            return aBond != null && hasRGroup(aBond) ? createLocalInstance(aBond) : null;
        }
    }

    private void addActions(MolAtom atom, MolBond bond, List<Action> result) {
        if (!isRGroup(atom)) {
            return;
        }
        // The separator goes in only when entries already exist, so the list never starts with
        // one.
        addSeparator(result);
        // Orders run from 1 up to the atom's bond count inclusive; an atom with three bonds gets
        // the entries 1, 2 and 3.
        for (int i=1; i<=atom.getBondCount(); ++i) {
            result.add(new Delegate(getCanvas(), atom, bond, i));
        }
    }

    private static class Delegate extends AbstractAction {
        private final SketchCanvas canvas;
        private final MolBond bond;
        private final MolAtom atom;
        private final int order;

        public Delegate(SketchCanvas canvas, MolAtom atom, MolBond bond, int order) {
            super();
            this.atom = atom;
            this.bond = bond;
            this.order = order;
            this.canvas = canvas;
            putValue(NAME, getLabel(atom, order));
            AbstractExtendedAction.setRadio(this, true);
            // The selected state is computed once, from the order the atom gives to the bond's far
            // atom.
            AbstractExtendedAction.setSelected(this, atom.getLigandOrder(bond.getOtherAtom(atom)) == order);
        }

        private static String getLabel(MolAtom atom, int order) {
            // R-group 2 with order 3 gives "R2 - 3"; R-group 0 leaves out the number and gives "R
            // - 3".
            String rNum = atom.getRgroup() == 0 ? "" : Integer.toString(atom.getRgroup());
            return "R" + rNum + " - " + order;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            canvas.setLigandOrder(atom, bond, order);
        }
    }

    private static void addSeparator(List<Action> result) {
        if (!result.isEmpty()) {
            result.add(null);
        }
    }

    private boolean hasRGroup(MolBond bond) {
        return isRGroup(bond.getAtom1()) || isRGroup(bond.getAtom2());
    }
}
