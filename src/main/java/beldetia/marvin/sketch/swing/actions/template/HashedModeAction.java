/*
 * Puts the editor into hashed drawing mode. The action counts as selected whenever the editor's
 * current mode is any hashed mode, and running it hands everything to the base sketch-mode action.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.HashedModeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class HashedModeAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = 6735851912789069476L;

	/**
	 * Constructor
	 * 
	 */
	public HashedModeAction() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param panel MarvinSketch object
	 */
	public HashedModeAction(SketchPanel panel) {
		super(panel);
	}

	@Override
	protected SketchMode createSketchMode() {
		return new HashedModeSM(getEditor());
	}

	@Override
	protected boolean isModeSelected() {
		// The instanceof test also matches subclasses of the hashed mode.
		return getEditor().getSketchMode() instanceof HashedModeSM;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
	}
}
