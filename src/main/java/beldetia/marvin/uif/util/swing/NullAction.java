package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that does nothing, used as a placeholder menu entry.
 */
public class NullAction extends AbstractAction {

    /**
     * Fixed so that serialized forms of this action stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the name and enabled state are set; triggering it has no effect.
     */
    public NullAction(String name, boolean enabled) {
        super(name);
        setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
