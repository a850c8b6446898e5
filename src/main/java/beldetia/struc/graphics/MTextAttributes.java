/*
 * Bundles the formatting of one text section in an immutable object whose bit mask records which
 * attributes were chosen explicitly. Changes produce new instances through with, so an existing
 * instance is never altered.
 */
package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * Attributes of a text section: which of them are set (bit flags), script level (positive for
 * subscripts, negative for superscripts), color, font, scale and offsets.
 */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    public MTextAttributes(int set, int subLevel, Color fg, MFont baseFont, double scale,
                           double dx, double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = fg;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public int getSubLevel() {
        return subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    public MFont getBaseFont() {
        return baseFont;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    MTextAttributes with(MFont f, Color c, int extraSet) {
        // Replaces the font and color outright and ORs the extra bits into the mask, keeping the
        // script level, scale and offsets: a mask of SET_COLOR with extraSet SET_SIZE gives 4|16 =
        // 20.
        return new MTextAttributes(set | extraSet, subLevel, c, f, scale, dx, dy);
    }
}
