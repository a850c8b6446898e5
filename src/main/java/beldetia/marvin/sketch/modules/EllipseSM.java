/*
 * Sketcher mode that draws an ellipse fitted inside the box spanned by a start point and the
 * current pointer position, building on the rectangle mode's point handling. A typed MEllipse
 * reference is kept alongside the inherited model object, and every constructor and initMObject
 * re-bind it to getMObject(). Shift toggles squareMode, which passes the end point through
 * calcSquareEndPoint before the preview is drawn. Custom serialization stores only a version byte,
 * a presence bitmask and the start and click point coordinates.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.Ellipse2D;

public class EllipseSM extends RectangleSM
    {   private transient MEllipse ellipse;

    public EllipseSM()
        {   this(new MEllipse());
            ellipse = (MEllipse)getMObject();
        }
    /**
     * super(so) copies the base state; the typed field is transient, so it is taken from
     * getMObject() rather than from so.
     */
    public EllipseSM(EllipseSM so)
        {   super(so);
            ellipse = (MEllipse)getMObject();
        }
    protected EllipseSM(MEllipse r)
        {   super(r);
            ellipse = r;
        }
    /**
     * o must be an MEllipse, otherwise the cast throws ClassCastException.
     */
    public void initMObject(MObject o)
        {   super.initMObject(o);
            ellipse = (MEllipse)o;
        }
    public void reset()
        {   super.reset();
        }
    public MEllipse getEllipse() {   return ellipse; }

    public Object clone() {   return new EllipseSM(this); }

    /**
     * Works on a clone, so the template ellipse held by this mode is never altered by the
     * projection.
     */
    protected MEllipse newEllipse()
        {   MEllipse e = (MEllipse)ellipse.clone();
            // bit 1 of the transform options requests a 2D projection
            if ((e.getTOption() & 1) != 0)
                e.transformTo2D();
            return e;
        }
    /**
     * Both corners are adjusted in model coordinates first, then mapped by calcGP, and the centre
     * and radii are taken from the mapped points; e.g. p1 (10,20) and p2 (50,40) give centre
     * (30,30), rx 20, ry 10 and a bounding box at (10,20) of size 40 by 20.
     */
    public void paintTemporaryObject(Graphics2D g)
        {   MolEditor med = getEditor();
            MolPainter painter = med.getPainter();
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            if (squareMode) calcSquareEndPoint(p1,p2);
            painter.calcGP(p1);
            painter.calcGP(p2);
            double x0 = (p1.x + p2.x)/2;
            double y0 = (p1.y + p2.y)/2;
            double rx = Math.abs(p2.x-p1.x)/2;
            double ry = Math.abs(p2.y-p1.y)/2;
            g.setColor(painter.getColors().getForeground());
            g.draw(new Ellipse2D.Double(x0-rx, y0-ry, 2*rx, 2*ry));
        }
    /**
     * Compares the new modifiers with the editor's stored ones and returns 1 only when the Shift
     * state changed, e.g. releasing Shift sets squareMode false and returns 1; 0 means nothing to
     * update.
     */
    public int modkeyChange(int mod)
        {   MolEditor med = getEditor();
            int oldmod = med.getModifiers();
            if ((mod & InputEvent.SHIFT_MASK) == 0
                && (oldmod & InputEvent.SHIFT_MASK) != 0)
            {   squareMode = false; return 1;  }
            else if ((mod & InputEvent.SHIFT_MASK) != 0
                && (oldmod & InputEvent.SHIFT_MASK) == 0)
                {   squareMode = true; return 1;  }
            return 0;
        }

    /**
     * Layout is byte version 0, int flags with 0x2 for startPoint and 0x4 for clickPoint, then x,
     * y, z doubles for each present point in that order; readObject must read in the same order.
     */
    private void writeObject(java.io.ObjectOutputStream oos)
        throws java.io.IOException
        {   oos.writeByte(0);
            int f = 0;
            if (startPoint!=null) f|=0x2;
            if (clickPoint!=null) f|=0x4;
            oos.writeInt(f);
            if ((f&0x2)!=0)
            {   DPoint3 p = startPoint.getLocation();
                oos.writeDouble(p.x);
                oos.writeDouble(p.y);
                oos.writeDouble(p.z);
            }
            if ((f&0x4)!=0)
            {   DPoint3 p = clickPoint.getLocation();
                oos.writeDouble(p.x);
                oos.writeDouble(p.y);
                oos.writeDouble(p.z);
            }
        }

    private void readObject(java.io.ObjectInputStream ois)
        throws ClassNotFoundException, java.io.IOException
        {   int version = ois.readByte();
            // Only version 0 is written by writeObject, so any larger version is refused.
            if (version > 0)
                throw new java.io.IOException("Cannot deserialize sketcher "+
                    "object with future version ("+version+")");
            int f = ois.readInt();
            if ((f&0x2)!=0)
            {   double x = ois.readDouble();
                double y = ois.readDouble();
                double z = ois.readDouble();
                startPoint = new MPoint(x,y,z);
            } else startPoint = null;
            if ((f&0x4)!=0)
            {   double x = ois.readDouble();
                double y = ois.readDouble();
                double z = ois.readDouble();
                clickPoint = new MPoint(x,y,z);
            } else clickPoint = null;
            // The typed reference is transient and is re-bound from getMObject() once the point
            // fields are read.
            ellipse = (MEllipse)getMObject();
        }

}
