/*
 * An action with the command "selectAll", labeled from the bundle key "selectAll" and bound to the
 * keystroke SwingUtil.getCommandKeyStroke gives for A. Performing it only calls doSelectAll on the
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
 * Selects everything.
 */
public class SelectAllAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle rc, BasicActions.SelectAllListener l) {
        super("selectAll", rc.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        listener.doSelectAll();
    }
}
