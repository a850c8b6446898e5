/*
 * Puts the editor into bold drawing mode. The action counts as selected whenever the editor's
 * current mode is any bold mode, and running it hands everything to the base sketch-mode action.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.BoldModeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class BoldModeAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = 6883081493546003395L;

	/**
	 * Constructor
	 * 
	 */
	public BoldModeAction() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param panel MarvinSketch object
	 */
	public BoldModeAction(SketchPanel panel) {
		super(panel);
	}

	@Override
	protected SketchMode createSketchMode() {
		return new BoldModeSM(getEditor());
	}

	@Override
	protected boolean isModeSelected() {
		// The instanceof test also matches subclasses of the bold mode.
		return getEditor().getSketchMode() instanceof BoldModeSM;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
	}
}
