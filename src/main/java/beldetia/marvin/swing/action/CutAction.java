/*
 * An edit action with the command "cut", labeled from the bundle key "cut" and bound to the
 * keystroke SwingUtil.getCommandKeyStroke gives for X. Performing it only calls doCut on the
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
 * Moves the selection to the clipboard.
 */
public class CutAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public CutAction(ResourceBundle rc, BasicActions.CCCPListener l) {
        super("cut", rc.getString("cut"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_X));
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        listener.doCut();
    }
}
