package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * Action with a command name, a label (a leading 'X' quote gives the mnemonic) and an optional
 * accelerator. Performing it runs doAction, then tells the registered listeners.
 */
public class MAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /** addTo flag: the item goes into a popup, so no mnemonic or accelerator is shown. */
    public static final int IN_POPUP = 44;

    private final EventListenerList listeners = new EventListenerList();
    private transient Object currentTarget;

    public MAction(String cmd, String label) {
        this(cmd, label, null);
    }

    public MAction(String cmd, String label, KeyStroke accel) {
        putValue(Action.ACTION_COMMAND_KEY, cmd);
        setLabel(label);
        if (accel != null) {
            putValue(Action.ACCELERATOR_KEY, accel);
        }
    }

    public String getCommand() {
        return (String) getValue(Action.ACTION_COMMAND_KEY);
    }

    public void setLabel(String label) {
        // A label of the form 'f'File gives the mnemonic F and the name "File"; at least one
        // character must follow the second quote, so "'f'" stays as written.
        if (label != null && label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            // Upper case, because letter key codes equal the upper-case characters.
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(label.charAt(1))));
            label = label.substring(3);
        }
        putValue(Action.NAME, label);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    public void actionPerformed(ActionEvent ev) {
        Object src = ev != null ? ev.getSource() : null;
        // Set before doAction and the listeners so both can read it; it is null unless the source
        // is an MActionComponent, and it stays until the next performance.
        currentTarget = src instanceof MActionComponent ? ((MActionComponent) src).getCurrentTarget() : null;
        doAction(ev);
        fireActionPerformed(ev);
    }

    /** The target of the menu item that performed the action now (e.g. the object under a popup). */
    public Object getCurrentTarget() {
        return currentTarget;
    }

    /** The action's own work; the default does nothing. */
    protected void doAction(ActionEvent ev) {
    }

    protected void fireActionPerformed(ActionEvent ev) {
        // Listeners get the original source, or this action when the event is null, and always
        // this action's command.
        ActionEvent e = new ActionEvent(ev != null ? ev.getSource() : this, ActionEvent.ACTION_PERFORMED,
                getCommand(), ev != null ? ev.getModifiers() : 0);
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    /** Registers the accelerator of this action in the input map of c. */
    public void initAccelerators(JComponent c) {
        KeyStroke ks = (KeyStroke) getValue(Action.ACCELERATOR_KEY);
        if (ks != null) {
            // The key works while any component in c's window has the focus. The command is the
            // key in both maps, so another action with the same command replaces this one in c.
            InputMap im = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap am = c.getActionMap();
            im.put(ks, getCommand());
            am.put(getCommand(), this);
        }
    }

    /** Creates the menu item of this action. */
    protected JMenuItem createMenuItem() {
        return new ActionMenuItem(this);
    }

    public JMenuItem addTo(Container menu) {
        return addTo(menu, 0);
    }

    /** Adds a menu item of this action to menu; a non-zero flag means a popup (no mnemonic). */
    public JMenuItem addTo(Container menu, int flags) {
        JMenuItem mi = createMenuItem();
        if (flags != 0) {
            // A mnemonic of 0 removes the underline; popups show neither it nor the accelerator.
            mi.setMnemonic(0);
            mi.setAccelerator(null);
        }
        menu.add(mi);
        return mi;
    }
}
