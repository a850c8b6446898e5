package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action that switches the editor into a sketch mode (a drawing tool). It is shown as a radio
 * item, selected while its mode is the editor's mode.
 */
public abstract class AbstractSketchModeAction extends AbstractContextAction {

    private static final long serialVersionUID = 1L;

    /**
     * Created lazily by getSketchMode. It stays null until first use, and again after
     * deserialization.
     */
    private transient SketchMode sketchMode;

    public AbstractSketchModeAction() {
        // Shown as a radio item. Both constructors set this.
        AbstractExtendedAction.setRadio(this, true);
    }

    public AbstractSketchModeAction(SketchPanel panel) {
        super(panel);
        AbstractExtendedAction.setRadio(this, true);
    }

    /**
     * Makes the sketch mode this action selects; called once, on first use.
     */
    protected abstract SketchMode createSketchMode();

    protected boolean isModeInitialized() {
        return sketchMode != null;
    }

    protected SketchMode getSketchMode() {
        if (sketchMode == null) {
            sketchMode = createSketchMode();
        }
        return sketchMode;
    }

    protected boolean isModeSelected() {
        // A mode not yet created counts as not selected, so testing never creates it. The test
        // compares identity with the editor's mode.
        return isModeInitialized() && getEditor().getSketchMode() == sketchMode;
    }

    protected void update() {
        // Without a panel the item is shown unselected.
        AbstractExtendedAction.setSelected(this, getPanel() != null && isModeSelected());
    }

    public void stateChanged(SketchChangeEvent e) {
        update();
    }

    public void actionPerformed(ActionEvent e) {
        SketchMode sm = getSketchMode();
        // If createSketchMode gives null, the editor's mode is left as it is.
        if (sm != null) {
            getPanel().setSketchMode(sm, false, false, false, true);
        }
        update();
    }
}
