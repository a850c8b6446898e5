/*
 * Switches the editor into atom-placing mode for one element and an optional charge. The
 * constructors store the atomic number and charge and, for a positive atomic number, set the
 * element name and lazy small and large icons whose "atom:" names the icon factory resolves; the
 * panel constructors also refresh the enabled state. The sketch mode is built from a fresh atom
 * with those values, and the action counts as selected when the editor's atom mode holds an equal
 * atom.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import javax.swing.AbstractAction;

public class AtomModeAction extends AbstractSketchModeAction{

	static{
		// Loading the icon factory here registers its repository before any lazy icon of this
		// class is resolved.
		AtomIconFactory.init();
	}
	private int atno;
	private int charge;

	protected AtomModeAction(int atno) {
		this(atno, 0);
	}

	protected AtomModeAction(int atno, int charge) {
		init(atno, charge);
	}

	protected AtomModeAction(SketchPanel panel, int atno) {
		this(panel, atno, 0);
	}

	protected AtomModeAction(SketchPanel panel, int atno, int charge) {
		super(panel);
		init(atno, charge);
		update();
	}

	private void init(int atno, int charge) {
		this.atno = atno;
		this.charge = charge;
		// Atomic number 0 leaves the name and icons unset.
		if (atno>0) {
			putValue(AbstractAction.NAME, PeriodicSystem.getName(atno));
			putValue(AbstractAction.SHORT_DESCRIPTION, PeriodicSystem.getName(atno));
			putValue(AbstractAction.SMALL_ICON, new LazyIcon("atom:"+atno));
			putValue(AbstractAction.LARGE_ICON_KEY, new LazyIcon("atom:"+atno + ".large"));
		}
	}

	protected void update() {
		super.update();
		// Enabled only when the editor accepts the molecule of this action's own atom mode.
		setEnabled(getEditor().isAllowed(((AtomSM)getSketchMode()).getMol()));
	}

	protected boolean isModeSelected() {
		SketchMode editorMode = getEditor().getSketchMode();
		if(!(editorMode instanceof AtomSM)){
			return false;
		}
		AtomSM atomSM = (AtomSM)editorMode;
		AtomSM myMode = (AtomSM)getSketchMode();
		return Utils.equals(atomSM.getAtom(), myMode.getAtom());
	}

	protected SketchMode createSketchMode() { 
		MolAtom molAtom = new MolAtom(atno);
		molAtom.setElectronProp(-3);
		// A zero charge is left unset on the new atom.
		if (charge!=0) {
			molAtom.setCharge(charge);
		}
		return new AtomSM(getEditor(), molAtom);
	}
}
