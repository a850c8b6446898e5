/*
 * Action that shows or hides the panel's Marvin view, according to the flag fixed at construction.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public abstract class AbstractOpenMarvinViewAction extends AbstractSketchAction {

    private final boolean visible;

    public AbstractOpenMarvinViewAction(SketchPanel panel, boolean visible) {
        super(panel);
        this.visible = visible;
    }

    public AbstractOpenMarvinViewAction(boolean visible) {
        this.visible = visible;
    }

    /**
     * Computed on every query: true only when a panel is set and that panel has no parent molecule
     * panel.
     */
    public boolean isEnabled() {
        return getPanel() != null && getPanel().getParentMolPanel() == null;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setMarvinViewVisible(visible);
    }

}
