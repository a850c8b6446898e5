/*
 * Puts the editor into bond drawing mode for one bond kind, set either from flags in the
 * constructor or from a BondType value through the enumerated interface. Each change of kind
 * stores the bond taken from a newly built bond molecule, plus a second molecule with the same
 * flags. The editor checks that molecule to decide whether the action is enabled and whether it
 * shows in dynamic menus. The action counts as selected when the editor's mode is exactly a bond
 * mode whose first bond equals this one.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction2;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Action;

/**
 * Action for setting the bond to draw.
 * 
 */
public class BondModeAction extends AbstractSketchModeAction
        implements DynamicMenuProvider, EnumeratedAction2<BondType>{

	/**
	 * Shared empty result that the menu provider returns when the editor does not allow this bond
	 * kind.
	 */
	private static final Action[] NULL_ACTION = new Action[0];
	private MolBond bond;
	private Molecule mol;

	public BondModeAction() {
		super();
	}

	/**
	 * Creates a new bond draw action.
	 *
	 * @param panel MarvinSketch object
	 * @param flags Bond flags
	 */
	public BondModeAction(SketchPanel panel, int flags) {
		this(panel, createBond(flags));
	}

	/**
	 * Creates a new bond draw action.
	 *
	 * @param panel MarvinSketch object
	 * @param bond Bond
	 */
	public BondModeAction(SketchPanel panel, MolBond bond) {
		super(panel);
		init(bond);
	}

	@Override
	public Class<BondType> getType() {
		return BondType.class;
	}

	@Override
	public void setValue(BondType type) {
		// For example, DOUBLE carries flags 2, so the stored bond comes from a molecule built with
		// flags 2.
		init(createBond(type.getValue()));
	}

	private void init(MolBond bond) {
		this.bond = bond;
		this.mol = BondSM.createBondMol(bond.getFlags());
	}

	private static MolBond createBond(int flags) {
		Molecule molecule = BondSM.createBondMol(flags);
		return molecule.getBond(0);
	}

	@Override
	protected boolean isModeSelected() {
		if (super.isModeSelected())
			return true;
		SketchMode mode = getEditor().getSketchMode();
		// Compares exact classes, so subclasses of the bond mode never match here.
		if (mode==null || mode.getClass()!=BondSM.class)
			return false;
		BondSM currentMode = (BondSM)getEditor().getSketchMode();
		MolBond currentBond = currentMode.getMol().getBond(0);
		try{
			return Utils.equals(bond, currentBond);
		}catch(NullPointerException e){
			throw e;
		}
	}

	@Override
	protected SketchMode createSketchMode() {
		return new BondSM(getEditor(), bond);
	}

	protected void update() {
		super.update();
		setEnabled(isAllowed());
	}
	
	private boolean isAllowed() {
		return getEditor().isAllowed(mol);
	}
	
	@Override
    public Action[] getMenuItems() {
		if (!isAllowed())
			return NULL_ACTION;
		// When the bond kind is allowed, the menu shows only this action.
		return new Action[]{this};
    }
	
}
