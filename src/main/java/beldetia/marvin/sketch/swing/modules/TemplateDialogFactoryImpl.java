/*
 * Creates the template library manager owned by the sketch panel's window, using the Frame
 * constructor when that window is a frame and the Dialog constructor otherwise.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Makes the template library manager, owned by the panel's window.
 */
public class TemplateDialogFactoryImpl implements TemplateDialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createTemplateLibraryDialog() {
        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w instanceof Frame) {
            return new TemplateLibraryManagerDialogImpl((Frame) w, panel);
        }
        // A window that is neither a frame nor a dialog, or no window at all, gives a null owner.
        return new TemplateLibraryManagerDialogImpl((Dialog) (w instanceof Dialog ? w : null), panel);
    }
}
