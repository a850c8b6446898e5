package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

/**
 * Button showing a molecule drawn by a MolPainter (the sketcher in button mode). While the
 * button is selected the molecule turns by the rotation step at each paint.
 */
public class MolButton extends JButton {
    private static final long serialVersionUID = 1L;
    /** Pixels of the button border around the drawing, on each side. */
    private static final int BORDER = 4;
    /** Style 1: plain button; style 2: flat, only the drawing. */
    public static final int STYLE_FLAT = 2;

    private Molecule mol;
    private MolPainter painter;
    private double rotDiff = 0;
    private int style;
    private Dimension reqSize;

    public MolButton(Molecule m, int style) {
        mol = m;
        setStyle(style);
    }

    /** The size available for the drawing in a button of size d. */
    public static Dimension paintSize(Dimension d) {
        // A 40 x 30 button leaves 32 x 22 for the drawing. Buttons smaller than two borders give
        // 0, never a negative size.
        return new Dimension(Math.max(0, d.width - 2 * BORDER), Math.max(0, d.height - 2 * BORDER));
    }

    public void setMol(Molecule m) { mol = m; }
    public void setPainter(MolPainter p) { painter = p; }
    /** Rotation angle (radians) applied at each paint while the button is selected. */
    public void setRotDiff(double d) { rotDiff = d; }

    public void setStyle(int s) {
        style = s;
        // The flat style paints neither the background nor the border, so only the drawing shows.
        setContentAreaFilled(s != STYLE_FLAT);
        setBorderPainted(s != STYLE_FLAT);
    }

    public void setReqSize(Dimension d) {
        reqSize = d;
        revalidate();
    }

    public Dimension getPreferredSize() {
        return reqSize != null ? reqSize : super.getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Read once so that the null check and the drawing use the same painter.
        MolPainter p = painter;
        if (p == null || mol == null) {
            return;
        }
        // The turn is applied to the painter itself, so it adds up paint after paint: each paint
        // turns a further rotDiff about the vertical axis through the button's centre.
        if (isSelected() && rotDiff != 0) {
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 1, 0, rotDiff);
            t.setRotationCenter(new DPoint3(getWidth() / 2.0, getHeight() / 2.0, 0));
            p.transform(t, false);
        }
        // Drawing is confined to the area inside the border. The graphics copy is disposed even
        // when painting throws.
        Graphics2D g2 = (Graphics2D) g.create(BORDER, BORDER, getWidth() - 2 * BORDER, getHeight() - 2 * BORDER);
        try {
            p.paintMolecule(g2, mol);
        } finally {
            g2.dispose();
        }
        if (isSelected() && rotDiff != 0) {
            // Asks for another paint within 100 ms, which keeps the turning going until the button
            // is deselected or rotDiff is 0.
            repaint(100);
        }
    }
}
