/*
 * Toggle that shows or hides the panel's status bar and tracks the "statusBarVisible" property.
 * The selected state is copied from isStatusBarVisible whenever that property changes, and once at
 * construction when a panel is given. Invoking the action asks the panel for the opposite
 * visibility.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ToggleStatusBarAction extends AbstractPropertyAction {

    private static final String STATUS_BAR_VISIBLE = "statusBarVisible";

    public ToggleStatusBarAction() {
        super(STATUS_BAR_VISIBLE);
        init();
    }

    public ToggleStatusBarAction(SketchPanel p) {
        super(p, STATUS_BAR_VISIBLE);
        init();
        propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isStatusBarVisible());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSetStatusBarVisible(!getPanel().isStatusBarVisible());
    }
}
