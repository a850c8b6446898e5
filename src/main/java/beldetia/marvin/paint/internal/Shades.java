package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.io.Serializable;

/**
 * Shades of one colour, from the background (brightness 0) to the full colour (brightness 1).
 */
public class Shades implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Color[] colors;

    /** A single shade: every brightness gives the colour itself. */
    public Shades(Color c) {
        colors = new Color[] {c};
    }

    /**
     * Builds n shades evenly spaced from bg (index 0) to c (index n-1), all with c's alpha; n must
     * be at least 1, and n of 1 gives just c.
     */
    public Shades(Color c, Color bg, int n) {
        colors = new Color[n];
        for (int i = 0; i < n; i++) {
            double f = n == 1 ? 1.0 : (double) i / (n - 1);
            colors[i] = new Color(mix(bg.getRed(), c.getRed(), f), mix(bg.getGreen(), c.getGreen(), f),
                    mix(bg.getBlue(), c.getBlue(), f), c.getAlpha());
        }
    }

    private static int mix(int a, int b, double f) {
        return (int) Math.round(a + (b - a) * f);
    }

    /** Returns the shade of brightness f, 0 (background) to 1 (full colour). */
    public Color getColor(double f) {
        // Nearest shade, clamped at both ends; with 5 shades, f = 0.6 gives round(2.4) = index 2,
        // and f outside 0..1 gives the first or last shade.
        int i = (int) Math.round(f * (colors.length - 1));
        return colors[Math.max(0, Math.min(colors.length - 1, i))];
    }
}
