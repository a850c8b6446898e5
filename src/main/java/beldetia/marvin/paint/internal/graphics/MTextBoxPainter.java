/*
 * Paints a text box in two stages. The frame is painted by the rectangle painter only when the box
 * has a background or is selected. The text is then drawn line by line from the top left corner of
 * the box's transformed points. The font comes from the document's default font, its size scaled
 * by the box's font scale and the drawing scale. Font and colour are restored afterwards, and
 * antialiasing follows flag bit 1.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Paints text boxes: the frame (as a rectangle, when it has a face or is selected) and the
 * text lines from the top left corner, in the box's default font scaled with the drawing.
 */
public class MTextBoxPainter extends MRectanglePainter {
    /** Drawing scale (pixels per Angstrom) at which the font has its nominal size. */
    private static final double NOMINAL_SCALE = 26.4;

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D t, int flags, Color color,
            Color selectedColor, Color focusColor) {
        MTextBox tb = (MTextBox) obj;
        if (tb.getBackground() != null || tb.isSelected()) {
            super.paint(obj, g, t, flags, color, selectedColor, focusColor);
        }
        String text = tb.getText();
        // With no text, only the frame (if any) is painted.
        if (text == null || text.length() == 0) {
            return;
        }
        CTransform3D ct = convertTransform(tb, t, true);
        // The top left corner is the smallest x and y over all the transformed points.
        double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
        DPoint3 p = new DPoint3();
        for (int i = 0; i < tb.getPointCount(); i++) {
            tb.getPoint(i).getLocation(p, ct);
            xmin = Math.min(xmin, p.x);
            ymin = Math.min(ymin, p.y);
        }
        MFont mf = tb.getTextDocument().getDefaultFont();
        // A font scale of zero or less is treated as 1.
        double fs = tb.getFontScale() > 0 ? tb.getFontScale() : 1;
        // For example, a 10-point font at scale 26.4 keeps size 10, and at scale 52.8 becomes 20;
        // with no default font, 10 is used.
        double size = (mf != null ? mf.getSizeDouble() : 10) * fs * Math.abs(ct.getScale()) / NOMINAL_SCALE;
        // The Font constructor takes only an int size, so the font is built at size 1 and then
        // derived to the fractional size, with a floor of 1.
        Font font = new Font(mf != null ? mf.getFamily() : "SansSerif", mf != null ? mf.getStyle() : Font.PLAIN, 1)
                .deriveFont((float) Math.max(1, size));
        Font oldFont = g.getFont();
        Color old = g.getColor();
        if ((flags & 1) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        g.setFont(font);
        g.setColor(tb.isSelected() ? selectedColor : color);
        FontMetrics fm = g.getFontMetrics();
        // drawString places text on its baseline, so the ascent is added to put the top of the
        // first line at the top of the box.
        float y = (float) ymin + fm.getAscent();
        for (String line : text.split("\n")) {
            // Each line is inset by 2 pixels from the left edge, and the next line moves down by
            // the font's line height.
            g.drawString(line, (float) xmin + 2, y);
            y += fm.getHeight();
        }
        g.setFont(oldFont);
        g.setColor(old);
        if ((flags & 1) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
    }
}
