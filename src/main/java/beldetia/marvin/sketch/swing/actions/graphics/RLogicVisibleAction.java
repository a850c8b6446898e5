/*
 * Turns the panel's R-logic display on and off and shows the panel's flag as the action's checked
 * state. propertyChanged reads the flag again from the panel, and actionPerformed flips it.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action for showing / hiding R-logic.
 */
public class RLogicVisibleAction extends AbstractPropertyAction {

    public RLogicVisibleAction(SketchPanel panel) {
        super(panel, "rLogicVisible");
        init();
        // Only this constructor has a panel, so only here is the checked state synced with the
        // panel at once.
        propertyChanged();
    }

    public RLogicVisibleAction() {
        super("rLogicVisible");
        init();
    }

    private void init() {
        // Because it is not a radio item, the selected state works as an independent on/off check.
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isRLogicVisible());
    }

// +-----------------------------------------------------------------------+
// |                          ActionListener                               |
// +-----------------------------------------------------------------------+

    public void actionPerformed(ActionEvent e) {
        // The flag is flipped from the panel's current value, not from the action's checked state.
        getPanel().setRLogicVisible(!getPanel().isRLogicVisible());
    }
}
