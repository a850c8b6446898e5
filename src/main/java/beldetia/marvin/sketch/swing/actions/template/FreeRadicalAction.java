/*
 * A radical action with a longer list of choices; each pair gives the radical type first and the
 * electron property second, and choosing a pair replaces the atom and its one-atom molecule.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.Molecule;

/**
 * Atoms that represent a radical.
 */
public final class FreeRadicalAction extends RadicalAction 
	implements EnumeratedAction<int[]>{

	@Override
	public int[][] getValues() {
		return new int[][]{
				{1, -4},
				{0, -3},
				{1, -3},
				{2, -3},
				{11, -3},
				{4, -3}
		};
	}
	
	@Override
	public void setValue(int[] value) {
		atom = createRadical(value[0]);
		atom.setElectronProp(value[1]);
		mol = new Molecule();
		mol.add(atom);
	}
}
