package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.MolEditor;

import javax.swing.Action;

class StructureActionUtil {

	/**
	 * Constructor
	 */
	private StructureActionUtil() {
	}

	/**
	 * Only returns the given action if a valid selection exists in editor,
	 * otherwise returns null.
	 * 
	 * @param action Action instance
	 * @param editor MolEditor object
	 * @return Action object
	 */
	static Action createLocalInstance(Action action, MolEditor editor) {
		// An empty selection never yields the action, even when everything is selected.
		if ((editor.isAllSelected() || editor.getSelectionDocument().isSimpleMolecule())
				&& editor.getSelectionDocument().getMainMoleculeGraph().getAtomCount() >= 1)
			return action;
		return null;
	}
}
