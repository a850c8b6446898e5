/*
 * Places an atom of number 0 with a radical type and an electron property chosen as a pair.
 * setValue builds the atom and a one-atom molecule, and the subclass reuses both protected fields
 * and the radical helper.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atoms that represent a radical.
 */
public class RadicalAction extends AbstractSketchModeAction
	implements EnumeratedAction<int[]>{
	
	protected MolAtom atom;
	protected Molecule mol;

	@Override
	public int[][] getValues() {
		// Each pair is radical type, then electron property: {1, -3} gives radical type 1 and
		// electron property -3.
		return new int[][]{
				{1, -2},
				{0, -3},
				{1, -3}
		};
	}
	
	@Override
	public void setValue(int[] value) {
		this.atom = createRadical(value[0]);
		atom.setElectronProp(value[1]);
		mol = new Molecule();
		mol.add(atom);
	}
	
	protected static MolAtom createRadical(int radType) {
		MolAtom atom = new MolAtom(0);
		atom.setRadical(radType);
		return atom;
	}

	@Override
	protected SketchMode createSketchMode() {
		return new AtomSM(getEditor(), atom);
	}

	protected void update() {
		super.update();
		setEnabled(isAllowed());
	}

	private boolean isAllowed() {
		return getEditor().isAllowed(mol);
	}

	@Override
	protected boolean isModeSelected() {
		SketchMode editorMode = getEditor().getSketchMode();
		if(!(editorMode instanceof AtomSM))
			return false;
		MolAtom editorAtom = ((AtomSM)editorMode).getAtom();
		
		// Atom equality alone is not enough here. Valence, query properties, radical and electron
		// property must all match too, so two choices that differ in any one of these count as
		// different modes.
		return Utils.equals(editorAtom, atom)
				&& atom.getValenceProp() == editorAtom.getValenceProp()
				&& atom.hasQProps() == editorAtom.hasQProps()
				&& atom.getRadical() == editorAtom.getRadical()
		        && atom.getElectronProp() == editorAtom.getElectronProp();
		
	}
}
