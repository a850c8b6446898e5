/*
 * Draws a bracket from its four points, with the shape chosen by orientation and type, then marks
 * its visible points when it is selected or focused. Orientation 5 draws two facing brackets
 * across points 0-3 and 1-2 with opposite right flags; orientation 4 draws one half bracket from
 * all four points. paintLeftOrRight builds round, square, curly and angled shapes in the
 * left-bracket frame and swaps endpoints for a right bracket.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MBracketPainter implements GraphicsPainter
{

	public MBracketPainter()
	{
    }

    public void paint(MObject mo, Graphics2D g, CTransform3D transform, int mode, Color elColor, Color selectedColor, Color focusColor)
    {
        MBracket mb = (MBracket)mo;
        // bit 1 of the mode: antialiasing
        if((mode & 1) != 0)
            GraphicsUtil.setAntialias(g, true);
        Color lc = (mb.isSelected() ? selectedColor : mb.getLineColor());
        if (lc == null) {
            lc = elColor;
        }
        g.setColor(lc);
        // Taking the absolute scale keeps the width positive under a mirroring transform.
        double strokew = mb.getThickness() * Math.abs(transform.getScale());
        // A non-negative determinant means the transform keeps handedness; in that case the first
        // bracket is drawn as a right one and the second as a left one.
        boolean mirr = transform.determinant2D() >= 0.0D;
        DPoint3 orig = new DPoint3();
        // A 1.54-unit x vector is mapped to screen space, and twice its screen length caps the
        // tick length of square brackets; a scale of 20 gives 61.6.
        DPoint3 ref = new DPoint3(1.54D, 0.0D, 0.0D);
        transform.transform(ref);
        transform.transform(orig);
        DPoint3 p1 = new DPoint3(0.0D, 0.0D, 0.0D);
        DPoint3 p2 = new DPoint3(0.0D, 0.0D, 0.0D);
        if(mb.getBracketOrientation() == 5)
        {
            mb.getPoint(0).getLocation(p1, transform);
            mb.getPoint(3).getLocation(p2, transform);
            paintLeftOrRight(mb, g, p1, p2, strokew, mirr,
                             2D * ref.distance2D(orig));
            // p1 and p2 must be refilled here because the previous paintLeftOrRight call moved
            // them in place.
            mb.getPoint(1).getLocation(p1, transform);
            mb.getPoint(2).getLocation(p2, transform);
            paintLeftOrRight(mb, g, p1, p2, strokew, !mirr,
                             2D * ref.distance2D(orig));
        }
        if(mb.getBracketOrientation() == 4)
        {
            DPoint3 p3 = new DPoint3(0.0D, 0.0D, 0.0D);
            DPoint3 p4 = new DPoint3(0.0D, 0.0D, 0.0D);
            mb.getPoint(0).getLocation(p1, transform);
            mb.getPoint(1).getLocation(p2, transform);
            mb.getPoint(2).getLocation(p3, transform);
            mb.getPoint(3).getLocation(p4, transform);
            paintHalfBracket(mb, g, p1, p2, p3, p4, strokew);
        }
        if((mode & 1) != 0)
            GraphicsUtil.setAntialias(g, false);
        paintHilight(mb, g, transform, mode, elColor, selectedColor, focusColor);
    }

    public void paintHilight(MBracket mb, Graphics2D g, CTransform3D transform, int mode, Color elColor, Color selectedColor, Color focusColor)
    {
        if(focusColor != null || mb.isSelected())
        {
            Color cc = mb.isSelected() ? selectedColor : focusColor;
            for(int i = 0; i < mb.getVisiblePointRefCount(); i++)
            {
                MPoint mp = mb.getVisiblePointRef(i, transform);
                MPointPainter mpp = new MPointPainter();
                // Only the antialias bit of mode is passed on, and the selection or focus color
                // becomes the point's line color argument.
                mpp.paint(mp, g, transform, mode & 1, cc, selectedColor, focusColor);
            }

        }
    }

    private void paintHalfBracket(MBracket mb, Graphics2D g, DPoint3 p1, DPoint3 p2, DPoint3 p3, DPoint3 p4, double strokew)
    {
        Stroke stroke = new BasicStroke((float)strokew, 2, 0);
        g.setStroke(stroke);
        // Type 0 is one 90-degree arc from p1 to p4; type 1 is the p1-p4 spine with end ticks
        // p1-p2 and p3-p4.
        if(mb.getType() == 0)
            GraphicsUtil.drawArc(g, p1, p4, 90D);
        else
        if(mb.getType() == 1)
        {
            GraphicsUtil.drawLine(g, p1.x, p1.y, p4.x, p4.y);
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            GraphicsUtil.drawLine(g, p3.x, p3.y, p4.x, p4.y);
        } else
        if(!(mb.getType() != 2 && mb.getType() != 3));
    }


	private void paintLeftOrRight(MBracket mb, Graphics2D g, DPoint3 p1, DPoint3 p2, double strokew, boolean right, double bondLength)
	{
		//the painting works as if right brackets were left brackets
		if(right){
			DPoint3 q = p1;
			p1 = p2;
			p2 = q;
		}

		int type = mb.getType();

		// (x12,y12) is the chord from p1 to p2, and (y12,-x12) is the perpendicular of equal
		// length that every type uses to offset points.
		double x12 = p2.x-p1.x;
		double y12 = p2.y-p1.y;

		Stroke oldstroke = g.getStroke();
		if(type==0){//()
			Stroke stroke = new BasicStroke((float)strokew,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
			g.setStroke(stroke);

			// q is about 0.1036, so for p1=(0,0) and p2=(0,100) both ends move by (10.36,0) before
			// the -90 degree arc is drawn between them.
			double q = (Math.sqrt(2)-1)/4;
			double dx = q*y12;
			double dy = -q*x12;

			p1.x += dx;
			p1.y += dy;
			p2.x += dx;
			p2.y += dy;
			GraphicsUtil.drawArc(g,p1,p2,-90.0);
		}else if(type==1){//[]
			Stroke stroke = new BasicStroke((float)strokew,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
			g.setStroke(stroke);
			GraphicsUtil.drawLine(g,p1.x,p1.y,p2.x,p2.y);

			// Ticks are 10% of the chord's perpendicular extent, scaled down once the chord
			// exceeds bondLength: y12=200 with bondLength 50 gives xratio 0.025 and a 5-pixel
			// tick.
			double xratio = 0.1;
			double yratio = -0.1;
			if(Math.abs(y12) > bondLength) {
                xratio *= Math.abs(bondLength / y12);
            }
			if(Math.abs(x12) > bondLength) {
                yratio *= Math.abs(bondLength / x12);
            }

			double dx = xratio*y12;
			double dy = yratio*x12;

			GraphicsUtil.drawLine(g,p1.x,p1.y,p1.x+dx,p1.y+dy);
			GraphicsUtil.drawLine(g,p2.x,p2.y,p2.x+dx,p2.y+dy);
		}else if(type==2) {//{}
		    Stroke stroke = new BasicStroke((float) strokew,
		                                    BasicStroke.CAP_SQUARE,
		                                    BasicStroke.JOIN_MITER);
		    g.setStroke(stroke);

		    double q = (Math.sqrt(2) - 1) / 4;
		    double dx = q * y12;
		    double dy = -q * x12;

		    // p0 is taken from the unshifted endpoints and pushed the opposite way to form the
		    // brace's middle point; q1 and q2 then join it to the shifted ends, and four 75-degree
		    // arcs of alternating sign draw the two halves.
		    DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2.0, (p1.y + p2.y) / 2.0,
		                             (p1.z + p2.z) / 2.0);
		    p0.x -= dx;
		    p0.y -= dy;

		    p1.x += dx;
		    p1.y += dy;
		    p2.x += dx;
		    p2.y += dy;

		    DPoint3 q1 = new DPoint3( (p0.x + p1.x) / 2.0,
		                             (p0.y + p1.y) / 2.0,
		                             (p0.z + p1.z) / 2.0);

		    DPoint3 q2 = new DPoint3( (p0.x + p2.x) / 2.0,
		                             (p0.y + p2.y) / 2.0,
		                             (p0.z + p2.z) / 2.0);

		    GraphicsUtil.drawArc(g, p0, q1, -75.0);
		    GraphicsUtil.drawArc(g, p0, q2, 75.0);
		    GraphicsUtil.drawArc(g, q1, p1, 75.0);
		    GraphicsUtil.drawArc(g, q2, p2, -75.0);

		}
		else if(type==3){
			Stroke stroke = new BasicStroke((float)strokew,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);
			g.setStroke(stroke);

			// For the angle bracket, the apex is the chord midpoint moved by -0.1 of the
			// perpendicular and both ends move by +0.1.
			double dx = 0.1*y12;
			double dy = -0.1*x12;

			double x = (p1.x+p2.x)/2.0 - dx;
			double y = (p1.y+p2.y)/2.0 - dy;
			GraphicsUtil.drawLine(g,x,y,p1.x+dx,p1.y+dy);
			GraphicsUtil.drawLine(g,x,y,p2.x+dx,p2.y+dy);
		}
		// Restores the caller's stroke for every type, including types that draw nothing.
		g.setStroke(oldstroke);

	}
}
