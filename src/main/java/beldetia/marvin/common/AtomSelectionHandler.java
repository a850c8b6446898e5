/*
 * Collects atom selection changes and replays them onto a molecule later. selectAtom keeps an
 * optional select-all or unselect-all flag plus two lists of atom indices. Putting an atom into
 * one list takes it out of the other, so the lists never share an atom. apply sets every atom from
 * the flag first and then the listed atoms, all on the graph union.
 */
package beldetia.marvin.common;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

public class AtomSelectionHandler {

    /**
     * Pseudo atom index meaning every atom at once.
     */
    public static final int ALL = -2;
    private static final int ALL_SELECT = 1;
    private static final int ALL_UNSELECT = 2;

    private IntVector selection     = null;
    private IntVector unselection   = null;
    /**
     * 0 when no select-all or unselect-all is pending, otherwise ALL_SELECT or ALL_UNSELECT.
     */
    private int       allOption     = 0;
    
    public final void selectAtom(int atom, boolean v) {
        IntVector sel = this.selection;
        IntVector unsel = this.unselection;
        
        // ALL empties both lists, since the flag now decides every atom.
        if (atom == ALL) {
            selection = null;
            unselection = null;
            allOption = v ? ALL_SELECT : ALL_UNSELECT;
        } else if (v) {
            // Under select-all an extra selection adds nothing, so only its removal from the
            // unselection list matters. After ALL true and then 5 false, unselection is [5];
            // selecting 5 again just empties that list back to null.
            if (allOption != ALL_SELECT) {
                if (sel == null) {
                    selection = sel = new IntVector();
                }
                int i = sel.indexOf(atom);
                if (i < 0) sel.add(atom);  // TODO: faster list
            }
            if (unsel != null) {
                int i = unsel.indexOf(atom);
                if (i >= 0) {
                    unsel.remove(i);
                    if (unsel.size() == 0) {
                        unselection = null;
                    }
                }
            }
        } else {
            if (allOption != ALL_UNSELECT) {
                if (unsel == null) {
                    unselection = unsel = new IntVector();
                }
                int i = unsel.indexOf(atom);
                if (i < 0) unsel.add(atom);  // TODO: faster list
            }
            if (sel != null) {
                int i = sel.indexOf(atom);
                if (i >= 0) {
                    sel.remove(i);
                    if (sel.size() == 0) {
                        selection = null;
                    }
                }
            }
        }
    }

    public final void apply(MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        int na = mol.getAtomCount();
        IntVector sel = selection;
        IntVector unsel = unselection;
        
        // The flag is applied before the lists, so each listed change overrides it.
        if (allOption != 0) {
            boolean v = allOption == ALL_SELECT;
            for (int k=0; k<na; k++) {
                apply(mol, k, v);
            }
        }
        if (sel != null) {
            for (int i=0; i<sel.size(); i++) {
                int k = sel.get(i);
                apply(mol, k, true);
            }
        }
        if (unsel != null) {
            for (int i=0; i<unsel.size(); i++) {
                int k = unsel.get(i);
                apply(mol, k, false);
            }
        }
    }
    
    /**
     * Per-atom hook called for every change; subclasses may override it, and k is an index in the
     * graph union.
     */
    public void apply(MoleculeGraph mol, int k, boolean v) {
        mol.getAtom(k).setSelected(v);
    }
}
