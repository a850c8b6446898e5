package beldetia.marvin.space;

import beldetia.marvin.space.gui.MSpace;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for the MarvinSpace display of the alignment plugin (AlignmentPluginDisplay): the
 * aligned molecule in an MSpace (the toolkit's viewer pane, no OpenGL scene) with the volume
 * Tanimoto under it. Commands: setVolumeTanimoto, setMolecule, setParent, getMSpaceDialog (the
 * component to show).
 */
public class MSpacePluginAlignment implements CallbackIface {
    private Molecule molecule;
    private Double tanimoto;

    /**
     * Unknown commands, setParent among them, do nothing and return null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setVolumeTanimoto")) {
            // The argument must be a Double or null; null removes the Tanimoto label from later
            // panels.
            tanimoto = (Double) arg;
        } else if (method.equals("setMolecule")) {
            molecule = (Molecule) arg;
        } else if (method.equals("getMSpaceDialog")) {
            // A new panel on every call, built from the values set so far; later setters do not
            // change panels already given out.
            JPanel p = new JPanel(new BorderLayout());
            MSpace space = new MSpace();
            if (molecule != null) {
                space.addMolecule(molecule);
            }
            p.add(space, BorderLayout.CENTER);
            if (tanimoto != null) {
                // Three decimals in the default locale, for example 0.8567 gives "0.857".
                p.add(new JLabel("Volume Tanimoto: " + String.format("%.3f", tanimoto.doubleValue())), BorderLayout.SOUTH);
            }
            return p;
        }
        return null;
    }
}
