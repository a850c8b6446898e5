/*
 * Paints a polyline. When a background and a face are set, the transformed points are first filled
 * as a polygon. Each consecutive pair of points is then stroked by connect, plus the last-to-first
 * pair when the closed flag is set. connect draws each segment as a straight line or an arc,
 * trimming its ends by skip distances and by arrow heads computed in calcArrowHeads and moved by
 * shiftEndPoint. The scratch points p1 and p2 are shared by all connect calls and overwritten by
 * each one.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MPolylinePainter implements GraphicsPainter{
    public MPolylinePainter() {}

    public void paint(MObject mo,Graphics2D g,CTransform3D t,
        int f,Color c,Color selc,Color focusc) {
        MPolyline mpl = (MPolyline)mo;
	int npoints = mo.getPointCount();
        DPoint3 p1 = new DPoint3(0,0,0);
	DPoint3 p2 = new DPoint3(0,0,0);

	Color bg = ((MObject)mo).getBackground();
	Color oldcolor = g.getColor();	
	// fill polygon   	
	
	if (bg != null && mpl.hasFace()) {	  
	  double[] x = new double[npoints],y = new double[npoints];	 
	  DPoint3 p = new DPoint3(0,0,0);
	 
	  for (int i = 0; i < npoints; i++) {
	      MPoint mp = mo.getPoint(i);
	      mp.getLocation(p,t);
	      x[i] = p.x;
	      y[i] = p.y;
	  }
	  g.setColor(bg);
	  GraphicsUtil.fillPolygon(g,x,y);	
      }
      if (mpl.hasOutline()) {	
        // bit 1 of the flags: antialiasing
        if ((f & 1) != 0) {
        GraphicsUtil.setAntialias(g,true);
        }
        Color lc = mo.isSelected() ? selc : mo.getLineColor();
        if (lc == null) {
            lc = c;
        }
		
        g.setColor(lc);
        double strokew = mpl.getThickness() * Math.abs(t.getScale());
	Stroke stroke = new BasicStroke((float)strokew,
        BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
	// The caller's stroke is restored at the end and is also passed to connect as the stroke for
	// drawing arrow heads.
	Stroke oldstroke = g.getStroke();        
        g.setStroke(stroke);   
	    
        // With fewer than two points no segment is drawn, and a closed polyline of n points draws
        // n segments.
        for (int j = 1; j < npoints; j++) {
	    connect(mpl,g,t,j-1,j,p1,p2,oldstroke,strokew);
        }
	if ((mpl.getFlags() &  MPolyline.CLOSED_FLAG) != 0) {
            connect(mpl,g,t,npoints-1,0,p1,p2,oldstroke,strokew);
        }	    	    
	if ((f & 1) != 0) {
	    GraphicsUtil.setAntialias(g,false);
        }
	    
        g.setStroke(oldstroke);
     }							 			
    paintHilight(mpl,g,t,f,c,selc,focusc);
    g.setColor(oldcolor);
  }
    
  /**
   * Paints the points of the graphical object as highlighted.
   *   
   *@param mo Object graphical object with points to paint.
   *@param g Graphics2D drawing context to paint onto.
   *@param t Affine trasform matrix used to transform the points.
   *@param f painting flags.
   *@param c Color to paint the graphical object.
   *@param selc Color to paint selected graphical object.
   *@param focusc Color to paint focused graphical object.
   */
  public void paintHilight(MPolyline mo,Graphics2D g,
                           CTransform3D t,int f,Color c,
                           Color selc,Color focusc) {
      // Nothing is highlighted unless the object is selected or a focus color is given; the
      // selection color wins over the focus color.
      if (focusc == null && !mo.isSelected()) {
          return;
      }
      
	Color cc = mo.isSelected() ? selc : focusc;
        for (int i = 0; i < mo.getPointRefCount(); i++) {
	    MPoint mp = mo.getPointRef(i,t);        
	    GraphicsPresentationChooser gpc =
                new GraphicsPresentationChooser();
            // Each point reference is painted by the painter chosen for its class, and only the
            // antialiasing bit of f is passed on.
            GraphicsPainter mpp =
                gpc.getGraphicsPainter(mp.getClass());    
            mpp.paint(mp,g,t,f & 1,
                cc,selc,focusc);
        }  
  }

  /**
   * Paints the end points of a line as highlighted.
   * @param mo MPolyline object to paint.
   * @param g Graphics2D drawing context to paint onto.
   * @param t Affine transform matrix used to transform
   * the points of the graphical object.
   * @param f painting flags; only the antialiasing bit is passed on.
   * @param c Color to paint the graphical object.
   * @param selc Color to paint the object if it is selected.
   * @param focusc Color to paint the object if it is focused.
   */
  public void paintEndPointHilights(MPolyline mo,Graphics2D g,
                                    CTransform3D t,int f,Color c,
                                    Color selc,Color focusc) {
      if (focusc == null && !mo.isSelected()) {
          return;
      }
      
      Color cc = mo.isSelected() ? selc : focusc;

      // Only the first two entries of getPoints() are painted, each with an MPointPainter.
      MPoint[] endPs = mo.getPoints();
      MPointPainter mpp = new MPointPainter();
      mpp.paint(endPs[0],g,t,f & 1,
          cc,selc,focusc);
      mpp.paint(endPs[1],g,t,f & 1,
          cc,selc,focusc);
  }

  
  protected void connect(MPolyline mo,Graphics2D g,CTransform3D t,
                         int i1,int i2,DPoint3 p1,DPoint3 p2,
                         Stroke arrowstroke,double strokew) {
      MPoint mp1 = mo.getPoint(i1);
      mp1.getLocation(p1,t);
      MPoint mp2 = mo.getPoint(i2);
      mp2.getLocation(p2,t);      

      // arw receives the scaled arrow widths, and calcArrowHeads sets an entry to 0 when that end
      // gets no head.
      double [] arw = mo.isArrow() ? new double[2] : null;
      double scale = Math.abs(t.getScale());
      double[] skips = null;
      // Skip distances are scaled like the stroke; skips stays null when both are zero, so no end
      // shifting happens.
      if (mo.getSkip(0) != 0 || mo.getSkip(1) != 0) {
          skips = new double[2];
          for (int i = 0; i < 2; i++) {
              skips[i] = mo.getSkip(i) * scale;
          }
      }
      
      double[] ct = null;
      DPoint3[] q1 = null,q2 = null;
      // These copies keep the untouched segment ends, because p1 and p2 may be replaced or moved
      // in place by the arrow and skip steps.
      DPoint3 p1orig = new DPoint3(p1),p2orig = new DPoint3(p2);
      
      // The arc angle is negated when the transform's 2D determinant is positive, so its sign
      // follows the orientation of the transform.
      double sign = (t.determinant2D() > 0) ? -1 : 1;
      double angle = sign * mo.getArcAngle();
      
      if (mo.isArrow()) {            
          q1 = new DPoint3[2];
          q2 = new DPoint3[2];
          double[] angle1 = new double[1]; // in-out param to calcArrowHeads
          
          ct = new double[2];
          DPoint3[] p12new = calcArrowHeads(mo,p1,p2,scale,angle,
                                            q1,q2,arw,angle1,ct);
          // After this step, angle is the arc angle left between the arrow heads, and p1 and p2
          // are the inner back points of the heads.
          angle = angle1[0];
          p1 = p12new[0];
          p2 = p12new[1];
      }

      Stroke oldstroke = null;
      if (mo.isArrow() || skips != null) {
          double[] tmpx = new double[4];
          double[] tmpy = new double[4];
          if (mo.isArrow()) {
              oldstroke = g.getStroke();
              g.setStroke(arrowstroke);                    
          }
          
          for (int i = 0; i < 2; i++) {
              
              DPoint3 pback =  q1 != null ? q1[i] : null;
              DPoint3 pfront = q2 != null ? q2[i] : null;

              // shorten the line at this end by the skip distance
              if (skips != null) {
              
                  // shiftEndPoint moves this end and its head points, and returns the arc angle in
                  // degrees that the move used up.
                  double d = shiftEndPoint(mo,skips[i],p1orig,p2orig,p1,p2,i,
                                            pfront,pback,sign);
                  angle -= d;
              }
              if (mo.isArrow() && arw[i] != 0) {
                  int arf;
                  
                  // The back flag swaps the head's front and back, which reverses its direction,
                  // so the left and right half flags are mirrored to match.
                  if ((mo.getArrowFlags(i) & MPolyline.ARROW_BACK_FLAG) != 0) {                  
                      DPoint3 tmp = pfront;
                      pfront = pback;
                      pback = tmp;
                      arf = getMirroredArrowFlags(mo,i);
                  } else {
                      arf = mo.getArrowFlags(i);
                  }                      
            
                  // ct[i] is half the head width over its length, which is the slope of the head's
                  // sides.
                  LinePainter.drawArrowHead(g,pback,pfront,ct[i],tmpx,tmpy,arf);
              }
          }
          
          if (mo.isArrow()) {
              // Butt caps make the line end exactly at the head's back point, whereas square caps
              // would extend it half a stroke width into the head.
              Stroke stroke = new BasicStroke((float)strokew,
                  BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);
              g.setStroke(stroke);                    
          }
      }
      
      // draw line
      if (angle == 0) {
          // A zero remaining angle draws a straight chord; otherwise the remaining angle in
          // degrees is passed to drawArc.
          GraphicsUtil.drawLine(g,p1.x,p1.y,p2.x,p2.y);
      } else {
          GraphicsUtil.drawArc(g,p1,p2,angle);        
      }
      
      if (mo.isArrow()) {
          g.setStroke(oldstroke);
      }
  }  
  /**
   * Computes the arrow head back and front points, the new line end points
   * and the arc angle remaining for the line between the arrow heads.
   */
  protected DPoint3[] calcArrowHeads(MPolyline mo,DPoint3 p1orig,DPoint3 p2orig,
                                     double scale,double angle,
                                     DPoint3[] q1,DPoint3[] q2,double[] arw,double[] angle1,
                                     double[] ct) {

      DPoint3 p1 = null,p2 = null;
      // The angle arrives in degrees and is worked in radians; any nonzero value makes the segment
      // an arc.
      double alpha = angle * Math.PI / 180.;
      boolean isArc = (alpha != 0);

      for (int i = 0; i < 2; i++) {
          arw[i] = mo.getArrowWidth(i) * scale;
      }      
      
      double lx = p2orig.x - p1orig.x;
      double ly = p2orig.y - p1orig.y;
      double lz = p2orig.z - p1orig.z;
  
      double l = Math.sqrt(lx*lx + ly*ly + lz*lz);
      p1 = p1orig;
      p2 = p2orig;

      // arcR is the arc radius, or 0 for a straight segment.
      double cl,arcR = isArc ? Math.abs(MPolyline.getArcRadius(p1orig,p2orig,alpha*180/Math.PI)) :  0;
      double lambda,dalpha = 0;
      
      for (int i = 0; i < 2; i++) {
          double arl = mo.getArrowLength(i) * scale;
          // A zero-length segment or arrow length leaves that end without a head, because connect
          // checks arw[i] before drawing it.
          if (l == 0 || arl == 0) {
          
              arw[i] = 0;
              continue;
          }
          
          cl = arl/l;
          
          // For example, a width of 6 and a length of 12 give ct = 0.25.
          ct[i] = 0.5 * arw[i] / arl;
          
          lambda = 0.;
          // sin(lambda) = arl/(2·arcR) makes 2·lambda the central angle of a chord of length arl.
          // Clamping keeps asin defined when the head is longer than the diameter. For a straight
          // segment arcR is 0, so the infinite ratio is clamped, but lambda stays 0.
          double asin = arl/(2. * arcR);
          
          if (arl/(2. * arcR) > 1) {
              asin = 1.;
          }
          if (arl/(2. * arcR) < -1) {
              asin = -1.;
          }
                    
          if (isArc) {
              lambda = Math.asin(asin);
              
              if (alpha < 0) {
                  lambda = -lambda;
              }
          }                    
          // At the head end the back point lies arl back from p2 along the chord and the front is
          // p2; at the tail the back is p1 and the front lies arl forward.
          if (i == MPolyline.HEAD) {                                
              q1[i] = new DPoint3(p2orig.x - cl * lx,
                  p2orig.y - cl * ly,p2orig.z - cl * lz);
              q2[i] = new DPoint3(p2orig);
          } else {
              q1[i] = new DPoint3(p1orig);
              q2[i] = new DPoint3(p1orig.x + cl * lx,
                  p1orig.y + cl * ly,p1orig.z + cl * lz);
          }  
          
          // p1,p2 is the new backpoint of arrow head. the line will be
          // drawn between them
          if (i == MPolyline.HEAD) {
              // p2 and p1 refer to the back points themselves rather than copies, so rotating
              // those points also moves the line ends.
              p2 = q1[i];
          } else {
              p1 = q2[i];
          }
          if (isArc) {
              // A chord differs from the arc tangent at its end by alpha/2, and the head's own
              // chord differs by lambda; rotating by the difference puts the head's back point on
              // the arc.
              double phi = 0.5 * alpha - lambda;
              if (i == MPolyline.HEAD) {
                  rotate(q2[i],phi,q1[i]);
              } else {
                  rotate(q1[i],-phi,q2[i]);
              }
          }
         // Each head uses a central angle of 2·lambda; for example, a 90° arc with lambda of 10°
         // at both ends leaves 50° for the line.
         dalpha -= 2 * lambda;
      }
      angle1[0] = (alpha + dalpha) * 180. / Math.PI;
      return new DPoint3[]{p1,p2};
  }
  
  /**
   * Swaps the left and right half-arrow values and keeps all other bits; flags with neither half
   * value are returned unchanged.
   */
  protected int getMirroredArrowFlags(MPolyline mo,int i) {
      int f = mo.getArrowFlags(i);
      int half = (f & MPolyline.ARROW_HALF_MASK);
      int f0 = f & ~MPolyline.ARROW_HALF_MASK;
        
      if (half == MPolyline.ARROW_HALF_LEFT) {            
          return f0 | MPolyline.ARROW_HALF_RIGHT;
      }
      if (half == MPolyline.ARROW_HALF_RIGHT) {
          return f0 | MPolyline.ARROW_HALF_LEFT;
      }
      return f;
  }
  
  /**
   * Rotates p in place about center by dphi radians in the xy plane, keeping its 2D distance from
   * center and leaving z as is.
   */
  static void rotate(DPoint3 center,double dphi,DPoint3 p) {
      double phi = Math.atan2(p.y - center.y,p.x - center.x);
      double r = center.distance2D(p);
      
      phi += dphi;
      p.x = center.x + r * Math.cos(phi);
      p.y = center.y + r * Math.sin(phi);
  }

  /**
   * Moves one end of a segment inward by skip and carries that end's arrow head points along with
   * it; the identity checks skip points that are the end point itself, since p1 and p2 may be the
   * same objects as head points.
   */
  static double shiftEndPoint(MPolyline l,double skip,DPoint3 p1o,DPoint3 p2o,
                                      DPoint3 p1,DPoint3 p2,int i,
                                      DPoint3 pfront,DPoint3 pback,double sign) {
      double angle = sign * l.getArcAngle();

      if (angle != 0) {
          // arc: move the end points along the arc by the skip length
          double phi = angle * Math.PI / 180.;           
          DPoint3 center = MPolyline.getArcCenter(p1o,p2o,angle);
          double r = center.distance(p1o);
          // Arc length is converted to an angle: a skip of 5 on a radius of 50 gives 0.1 rad,
          // signed like the arc.
          double dalpha = (phi < 0) ? -skip/r : skip/r;
          double dphi = dalpha;
          
          // The head end turns by -dphi, and dphi is then negated so that the head points turn the
          // same way as the end point.
          if (i == MPolyline.HEAD) {
              MPolyline.rotate(center,-dphi,p2);
              dphi = -dphi;
          } else {
              MPolyline.rotate(center,dphi,p1);
          }  
          if (pfront != null && pfront != p1 && pfront != p2) {
              MPolyline.rotate(center,dphi,pfront);
          }
          if (pback != null && pback != p1 && pback != p2) {
              MPolyline.rotate(center,dphi,pback);
          }
          // The angle is returned in degrees, and connect subtracts it from the remaining arc
          // angle for each end.
          return dalpha * 180. / Math.PI;
          
      } else {        
          double r12 =  p1o.distance(p2o);
          
          // The unit vector from the original first end to the second, multiplied by skip, gives
          // the shift.
          double ex12 = (p2o.x - p1o.x) /r12;
          double ey12 = (p2o.y - p1o.y) /r12;
          double ez12 = (p2o.z - p1o.z) /r12;
          double dx = ex12 * skip;
          double dy = ey12 * skip;
          double dz = ez12 * skip;        
                  
          // The head end moves back toward p1 and the tail end moves forward toward p2, with the
          // head points shifted by the same vector.
          if (i == MPolyline.HEAD) {
              p2.x -= dx;
              p2.y -= dy;
              p2.z -= dz;
              dx = -dx;
              dy = -dy;
              dz = -dz;
          } else {
              p1.x += dx;
              p1.y += dy;
              p1.z += dz;
          }
          
          if (pfront != null && pfront != p1 && pfront != p2) {
              pfront.x += dx;
              pfront.y += dy;
              pfront.z += dz;
          }
          if (pback != null && pback != p1 && pback != p2) {
              pback.x += dx;
              pback.y += dy;
              pback.z += dz;
          }
          // A straight segment keeps a zero arc angle, so nothing is subtracted.
          return 0.;
      }
  }
}
