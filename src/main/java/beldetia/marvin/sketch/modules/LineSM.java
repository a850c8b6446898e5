/*
 * Sketcher mode that creates line segments, or polylines when POLYLINE is set, from pointer
 * events, and moves an existing object by dragging when no line is in progress. The first click
 * stores startPoint; a later click or a press-drag-release builds a line from startPoint to the
 * pointer, snapped to 15-degree steps unless Shift is held or something is pointed at, and adds it
 * to the document before historizing. startPoint, clickPoint, cursorMoved, polylineAdded and
 * draggedObject carry the state between buttonDown, buttonUp and the pointer methods, and reset
 * clears them. RECT8_START and RECT8_END limit the ends to MRectanglePoint positions.
 * Serialization keeps only the flags.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;

/**
 * This <tt>SketchMode</tt> represents a line. The properties of line can
 * customized using special constructors. By default, this <tt>SketchMode</tt>
 * represents a line segment. Using the constructor {@link #LineSM(int)}
 * with {@link #POLYLINE} as parameter, the sketcher mode supports polylines.
 * <p>
 * If you want to prepare a line segment sketcher mode for 8R query atom
 * mapping, use {@link #LineSM(String)} with RECT8_ONLY as parameter. This
 * forces that both ends of the line needs to be exectly on a rectangle
 * representing a RGROUP query atom.
 * <p>
 * If you want to set that only one end of the line needs to be on such
 * rectangle, use {@link #LineSM(int)} with {@link #RECT8_START} bit
 * set.
 */
public class LineSM extends MObjectSM
{   private static final long serialVersionUID = -3027378722557760362L;

    public static final int POLYLINE = 1;   ///< Parameter for multiple lines
    public static final int RECT8_START = 2;
     ///< Parameter for line segment with start on a rgroup query atom
     ///< rectangle
    public static final int RECT8_END = 4;
     ///< Parameter for line segment with end    on a rgroup query atom
     ///< rectangle

    private transient int flags;
    /**
     * First point of the line being drawn; null means no line is in progress, which also switches
     * off the preview and lets pointerDrag move objects instead.
     */
    protected transient MPoint startPoint = null;
    /**
     * True once the first segment of the current polyline is in the document; later clicks then
     * replace the document's last object with an extended copy instead of adding a new one.
     */
    private transient boolean polylineAdded = false;
    /**
     * Set on every button press; buttonUp compares the release position with it to detect a press
     * and release at the same spot.
     */
    private transient MPoint clickPoint = null; // Position of the last button press
    /**
     * Template whose properties are copied onto every created line and the preview; it is the same
     * object as getMObject().
     */
    protected transient MPolyline polyline = null;
    /**
     * Set by pointer moves and drags and cleared by setStartPoint, so buttonUp can tell whether
     * the pointer moved since the current start point was set.
     */
    protected transient boolean cursorMoved = false;
    /**
     * Object being moved by pointerDrag; while it is set, the canPointTo methods return false, and
     * buttonUp clears it and historizes the move.
     */
    protected transient MObject draggedObject = null;
    /**
     * Latest Shift state, read by paintTemporaryObject to decide whether the preview is snapped.
     */
    protected boolean shiftPressed = false;

     /**
      * Constructs a sketcher mode for the creation of a line segment
      */
    public LineSM()
        {   this(new MPolyline(), 0);
        }

    /**
     * Constructs a sketcher mode for the creation of a rgroup 8 based
     * replacement line segment
     * @param opt RECT8_ONLY constant.
     */
    public LineSM(String opt)
        {   this(new MPolyline(), 0);
            // Any other string leaves flags at 0, which gives a plain segment mode.
            if (opt.equals("RECT8_ONLY"))
                setFlags(RECT8_START|RECT8_END, RECT8_START|RECT8_END);
        }

    /**
     * Constructs a line sketcher with passed flags.
     * @param f
     * <ul>
     * <li>{@link #POLYLINE}</li>
     * <li>{@link #RECT8_START}</li>
     * <li>{@link #RECT8_END}</li>
     * <li>A bitwise OR combination of the above can also be used.</li>
     * </ul>
     */
    public LineSM(int f)
        {   this(new MPolyline(), f);
        }

    /**
     * Points are copied with clone(); draggedObject and shiftPressed are not copied and start at
     * their defaults.
     */
    public LineSM(LineSM so)
        {   super(so);
            flags = so.flags;
            startPoint = so.startPoint!=null ?
                (MPoint)so.startPoint.clone() : null;
            clickPoint = so.clickPoint!=null ?
                (MPoint)so.clickPoint.clone() : null;
            cursorMoved = so.cursorMoved;
            polylineAdded = so.polylineAdded;
            polyline = (MPolyline)getMObject();
        }

    protected LineSM(MPolyline line, int f)
        {   super(null, line);
            polyline = line;
            flags = f;
        }
    public void initMObject(MObject o)
        {   super.initMObject(o);
            polyline = (MPolyline)o;
        }
     public void setFlag(int f) { flags |= f; }
     /**
      * Only the bits in mask are replaced, e.g. flags 1 with setFlags(6, 6) gives (1 & ~6) | (6 &
      * 6) = 7.
      */
     public void setFlags(int f, int mask) { flags = (flags&~mask)|(f&mask); }
     public void reset()
        {   super.reset();
            setStartPoint(null);
            clickPoint = null;
            polylineAdded = false;
            cursorMoved = false;
            draggedObject = null;
        }
     public MPolyline getPolyline() { return polyline; }

    public Object clone() { return new LineSM(this); }

    public boolean canPointToAtom()
        { return draggedObject==null; }
    public boolean canPointToBond()
        { return draggedObject==null; }
    public boolean canPointToMObject()
        { return draggedObject==null; }

    /**
     * Returns 2 after a line was added and historized, otherwise 0.
     */
    public int buttonDown(boolean dblClick, int modifiers)
        {   int ret = 0;
            shiftPressed = (modifiers&InputEvent.SHIFT_MASK) != 0;
            MolEditor medit = getEditor();
            MPoint p = medit.getMPointerPos(false);
            clickPoint = p;
            MDocument doc = medit.getDocument();
            PointedObject po = medit.getPointedObject();
            // If the reaction already has an MRArrow, arrow sketch modes
            // other than regular and two-headed do nothing here
            if (po == null || !(po instanceof AtomPO))
            {   if (doc.getMainMoleculeGraph() instanceof RgMolecule)
                {   RgMolecule mo = (RgMolecule)doc.getMainMoleculeGraph();
                    Molecule mor = mo.getRoot();
                    if (mor instanceof RxnMolecule)
                    {   RxnMolecule rmor = (RxnMolecule)mor;
                        MObject ao = rmor.getReactionArrow(false);
                        SketchMode sm = medit.getSketchMode();
                        if (ao != null && ao instanceof MRArrow &&
                            sm instanceof ArrowSM && !( (sm instanceof
                            ArrowSM.Regular) || (sm instanceof
                            ArrowSM.TwoHeaded)))
                            return ret;
                    }
                }
            }

            // A double-click ends the current line or polyline, so the next click starts a new
            // one.
            if (dblClick)
            {   setStartPoint(null);
                polylineAdded = false;
            }
            else if (startPoint == null)
            {   if (isValidStartPoint(p)) setStartPoint(p);
            }
            else
            {   p = getEndPoint();
                // A click on the start point itself or on an end point rejected by RECT8_END adds
                // nothing and leaves startPoint set.
                if (!p.equals(startPoint) && isValidEndPoint(p))
                {   if (po == null && (modifiers&InputEvent.SHIFT_MASK) == 0)
                        calcPointTo15DegreesLine(p);
                    if ((flags&POLYLINE) != 0)
                    {   MPolyline l;
                        // Assumes the document's last object is the polyline started by this mode;
                        // it is replaced by a new polyline built from it plus p.
                        if (polylineAdded)
                        {   int i = doc.getObjectCount()-1;
                            l = (MPolyline)doc.getObject(i);
                            doc.setObject(createPolyline(l,p), i);
                        }
                        else
                        {   l = createLine(startPoint,p);
                            addObject(l);
                            polylineAdded = true;
                        }
                        // The end point becomes the next start so segments chain; if it is not a
                        // valid start, the previous start point is kept.
                        if (isValidStartPoint(p)) setStartPoint(p);
                    }
                    else
                    {   MPolyline l = createLine(startPoint,p);
                        addObject(l);
                        // Single-segment mode: clearing the start means the next click begins a
                        // new line.
                        setStartPoint(null);
                    }

                    medit.historize();
                    ret = 2;
                }
            }
            return ret;
        }

    /**
     * Finishes a press-drag-release segment when POLYLINE is not set; a release at a different
     * valid point adds the line and returns 2.
     */
    public int buttonUp(int modifiers, boolean doHist)
        {   MolEditor medit = getEditor();
            MPoint p = medit.getMPointerPos(false);
            if (startPoint != null && clickPoint != null)
            {   if (cursorMoved && p.equals(clickPoint))
                {   reset();
                    return 0;
                }
                if ((flags&POLYLINE)==0)
                {   p = getEndPoint();
                    if (!p.equals(startPoint) && isValidEndPoint(p))
                    {   PointedObject po = medit.getPointedObject();
                        if (po == null && (modifiers&InputEvent.SHIFT_MASK) == 0)
                            calcPointTo15DegreesLine(p);
                        MPolyline l = createLine(startPoint,p);
                        boolean skip = false;
                        if (l != null && !(l instanceof MRArrow))
                            skip = addObject(l);
                        setStartPoint(null);
                        if (!skip) medit.historize();
                        return 2;
                    }
                }
            }
            else if (draggedObject != null)
            {   draggedObject = null;
                medit.historize();
                return 2;
            }
            return 0;
        }

    /**
     * Rounds the angle of the vector from p to the start point to the nearest multiple of pi/12
     * (15 degrees) and rotates p about the start by the difference; e.g. 50 degrees gives 50/15 =
     * 3.33, rounded to 3, so 45 degrees and a rotation of -5 degrees. The rotation is wrapped in
     * the painter's rotation transform and its inverse, so the snap applies to the angle as shown
     * on screen.
     */
    private void calcPointTo15DegreesLine(MPoint p)
        {   DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = p.getLocation();
            double dx = p1.x-p2.x, dy = p1.y-p2.y;
            // Coincident points are treated as angle 0.
            double f = dx==0 && dy==0 ? 0 :   Math.atan2(dy, dx);
             double df = Math.PI/12;
            double phi = Math.round(f/df)*df;
            CTransform3D t = new CTransform3D();
            t.setRotation(0,0,1,phi-f);
            t.setRotationCenter(p1);
            CTransform3D t2 = getEditor().getPainter().getInvRTransform();
            t2.mul(t);
            t2.mul(getEditor().getPainter().getRTransformRef());
            t2.setRotationCenter(p1);
            t2.transform(p2);
            // The snapped position is written back into p, so the caller's point is changed in
            // place.
            p.setLocation(p2, null);
        }

    /**
     * Before adding, the S-group of each atom that anchors an MAtomSetPoint is ungrouped. Returns
     * true only when l is null and nothing was added; callers use true to skip historizing.
     */
    protected boolean addObject(MPolyline l)
        {   MolEditor medit = getEditor();
            if (l == null) return true;

            for (int i = 0; i < l.getPointCount(); i++)
            {   MPoint p = l.getPoint(i);
                if (p instanceof MAtomSetPoint)
                {   MolAtom atoms[] = ((MAtomSetPoint)p).getAtoms();
                    for (int j = 0; j < atoms.length; j++)
                        medit.ungroupSgroupOf(atoms[j], false);
                }
            }

            MDocument doc = medit.getDocument();
            doc.addObject(l);
            return false;
        }

    protected MPoint getStartPoint()
        { return startPoint; }
    /**
     * Clearing cursorMoved here means movement is counted from the new start point.
     */
    protected void setStartPoint(MPoint p)
        {   cursorMoved = false;
            startPoint = p;
        }

    public boolean pointerMove(int modifiers)
        {   cursorMoved = true;
            shiftPressed = (modifiers&InputEvent.SHIFT_MASK) != 0;
            // True only while a line is in progress.
            return startPoint != null;
        }

    /**
     * With a line in progress it only records the movement; otherwise the first drag event grabs
     * the pointed MObject and each event translates it by the pointer's position difference.
     */
    public boolean pointerDrag(int modifiers)
        {   cursorMoved = true;
            shiftPressed = (modifiers&InputEvent.SHIFT_MASK) != 0;
            if (startPoint != null) return true;
            MolEditor ed = getEditor();
            if (draggedObject == null)
            {   PointedObject po = ed.getPointedObject();
                if (po != null && po instanceof MObjectPO)
                    draggedObject = ((MObjectPO)po).getMObject();
            }
            if (draggedObject != null)
            {   DPoint3 dpos = ed.getPointerPosDiff();
                CTransform3D T = new CTransform3D();
                T.setTranslation(dpos);
                draggedObject.transform(T, 1,ed.getPainter().getRTransformRef());
                return true;
            }
            return false;
        }

    public boolean pointerCopyDrag(int modifiers) { return true; }

    public boolean isTemporaryObjectPaintingNeeded()
        {   return startPoint != null;
        }

    /**
     * Repeats the snap of calcPointTo15DegreesLine on a local copy of the end point, using the
     * Shift state stored by the last pointer event, then paints a two-point line styled like the
     * template in the foreground colour.
     */
    public void paintTemporaryObject(Graphics2D g)
        {   MolEditor medit = getEditor();
            MolPainter painter = medit.getPainter();
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();

            PointedObject po = medit.getPointedObject();
            if (!shiftPressed && po==null)
            {   double dx = p1.x-p2.x, dy = p1.y-p2.y;
                double f = dx==0 && dy==0 ? 0 :   Math.atan2(dy, dx);
                double df = Math.PI/12;
                double phi = Math.round(f/df)*df;
                CTransform3D t = new CTransform3D();
                t.setRotation(0,0,1,phi-f);
                t.setRotationCenter(p1);
                CTransform3D t2 = painter.getInvRTransform();
                t2.mul(t);
                t2.mul(painter.getRTransformRef());
                t2.setRotationCenter(p1);
                t2.transform(p2);
            }
            CTransform3D t = painter.getTransformMatrix();
            MPolyline l = new MPolyline(new MPoint(p1), new MPoint(p2));
            if (polyline != null)
                polyline.copyProperties(l);
            MPolylinePainter mpp = new MPolylinePainter();
            mpp.paint(l, g, t, 0,
                painter.getColors().getForeground(), null, null);
        }

    protected MPoint getEndPoint()
        {   MolEditor medit = getEditor();
            return medit.getMPointerPos(false);
        }
    protected MPolyline createPolyline(MPolyline l, MPoint p)
        {   return new MPolyline(l, p);
        }

    protected MPolyline createLine(MPoint p1, MPoint p2)
        {   MPolyline l = new MPolyline(p1,p2);
            initLine(l);
            return l;
        }

    protected void initLine(MPolyline l)
        {   if (polyline != null)
                polyline.copyProperties(l);
        }

    /**
     * With RECT8_START clear any point is accepted; with it set only an MRectanglePoint is
     * accepted.
     */
    protected boolean isValidStartPoint(MPoint p)
        {   return (flags&RECT8_START)==0 || p instanceof MRectanglePoint;
        }

    protected boolean isValidEndPoint(MPoint p)
        {   return (flags&RECT8_END)==0 || p instanceof MRectanglePoint;
        }

    /**
     * Only a version byte and the flags are written; all transient drawing state starts empty
     * after reading.
     */
    private void writeObject(java.io.ObjectOutputStream oos)
        throws java.io.IOException
        {   oos.writeByte(0);
            oos.writeInt(flags);
        }

    private void readObject(java.io.ObjectInputStream ois)
        throws ClassNotFoundException, java.io.IOException
        {   int version = ois.readByte();
            if (version > 0)
                throw new java.io.IOException("Cannot deserialize sketcher "+
                    "object with future version ("+version+")");
            flags = ois.readInt();
            // The transient template reference is re-bound from getMObject().
            polyline = (MPolyline)getMObject();
        }

}
