package beldetia.marvin.swing;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Action with an on/off state kept in the "selected" value, shown as a check box menu item.
 */
public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 1L;

    public ToggleButtonAction(String cmd, String label) {
        this(cmd, label, null);
    }

    public ToggleButtonAction(String cmd, String label, KeyStroke accel) {
        super(cmd, label, accel);
        // Starts deselected, so isSelected is false before the first click.
        putValue("selected", Boolean.FALSE);
    }

    public boolean isSelected() {
        // A missing or non-Boolean value reads as false.
        return Boolean.TRUE.equals(getValue("selected"));
    }

    public void setSelected(boolean v) {
        putValue("selected", Boolean.valueOf(v));
    }

    /** Clicking flips the state before the action runs. */
    public void actionPerformed(ActionEvent ev) {
        // The state flips first, so the running action already sees the new value.
        setSelected(!isSelected());
        super.actionPerformed(ev);
    }

    protected JMenuItem createMenuItem() {
        return new ActionCheckBoxMenuItem(this);
    }
}
