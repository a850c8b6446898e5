package beldetia.marvin.sketch.swing.actions.atom;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialogs of the atom menu actions.
 */
class MenuUtil {

    private MenuUtil() {
    }

    /**
     * Asks for a whole number; null when canceled. A text that is not a number is asked again.
     */
    static Integer showIntegerInputDialog(Component parent, String message, String title) {
        // Starts empty. After a bad entry, the dialog shows the previous text again so it can be
        // corrected.
        String s = "";
        while (true) {
            s = (String) JOptionPane.showInputDialog(parent, message, title,
                    JOptionPane.QUESTION_MESSAGE, null, null, s);
            if (s == null) {
                return null;
            }
            try {
                // Surrounding blanks are allowed. Numbers outside the int range also throw
                // NumberFormatException, so the question is asked again.
                return Integer.valueOf(s.trim());
            } catch (NumberFormatException e) {
                // asked again
            }
        }
    }
}
