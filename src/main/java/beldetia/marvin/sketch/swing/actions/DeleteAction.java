package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Removes the selection from the structure.
 */
public class DeleteAction extends AbstractSketchAction {

    private static final long serialVersionUID = 1L;

    public DeleteAction() {
    }

    public DeleteAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doDeleteSelection();
    }
}
