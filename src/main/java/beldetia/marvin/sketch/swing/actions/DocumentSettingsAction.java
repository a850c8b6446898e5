package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Opens the document settings dialog (the page layout of the document).
 */
public class DocumentSettingsAction extends AbstractSketchAction {

    public DocumentSettingsAction() {
    }

    public DocumentSettingsAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Works through the panel, so setSketchPanel must come first for actions made without one.
        getPanel().doDocumentSettings();
    }
}
