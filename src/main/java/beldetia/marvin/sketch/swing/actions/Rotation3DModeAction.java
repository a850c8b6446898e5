/*
 * Radio-style action for one 3D rotation mode. getValues lists the values 0 to 5, and setValue
 * fixes the one an instance stands for. On sketch change events of type 0 or 6, the action
 * re-reads whether its mode is available and is selected only when enabled and equal to the
 * panel's current mode. Popups show it only while enabled. Invoking it asks the panel to switch
 * the selection's rotation mode to this value.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Toggle action for setting the rotation mode.
 */
public final class Rotation3DModeAction 
    extends AbstractContextAction 
    implements PopupActionProvider, EnumeratedAction<Integer> {

    private static final long serialVersionUID = 7311991309087540311L;

    /**
     * Holds 0 until setValue assigns the mode this instance represents.
     */
    private int value;

    public Rotation3DModeAction() {
        AbstractExtendedAction.setRadio(this, true);
    }

    public Integer[] getValues() {
        return new Integer[] { 0, 1, 2, 3, 4, 5 };
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void stateChanged(SketchChangeEvent ev) {
        if (ev.getType() == 0 
            || ev.getType() == 6)
        {
            update();
        }
    }

    public Action createLocalInstance(Context ctx) {
        return isEnabled() ? this : null;
    }

    private void update() {
        setEnabled(getPanel().isRotation3DTransformModeEnabled(value));
        AbstractExtendedAction.setSelected(this, isEnabled() 
            && getPanel().getRotation3DTransformMode()==value);
    }

    public void actionPerformed(ActionEvent ev) {
        getPanel().doSetSelection3DRotationMode(value);
    }
}
