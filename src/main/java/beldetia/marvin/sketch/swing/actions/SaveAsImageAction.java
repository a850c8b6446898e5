/*
 * Exports the sketch as an image through the panel's doSaveImage. Invocation does nothing while no
 * panel is attached, which is how the default constructor leaves the action until a panel is
 * assigned.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class SaveAsImageAction extends AbstractSaveAction {

    /**
     * Default constructor.
     */
    public SaveAsImageAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the panel
     */
    public SaveAsImageAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doSaveImage();
        }
    }
}
