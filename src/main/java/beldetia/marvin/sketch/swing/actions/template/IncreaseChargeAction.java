package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Atom mode action that places a charge of +1.
 *
 */
public class IncreaseChargeAction extends AtomModeAction {

	public IncreaseChargeAction() {
		// Atomic number 0 with charge +1 sets no name or icons, so the charge alone defines the
		// mode.
		super(0, 1);
	}
	
	public IncreaseChargeAction(SketchPanel panel) {
		super(panel, 0, 1);
	}

	protected void update() {
		super.update();
	}
}
