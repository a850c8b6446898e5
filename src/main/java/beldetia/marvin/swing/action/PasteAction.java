/*
 * An edit action with the command "paste", labeled from the bundle key "paste" and bound to the
 * keystroke SwingUtil.getCommandKeyStroke gives for V. Performing it only calls doPaste on the
 * listener given to the constructor.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Inserts the content of the clipboard.
 */
public class PasteAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public PasteAction(ResourceBundle rc, BasicActions.CCCPListener l) {
        super("paste", rc.getString("paste"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_V));
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        listener.doPaste();
    }
}
