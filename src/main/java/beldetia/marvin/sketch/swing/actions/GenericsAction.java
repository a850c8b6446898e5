package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when generics are requested.
 */
public class GenericsAction extends AbstractSketchAction {

    /**
     * Creates a new instance of GenericsAction.
     */
    public GenericsAction() {
    }

    /**
     * Creates a new instance of GenericsAction.
     * @param panel the model panel
     */
    public GenericsAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Calls the panel without a null check, so a panel must be set first.
        getPanel().doGenerics();
    }
}
