package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Implicit hydrogen display options: off, on heteroatoms, on hetero and terminal atoms, all.
 */
public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private final MolPanel molPanel;

    /**
     * The labels are the "implicitHLabels" resource, one for each level.
     */
    public ImplicitHActions(ResourceBundle rc, MolPanel p) {
        // Used only when the bundle lacks "implicitHLabels". The labels must stay in the order of
        // IMPLICITH_LEVELS, which are the group's values.
        super("implicitH", IMPLICITH_LEVELS,
              Labels.getArray(rc, "implicitHLabels",
                              new String[] {"Off", "Hetero", "Hetero and Terminal", "All"}));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The group's values are IMPLICITH_LEVELS, so the selected index maps straight back to a
        // level.
        molPanel.setImplicitH(IMPLICITH_LEVELS[getSelectedIndex()]);
    }
}
