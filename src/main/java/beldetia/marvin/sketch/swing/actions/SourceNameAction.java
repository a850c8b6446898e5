/*
 * Sends each invocation to the panel's doSourcename. Only the implicit no-argument constructor
 * exists, so no panel is supplied at construction.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class SourceNameAction extends AbstractSketchAction {

    public void actionPerformed(ActionEvent e) {
        getPanel().doSourcename();
    }
}
