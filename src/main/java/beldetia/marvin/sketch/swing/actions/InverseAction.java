/*
 * Inverts the selection through the panel, in a Boolean mode picked by the action manager from the
 * two values getValues offers. setValue stores the mode, and actionPerformed passes it unchanged
 * to invertSelection. The enabled state is recomputed on each selectionChanged property
 * notification.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Inverses the selection for all the atoms
 * or on the selected fragment.
 */
public class InverseAction extends AbstractPropertyAction
        implements EnumeratedAction<Boolean> {
    private boolean arbitary;

    public InverseAction() {
        super("selectionChanged");
    }

    public Boolean[] getValues() {
        return new Boolean[]{Boolean.TRUE, Boolean.FALSE};
    }

    public void setValue(Boolean value) {
        arbitary = value.booleanValue();
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().invertSelection(arbitary);
    }

    /**
     * Updates the enabled state.
     */
    private void update() {
        // Needs more than one selected point, at least one fragment in the selection molecule, and
        // a selection made only of whole fragments; for example, one selected atom disables it.
        this.setEnabled(getEditor().hasSelection() && getEditor().getSelectedPointCount() > 1
                && getSelectionMolecule().getFragCount() > 0 && isWholeFragments());
    }

    /**
     * Returns false as soon as any selected atom has a bonded neighbour outside the selection: two
     * atoms of a three-atom chain fail, while the whole chain passes.
     */
    private boolean isWholeFragments() {
        MoleculeGraph mol = getSelectionMolecule();
        Set<MolAtom> atoms = new HashSet<>(Arrays.asList(mol.getAtomArray()));
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            for (int j = 0; j < atom.getBondCount(); j++) {
                if (!atoms.contains(atom.getLigand(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void propertyChanged() {
        update();
    }
}
