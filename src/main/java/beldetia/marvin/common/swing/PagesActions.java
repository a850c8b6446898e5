package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Messages of the page navigation actions.
 */
public class PagesActions {

    /** Tells the user that the page number typed is not a page of the document. */
    public static void showErrorMessageDialog(Component parent) {
        // This blocks until the user closes the dialog. A null parent centres it on screen.
        JOptionPane.showMessageDialog(parent, "Invalid page number.", "Go to page", JOptionPane.ERROR_MESSAGE);
    }
}
