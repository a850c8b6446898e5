package beldetia.marvin.space.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Stand-in for the MarvinSpace 3D renderer (no served package provides it): shows the molecules
 * given to it in the toolkit's own viewer pane (MViewPane), one cell each, in 3D rendering
 * (rotatable with the mouse), instead of an OpenGL scene.
 */
public class MSpace extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MViewPane viewPane = new MViewPane();
    private int count = 0;

    public MSpace() {
        super(new BorderLayout());
        // One cell to start with; addMolecule widens the grid as molecules come.
        viewPane.setParams("rows=1\ncols=1\nrendering=ballstick\n");
        viewPane.setBorderWidth(1);
        add(viewPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(420, 420));
    }

    /** Shows the molecule in the next empty cell; returns the index of the cell. */
    public int addMolecule(Molecule m) {
        // The first molecule uses the initial 1 by 1 grid; each later one adds a column, so the
        // third sets cols=3.
        if (count > 0) {
            viewPane.setParams("rows=1\ncols=" + (count + 1) + "\nrendering=ballstick\n");
        }
        viewPane.setM(count, m);
        // Returns the index before counting up: 0 for the first molecule.
        return count++;
    }

    public int getMoleculeCount() {
        return count;
    }

    public Molecule getMolecule(int i) {
        return viewPane.getM(i);
    }

    public MViewPane getViewPane() {
        return viewPane;
    }
}
