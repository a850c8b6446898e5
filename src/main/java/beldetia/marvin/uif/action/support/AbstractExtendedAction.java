package beldetia.marvin.uif.action.support;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action with a selected state, shown as a check box or radio button item. The state is kept in
 * the action's own values, so the static helpers work on any action.
 */
public abstract class AbstractExtendedAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** Key of the radio flag; the selected flag uses {@link Action#SELECTED_KEY}. */
    public static final String RADIO_KEY = "uif.radio";

    public AbstractExtendedAction() {
    }

    public AbstractExtendedAction(String name) {
        super(name);
    }

    public AbstractExtendedAction(String name, Icon icon) {
        super(name, icon);
    }

    public static void setSelected(Action action, boolean selected) {
        action.putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
    }

    public static boolean isSelected(Action action) {
        // A missing selected value reads as false.
        return Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
    }

    /**
     * Marks the action as a toggle: radio when radio is true, check box otherwise.
     */
    public static void setRadio(Action action, boolean radio) {
        action.putValue(RADIO_KEY, Boolean.valueOf(radio));
        // An existing selected state is kept. Only a missing one is set to false, so every toggle
        // starts with a defined state.
        if (action.getValue(Action.SELECTED_KEY) == null) {
            action.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        }
    }

    public static boolean isRadio(Action action) {
        return Boolean.TRUE.equals(action.getValue(RADIO_KEY));
    }

    /**
     * Tells whether the action has a selected state at all.
     */
    public static boolean isToggle(Action action) {
        // Any value under RADIO_KEY, true or false, makes the action a toggle, as setRadio does.
        return action.getValue(RADIO_KEY) != null;
    }

    public void setSelected(boolean selected) {
        setSelected(this, selected);
    }

    public boolean isSelected() {
        return isSelected(this);
    }
}
