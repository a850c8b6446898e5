/*
 * An edit action with the command "copy", labeled from the bundle key "copy" and bound to the
 * keystroke SwingUtil.getCommandKeyStroke gives for C. Performing it only calls doCopy on the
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
 * Copies the selection (or everything) to the clipboard.
 */
public class CopyAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public CopyAction(ResourceBundle rc, BasicActions.CCCPListener l) {
        super("copy", rc.getString("copy"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_C));
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        listener.doCopy();
    }
}
