package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Rendering styles: wireframe, wireframe with knobs, sticks, ball and stick, spacefill.
 */
public class RenderingActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private final MolPanel molPanel;

    /**
     * The labels are the "renderingLabels" resource, one for each style.
     */
    public RenderingActions(ResourceBundle rc, MolPanel p) {
        super("rendering", RENDERING_STYLES,
              Labels.getArray(rc, "renderingLabels",
                              new String[] {"Wireframe", "Wireframe with Knobs", "Sticks", "Ball and Stick", "Spacefill"}));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Passes the selected index, not the RENDERING_STYLES value. The group's order of styles
        // is the order of RENDERING_STYLES.
        molPanel.doSetRendering(getSelectedIndex());
    }
}
