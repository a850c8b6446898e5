/*
 * Paints a point as a small circle of radius 0.2 times the transform scale around its transformed
 * location. The circle is filled white and outlined in the selection color, the given color, or
 * the current color. Antialiasing is switched on around the drawing when bit 1 of the flags is
 * set.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;

public class MPointPainter implements GraphicsPainter {
    public void paint(MObject mo,Graphics2D g,CTransform3D t,
        int f,Color c,Color selc,Color focusc) {
        MPoint mp = (MPoint)mo;
        
	// bit 1 of the flags: antialiasing
	if ((f & 1) != 0) {
	    GraphicsUtil.setAntialias(g,true);
	}
	DPoint3 p = mp.getLocation(t);
        paintCircle(mp,g,p,t,f,c,selc);

	if ((f & 1) != 0) {
	    GraphicsUtil.setAntialias(g,false);
	}
	
    }
    
   private void paintCircle(MPoint mp,Graphics2D g,DPoint3 p,
       CTransform3D t,int f,Color c,Color selc) {
       double d = 0.2 * t.getScale();
       int x1 = (int)Math.round(p.x-d);
       int y1 = (int)Math.round(p.y-d);
       int x2 = (int)Math.round(p.x+d);
       int y2 = (int)Math.round(p.y+d);
       // Taking the minimum and the absolute difference handles a negative scale: a scale of -10
       // at (5,5) gives x1=7 and x2=3, so the box has x=3 and width 4.
       int x = (x1 < x2) ? x1 : x2;
       int y = (y1 < y2) ? y1 : y2;
       int w = Math.abs(x1-x2);
       int h = Math.abs(y1-y2);
       
       Color old = g.getColor();
       g.setColor(Color.white);
       g.fillOval(x,y,w,h);
       // The outline falls back to the color g had on entry when c is null, and that color is
       // restored afterwards.
       g.setColor((mp.isSelected()) ?
           selc : ((c != null) ? c : old));
       g.drawOval(x,y,w,h);
       g.setColor(old);
   }
}
