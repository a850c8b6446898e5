/*
 * Opens an NMR spectrum viewer window, or shows a warning dialog when the viewer gives no frame.
 * The viewer is built without any molecule. The attached panel is used only as the parent of the
 * warning dialog.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.ui.nmr.viewer.NMRSpectrumView;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Action for start nmr spectrum viewer.
 */
public class SpectrumViewAction extends AbstractAction implements SketchPanelAware{

    private SketchPanel parent;

    public SpectrumViewAction(SketchPanel panel){
        super("NMR Spectrum Viewer");
        parent = panel;
        putValue(Action.MNEMONIC_KEY, (int)'V');
        this.putValue(Action.LARGE_ICON_KEY, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_32.png")));
        this.putValue(Action.SMALL_ICON, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_16.png")));
    }

    public SpectrumViewAction(){
        // The panel starts null; the warning dialog then has no parent component.
        this(null);
    }

    public void setSketchPanel(SketchPanel canvas) {
        this.parent = canvas;
    }

    public void actionPerformed(ActionEvent e) {
        final NMRSpectrumView spectrumView = new NMRSpectrumView();
        // A null frame means the viewer could not be set up, and the user gets a warning instead.
        if(spectrumView.getFrame()!=null){
            spectrumView.getFrame().setVisible(true);
        } else {
            JOptionPane.showMessageDialog(parent,
                    "Cannot display this spectrum.",
                    "Warning",
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}
