/*
 * Runs a structure check through the panel's checker status bar component, which shows the
 * outcome.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;

import java.awt.event.ActionEvent;

/**
 * An Action that checks the structure for problems and shows it on a status bar
 * component
 */
public class CheckStructureAction extends AbstractSketchAction {

    private static final long serialVersionUID = 6703837395170263232L;

    public CheckStructureAction() {}

    public CheckStructureAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a panel, or when getInstance returns no checker component for it, the action
        // does nothing.
        if (getPanel() != null) {
            CheckerStatusbarComponent checkerComponent = CheckerStatusbarComponent.getInstance(getPanel());
            if (checkerComponent != null) {
                checkerComponent.performCheck();
            }
        }
    }

}
