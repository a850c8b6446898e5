package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Chooses the GUI configuration of a module; the chosen one starts from its default menus and
 * toolbars.
 */
public class ConfigurationDialog {

    private ConfigurationDialog() {
    }

    public static void showDialog(Window owner, GUIModule module) {
        ModuleConfiguration conf = module.getModuleConfiguration();
        String[] names = conf.getConfigurationNames();
        Object chosen = JOptionPane.showInputDialog(owner, "Configuration:", "GUI Configuration",
                JOptionPane.QUESTION_MESSAGE, null, names, conf.getActive());
        // Null means the dialog was cancelled. Otherwise the result is one of names, so the cast
        // holds.
        if (chosen != null) {
            conf.setActive((String) chosen);
            // Runs after setActive, so the newly active configuration is the one reset.
            module.resetCurrentConfiguration();
        }
    }
}
