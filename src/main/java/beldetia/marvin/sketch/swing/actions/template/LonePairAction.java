/*
 * Places an atom of number 0 that carries a chosen electron property. setValue builds that atom
 * and a one-atom molecule: the atom feeds the sketch mode and the molecule feeds the editor's
 * allow check.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atoms with electron property.
 */
public class LonePairAction extends AbstractSketchModeAction
		implements EnumeratedAction<Integer>{
	private MolAtom atom;
	private Molecule mol;

	@Override
	public Integer[] getValues() {
		// Offers six electron property values, -1 through 4.
		return new Integer[]{-1, 0, 1, 2, 3, 4 };
	}

	@Override
	public void setValue(Integer value) {
		this.atom = createLonePair(value);
		mol = new Molecule();
		mol.add(atom);
	}

	private static MolAtom createLonePair(int lpFlag) {
		MolAtom atom = new MolAtom(0);
		atom.setElectronProp(lpFlag);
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
		MolAtom smAtom = ((AtomSM)editorMode).getAtom();
		// Besides atom equality, the electron properties must match for the action to count as
		// selected.
		return Utils.equals(smAtom, atom) && atom.getElectronProp() == smAtom.getElectronProp();
	}
}
