/*
 * Turns any shape into a zig-zag line and then widens that line with a round-capped, round-joined
 * BasicStroke of the given thickness. createStrokedShape flattens the shape's path and walks its
 * segments, keeping the subpath start and the last point; it hands each straight piece to zigzag,
 * which adds the teeth to one shared Path2D.
 */
package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * Stroke that draws the outline of a path as a zig-zag (wavy bond) line.
 */
public class ZigZagStroke implements Stroke {
    private final double amplitude;
    private final double wavelength;
    private final BasicStroke stroke;

    public ZigZagStroke(int thickness) {
        int t = Math.max(1, thickness);
        stroke = new BasicStroke(t, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Amplitude and wavelength grow with the thickness; for example, thickness 2 gives
        // amplitude 5 and wavelength 10, and a thickness of 0 or less is treated as 1.
        amplitude = 2.0 * t + 1;
        wavelength = 4.0 * t + 2;
    }

    public Shape createStrokedShape(Shape shape) {
        Path2D.Double out = new Path2D.Double();
        double[] c = new double[6];
        double mx = 0, my = 0, lx = 0, ly = 0;
        // With a flatness of 1.0 the iterator returns curves as line segments, so only MOVETO,
        // LINETO and CLOSE segments arrive here.
        for (PathIterator it = shape.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                mx = lx = c[0];
                my = ly = c[1];
                out.moveTo(lx, ly);
            } else if (type == PathIterator.SEG_LINETO || type == PathIterator.SEG_CLOSE) {
                // SEG_CLOSE carries no coordinates, so the closing piece runs back to the subpath
                // start kept in mx, my.
                double x = type == PathIterator.SEG_CLOSE ? mx : c[0];
                double y = type == PathIterator.SEG_CLOSE ? my : c[1];
                zigzag(out, lx, ly, x, y);
                lx = x;
                ly = y;
            }
        }
        return stroke.createStrokedShape(out);
    }

    private void zigzag(Path2D.Double out, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        // The number of half-wavelength pieces is at least 1; for example, a length of 20 with
        // wavelength 10 gives n=4, so points 1 to 3 sit at +amplitude, -amplitude and +amplitude
        // off the line.
        int n = (int) Math.max(1, Math.round(len / (wavelength / 2)));
        double nx = len == 0 ? 0 : -dy / len, ny = len == 0 ? 0 : dx / len;
        for (int i = 1; i < n; i++) {
            double f = (double) i / n;
            double s = (i % 2 == 1) ? amplitude : -amplitude;
            out.lineTo(x1 + dx * f + nx * s, y1 + dy * f + ny * s);
        }
        // Ending on the exact end point keeps consecutive segments joined, whatever n is.
        out.lineTo(x2, y2);
    }
}
