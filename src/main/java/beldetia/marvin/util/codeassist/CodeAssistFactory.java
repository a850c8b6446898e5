package beldetia.marvin.util.codeassist;

import javax.swing.JTextPane;

/**
 * Makes the text editors for Chemical Terms expressions.
 */
public class CodeAssistFactory {

    /** Options of a Chemical Terms editor. */
    public static class CodeAssistConfiguration {
        /**
         * Service functions are offered unless turned off.
         */
        private boolean addServices = true;
        private String helpText;

        /** Whether service functions are offered along with the Chemical Terms functions. */
        public boolean isAddServices() { return addServices; }
        public void setAddServices(boolean b) { addServices = b; }
        /** Help shown for the editor (as its tool tip), or null. */
        public String getHelpText() { return helpText; }
        public void setHelpText(String s) { helpText = s; }
    }

    /** A text pane for entering a Chemical Terms expression. */
    public static JTextPane createChemicalTermsTextPane(CodeAssistConfiguration config) {
        JTextPane pane = new JTextPane();
        // A null help text leaves the pane without a tool tip. config must not be null.
        pane.setToolTipText(config.getHelpText());
        return pane;
    }
}
