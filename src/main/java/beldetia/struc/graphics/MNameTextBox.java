package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The text box that shows the molecule's name. It remembers the graph invariant of the molecule
 * the name was made for, and can follow (align to and resize with) the molecule.
 */
public class MNameTextBox extends MTextBox {
    private static final long serialVersionUID = 1L;

    private long grinv;
    private boolean autoAlign = true;
    private boolean autoResize = true;
    private double preferredWidth;

    public MNameTextBox() {
        setHorizontalAlignment(ALIGN_CENTER);
    }

    protected MNameTextBox(MNameTextBox t) {
        super(t);
        grinv = t.grinv;
        autoAlign = t.autoAlign;
        autoResize = t.autoResize;
        preferredWidth = t.preferredWidth;
    }

    public Object clone() {
        return new MNameTextBox(this);
    }

    public long getGrinv() {
        return grinv;
    }

    public void setGrinv(long g) {
        grinv = g;
    }

    public boolean isAutoAlign() {
        return autoAlign;
    }

    public void setAutoAlign(boolean b) {
        autoAlign = b;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean b) {
        autoResize = b;
    }

    public double getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(double w) {
        preferredWidth = w;
    }

    public void setCorners(beldetia.struc.MPoint p1, beldetia.struc.MPoint p2) {
        super.setCorners(p1, p2);
        // Explicit corners fix the box size, so automatic resizing is switched off.
        autoResize = false;
    }

    /** Width of the text in model units (scale: pixels per unit); limited by the preferred width. */
    public double calcWidth(Graphics2D g, double scale) {
        // Without a Graphics, a 1x1 image supplies the font metrics.
        Graphics2D gg = g != null ? g
            : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        Font f = getTextDocument().getDefaultFont().toFont(getFontScale());
        FontMetrics fm = gg.getFontMetrics(f);
        // One 'm' width is added as padding, and pixels are divided by scale to give model units;
        // a scale of 0 counts as 1. Example: text 90 px plus 'm' 10 px at scale 20 gives 5.
        double w = (fm.stringWidth(getText()) + fm.charWidth('m')) / (scale != 0 ? scale : 1);
        // A preferred width of 0 or less means no limit.
        return preferredWidth > 0 ? Math.min(w, preferredWidth) : w;
    }

    /** With b the box height is set to fit the text lines. */
    public void setAutoHeight(boolean b) {
        // False changes nothing; it does not restore an earlier height.
        if (!b) {
            return;
        }
        // A limit of -1 keeps trailing empty strings, so "a\n" counts as 2 lines.
        int lines = getText().split("\n", -1).length;
        // Line height is 1.2 times the font size. Example: 2 lines, size 10, font scale 1 gives
        // 2.4.
        double h = lines * 1.2 * getTextDocument().getDefaultFont().getSizeDouble() * getFontScale() / 10;
        DPoint3 top = getPoint(0).getLocation();
        DPoint3 p2 = getPoint(2).getLocation();
        // Only the bottom corners 2 and 3 move; the top edge stays where it is.
        getPoint(2).setLocation(new DPoint3(p2.x, top.y - h, p2.z));
        getPoint(3).setLocation(new DPoint3(top.x, top.y - h, p2.z));
    }

    public void setAttribute(String key, String val) {
        if (key.equalsIgnoreCase("autoAlign")) {
            autoAlign = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("autoResize")) {
            autoResize = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("grinv")) {
            grinv = Long.parseLong(val);
        } else {
            super.setAttribute(key, val);
        }
    }
}
