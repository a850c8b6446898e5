/*
 * Puts the editor into chain drawing mode, either straight or curved. The curved flag comes from
 * the constructor's flags or from setValue, where 1 means curved and any other value means
 * straight. setValue also builds the bond molecule that the editor checks when the action
 * refreshes its enabled state. The action counts as selected only when the editor's mode is
 * exactly a chain mode whose tool flag matches.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.ChainSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Action;

/**
 * Action for drawing straight or curved chains.
 */
public class ChainModeAction extends AbstractSketchModeAction
        implements DynamicMenuProvider, EnumeratedAction<Integer>{

	private static final long serialVersionUID = -8205394414970452964L;
	private Molecule mol;
	private boolean curvedchainTool;

	/**
	 * Constructor
	 */
	public ChainModeAction() {
		super();
	}

	/**
	 * Creates a new chain draw action.
	 * 
	 * @param panel MarvinSketch object
	 * @param flags 1 selects the curved chain tool
	 */
	public ChainModeAction(SketchPanel panel, int flags) {
		super(panel);
		// Flags 1 gives a curved chain; 0 or 2 give a straight one.
		curvedchainTool = flags == 1;
	}

	@Override
	protected SketchMode createSketchMode() {
		return new ChainSM(getEditor(), curvedchainTool);
	}

	@Override
	protected boolean isModeSelected() {
		SketchMode mode = getEditor().getSketchMode();
		if (mode == null || mode.getClass() != ChainSM.class) {
			return false;
		}
		ChainSM currentMode = (ChainSM)getEditor().getSketchMode();
		boolean tool = currentMode.getTool();
		return tool == curvedchainTool;
	}

	@Override
	protected void update() {
		super.update();
		setEnabled(isAllowed());
	}

	private boolean isAllowed() {
		return getEditor().isAllowed(mol);
	}

	@Override
	public Integer[] getValues() {
		// The two enumerated values are 0 for straight and 1 for curved.
		return new Integer[]{0,1};
	}

	@Override
	public void setValue(Integer value) {
		curvedchainTool = value == 1;
		// The chosen value is passed on as bond flags: a molecule is built from it, its first
		// bond's flags are read back, and a second molecule is built from those.
		init(createBond(value));
	}

	private static MolBond createBond(int flags) {
		Molecule molecule = BondSM.createBondMol(flags);
		return molecule.getBond(0);
	}

	private void init(MolBond bond) {
		mol = BondSM.createBondMol(bond.getFlags());
	}

	@Override
	public Action[] getMenuItems() {
		// Lists itself without checking whether the editor allows it.
		return new Action[]{this};
	}
}
