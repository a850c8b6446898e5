/*
 * Creates the attach data dialog with the window containing the sketch panel as its owner; the
 * owner comes from the panel set by setSketchPanel.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Makes the attach data dialog, owned by the window of the sketch panel.
 */
public class AttachDataDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createDialog() {
        Window w = SwingUtilities.getWindowAncestor(panel);
        // A Dialog ancestor is passed as a Dialog. Any ancestor that is not a Frame, or no
        // ancestor at all, gives a null Frame owner.
        if (w instanceof Dialog) {
            return new AttachDataDialogImpl((Dialog) w, panel);
        }
        return new AttachDataDialogImpl((Frame) (w instanceof Frame ? w : null), panel);
    }

    public void showDialog() {
        ((AttachDataDialogImpl) createDialog()).open();
    }
}
