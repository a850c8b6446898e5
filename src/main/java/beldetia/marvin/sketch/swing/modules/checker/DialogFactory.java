package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Makes the dialogs of the structure checker, owned by the window of the sketcher.
 */
public class DialogFactory {

    /**
     * Only static use; no instances.
     */
    private DialogFactory() {
    }

    /**
     * A dialog owned by the window (a frame or a dialog), or without owner.
     */
    public static JDialog createDialog(Window owner, String title) {
        if (owner instanceof Frame) {
            return new CustomDialog((Frame) owner, title);
        } else if (owner instanceof Dialog) {
            return new CustomDialog((Dialog) owner, title);
        }
        // The cast selects the Frame constructor; a bare null would be ambiguous between the two
        // constructors.
        return new CustomDialog((Frame) null, title);
    }

    /**
     * A dialog that can be sized to its content before it is shown.
     */
    public static class CustomDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        public CustomDialog(Frame owner, String title) {
            super(owner, title);
        }

        public CustomDialog(Dialog owner, String title) {
            super(owner, title);
        }

        /** Sizes the dialog to the preferred size of its content. */
        public void forcePack() {
            pack();
        }
    }
}
