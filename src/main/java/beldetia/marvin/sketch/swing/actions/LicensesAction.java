package beldetia.marvin.sketch.swing.actions;

import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

/**
 * Action executed to display a dialog containing license information.
 */
public class LicensesAction extends AbstractSketchAction {

    /**
     * Creates a new instance of LicensesAction.
     */
    public LicensesAction() {
    }

    /**
     * Creates a new instance of LicensesAction.
     * @param panel the model panel
     */
    public LicensesAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
       // Nothing happens without a panel, since the dialog needs the panel as its parent.
       if (getPanel() != null) {
           final JDialog d = LicenseManagerGUI.createDialog(getPanel());
           d.setVisible(true);
           // Runs after setVisible returns; if the dialog is modal, that is only after it closes.
           LicenseManagerGUI.doLicenseCheck(d);
       }
    }

}
