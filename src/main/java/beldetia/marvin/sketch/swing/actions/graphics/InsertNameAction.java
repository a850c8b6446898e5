/*
 * A plain sketch action that asks the attached panel to run its insert-name operation when
 * triggered. It has no sketch mode and no selection state of its own.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class InsertNameAction extends AbstractSketchAction {

    public InsertNameAction() {
    }

    public InsertNameAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doInsertName();
    }
}
