/*
 * Draws a rectangle into the document from two pointer positions, given either as two separate
 * clicks or as one press-drag-release. It keeps a template MRectangle whose corners are rewritten
 * for each draw, and a clone of that template is what gets added to the document. buttonDown
 * records the click and the first corner. The second corner comes from a later buttonDown, or from
 * buttonUp after a drag, through getEndPoint. While a first corner is pending, the pointer hooks
 * ask for a repaint and paintTemporaryObject outlines the shape. modkeyChange switches squareMode,
 * which makes each of these paths shrink the longer side to the shorter one through
 * calcSquareEndPoint.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SM for MRectangle.
 */
public class RectangleSM extends MObjectSM {

    private static final long serialVersionUID = 7651042804024754357L;
    /**
     * first corner
     */
    protected transient MPoint startPoint = null;
    /**
     * position of the last button down
     */
    protected transient MPoint clickPoint = null;
    /**
     * Template whose points setCorners overwrites; it is the object held by the superclass as
     * getMObject(), so it is fetched again after copying and after deserializing.
     */
    private transient MRectangle rectangle;
    /**
     * Square mode is temporarily enabled using the <code>modkeyChange</code> event
     * to draw squares
     */
    protected boolean squareMode = false;

    public RectangleSM() {
        this(new MRectangle());
    }

    public RectangleSM(RectangleSM so) {
        super(so);
        startPoint = so.startPoint != null ? (MPoint) so.startPoint.clone() : null;
        clickPoint = so.clickPoint != null ? (MPoint) so.clickPoint.clone() : null;
        // The field is not copied from so; it is read from the object the superclass holds after
        // super(so).
        rectangle = (MRectangle) getMObject();
    }

    protected RectangleSM(MRectangle r) {
        super(null, r);
        rectangle = r;
    }

    @Override
    public void initMObject(MObject o) {
        super.initMObject(o);
        // Keeps rectangle pointing at the object the superclass now holds; an argument that is not
        // an MRectangle fails this cast.
        rectangle = (MRectangle) o;
    }

    @Override
    public void reset() {
        // Clearing the pending corner and square mode makes the next click start a new rectangle.
        super.reset();
        startPoint = null;
        clickPoint = null;
        squareMode = false;
    }

    public MRectangle getRectangle() {
        return rectangle;
    }

    @Override
    public Object clone() {
        return new RectangleSM(this);
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers) {
        // Returns 2 once a rectangle has been added to the document and 0 otherwise, as for a
        // first click, a double click, or a second click on the first corner.
        int ret = 0;
        MolEditor med = getEditor();
        MPoint p = med.getMPointerPos(false);
        clickPoint = p;
        // A double click drops any pending first corner without drawing anything.
        if (dblClick) {
            startPoint = null;
        } else if (startPoint == null) {
            startPoint = p;
        } else {// click#2
            p = getEndPoint();
            // Equal corners would give an empty rectangle, so such a click is ignored and the
            // first corner is kept.
            if (!p.equals(startPoint)) {
                if (squareMode) {
                    // The square correction works on a new MPoint in the painter's transformed
                    // coordinates, so an MPoint snapped from the document is not moved.
                    p = new MPoint(p.getLocation());
                    CTransform3D trot = med.getPainter().getTransformMatrix();
                    DPoint3 p1 = startPoint.getLocation(trot);
                    DPoint3 p2 = p.getLocation(trot);
                    calcSquareEndPoint(p1, p2);
                    p.setLocation(p2, trot);
                }
                // The template gets the corners and a clone goes into the document; startPoint is
                // cleared so the next click starts over, and historize runs after the object
                // exists.
                setCorners(startPoint, p);
                addObject(newRectangle());
                startPoint = null;
                med.historize();
                updateStructure(med);
                ret = 2;
            }
        }
        return ret;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
        MPoint p = med.getMPointerPos(false);
        // Only a release away from the press position counts as a drag; a plain click leaves
        // startPoint set, so the next buttonDown supplies the second corner.
        if (startPoint != null && clickPoint != null && !p.equals(clickPoint)) {
            p = getEndPoint();
            // Only x and y are measured: an end point within 1 unit of the first corner draws
            // nothing.
            if (p.distanceFrom(startPoint.getLocation().x, startPoint.getLocation().y) > 1) {
                if (squareMode) {
                    p = new MPoint(p.getLocation());
                    CTransform3D trot = med.getPainter().getTransformMatrix();
                    DPoint3 p1 = startPoint.getLocation(trot);
                    DPoint3 p2 = p.getLocation(trot);
                    calcSquareEndPoint(p1, p2);
                    p.setLocation(p2, trot);

                }
                setCorners(startPoint, p);
                addObject(newRectangle());
                startPoint = null;
                med.historize();
                updateStructure(med);
                return 2;
            }
        }
        return 0;
    }

    /**
     * Update members list of sgroup if necessary.
     */
    private void updateStructure(MolEditor med) {
        // Acts only for a bracket template. Every atom inside the template, whose corners
        // setCorners has just set, is added to the containing Sgroup; indexOf keeps atoms that are
        // already members from being added twice.
        Molecule mol = med.getMol();
        if (rectangle instanceof MBracket) {
            Sgroup sg = med.findContainingSgroup((MBracket) rectangle);
            // a bracket drawn around no group has no members to update
            for (int i = 0; sg != null && i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                if (rectangle.containsAtom(atom) && sg.indexOf(atom) == -1) {
                    sg.add(atom);
                }
            }
        }
    }

    protected void addObject(MObject o) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();
        doc.addObject(o);
    }

    protected MRectangle newRectangle() {
        // Cloning keeps later setCorners calls on the template from moving the object already in
        // the document; bit 1 of getTOption decides whether the clone is turned into 2D.
        MRectangle r = (MRectangle) rectangle.clone();
        if ((r.getTOption() & 1) != 0) {
            r.transformTo2D();
        }
        return r;
    }

    protected void setCorners(MPoint p1, MPoint p2) {
        MolPainter painter = getEditor().getPainter();
        // Both corners are taken into the painter's rotated frame so the box is axis-aligned
        // there; z is their average, so z values 0 and 2 give 1 for all four corners.
        CTransform3D trot = painter.getRTransform();

        DPoint3 pp1 = p1.getLocation();
        DPoint3 pp2 = p2.getLocation();
        trot.transform(pp1);
        trot.transform(pp2);

        double x1 = pp1.x;
        double y1 = pp1.y;
        double x2 = pp2.x;
        double y2 = pp2.y;
        double z = (pp1.z + pp2.z) / 2;
        double xmin;
        double xmax;
        // Sorting lets the corners come in any order: (4,1) and (0,3) yield xmin 0, xmax 4, ymin 1
        // and ymax 3.
        if (x1 < x2) {
            xmin = x1;
            xmax = x2;
        } else {
            xmin = x2;
            xmax = x1;
        }
        double ymin;
        double ymax;
        if (y1 < y2) {
            ymin = y1;
            ymax = y2;
        } else {
            ymin = y2;
            ymax = y1;
        }

        // pp1 and pp2 are reused as the first two corners, listed (xmin,ymax), (xmax,ymax),
        // (xmax,ymin), (xmin,ymin) going round the box.
        pp1.x = xmin;
        pp1.y = ymax;
        pp1.z = z;
        pp2.x = xmax;
        pp2.y = ymax;
        pp2.z = z;
        DPoint3 pp3 = new DPoint3(xmax, ymin, z);
        DPoint3 pp4 = new DPoint3(xmin, ymin, z);

        MPoint[] points = new MPoint[4];
        points[0] = new MPoint(pp1);
        points[1] = new MPoint(pp2);
        points[2] = new MPoint(pp3);
        points[3] = new MPoint(pp4);
        // trot is passed to getInvRTransform and then used to map each corner back out of the
        // rotated frame before the points are stored.
        painter.getInvRTransform(trot);
        for (int i = 0; i < points.length; i++) {
            points[i].transform(trot, 0, painter.getRTransformRef());
        }
        rectangle.setPoints(points);
    }

    @Override
    public boolean pointerMove(int modifiers) {
        // Pointer motion needs a repaint only while a first corner is waiting for the second.
        return startPoint != null;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        return startPoint != null;
    }

    @Override
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }

    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        // Works from document locations, converts both to drawing coordinates with calcGP, and
        // rounds them to whole pixels for drawLine.
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        if (squareMode) {
            calcSquareEndPoint(p1, p2);
        }
        painter.calcGP(p1);
        painter.calcGP(p2);
        int x1 = (int) Math.round(p1.x);
        int y1 = (int) Math.round(p1.y);
        int x2 = (int) Math.round(p2.x);
        int y2 = (int) Math.round(p2.y);

        g.setColor(painter.getColors().getForeground());
        // The four lines trace the outline of the axis-aligned box spanned by the two points.
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x2, y2, x1, y2);
        g.drawLine(x1, y2, x1, y1);
    }

    protected MPoint getEndPoint() {
        MolEditor med = getEditor();
        // Snaps to an MPoint under the pointer so a corner can coincide with an existing point;
        // anything else falls back to the raw pointer position.
        Object o = med.getObjectAtPointer();
        MObject mo = (o != null && o instanceof MObject) ? (MObject) o : null;
        if (mo != null && mo instanceof MPoint) {
            return (MPoint) mo;
        }
        return med.getMPointerPos(false);
    }

    /**
     * A modkey change event occured.
     *
     * @return 1 if the square mode changed, 0 otherwise
     */
    @Override
    public int modkeyChange(int mod) {
        MolEditor med = getEditor();
        // Only a change of bit 1 between the editor's current modifiers and mod switches
        // squareMode: old 0 and new 1 turns it on and returns 1, while old 1 and new 1 returns 0.
        int oldmod = med.getModifiers();
        if ((mod & 1) == 0
                && (oldmod & 1) != 0) { // keyUp
            squareMode = false;
            return 1;
        } else if ((mod & 1) != 0
                && (oldmod & 1) == 0) { // keyDown
            squareMode = true;
            return 1;
        }
        return 0;
    }

    /**
     * Moves only p2, shortening the longer side to the length of the shorter one. For p1 (0,0) and
     * p2 (5,3), dx 5 exceeds dy 3, so p2.x gains dy-dx = -2 and p2 becomes (3,3); equal sides are
     * left as they are.
     */
    protected void calcSquareEndPoint(DPoint3 p1, DPoint3 p2) {
        double dx = Math.abs(p1.x - p2.x);
        double dy = Math.abs(p1.y - p2.y);

        if (dx < dy) {
            if (p1.y < p2.y) {
                p2.y -= (dy - dx);
            } else {
                p2.y += (dy - dx);
            }
        } else if (dx > dy) {
            if (p1.x < p2.x) {
                p2.x += (dy - dx);
            } else {
                p2.x -= (dy - dx);
            }
        }
    }

    /**
     * Writes version byte 0, then a flag int with 2 set for startPoint and 4 for clickPoint, then
     * x, y and z doubles for each point present, in that order; with only startPoint the flag is 2
     * and three doubles follow.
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
     * Mirrors writeObject: versions above 0 are rejected, an absent flag leaves its point null,
     * and the transient rectangle is taken again from getMObject.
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
        rectangle = (MRectangle) getMObject();
    }
}
