/*
 * Steps the panel to its next selection transform mode. Whenever the "selectionChanged" property
 * fires, it re-enables itself from whether mode 0 is available. The panel constructor evaluates
 * enablement at once; the default constructor waits for the first property change.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Toggle action for selected atoms movement mode.
 */
public class SwitchSelectionMoveModeAction extends AbstractPropertyAction {

    private static final long serialVersionUID = -5013401074204493207L;

    private static final String SELECTION_CHANGED = "selectionChanged";

    public SwitchSelectionMoveModeAction(SketchPanel panel) {
        super(panel, SELECTION_CHANGED);
        propertyChanged();
        init();
    }

    public SwitchSelectionMoveModeAction() {
        super(SELECTION_CHANGED);
        init();
    }

    private void init() {
        // Marks the action so that a popup hides it while it is disabled.
        putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
    }

    @Override
    protected void propertyChanged() {
        setEnabled(getPanel().isSelectionTransformModeEnabled(0));
    }

    public void actionPerformed(ActionEvent ev) {
        getPanel().nextSelectionTransformMode();
    }
}
