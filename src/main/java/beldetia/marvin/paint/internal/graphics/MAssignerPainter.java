/*
 * Paints an assigner as a green polyline, light or dark green by the lightness of its effective
 * color, and writes its order number at the midpoint when it has exactly two points.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;

import java.awt.Color;
import java.awt.Graphics2D;

public class MAssignerPainter extends MPolylinePainter
{

	public MAssignerPainter(){}

    @Override
	public void paint(MObject mo, Graphics2D g, CTransform3D trans,
                      int mode, Color linecolor, Color selectcolor, Color focuscolor)
    {
		MAssigner assigner = (MAssigner) mo;
		// Selection color wins; otherwise the object's own color, then the linecolor argument.
		Color lc = (mo.isSelected() ? selectcolor:mo.getLineColor());
        if (lc == null) {
            lc = linecolor;
        }
        Color color = ColorCollection.isLight(lc) ? ColorCollection.LIGHT_GREEN : ColorCollection.DARK_GREEN;
        g.setColor(color);
        // The chosen green is written back into the object before the polyline is painted.
        mo.setLineColor(color);

		if(assigner.getOrder() > -1 && assigner.getPointCount() == 2) {
			DPoint3 location0 = mo.getPoint(0).getLocation(trans);
			DPoint3 location1 = mo.getPoint(1).getLocation(trans);
			// Truncates the coordinate sum before halving: 10.6+20.9 gives 31, so mx is 15.
			int mx = (int)(location0.x+location1.x) / 2;
			int my = (int)(location0.y+location1.y) / 2;
			g.drawString(Integer.toString(assigner.getOrder()), mx, my - 3);
		}

		super.paint(mo, g, trans, mode, linecolor, selectcolor, focuscolor);
	}
}
