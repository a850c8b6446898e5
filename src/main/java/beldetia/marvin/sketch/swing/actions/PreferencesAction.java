package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Opens the preferences dialog.
 */
public class PreferencesAction extends AbstractSketchAction {

    /**
     * Creates a new instance of PreferencesAction.
     */
    public PreferencesAction() {
    }

    /**
     * Creates a new instance of PreferencesAction.
     * @param panel the model panel
     */
    public PreferencesAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set.
        getPanel().doPreferences();
    }
}
