/*
 * Decides whether the reaction fragment split action can run on the current selection and, when
 * run, asks the panel to split using the configured type.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

public class SplitReactionFragsAction extends AbstractReactionFragsAction {

	/**
	 * Constructor
	 * 
	 * @param panel MarvinSketch object
	 */
	public SplitReactionFragsAction(SketchPanel panel) {
		super(panel);
	}

	public SplitReactionFragsAction() {
	}
	
	@Override
	protected boolean isValidSelection() {
		// A group that the selection covers only in part disables the action at once, before any
		// component is inspected.
		RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
		SelectionMolecule sel = getEditor().getSelectionMolecule();
		Sgroup[] sgroups = rxmol.getSgroupArray(); 
        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel))
                return false;
        }
		// The first selected atom whose reaction component has several fragments, and either a
		// root group count other than one or a fragment with no atom in the first group, enables
		// the action.
		for (int i=0; i<sel.getAtomCount(); i++) {
			Molecule component = rxmol.getComponent(rxmol.getComponentID(sel.getAtom(i)));
			if (component.getFragCount()>1) {
				if (component.getRootSgroups().length!=1)
					return true;
				MoleculeGraph group = component.getSgroup(0).getSgroupGraph();
				SelectionMolecule[] frags = component.findFrags();
				for (SelectionMolecule frag : frags) {
					// j reaching the fragment's atom count means no atom of it is in the group:
					// for a 3-atom fragment with none inside, j ends at 3 and the method returns
					// true.
					int j = 0;
					while (j<frag.getAtomCount() && !group.contains(frag.getAtom(j))) 
						j++;
					if (j==frag.getAtomCount())
						return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// With a type of -1 the event does nothing.
		if (getType() != -1) {
			getPanel().groupReactionSplit(getType());
		}
	}
}
