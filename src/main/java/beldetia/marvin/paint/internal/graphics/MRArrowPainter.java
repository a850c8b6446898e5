/*
 * Draws one segment of an arrow object between two of its points. Both points are mapped through
 * the view transform, and calcArrowHeads then shortens the ends and places the heads. The ends are
 * shifted by the scaled skip distances where set, and each head is drawn or only computed. The
 * shaft is drawn with its own butt-capped stroke, as a straight line, as lines built from head
 * corners (types 2 and 3), or as an arc when the final angle is nonzero.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MRArrowPainter
    extends MPolylinePainter
{
    @Override
    protected void connect(final MPolyline mo, final Graphics2D g, final CTransform3D t,
            final int idx1, final int idx2, DPoint3 pt1, DPoint3 pt2,
            final Stroke arrowstroke, final double strokeWidth)
    {
        final MRArrow mra = (MRArrow)mo;
        MPoint mp1 = mra.getPoint(idx1);
        mp1.getLocation(pt1, t);
        MPoint mp2 = mra.getPoint(idx2);
        mp2.getLocation(pt2, t);

        double[] arrowSizes = new double[2];
        double scale = Math.abs(t.getScale());
        double[] skips = null;
        // skips stays null when both skip values are zero, so shiftEndPoint is never called.
        // Otherwise each value is scaled by the absolute transform scale, e.g. skip 2 under scale
        // -3 gives 6.
        if (mra.getSkip(0) != 0.0 || mra.getSkip(1) != 0.0)
        {
            skips = new double[2];
            for (int i = 0; i < 2; i++)
            {
                skips[i] = mra.getSkip(i) * scale;
            }
        }
        // original ends of the line
        DPoint3 pt1Orig = pt1, pt2Orig = pt2;
        // A positive 2D determinant negates the stored arc angle, and the same sign is handed to
        // shiftEndPoint.
        double sign = (t.determinant2D() > 0) ? -1 : 1;
        double angle = sign * mra.getArcAngle();
        DPoint3[] headBack = new DPoint3[2], headFront = new DPoint3[2];
        double[] angleOut = new double[1];
        double[] arrowAngles = new double[2];
        DPoint3[] newEnds = calcArrowHeads(mra, pt1Orig, pt2Orig, scale, angle, headBack, headFront,
                arrowSizes, angleOut, arrowAngles);
        // From here angle is the value calcArrowHeads reports. Each end shift subtracts its
        // correction, and the final value decides between a straight shaft and an arc.
        angle = angleOut[0];
        pt1 = newEnds[0];
        pt2 = newEnds[1];
        // end of arrow line calculation.

        double[][] tmpx = new double[2][], tmpy = new double[2][];

        // draw arrow heads
        Stroke oldstroke = g.getStroke();
        // The caller's stroke was saved just above so it can be put back after the shaft is drawn.
        g.setStroke(arrowstroke);
        for (int i = 0; i < 2; i++)
        {
            tmpx[i] = new double[4];
            tmpy[i] = new double[4];
            DPoint3 pback = headBack != null ? headBack[i] : null;
            DPoint3 pfront = headFront != null ? headFront[i] : null;
            if (skips != null)
            {
                double d = shiftEndPoint(mra, skips[i], pt1Orig, pt2Orig, pt1, pt2, i, pfront,
                        pback, sign);
                angle -= d;
            }
            if (arrowSizes[i] != 0.0)
            {
                int arf;
                // With the back flag, base and tip swap and mirrored flags are used, so the head
                // points the other way.
                if ((mra.getArrowFlags(i) & MPolyline.ARROW_BACK_FLAG) != 0)
                {
                    DPoint3 tmp = pfront;
                    pfront = pback;
                    pback = tmp;
                    arf = getMirroredArrowFlags(mra, i);
                }
                else
                {
                    arf = mra.getArrowFlags(i);
                }
                // types 2 and 3 only need the head coordinates for drawing the lines below
                if (mra.getType() == 3
                        || mra.getType() == 2)
                {
                    // This only fills the four corner slots in tmpx/tmpy for end i, which the type
                    // 2 and type 3 shafts below are built from.
                    LinePainter.calculateArrowHead(pback, pfront, arrowAngles[i], tmpx[i], tmpy[i],
                            arf);
                }
                else
                {
                    LinePainter.drawArrowHead(g, pback, pfront, arrowAngles[i], tmpx[i], tmpy[i],
                            arf);
                }
            }
        }

        // draw line
        Stroke stroke = new BasicStroke((float)strokeWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER);
        // The shaft uses a new stroke of strokeWidth, separate from arrowstroke used for the
        // heads.
        g.setStroke(stroke);
        if (angle == 0.0)
        {
            switch (mra.getType())
            {
            case 0:
            case 1:
                GraphicsUtil.drawLine(g, pt1.x, pt1.y, pt2.x, pt2.y);
                break;
            case 2:
                // Type 2 joins corners of the two heads crosswise, then draws two lines from
                // corner 3 of the second head back through its corners 2 and 1, extended to four
                // times that length. For example, corner 3 at (0,0) and corner 2 at (1,0) give a
                // line from (4,0) to (0,0).
                GraphicsUtil.drawLine(g, tmpx[0][1], tmpy[0][1], tmpx[1][2], tmpy[1][2]);
                GraphicsUtil.drawLine(g, tmpx[0][2], tmpy[0][2], tmpx[1][1], tmpy[1][1]);
                GraphicsUtil.drawLine(g, tmpx[1][2] + 3.0 * (tmpx[1][2] - tmpx[1][3]), tmpy[1][2]
                        + 3.0 * (tmpy[1][2] - tmpy[1][3]), tmpx[1][3], tmpy[1][3]);
                GraphicsUtil.drawLine(g, tmpx[1][1] + 3.0 * (tmpx[1][1] - tmpx[1][3]), tmpy[1][1]
                        + 3.0 * (tmpy[1][1] - tmpy[1][3]), tmpx[1][3], tmpy[1][3]);
                break;
            case 3:
                GraphicsUtil.drawLine(g, tmpx[0][1], tmpy[0][1], tmpx[1][2], tmpy[1][2]);
                GraphicsUtil.drawLine(g, tmpx[0][2], tmpy[0][2], tmpx[1][1], tmpy[1][1]);
                // Type 3 extends from corner 1 of each head by four times the corner-3-to-corner-1
                // offset and draws back to corner 1. Corner 3 at (0,0) and corner 1 at (1,0) give
                // (5,0) to (1,0).
                GraphicsUtil.drawLine(g, tmpx[1][1] + 4 * (tmpx[1][1] - tmpx[1][3]), tmpy[1][1] + 4
                        * (tmpy[1][1] - tmpy[1][3]), tmpx[1][1], tmpy[1][1]);
                GraphicsUtil.drawLine(g, tmpx[0][1] + 4 * (tmpx[0][1] - tmpx[0][3]), tmpy[0][1] + 4
                        * (tmpy[0][1] - tmpy[0][3]), tmpx[0][1], tmpy[0][1]);
                break;
            }
        }
        else
        {
            // A nonzero angle draws the shaft as an arc between the shortened ends.
            GraphicsUtil.drawArc(g, pt1, pt2, angle);
        }
        g.setStroke(oldstroke);
    }
}
