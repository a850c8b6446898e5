/*
 * Opens a proton NMR prediction window for the molecule of the attached sketch panel, or warns
 * when the prediction gives no frame. The panel comes from the constructor or from setSketchPanel.
 * It must be set before actionPerformed runs, because the molecule is read from it.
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

public class HNMRAction extends AbstractAction implements SketchPanelAware{

    private SketchPanel parent;

    public HNMRAction(SketchPanel panel){
        super("HNMR Prediction");
        parent = panel;
        putValue(Action.MNEMONIC_KEY, (int)'H');
        this.putValue(Action.LARGE_ICON_KEY, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/h_24.png")));
        this.putValue(Action.SMALL_ICON,
            new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/h_16.png")));
    }

    public HNMRAction(){
          // The panel is left null until setSketchPanel supplies it.
          this(null);
    }

    public void actionPerformed(ActionEvent e) {
        final NMRPrediction nMRPrediction = new NMRPrediction(parent.getMol(), NMRSpectrum.Nucleus.H1);
        // A null frame is read as the molecule having no hydrogen atom, as the warning text says.
        if(nMRPrediction.getFrame()!=null){
            nMRPrediction.getFrame().setVisible(true);
        } else {
            JOptionPane.showMessageDialog(parent,
                        "Cannot predict HNMR. Target molecule does not contain H atom.",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
        }
    }

    public void setSketchPanel(SketchPanel canvas) {
        parent = canvas;
    }

}
