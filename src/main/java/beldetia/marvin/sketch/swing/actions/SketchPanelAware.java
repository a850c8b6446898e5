package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action made by the GUI module without a panel; the module hands the panel on afterwards.
 */
public interface SketchPanelAware {

    /**
     * Called after construction. Until then the action has no panel.
     */
    void setSketchPanel(SketchPanel panel);
}
