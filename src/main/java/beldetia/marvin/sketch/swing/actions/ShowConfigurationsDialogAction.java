/*
 * Opens the panel's GUI configuration dialog. As a dynamic menu provider, it contributes itself as
 * the only entry when a panel is attached and personalization is enabled. Otherwise it returns an
 * empty array, so the menu shows nothing for it.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ShowConfigurationsDialogAction extends AbstractSketchAction implements DynamicMenuProvider {

    public ShowConfigurationsDialogAction() {
        // empty
    }

    public ShowConfigurationsDialogAction(SketchPanel p) {
        super(p);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().showGUIConfigurationDialog();
    }

    public Action[] getMenuItems() {
        if (getPanel() != null && getPanel().isPersonalizationEnabled()) {
            return new Action[] { this };
        }
        return new Action[0];
    }
}
