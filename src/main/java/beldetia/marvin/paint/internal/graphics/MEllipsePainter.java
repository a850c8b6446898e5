/*
 * Paints an ellipse object fitted to the quadrilateral formed by its four transformed corner
 * points. The transform is first adjusted by convertTransform and the corners are read in order 0
 * to 3. One of three layouts is then chosen: an unrotated box, a rotated box whose corners are
 * close to right angles, or a general skewed quadrilateral fitted by a rotated ellipse. Each
 * layout fills with the background when a face is enabled and then strokes the outline, after
 * which paintHilight runs and the caller's color is restored.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class MEllipsePainter extends MRectanglePainter {
    public void paint(MObject mo,Graphics2D g,
        CTransform3D t,int f,Color c,Color selc,Color focusc) {
        MEllipse me = (MEllipse)mo;
        t = convertTransform(me,t,true);
        Color bg = me.getBackground();
	Color oldcolor = g.getColor();

        // p is a scratch point reused by getLocation, so after the loop it still holds the
        // location of corner 3.
        double[] x = new double[4],y = new double[4];
        DPoint3 p = new DPoint3(0,0,0);
        for (int i = 0; i < 4; i++) {
        MPoint mp = me.getPoint(i);
        mp.getLocation(p,t);
        x[i] = p.x;
        y[i] = p.y;
        }
	
	// The midpoint of diagonal 0–2 is the ellipse center in all three layouts and also the
	// rotation pivot.
	double ox = (x[0] + x[2])/2;
	double oy = (y[0] + y[2])/2;
	// A horizontal first edge means an unrotated box: corners (0,0),(10,0),(10,6),(0,6) give
	// center (5,3) and radii 5 and 3.
	if (y[0] == y[1]) {
	    double rx = Math.abs(x[2]-x[0])/2;
	    double ry = Math.abs(y[2]-y[0])/2;

            if (bg != null && me.hasFace()) {
                g.setColor(bg);
                g.fill(new Ellipse2D.Double(ox-rx,oy-ry,2*rx,2*ry));
            }

            if (me.hasOutline()) {
                // bit 1 of the flags: antialiasing
                if ((f & 1) != 0) {
                    GraphicsUtil.setAntialias(g,true);
                }
		
                // The selection color takes precedence over the line color, and if the chosen
                // color is null, including a null selc for a selected object, the default c is
                // used.
                Color lc = me.isSelected() ? selc : me.getLineColor();
                if (lc == null) {
                    lc = c;
                }
                g.setColor(lc);	
                // The absolute scale keeps the stroke width positive when the transform mirrors.
                double strokew = me.getThickness() * Math.abs(t.getScale());
                Stroke stroke = new BasicStroke((float)strokew,
                    BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
		
                // The previous stroke is saved and put back after drawing so that later painting
                // on the shared g is not affected.
                Stroke oldstroke = g.getStroke();
                g.setStroke(stroke);
                g.draw(new Ellipse2D.Double(ox-rx,oy-ry,2*rx,2*ry));	
                if ((f & 1) != 0) {
                    GraphicsUtil.setAntialias(g,false);
                }
                g.setStroke(oldstroke);
            }
        } else {
            // The angles from corner 3, still held in p, to corners 0 and 2 are compared to decide
            // whether the box is near rectangular.
            double alpha = p.angle2D(x[0],y[0]) - p.angle2D(x[2],y[2]);
	    
            // The tolerance is one tenth of the line thickness in radians around plus or minus
            // π/2.
            double r = 0.1*me.getThickness();
            if ((Math.PI/2-r <= alpha && alpha <= Math.PI/2+r) ||
                (-Math.PI/2-r <= alpha && alpha <= -Math.PI/2+r)) {
                // The radii are half the lengths of edges 0–1 and 3–0.
                double rx = Math.hypot(x[1]-x[0],y[1]-y[0])/2;
                double ry = Math.hypot(x[0]-x[3],y[0]-y[3])/2;
		
                double px = x[3]+(x[0]-x[3])/2;
                double py = y[3]+(y[0]-y[3])/2;
                DPoint3 q = new DPoint3(px,py,0);
                // The angle from the midpoint of edge 3–0 toward the center, turned by π, rotates
                // g about the center so that the ellipse can be drawn axis-aligned.
                double phi = Math.PI + q.angle2D(ox,oy);		
                g.rotate(phi,ox,oy);
		
                if (bg != null && me.hasFace()) {
                    g.setColor(bg);
                    g.fill(new Ellipse2D.Double(
                        ox-rx,oy-ry,2*rx,2*ry));
                }
		
                if (me.hasOutline()) {
                    if ((f & 1) != 0) {
                        GraphicsUtil.setAntialias(g,true);
                    }
		    
                    Color lc = me.isSelected() ? selc : me.getLineColor();
                    if (lc == null) {
                        lc = c;
                    }
                    g.setColor(lc);	
                    double strokew = me.getThickness() *
                        Math.abs(t.getScale());
                    Stroke stroke = new BasicStroke((float)strokew,
                        BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
		
                    Stroke oldstroke = g.getStroke();
                    g.setStroke(stroke);
                    g.draw(new Ellipse2D.Double(ox-rx,oy-ry,2*rx,2*ry));
                    if ((f & 1) != 0) {
                        GraphicsUtil.setAntialias(g,false);
                    }
                    g.setStroke(oldstroke);
                }
                // The rotation has to be undone because g belongs to the caller, and later
                // painting would otherwise be rotated.
                g.rotate(-phi,ox,oy);
            } else {
                double[] sx = new double[4],sy = new double[4];
                // The corner with the smallest y becomes sx[0] and its opposite becomes sx[2];
                // indices wrap with &3, so for j=3 the neighbours are 0 and 2.
                double ymin = y[0];
                int j = 0;
                for (int i = 1; i < 4; i++) {
                    if (y[i] < ymin) {
                        ymin = y[i];
                        j = i;
                    }
                }
		
                sx[0] = x[j];
                sy[0] = y[j];
                sx[2] = x[(j+2)&3];
                sy[2] = y[(j+2)&3];
		
                // The neighbour with the longer edge to corner j becomes sx[1], so sx[0]–sx[1] is
                // a long side.
                if (Math.hypot(x[j]-x[(j+1)&3],y[j]-y[(j+1)&3]) >
                    Math.hypot(x[j]-x[(j+3)&3],y[j]-y[(j+3)&3])) {
                    sx[1] = x[(j+1)&3];
                    sy[1] = y[(j+1)&3];
                    sx[3] = x[(j+3)&3];
                    sy[3] = y[(j+3)&3];
                } else {
                    sx[1] = x[(j+3)&3];
                    sy[1] = y[(j+3)&3];
                    sx[3] = x[(j+1)&3];
                    sy[3] = y[(j+1)&3];
                }

                p.x = sx[0];
                p.y = sy[0];
                alpha = p.angle2D(sx[3],sy[3]) - p.angle2D(sx[1],sy[1]);
                // alpha is measured at sx[0] between the directions to sx[3] and sx[1], and beta
                // is its supplement.
                double beta = Math.PI - Math.abs(alpha);		

                // rx is half the side sx[3]–sx[2], which runs opposite the long side; ry is half
                // the short side scaled by sin(beta), taken as an absolute value.
                double rx = Math.hypot(sx[2]-sx[3],sy[2]-sy[3])/2;
                double ry = Math.sin(beta)==0. ?
                Math.hypot(sx[3]-sx[0],sy[3]-sy[0])/2*r :
                Math.hypot(sx[3]-sx[0],sy[3]-sy[0])/2*
                    Math.sin(beta);
                ry = Math.abs(ry);
		
                // g is rotated to the direction from sx[0] to sx[1] so that the x radius lies
                // along the long side.
                double phi = p.angle2D(sx[1],sy[1]);
                g.rotate(phi,ox,oy);
                if (bg != null && me.hasFace()) {
                    g.setColor(bg);                    
                    g.fill(new Ellipse2D.Double(
                        ox-rx,oy-ry,2*rx,2*ry));
                }
		
                if (me.hasOutline()) {
                    if ((f & 1) != 0) {
                        GraphicsUtil.setAntialias(g,true);
                    }
		    
                    Color lc = me.isSelected() ? selc : me.getLineColor();
                    if (lc == null) {
                        lc = c;
                    }
                    g.setColor(lc);	
                    double strokew = me.getThickness() *
                        Math.abs(t.getScale());
                    Stroke stroke = new BasicStroke((float)strokew,
                        BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
		    
                    Stroke oldstroke = g.getStroke();
                    g.setStroke(stroke);
                    g.draw(new Ellipse2D.Double(ox-rx,oy-ry,2*rx,2*ry));
                    if ((f & 1) != 0) {
                        GraphicsUtil.setAntialias(g,false);
                    }
                    g.setStroke(oldstroke);
                }
                g.rotate(-phi,ox,oy);
            }
        } // not parallel

        // Highlights are painted after the shape so that they appear on top of it.
        paintHilight(me,g,t,f,c,selc,focusc);

	g.setColor(oldcolor);
    }
}
