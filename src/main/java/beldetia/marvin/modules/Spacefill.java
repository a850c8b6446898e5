package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Shaded ball images of the atoms for the ball-and-stick and spacefill renderings; the
 * painter scales them to the atom's size.
 */
public class Spacefill extends MarvinModule {
    /**
     * Balls are drawn at 64 x 64 pixels.
     */
    private static final int SIZE = 64;
    private transient MolPainter painter;
    private final transient Map<Color, Image> balls = new HashMap<>();

    /** Takes {background, foreground, painter, radius scale}. */
    @Override
    public Object modfunc(Object arg) {
        painter = (MolPainter) ((Object[]) arg)[2];
        // A new painter may colour atoms differently, so the cached balls are dropped.
        balls.clear();
        return null;
    }

    /** The ball of {atom, molecule} in the atom's colour. */
    @Override
    public Object getSomething(Object arg) {
        MolAtom a = (MolAtom) ((Object[]) arg)[0];
        // Without a painter every ball is gray.
        Color c = painter != null ? painter.getColor(a, null) : Color.gray;
        // One image per colour, made on first use.
        return balls.computeIfAbsent(c, Spacefill::ball);
    }

    private static Image ball(Color c) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Halfway to white: (200, 0, 0) gives (227, 127, 127).
        Color light = new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2);
        // The highlight sits at 35% of the size from the top left and fades to the twice darkened
        // colour at 70% of the size.
        g.setPaint(new RadialGradientPaint(SIZE * 0.35f, SIZE * 0.35f, SIZE * 0.7f, new float[] {0f, 1f},
                new Color[] {light, c.darker().darker()}));
        g.fillOval(0, 0, SIZE - 1, SIZE - 1);
        g.dispose();
        return img;
    }
}
