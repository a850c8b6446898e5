/*
 * Opens a carbon-13 NMR prediction window for the molecule of the attached sketch panel, or shows
 * a warning when the prediction gives no frame. The panel comes from the constructor or from
 * setSketchPanel. It must be set before actionPerformed runs, because the molecule is read from
 * it.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class CNMRAction extends AbstractAction implements SketchPanelAware{

    private SketchPanel parent;

    public CNMRAction(SketchPanel panel){
        super("CNMR Prediction");
        parent = panel;
        putValue(Action.MNEMONIC_KEY, (int)'C');
        // The icon paths start with a slash, so they resolve from the resource root whichever
        // class does the lookup.
        this.putValue(Action.LARGE_ICON_KEY, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/c_24.png")));
        this.putValue(Action.SMALL_ICON, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/c_16.png")));
    }

    public CNMRAction(){
        // This leaves the panel null, so setSketchPanel has to be called before the action fires.
        this(null);
    }

    public void setSketchPanel(SketchPanel canvas) {
        this.parent = canvas;
    }

    public void actionPerformed(ActionEvent e) {
        final NMRPrediction nMRPrediction = new NMRPrediction(parent.getMol(), NMRSpectrum.Nucleus.C13);
        // A null frame is read as the molecule having no carbon atom, as the warning text says.
        if(nMRPrediction.getFrame()!=null){
            nMRPrediction.getFrame().setVisible(true);
        } else {
            JOptionPane.showMessageDialog(parent,
                    "Cannot predict CNMR. Target molecule does not contain C atom.",
                    "Warning",
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}
