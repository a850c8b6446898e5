package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Zooming of a sketch panel in steps of 25 percent, within 10 and 1000 percent.
 */
public class ZoomModel {

    private static final double STEP = 1.25;
    private static final double MIN = 0.1;
    private static final double MAX = 10;

    private final SketchPanel panel;

    public ZoomModel(SketchPanel panel) {
        this.panel = panel;
    }

    /** The magnification, 1 for 100 percent. */
    public double getMagnification() {
        // A scale of 28 is 100 percent. For example, a scale of 35 gives 1.25.
        return panel.getScale() / 28;
    }

    /**
     * Zooms in one step; x and y are the canvas point the wheel was turned at.
     */
    public void zoomIn(int x, int y) {
        // Clamped at the top: from 9, one step would give 11.25 but the result is 10.
        panel.setMagnification(Math.min(MAX, getMagnification() * STEP));
    }

    public void zoomOut(int x, int y) {
        // Clamped at the bottom: from 0.12, one step would give 0.096 but the result is 0.1.
        panel.setMagnification(Math.max(MIN, getMagnification() / STEP));
    }
}
