/*
 * Paints a rectangle by the polyline painting path, first replacing the view transform when bit 1
 * of the rectangle's transform option is set. The replacement keeps only the scale of the given
 * transform and places the rectangle's center where that transform would put it.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Graphics2D;

public class MRectanglePainter
    extends MPolylinePainter
{
    @Override
    public void paint(final MObject obj, final Graphics2D g, CTransform3D t,
            final int flags, final Color color, final Color selectedColor, final Color focusColor)
    {
        final MRectangle mr = (MRectangle)obj;
        t = convertTransform(mr, t, true);
        super.paint(mr, g, t, flags, color, selectedColor, focusColor);
    }

    /**
     * With the option bit clear, t is returned unchanged.
     */
    protected CTransform3D convertTransform(final MRectangle mr, CTransform3D t,
            final boolean paint)
    {
        // with this option only the scale of the transform is kept, applied around the center
        if ((mr.getTOption() & 1) != 0)
        {
            DPoint3 center = new DPoint3();
            mr.calcCenter(center, null);
            double scale = t.getScale();
            DPoint3 p = new DPoint3(center);
            t.transform(p);
            t = new CTransform3D();
            t.setZero();
            // When painting with a negative scale, x and z use the positive magnitude and only y
            // stays negative. With scale -2, center (1,1,0) and p (5,7,0): x' = 2x+3 and y' =
            // -2y+9, so the center still maps to (5,7).
            if (paint && scale < 0.0)
            {
                t.m00 = -scale;
                t.m11 = scale;
                t.m22 = -scale;
                t.m03 = p.x + scale * center.x;
                t.m13 = p.y - scale * center.y;
                t.m23 = p.z + scale * center.z;
            }
            else
            {
                t.m00 = scale;
                t.m11 = scale;
                t.m22 = scale;
                // Each offset makes the scaled center land on p, e.g. scale 2, center x 1, p.x 5
                // gives offset 3.
                t.m03 = p.x - scale * center.x;
                t.m13 = p.y - scale * center.y;
                t.m23 = p.z - scale * center.z;
            }
            // setZero cleared the homogeneous element, so it is set back to 1.
            t.m33 = 1;
        }
        return t;
    }

}
