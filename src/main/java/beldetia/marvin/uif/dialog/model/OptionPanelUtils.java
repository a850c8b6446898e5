package beldetia.marvin.uif.dialog.model;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Small input dialogs of the customization dialogs.
 */
class OptionPanelUtils {

    private OptionPanelUtils() {
    }

    /**
     * Asks a new name for the item; null when canceled or left empty.
     */
    static String showItemRenameDialog(Component parent, PropertiesProvider.Properties properties) {
        Object s = JOptionPane.showInputDialog(parent, "New name:", "Rename",
                JOptionPane.QUESTION_MESSAGE, null, null, properties.getName());
        // The answer is trimmed, and a blank answer counts as canceled, so callers get either null
        // or a non-empty name.
        return s != null && s.toString().trim().length() > 0 ? s.toString().trim() : null;
    }
}
