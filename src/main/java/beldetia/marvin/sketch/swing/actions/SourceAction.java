package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Passes through to the panel's doSource; this action requires a panel.
 */
@SuppressWarnings("serial")
public class SourceAction extends AbstractSketchAction {

    /**
     * Default constructor.
     */
    public SourceAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the panel
     */
    public SourceAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSource();
    }
}
