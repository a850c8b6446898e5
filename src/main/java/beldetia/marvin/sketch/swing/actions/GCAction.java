package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action executed when the Garbage Collection is requested.
 */
public class GCAction extends AbstractAction {
    /**
     * Creates a new instance of GCAction.
     */
    public GCAction() {
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only a request; the JVM may ignore it.
        System.gc();
    }
}
