/*
 * Plots x, y samples as a connected polyline with the largest x at the left edge, as NMR axes run.
 * setData keeps the given array references and repaints. paintComponent takes the x range from the
 * first and last elements, so it expects x ascending, and scales y from zero up to the largest
 * value. A gray baseline carries ten labelled tick intervals, with the unit text under its right
 * end.
 */
package beldetia.calculations.ui.nmr.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.JPanel;

/**
 * Draws a spectrum curve (x ascending) with the x axis reversed, as NMR spectra are shown.
 */
public class SpectrumPanel extends JPanel {

    private static final int MARGIN = 40;

    private double[] xs = new double[0];
    private double[] ys = new double[0];
    private String unit = "";

    public SpectrumPanel() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(700, 400));
    }

    public void setData(double[] xs, double[] ys, String unit) {
        this.xs = xs;
        this.ys = ys;
        this.unit = unit;
        repaint();
    }

    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        // With fewer than two points, only the background is painted.
        if (xs.length < 2) {
            return;
        }
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth() - 2 * MARGIN;
        int h = getHeight() - 2 * MARGIN;
        double xmin = xs[0], xmax = xs[xs.length - 1], ymax = 0;
        for (double y : ys) {
            ymax = Math.max(ymax, y);
        }
        // ymax starts at 0, so data that are all zero or negative use 1 to avoid dividing by zero;
        // negative values then plot below the baseline.
        if (ymax <= 0) {
            ymax = 1;
        }
        int base = MARGIN + h;
        g.setColor(Color.gray);
        g.drawLine(MARGIN, base, MARGIN + w, base);
        for (int t = 0; t <= 10; t++) {
            // Tick t = 0 at the left edge is labelled xmax. For x from 0 to 10, t = 3 sits at
            // MARGIN + 0.3w and reads 7.0.
            double x = xmax - (xmax - xmin) * t / 10;
            int px = MARGIN + w * t / 10;
            g.drawLine(px, base, px, base + 4);
            g.drawString(String.format("%.1f", x), px - 12, base + 18);
        }
        g.drawString(unit, MARGIN + w - 20, base + 34);
        g.setColor(Color.blue);
        // -1 marks that there is no previous point yet, so the first sample only starts the line.
        int lx = -1, ly = -1;
        for (int i = 0; i < xs.length; i++) {
            // Reversed mapping: x = xmax lands at MARGIN and x = xmin at MARGIN + w.
            int px = MARGIN + (int) Math.round(w * (xmax - xs[i]) / (xmax - xmin));
            // Pixel y grows downward, so values are subtracted from the baseline.
            int py = base - (int) Math.round(h * ys[i] / ymax);
            if (lx >= 0) {
                g.drawLine(lx, ly, px, py);
            }
            lx = px;
            ly = py;
        }
    }
}
