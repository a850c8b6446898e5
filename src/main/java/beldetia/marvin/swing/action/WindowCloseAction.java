package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Closes a window the way its close button does: the window listener is told the window is
 * closing.
 */
public class WindowCloseAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final Window window;
    private final WindowListener listener;

    public WindowCloseAction(ResourceBundle rc, Window w, WindowListener l) {
        // The bundle must have a "close" key.
        super("close", rc.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        window = w;
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        // Only this listener is told. No event is posted to the window, so it stays open unless
        // the listener closes it.
        listener.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
