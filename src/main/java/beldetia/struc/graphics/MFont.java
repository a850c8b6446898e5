/*
 * Holds an immutable font description (family, AWT style bits, fractional point size) and turns it
 * into a java.awt.Font scaled for display. It can be built from parts or parsed from a
 * comma-separated string, and toString writes the style as a number, so its output parses back
 * through the string constructor to an equal object.
 */
package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/** A font of the graphics objects, with a size in points that may be fractional. */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    /** Parses "family,style,size" with style a number or plain/bold/italic/bolditalic. */
    public MFont(String s) {
        // Missing fields keep the defaults: "Serif" alone gives plain style and size 10, and
        // "Serif,bolditalic,12.5" gives Font.BOLD|Font.ITALIC at 12.5. A word with neither bold
        // nor italic, such as "normal", gives plain.
        String[] p = s.split(",");
        family = p[0].trim();
        int st = Font.PLAIN;
        double sz = 10;
        if (p.length > 1) {
            String q = p[1].trim().toLowerCase();
            st = q.matches("\\d+") ? Integer.parseInt(q)
                : (q.contains("bold") ? Font.BOLD : 0) | (q.contains("italic") ? Font.ITALIC : 0);
        }
        if (p.length > 2) {
            sz = Double.parseDouble(p[2].trim());
        }
        style = st;
        size = sz;
    }

    public String getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
    }

    public double getSizeDouble() {
        return size;
    }

    public boolean isBold() {
        return (style & Font.BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & Font.ITALIC) != 0;
    }

    public Font toFont(double scale) {
        // Creates a 1-point font and then derives the scaled float size, so fractional sizes
        // survive: size 10 at scale 1.5 gives 15 points.
        return new Font(family, style, 1).deriveFont((float) (size * scale));
    }

    public boolean equals(Object o) {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        return family.equals(f.family) && style == f.style && size == f.size;
    }

    public int hashCode() {
        return family.hashCode() ^ style ^ Double.hashCode(size);
    }

    public String toString() {
        return family + "," + style + "," + size;
    }
}
