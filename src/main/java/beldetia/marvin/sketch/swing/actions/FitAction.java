package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Opens the fit dialog: zooms to the structure, or to the page, its width or its height.
 */
public class FitAction extends AbstractSketchAction {

    public FitAction() {
    }

    public FitAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Works through the panel, so setSketchPanel must come first for actions made without one.
        getPanel().doFit();
    }
}
