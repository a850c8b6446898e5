package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Opens the save-as flow on the panel; calls made before a panel is attached do nothing.
 */
@SuppressWarnings("serial")
public class SaveAsAction extends AbstractSaveAction {

    /**
     * Default constructor.
     */
    public SaveAsAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the panel
     */
    public SaveAsAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doSaveAs();
        }
    }
}
