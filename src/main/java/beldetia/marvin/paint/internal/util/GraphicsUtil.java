package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Small drawing helpers shared by the painters.
 */
public class GraphicsUtil {

    /**
     * Turning off sets the hint to OFF; it does not restore the earlier value.
     */
    public static void setAntialias(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Turns on pure stroke control; returns the previous hint for endPureStrokeControl. */
    public static Object beginPureStrokeControl(Graphics2D g) {
        // The previous value may be null when the hint was never set; endPureStrokeControl then
        // sets DEFAULT.
        Object old = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return old;
    }

    public static void endPureStrokeControl(Graphics2D g, Object old) {
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                old != null ? old : RenderingHints.VALUE_STROKE_DEFAULT);
    }

    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    public static void fillPolygon(Graphics2D g, double[] xs, double[] ys) {
        // Extra entries of the longer array are ignored; empty arrays draw nothing.
        int n = Math.min(xs.length, ys.length);
        if (n == 0) {
            return;
        }
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            p.lineTo(xs[i], ys[i]);
        }
        p.closePath();
        g.fill(p);
    }

    /**
     * Draws the circular arc from p1 to p2 that spans the given angle in degrees; the sign of the
     * angle chooses the side of the chord the arc bulges to.
     */
    public static void drawArc(Graphics2D g, DPoint3 p1, DPoint3 p2, double angle) {
        g.draw(getArc(p1, p2, angle));
    }

    /** The arc drawArc draws (a line for a zero angle or chord). */
    public static Shape getArc(DPoint3 p1, DPoint3 p2, double angle) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double chord = Math.sqrt(dx * dx + dy * dy);
        double phi = Math.toRadians(Math.abs(angle));
        if (chord == 0 || phi == 0) {
            return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
        }
        // Radius from chord and angle; chord 2 at 90 degrees gives r of about 1.414 and centre
        // distance h = 1.
        double r = chord / (2 * Math.sin(phi / 2));
        double h = r * Math.cos(phi / 2);
        // A positive angle puts the centre along (-dy, dx) from the chord midpoint, a negative one
        // along (dy, -dx).
        double s = angle > 0 ? 1 : -1;
        // centre: chord midpoint moved along the chord normal
        double cx = (p1.x + p2.x) / 2 - s * h * dy / chord;
        double cy = (p1.y + p2.y) / 2 + s * h * dx / chord;
        // Arc2D angles run counter-clockwise with y up, so y is negated for AWT's downward y axis.
        double a1 = Math.toDegrees(Math.atan2(-(p1.y - cy), p1.x - cx));
        double a2 = Math.toDegrees(Math.atan2(-(p2.y - cy), p2.x - cx));
        // The extent is first reduced to the short way round, then angles over 180 degrees take
        // the long way.
        double ext = a2 - a1;
        while (ext > 180) ext -= 360;
        while (ext < -180) ext += 360;
        if (Math.abs(angle) > 180) ext -= Math.signum(ext) * 360;
        return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, a1, ext, Arc2D.OPEN);
    }

    /**
     * Fog factor for depth z between zmin (front) and zmax (back): 0 at the front, up to
     * fog/100 at the back.
     */
    public static double calcFogFactor(double z, double zmin, double zmax, double fog) {
        // Equal bounds give no fog, which also avoids a division by zero.
        if (zmax == zmin) {
            return 0;
        }
        double f = (z - zmin) / (zmax - zmin);
        // Depth outside zmin..zmax is clamped; z halfway with fog 60 gives 0.3.
        f = Math.max(0, Math.min(1, f));
        return f * fog / 100.0;
    }

    /** Sets the colour c fogged by depth z (see calcFogFactor) towards the background bg. */
    public static void setColor(Graphics2D g, Color c, Color bg, double z, double zmin, double zmax, double fog) {
        g.setColor(applyFog(c, bg, calcFogFactor(z, zmin, zmax, fog)));
    }

    /** Mixes c towards the background bg by the fraction f (0: c, 1: bg). */
    public static Color applyFog(Color c, Color bg, double f) {
        // A factor of zero or less returns c itself; above 1 it gives bg; alpha is always c's.
        if (f <= 0) {
            return c;
        }
        f = Math.min(1, f);
        return new Color((int) Math.round(c.getRed() + (bg.getRed() - c.getRed()) * f),
                (int) Math.round(c.getGreen() + (bg.getGreen() - c.getGreen()) * f),
                (int) Math.round(c.getBlue() + (bg.getBlue() - c.getBlue()) * f), c.getAlpha());
    }
}
