/*
 * Creates periodic system dialogs owned by the window that holds the sketch panel. setSketchPanel
 * must be called first; showDialog builds the dialog through createDialog and opens it. The static
 * createDialog picks the Frame or Dialog constructor by owner type, and uses a null Dialog owner
 * for any other window or for none.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class PeriodicSystemDialogFactoryImpl implements DialogFactory {
    SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public void showDialog() {
        AbstractDialog dialog = (AbstractDialog)createDialog();
        dialog.open();
    }

    /**
     * Uses the panel's window ancestor as the owner.
     */
    public Object createDialog() {
        return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    public static AbstractDialog createDialog(Window window, SketchPanel panel) {
        AbstractDialog dialog;

        if (window instanceof Frame) {
            dialog = new PeriodicSystemDialogImpl((Frame)window,
                                                  panel);
        }
        else if (window instanceof Dialog) {
            dialog = new PeriodicSystemDialogImpl((Dialog)window,
                                                  panel);
        }
        else {
            dialog = new PeriodicSystemDialogImpl((Dialog)null,
                                                  panel);
        }
        return dialog;
    }

}
