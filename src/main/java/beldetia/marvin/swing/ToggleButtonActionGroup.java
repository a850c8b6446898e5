/*
 * Keeps one selected index over a set of actions, one per value, and mirrors it into each action's
 * "selected" value. Performing an Item selects its own index through setSelectedIndex and then
 * passes an event carrying the group command to every registered ActionListener. Menu items made
 * for the items are radio button items that share one ButtonGroup; cleanup replaces that group, so
 * only items made afterwards are grouped together.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.EventListenerList;

/**
 * A group of mutually exclusive actions, one per value; selecting one tells the listeners.
 */
public class ToggleButtonActionGroup {
    private final String command;
    private final Object[] values;
    private final Item[] actions;
    /**
     * -1 means no option is selected, and setSelectedIndex accepts -1 to clear the selection.
     */
    private int selected = -1;
    private final EventListenerList listeners = new EventListenerList();
    private ButtonGroup buttonGroup = new ButtonGroup();

    private class Item extends MAction {
        private static final long serialVersionUID = 1L;
        final int index;

        Item(int index, String label) {
            // The command joins the group command and the value, so group "zoom" with value 2
            // gives "zoom.2".
            super(command + "." + values[index], label);
            this.index = index;
            putValue("selected", Boolean.FALSE);
        }

        protected void doAction(ActionEvent ev) {
            // The selection changes before the listeners run, so getSelectedIndex and getValue
            // already report the new option inside them.
            setSelectedIndex(index);
            // With no event, the item itself becomes the source; the command is the group's, not
            // the item's.
            ActionEvent e = new ActionEvent(ev != null ? ev.getSource() : this,
                    ActionEvent.ACTION_PERFORMED, command);
            for (ActionListener l : listeners.getListeners(ActionListener.class)) {
                l.actionPerformed(e);
            }
        }

        protected JMenuItem createMenuItem() {
            JMenuItem mi = new ActionRadioButtonMenuItem(this);
            buttonGroup.add(mi);
            return mi;
        }
    }

    public ToggleButtonActionGroup(String cmd, Object[] values, String[] labels) {
        command = cmd;
        this.values = values;
        actions = new Item[values.length];
        for (int i = 0; i < values.length; i++) {
            // A missing or short labels array falls back to the value's string, so values {1, 2,
            // 3} with labels {"One"} give "One", "2", "3".
            actions[i] = new Item(i, labels != null && i < labels.length ? labels[i] : String.valueOf(values[i]));
        }
    }

    public String getCommand() {
        return command;
    }

    public MAction getAction(int i) {
        return actions[i];
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int i) {
        // The valid range is -1 to length-1. Calling this directly updates the items but does not
        // notify listeners; only doAction does.
        if (i < -1 || i >= actions.length) {
            throw new IllegalArgumentException(command + ": no option " + i);
        }
        selected = i;
        for (int j = 0; j < actions.length; j++) {
            actions[j].putValue("selected", Boolean.valueOf(j == i));
        }
    }

    /** The value of the selected option, or null. */
    public Object getValue() {
        return selected >= 0 ? values[selected] : null;
    }

    /** Selects the option whose value equals v; IllegalArgumentException if there is none. */
    public void setValue(String v) {
        for (int i = 0; i < values.length; i++) {
            // Values are compared by their string form, and the first match wins when two values
            // print alike.
            if (String.valueOf(values[i]).equals(v)) {
                setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException(command + ": no option " + v);
    }

    public void setEnabled(boolean b) {
        for (MAction a : actions) {
            a.setEnabled(b);
        }
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    /** Adds the option items from index start on to the menu (flags as in MAction.addTo). */
    public void addTo(JMenu menu, int start, int flags) {
        for (int i = start; i < actions.length; i++) {
            actions[i].addTo(menu, flags);
        }
    }

    public void initInputMap(JComponent c, int condition) {
        for (MAction a : actions) {
            a.initAccelerators(c);
        }
    }

    /** Forgets the menu items made so far. */
    public void cleanup() {
        // Items already made stay in the old group, and only items made from now on are joined.
        buttonGroup = new ButtonGroup();
    }
}
