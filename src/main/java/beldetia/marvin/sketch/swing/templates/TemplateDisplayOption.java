package beldetia.marvin.sketch.swing.templates;

import java.awt.Color;

/**
 * How template icons are drawn: size in pixels, display mode (0 icon only, 1 icon with name),
 * background and the scale of a simple molecule.
 */
public class TemplateDisplayOption {

    /**
     * Side of the square icon in pixels; the icon factory makes a size-by-size BufferedImage, so
     * it must be positive.
     */
    private int size;
    private int displayMode = 0;
    private Color background = Color.white;
    /**
     * Upper bound for the print scale; the icon factory uses the smaller of this and the scale
     * that fits the icon.
     */
    private double simpleMoleculeScale = 28.0;

    public TemplateDisplayOption(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public double getSimpleMoleculeScale() {
        return simpleMoleculeScale;
    }

    public void setSimpleMoleculeScale(double scale) {
        simpleMoleculeScale = scale;
    }
}
