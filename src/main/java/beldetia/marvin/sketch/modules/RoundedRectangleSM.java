/*
 * Specializes the rectangle module for rounded rectangles. The template is held both as the base
 * class's rectangle and as rrectangle, so the base drawing code clones and adds this rounded
 * template. Its preview also sets the template's corner radii from the pending size and the
 * painter's scale. Its serialized section repeats the base layout of the version byte, flags and
 * points.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SM for MRoundedRectangle.
 */
public class RoundedRectangleSM extends RectangleSM {

    /**
     * Same object as the base class's template, typed as MRoundedRectangle; it is transient, so
     * readObject restores it.
     */
    private transient MRoundedRectangle rrectangle;

    public RoundedRectangleSM() {
        this(new MRoundedRectangle());
        rrectangle = (MRoundedRectangle) getMObject();
    }

    public RoundedRectangleSM(RoundedRectangleSM so) {
        super(so);
        rrectangle = (MRoundedRectangle) getMObject();
    }

    protected RoundedRectangleSM(MRoundedRectangle r) {
        super(r);
        rrectangle = r;
    }

    @Override
    public void initMObject(MObject o) {
        super.initMObject(o);
        rrectangle = (MRoundedRectangle) o;
    }

    @Override
    public MRoundedRectangle getRectangle() {
        return rrectangle;
    }

    @Override
    public Object clone() {
        return new RoundedRectangleSM(this);
    }

    protected MRoundedRectangle newRoundedRectangle() {
        // Bit 1 of getTOption decides whether the clone is turned into 2D, as in newRectangle.
        MRoundedRectangle rr = (MRoundedRectangle) rrectangle.clone();
        if ((rr.getTOption() & 1) != 0) {
            rr.transformTo2D();
        }
        return rr;
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        if (squareMode) {
            calcSquareEndPoint(p1, p2);
        }
        painter.calcGP(p1);
        painter.calcGP(p2);
        // w and h are the preview size in drawing coordinates, measured after calcGP.
        double w = Math.abs(p2.x - p1.x);
        double h = Math.abs(p2.y - p1.y);
        double s = painter.getTransformMatrix().getScale();
        // Arc sizes follow the box and the painter's scale: w 200, h 100 and scale 50 give aw 100
        // and ah 50, so the template radii become 2 and 1. These radii stay on the template that
        // is later cloned into the document.
        double aw = Math.abs(w * s / 100);
        double ah = Math.abs(h * s / 100);
        rrectangle.setCornersRadius(aw / 50.0, ah / 50.0);
        g.setColor(painter.getColors().getForeground());
        // Starting at the smaller coordinates gives a positive width and height for a drag in any
        // direction.
        g.draw(new RoundRectangle2D.Double(
                Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), w, h, aw, ah));
    }

    @Override
    public int modkeyChange(int mod) {
        MolEditor med = getEditor();
        // Follows the same rule as RectangleSM: only a change of bit 1 against the editor's
        // modifiers switches squareMode and returns 1.
        int oldmod = med.getModifiers();
        if ((mod & 1) == 0 &&
                (oldmod & 1) != 0) { // keyUp
            squareMode = false;
            return 1;
        } else if ((mod & 1) != 0 &&
                (oldmod & 1) == 0) { // keyDown
            squareMode = true;
            return 1;
        }
        return 0;
    }

    /**
     * Writes the version byte, flags and coordinates in the same layout as RectangleSM, for this
     * class's own section of the stream.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        int f = 0;
        if (startPoint != null) {
            f |= 2;
        }
        if (clickPoint != null) {
            f |= 4;
        }
        oos.writeInt(f);
        if ((f & 2) != 0) {
            DPoint3 p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        if ((f & 4) != 0) {
            DPoint3 p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }

    /**
     * Rejects versions above 0, then restores both points and the transient rrectangle from
     * getMObject.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        int f = ois.readInt();
        if ((f & 2) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((f & 4) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        rrectangle = (MRoundedRectangle) getMObject();
    }
}
