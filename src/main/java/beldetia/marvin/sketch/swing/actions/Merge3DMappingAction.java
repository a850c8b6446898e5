package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action for merging 3D conformations (with reaction mapping)
 */
public class Merge3DMappingAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 217086574498967144L;

    /**
     * Creates a new instance of Merge3DMappingAction.
     */
    public Merge3DMappingAction() {
    }
    
    /**
     * Creates a new instance of Merge3DMappingAction.
     * @param panel the model panel
     */
    public Merge3DMappingAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    protected SketchMode createSketchMode() {
        // Each call builds a new mode bound to the current editor.
        return new ArrowSM.AtomAssigner(getEditor());
    }

}
