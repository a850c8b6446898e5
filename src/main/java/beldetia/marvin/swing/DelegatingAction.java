package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Action that only passes its events, with its command and itself as source, on to its listeners
 * (dialog buttons).
 */
public class DelegatingAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final EventListenerList listeners = new EventListenerList();

    public DelegatingAction(String cmd, String label) {
        super(label);
        putValue(Action.ACTION_COMMAND_KEY, cmd);
    }

    /**
     * The same listener added twice is called twice.
     */
    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    public void actionPerformed(ActionEvent ev) {
        // the action is the source: the listeners tell their actions by it (Preferences)
        ActionEvent e = new ActionEvent(this, ev.getID(),
                (String) getValue(Action.ACTION_COMMAND_KEY), ev.getModifiers());
        // getListeners returns a fresh array, so listeners may add or remove listeners while being
        // called.
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }
}
