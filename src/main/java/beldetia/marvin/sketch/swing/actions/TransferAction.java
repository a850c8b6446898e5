/*
 * Triggers the panel's transfer and controls the visibility of its button through the "Visible"
 * action value. That value is re-read from isTransferButtonVisible whenever the
 * "transferButtonVisible" property changes, and once at construction with a panel. Invocation
 * transfers only when the panel is in window mode or has no applet.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TransferAction extends AbstractPropertyAction {

    private static final String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";

    public TransferAction() {
        super(TRANSFER_BUTTON_VISIBLE);
    }

    public TransferAction(SketchPanel panel) {
        super(panel, TRANSFER_BUTTON_VISIBLE);
        update();
    }

    protected void propertyChanged() {
        update();
    }

    private void update() {
        putValue("Visible", getPanel().isTransferButtonVisible());
    }

    public void actionPerformed(ActionEvent ae) {
        if (getPanel() != null 
            && getPanel() != null 
            && (getPanel().getWinmode()
                || getPanel().getApplet() == null))
        {
            getPanel().doTransfer();
        }
    }
}
