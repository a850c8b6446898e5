package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * Sets the sketch background to white; this action requires a panel.
 */
@SuppressWarnings("serial")
public class WhiteBackgroundAction extends AbstractSketchAction {

    public WhiteBackgroundAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the panel
     */
    public WhiteBackgroundAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doBg(Color.WHITE); // opaque white
    }

}
