/*
 * Offers a menu entry that resets the GUI module's current configuration. The entry is returned
 * only while personalization is enabled. Enablement is recomputed each time getMenuItems builds
 * the menu: the entry is enabled only when a configuration exists and it has registry defaults for
 * its active entry.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ResetConfigurationAction extends AbstractSketchAction implements DynamicMenuProvider {

    public ResetConfigurationAction(SketchPanel p) {
        super(p);
    }

    public ResetConfigurationAction() {
        // empty
    }

    public Action[] getMenuItems() {
        ModuleConfiguration config = getPanel().getGUIModule().getModuleConfiguration();
        setEnabled(config != null && config.getRegistryDefaults(config.getActive()) != null);
        return getPanel().isPersonalizationEnabled() ? new Action[] { this } : new Action[0];
    }

    public void actionPerformed(ActionEvent e) {
        // Personalization is checked again at invocation, so a click does nothing once
        // personalization is off, even if the entry was already shown.
        if (getPanel().isPersonalizationEnabled()) {
            getPanel().getGUIModule().resetCurrentConfiguration();
        }
    }
}
