/*
 * Paints a rounded rectangle by mapping its points through the transform, taking their bounding
 * box in view coordinates, filling that box with the background colour if one is set, and then
 * drawing the outline. The graphics colour and stroke are restored afterwards. When flag bit 1 is
 * set, antialiasing is switched on before drawing and switched off at the end.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

/**
 * Paints rounded rectangles: the face, then the outline with corners of the rectangle's arc
 * sizes (in model units, scaled like the rectangle).
 */
public class MRoundedRectanglePainter extends MRectanglePainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D t, int flags, Color color,
            Color selectedColor, Color focusColor) {
        MRoundedRectangle mr = (MRoundedRectangle) obj;
        t = convertTransform(mr, t, true);
        // Bounds start at the extremes so that the first point sets all four.
        double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        DPoint3 p = new DPoint3();
        for (int i = 0; i < mr.getPointCount(); i++) {
            mr.getPoint(i).getLocation(p, t);
            xmin = Math.min(xmin, p.x);
            ymin = Math.min(ymin, p.y);
            xmax = Math.max(xmax, p.x);
            ymax = Math.max(ymax, p.y);
        }
        // The magnitude is used so that a mirroring transform cannot give negative arc sizes or
        // stroke widths.
        double scale = Math.abs(t.getScale());
        // RoundRectangle2D takes the full width and height of each corner arc, so the rectangle's
        // arc sizes are doubled; for example, an arc width of 0.5 at scale 20 gives a 20-pixel
        // arc.
        RoundRectangle2D.Double rr = new RoundRectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin,
                2 * mr.getArcWidth() * scale, 2 * mr.getArcHeight() * scale);
        Color old = g.getColor();
        Stroke oldStroke = g.getStroke();
        if ((flags & 1) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        Color bg = mr.getBackground();
        if (bg != null) {
            g.setColor(bg);
            g.fill(rr);
        }
        // When the rectangle is selected, the selection colour replaces the line colour; a null
        // colour falls back to the default colour.
        Color lc = mr.isSelected() ? selectedColor : mr.getLineColor();
        g.setColor(lc != null ? lc : color);
        // The line is 0.05 model units wide but never thinner than 1 pixel; for example, scale 40
        // gives 2.0.
        g.setStroke(new BasicStroke(Math.max(1f, (float) (0.05 * scale))));
        g.draw(rr);
        g.setStroke(oldStroke);
        g.setColor(old);
        if ((flags & 1) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
    }
}
