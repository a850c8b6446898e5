/*
 * Puts the editor into one of four reaction arrow modes, which the editor loads by name. The
 * chosen value is added to the fixed prefix, so "DoubleReaction" loads "ArrowSM$DoubleReaction",
 * and the constructor picks the regular arrow by default.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

/**
 * Reaction arrow drawing modes.
 */
public final class ReactionModeAction extends AbstractSketchModeAction
		implements EnumeratedAction<String>{

	private static final String SM_NAME = "ArrowSM$";

	private String type;


	public ReactionModeAction() {
		setValue("RegularReaction");
	}

	@Override
	public String[] getValues() {
		return new String[]{
				"RegularReaction",
				"TwoHeadedReaction",
				"DoubleReaction",
				"TwoHeadedDoubleReaction"};
	}

	@Override
	public void setValue(String value) {
		this.type = value;
	}

	@Override
	protected boolean isModeSelected() {
		// Reports not selected until the mode has been created, before asking the base class.
		return isModeInitialized() && super.isModeSelected();
	}

	@Override
	protected SketchMode createSketchMode() {
		SketchMode loadSM = getEditor().loadSM(SM_NAME+type, getPanel());
		return loadSM;
	}

}
