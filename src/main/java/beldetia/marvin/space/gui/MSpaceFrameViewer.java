package beldetia.marvin.space.gui;

import beldetia.struc.Molecule;
import beldetia.marvin.util.CallbackIface;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Stand-in for the MarvinSpace viewer window that the sketcher opens ("Open MarvinSpace"): a
 * frame holding an MSpace, which shows the molecules in the toolkit's viewer pane instead of an
 * OpenGL scene. Commands: getWindow, setSketchPanel, addMoleculeToEmptyCell (the molecule; gives
 * back an exception if it fails, else null).
 */
public class MSpaceFrameViewer implements CallbackIface {
    private final MSpace space = new MSpace();
    private final JFrame frame = new JFrame("MarvinSpace");

    public MSpaceFrameViewer() {
        // Closing disposes the frame; the MSpace and its molecules remain held by this object.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(space);
        frame.pack();
    }

    public Object callback(String method, Object arg) {
        if (method.equals("getWindow")) {
            return frame;
        } else if (method.equals("setSketchPanel")) {
            // The argument must be a Component; null centres the frame on the screen.
            frame.setLocationRelativeTo((java.awt.Component) arg);
        } else if (method.equals("addMoleculeToEmptyCell")) {
            try {
                space.addMolecule((Molecule) arg);
            } catch (RuntimeException ex) {
                return ex;
            }
        }
        return null;
    }

    public MSpace getMSpace() {
        return space;
    }
}
