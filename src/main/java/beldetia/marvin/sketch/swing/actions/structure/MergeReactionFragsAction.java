/*
 * Groups the selected reaction fragments into one on the side found by the base class. The
 * selection must hold more than one atom, must not cut through any sgroup, and must span at least
 * two components.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

public class MergeReactionFragsAction  extends AbstractReactionFragsAction {

    public MergeReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public MergeReactionFragsAction() {}

    @Override
    public void actionPerformed(ActionEvent e) {
        if (getType() != -1)
            getPanel().groupReactionFrags(getType());
    }

    @Override
    protected boolean isValidSelection() {
        SelectionMolecule sel = getEditor ().getSelectionMolecule ();

        if (sel.getAtomCount () == 1)
            return false;

        // isValidSelection is only called after findType returned a side, so the reaction exists
        // and the selection is not empty here.
        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());

        Sgroup[] sgroups = rxmol.getSgroupArray();

        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel))
                return false;
        }

        // The selection is valid only if the atoms come from at least two components, for example
        // atoms from two separate reactant molecules.
        long componentID = rxmol.getComponentID(sel.getAtom(0));
        for (int i = 1; i < sel.getAtomCount(); i++)
            if (rxmol.getComponentID(sel.getAtom(i)) != componentID)
                return true;

        return false;
    }
}
