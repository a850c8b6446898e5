package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when an image is requested to be opened.
 */
public class OpenImageAction extends AbstractSketchAction {

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        // Only delegates; unlike OpenAction, the enabled state is not recomputed here.
        super.setSketchPanel(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set.
        getPanel().doOpenImage();
    }
}
