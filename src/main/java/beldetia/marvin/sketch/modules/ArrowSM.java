/*
 * Supplies the sketch modules that draw plain, two-headed, atom-assigner and reaction arrows, and
 * that map atoms by dragging between them. The abstract base only builds on LineSM and makes
 * clone() go through cloneArrowSM, so each nested module copies itself with its own copy
 * constructor. Each module sets up a template polyline (head and tail sizes, flags, reaction
 * type), and LineSM's mouse handling draws new lines from it. Reaction and its subclasses add
 * handling for button down, drag and up: they record a start atom for mapping or take over the
 * existing reaction arrow, snap directions to 15-degree steps unless shift is held, and on release
 * set the arrow type or atom map numbers. History recording is suspended during those edits and
 * done once at the end.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MAssignerPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.paint.internal.graphics.MRArrowPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Sketch modules for drawing arrows: plain, two-headed, atom assigner,
 * reaction and manual atom mapping arrows. Unless the shift key is held,
 * the direction of a reaction arrow snaps to fixed angle steps.
 */
public abstract class ArrowSM extends LineSM {

    private static final long serialVersionUID = 8529842567778601689L;

    /**
     *  Regular arrow setup.
     */
    public static class Regular extends ArrowSM {
        /**
         * Delegates to the int constructor with 0, so init runs exactly once.
         */
        public Regular() {
            this(0);
        }

        public Regular(final String opt) {
            super(opt);
            init();
        }

        public Regular(final int f) {
            super(f);
            init();
        }

        /**
         * The copy constructor does not rerun init, so the head size is only what super(sm) brings
         * over.
         */
        public Regular(final Regular sm) {
            super(sm);
        }

        public ArrowSM cloneArrowSM() {
            return new Regular(this);
        }

        /**
         * Sets the head size on the template returned by getPolyline: width 0.5 and length 0.8.
         * The tail is left as the base class set it.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD, 0.5);
            l.setArrowLength(MPolyline.HEAD, 0.8);
        }
    }

    /**
     * Class to edit the arrows assigning the one atom to another.
     */
    public static class AtomAssigner extends ArrowSM  {

        /**
         * @param editor a MolEditor instance.
         */
        public AtomAssigner(final MolEditor editor) {
            // initSketchMode must come first so that getEditor works in later calls. The MAssigner
            // assigned on the next line is then replaced by the configured one that init creates.
            initSketchMode(editor);
            polyline = new MAssigner();
            init();
        }

        /** Copy constructor. */
        public AtomAssigner(final AtomAssigner sm) {
            super(sm);
            // The copy gets a new MAssigner with no head sizes set, because init is not called
            // here.
            polyline = new MAssigner();
        }

        /**
         * Reacts to left mouse button down event.
         *
         * @param   dbclick    TRUE on double click,FALSE otherwise.
         * @param   modifiers  Selection mask (shift/alt/right button).
         *
         * @return  the event code, 0 if no atom is pointed.
         */
        public int buttonDown(boolean dbclick, int modifiers) {
            // Arrows may only start on an atom. Elsewhere super.buttonDown is skipped entirely and
            // 0 is returned, so no drag begins.
            PointedObject po = getEditor().getPointedObject();
            int ret = (po instanceof AtomPO) ? super.buttonDown(dbclick, modifiers) : 0;
            return ret;
        }

        /** Makes "deep clone" of module.  */
        public ArrowSM cloneArrowSM() {
            return new AtomAssigner(this);
        }

        /**
         * Paints a throwaway MAssigner between the start point and the current end point. It is
         * never added to the document. Order -1 keeps it apart from the 1 to 3 that addObject
         * gives to stored assigners.
         */
        public void paintTemporaryObject(Graphics2D g) {
            MolEditor medit = getEditor();
            MolPainter painter = medit.getPainter();
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            CTransform3D t = painter.getTransformMatrix();
            MAssigner l = new MAssigner(new MPoint(p1), new MPoint(p2));
            l.setOrder(-1);
            if (polyline != null) {
                polyline.copyProperties(l);
            }
            MAssignerPainter mpp = new MAssignerPainter();
            mpp.paint(l, g, t, 0, painter.getColors().getForeground(), null, null);
        }

        private void init() {
            MAssigner l = new MAssigner();
            l.setArrowWidth(MPolyline.HEAD, 0.3);
            l.setArrowLength(MPolyline.HEAD, 0.5);
            polyline = l;
        }

        /**
         * Creates new polyline.
         *
         * @param p1    First point of the new polyline.
         * @param p2    Second point of the new polyline.
         *
         * @return The newly created polyline.
         */
        protected MPolyline createLine(MPoint p1, MPoint p2) {
            // Unlike the base module, this builds an MAssigner so that addObject below sees an
            // assigner. initLine is applied before the line is returned.
            MAssigner l = new MAssigner(p1, p2);
            initLine(l);
            return l;
        }

        /**
         * Adds the polyline to the document if it is an allowed assigner.
         *
         * @param l The polyline to add.
         * @return false if the assigner was added, true otherwise.
         */
        protected boolean addObject(MPolyline l) {
            // Note the inverted result: false means the assigner was stored and true means it was
            // rejected. With two assigners already in the document the count is 2, which passes
            // the limit. If isAllowedAssigner agrees, the new one gets order 3 and is added. A
            // fourth attempt finds 3 and is refused before the atoms are checked.
            MolEditor medit = getEditor();
            MDocument doc = (MDocument) medit.getDocument();
            if (l instanceof MAssigner) {
                MAssigner assigner = (MAssigner) l;
                MolAtom[] atoms = assigner.getAssignedAtoms();
                int assigners = getAssignerNumber(doc);
                if (atoms == null || atoms.length != 2
                    || assigners >= 3
                    || !isAllowedAssigner(assigners, atoms))
                    return true;
                assigners++;
                assigner.setOrder(assigners);
                doc.addObject(assigner);
                return false;
            }
            return true;
        }

        /**
         * Validates the atom pair according to how many assigners exist. A count above 2 fails,
         * though addObject already rejects that case. For counts 1 or 2, getAssignments fills
         * fromMol and toMol with the existing assignment sides. The new pair fails if either atom
         * already appears in any earlier pair, in either position. Otherwise the end atom (index
         * 1) must lie in fromMol and the start atom (index 0) in toMol. For count 0, see the next
         * branch.
         */
        private boolean isAllowedAssigner(final int assigners, MolAtom[] assignerAtoms) {
            if (assigners > 2) {
                return false;
            } else if (assigners > 0) {
                SelectionMolecule fromMol = new SelectionMolecule();
                SelectionMolecule toMol = new SelectionMolecule();
                Vector<MolAtom[]> atomList = getEditor().getAssignments(fromMol, toMol, false);
                for (int i = 0; i < atomList.size(); i++) {
                    if ((atomList.get(i))[0] == assignerAtoms[1]
                        || (atomList.get(i))[1] == assignerAtoms[0]
                        || (atomList.get(i))[1] == assignerAtoms[1]
                        || (atomList.get(i))[0] == assignerAtoms[0]) {
                        return false;
                        }
                }
                return fromMol.contains(assignerAtoms[1])
                    && toMol.contains(assignerAtoms[0]);
            } else if (assigners == 0) {
                // First assigner: both atoms must share a parent graph. Neither atom may lie in
                // the fragment that findFrag(…, 1, …) collects from the other atom, so the pair
                // spans two separate pieces of one molecule.
                SelectionMolecule fromMol = new SelectionMolecule();
                SelectionMolecule toMol = new SelectionMolecule();
                MoleculeGraph molecule0 = assignerAtoms[0].getParent(); 
                MoleculeGraph molecule1 = assignerAtoms[1].getParent(); 
                molecule0.findFrag(molecule0.indexOf(assignerAtoms[0]), 1, fromMol);
                molecule1.findFrag(molecule1.indexOf(assignerAtoms[1]), 1, toMol);
                return (molecule0 == molecule1)
                    && !toMol.contains(assignerAtoms[0])
                    && !fromMol.contains(assignerAtoms[1]);
            } else {
                // Reached only for negative counts, and always yields false.
                return assigners < 0 || assigners >= 3 ? false : true;
            }
        }

        /**
         * Returns the number of assigner arrows which are present in the document.
         */
        private int getAssignerNumber(MDocument doc) {
            // A linear scan over every object in the document on each call. Only MAssigner
            // instances are counted, and the count is what limits the total to three.
            int n = 0;
            Iterator<MObject> iterator = doc.getAllObjects().iterator();
            while (iterator.hasNext()) {
                MObject object = iterator.next();
                if (object instanceof beldetia.struc.graphics.MAssigner) {
                    n += 1;
                }
            }
            return n;
        }
    }; // class AtomAssigner


    /**
     *  Two headed arrow setup.
     */
    public static class TwoHeaded extends ArrowSM {
        /**
         * Delegates to the int constructor with 0, so init runs once.
         */
        public TwoHeaded() {
            this(0);
        }

        public TwoHeaded(final String opt) {
            super(opt);
            init();
        }

        public TwoHeaded(final int f) {
            super(f);
            init();
        }

        public TwoHeaded(final TwoHeaded sm) {
            super(sm);
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeaded(this);
        }

        /**
         * Gives head and tail the same 0.5 width and 0.8 length, so both ends look alike. The tail
         * also gets ARROW_BACK_FLAG.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD, 0.5);
            l.setArrowLength(MPolyline.HEAD, 0.8);
            l.setArrowWidth(MPolyline.TAIL, 0.5);
            l.setArrowLength(MPolyline.TAIL, 0.8);
            l.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
        }
    }

    /**
     * Draws the reaction arrow, or maps atoms when the drag starts on an atom. A gesture is one
     * buttonDown, then drags, then buttonUp, and the transient fields carry state between these
     * calls.
     */
    public static class Reaction extends ArrowSM {
        /**
         * Start location saved when createLine runs. It is used for painting when startPoint is
         * null, and for finding the arrow among multistep reactions in buttonUp.
         */
        protected transient DPoint3 itsStart = null;
        /**
         * Atom under the pointer at buttonDown. While it is non-null the gesture maps atoms
         * instead of drawing an arrow. buttonUp clears it after every release.
         */
        protected transient MolAtom beginMap = null;
        /**
         * Index of the reaction arrow type that buttonUp applies. Subclasses set it to 0 to 3 in
         * init.
         */
        private transient int arrowType = 0;
        
        /**
         * An end point is accepted over empty space, or over anything at all during an
         * atom-mapping drag.
         */
        protected boolean isValidEndPoint(MPoint p) {
            MolEditor med = getEditor();
            PointedObject po = med.getPointedObject();
            return ((po == null) ||  (beginMap != null));
        }

        /**
         * A drag may start over empty space, or on an atom when no mapping is already in progress.
         */
        protected boolean isValidStartPoint(MPoint p) {
            MolEditor med = getEditor();
            PointedObject po = med.getPointedObject();
            boolean isValid = (po == null);
            if(!isValid && po != null) {
                isValid = (po.getContainedObject() instanceof MolAtom)
                    &&(beginMap == null);
            }
            return isValid;
        }

        public boolean isTemporaryObjectPaintingNeeded() {
            return (startPoint != null);
        }

        /**
         * Paints the preview of the arrow being drawn, falling back to itsStart when startPoint is
         * already gone.
         */
        public void paintTemporaryObject(Graphics2D g) {
            MolEditor medit = getEditor();
            MolPainter painter = medit.getPainter();
            DPoint3 p1 = (startPoint == null ? itsStart : startPoint.getLocation());
            DPoint3 p2 = getEndPoint().getLocation();
            CTransform3D t = painter.getTransformMatrix();
            PointedObject po = medit.getPointedObject();
            // Direction snapping applies only to free drawing: shift up, no mapping, nothing under
            // the pointer. Example: if the angle f from the end to the start is 0.5 rad, f/df is
            // about 1.91, which rounds to 2, so phi is 0.5236. The end point is then rotated by
            // phi−f, about +0.024 rad, around p1.
            if(!shiftPressed && beginMap == null && po == null) {
                double dx = (p1.x - p2.x);
                double dy = (p1.y - p2.y);
                // Guards against a zero-length arrow, for which no angle exists; such an arrow is
                // treated as angle 0.
                double f = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
                // Snap step in radians, equal to 15 degrees.
                double df = 0.2617993877991494;
                double phi = Math.round(f/df)*df;
                // The rotation is set about the z axis at p1 and combined with the painter's
                // inverse rotation and rotation transforms. p2 is then rotated in place, which
                // changes the local copy used for painting.
                CTransform3D tr = new CTransform3D();
                tr.setRotation(0.0,0.0,1.0, phi-f);
                tr.setRotationCenter(p1);
                CTransform3D t2 = getEditor().getPainter().getInvRTransform();
                t2.mul(tr);
                t2.mul(getEditor().getPainter().getRTransformRef());
                t2.setRotationCenter(p1);
                t2.transform(p2);
            }
            
            // Picks the painter that matches the template's class. buttonDown may replace the
            // template with the document's reaction arrow, which is then copied here.
            if(polyline instanceof MRArrow) {
                MRArrow l = new MRArrow(new MPoint(p1), new MPoint(p2));
                ((MRArrow) polyline).copyProperties(l);
                MRArrowPainter ap = new MRArrowPainter();
                ap.paint(l, g, t, 0, painter.getColors().getForeground(), null, null);
            }
            else {
                MPolyline l = new MPolyline(new MPoint(p1), new MPoint(p2));
                polyline.copyProperties(l);
                MPolylinePainter mpp = new MPolylinePainter();
                mpp.paint(l, g, t, 0, painter.getColors().getForeground(), null, null);
            }
        }

        /**
         * initSketchMode runs before init because init reads the template through getPolyline.
         */
        public Reaction(final MolEditor editor) {
            initSketchMode(editor);
            init();
        }

        /**
         * Head width 0.3 and length 0.5. The type is reset to 0 only when the template is an
         * MRArrow.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD, 0.3);
            l.setArrowLength(MPolyline.HEAD, 0.5);
            // by default, create a normal reaction arrow
            if(l instanceof MRArrow) {
                ((MRArrow)l).setType(0);
            }
        }

        public Reaction() {
            this(0);
            polyline = new MRArrow();
        }

        /**
         * The MRArrow must be assigned before init, or init would set up the template left by the
         * base constructor.
         */
        public Reaction(final int f) {
            super(f);
            polyline = new MRArrow();
            init();
        }

        public Reaction(final String opt) {
            super(opt);
            polyline = new MRArrow();
            init();
        }

        /**
         * Copies arrowType from sm into the field only. The new MRArrow template keeps its own
         * default type.
         */
        public Reaction(final Reaction sm) {
            super(sm);
            polyline = new MRArrow();
            setType(sm.getType());
        }

        public ArrowSM cloneArrowSM() {
            return new Reaction(this);
        }

        /**
         * Returns null during atom mapping, so no line is created. For a reaction document (using
         * the root of an RgMolecule), no new arrow is returned either. Instead the existing
         * reaction arrow, or null, is passed to endArrowDrawing together with the saved start and
         * the pointer position. Only outside reactions is a new typed MRArrow built, reported to
         * the editor and returned. itsStart keeps its old value when getStartPoint is null.
         */
        protected MPolyline createLine(MPoint p1, MPoint p2) {
            MRArrow l = null;
            if(beginMap == null) {
                MolEditor me = getEditor();
                MPoint sp = getStartPoint();
                MoleculeGraph molg = me.getMol();
                if(molg instanceof RgMolecule) {
                    molg = ((RgMolecule)molg).getRoot();
                }
                if(molg instanceof RxnMolecule) {
                    l = ((RxnMolecule)molg).getItsArrow();
                    if(sp != null) {
                        itsStart = sp.getLocation();
                    }
                    if (l!=null) {
                        me.endArrowDrawing(l, itsStart, me.getScreenPointerPos());
                        l = null;
                    } else {
                        me.endArrowDrawing(null, itsStart, me.getScreenPointerPos());
                    }
                }
                else {
                    l = new MRArrow(p1, p2);
                    l.setType(getType());
                    initLine(l);
                    if(sp != null) {
                        itsStart = sp.getLocation();
                    }
                    me.endArrowDrawing(l, itsStart, me.getScreenPointerPos());
                }
            }
            return l;
        }

        /**
         * History recording is turned off around super.buttonUp and the edits below. The saved
         * state is restored, and historize is called once only when retval > 0, so one gesture
         * gives at most one undo step.
         */
        public int buttonUp(int modifiers, boolean doHist) {
            MolEditor med = getEditor();
            boolean histEnabled = med.setHistorizeEnabled(false);
            int retval = super.buttonUp(modifiers, doHist);
            PointedObject po = med.getPointedObject();
            if(retval > 0) {
                if (beginMap==null) {
                    Molecule molg = med.getMol();
                    if(molg instanceof RgMolecule) {
                        molg = ((RgMolecule)molg).getRoot();
                    }
                    if(molg instanceof RxnMolecule) {
                        // if single step reaction, it is simple
                        RxnMolecule rxmol = (RxnMolecule)molg;
                        // With a single step there is one arrow, so its type is set directly.
                        if (rxmol.isSingleStepReaction()) {
                            rxmol.setReactionArrowType(arrowType);
                        } else {    // multistep reaction
                        // A multistep reaction keeps one arrow per sub-reaction. The key arrow is
                        // the one whose first point's location equals itsStart and whose second
                        // MPoint equals getEndPoint(). If none matches, no type is changed.
                        Map<MRArrow, RxnMolecule> msl = rxmol.getMSLogic();
                        // we search the proper key in the map
                        MPolyline keyArrow = null;
                        Iterator<MRArrow> rxn_arrows = msl.keySet().iterator();
                        // we compare the start and end point of all arrows in the
                        // map.
                        while (rxn_arrows.hasNext() && keyArrow==null) {
                            MPolyline arrow = (beldetia.struc.graphics.MPolyline)rxn_arrows.next();
                            MPoint[] aPoints = arrow.getPoints();
                            if (aPoints[0].getLocation().equals(itsStart) &&
                                aPoints[1].equals(getEndPoint())) {
                                keyArrow = arrow;
                            }
                        }
                        if (keyArrow!=null) {
                            rxmol = (RxnMolecule)msl.get(keyArrow);
                            rxmol.setReactionArrowType(arrowType);
                        }
                        }     
                    }
                    // Any successful arrow gesture reports 2, whatever super.buttonUp returned.
                    retval = 2;
                }
                else { 
                    // Mapping finishes only on an atom. Both atoms get the start atom's map
                    // number, or a free one when it has none. Example: a start atom with map 0 and
                    // findFreeAtomMap returning 5 gives both atoms 5; a start atom with map 3
                    // makes the end atom 3 as well.
                    if(po instanceof AtomPO) {
                        int aaMap = beginMap.getAtomMap();
                        if(aaMap==0) {
                            aaMap = med.findFreeAtomMap();
                        }
                        beginMap.setAtomMap(aaMap);
                        MolAtom ea = (MolAtom)((AtomPO)po).getContainedObject();
                        ea.setAtomMap(aaMap);
                    }
                    else {
                        retval = 0;
                    }
                }
            }
            med.setHistorizeEnabled(histEnabled);
            if(retval > 0) {
                med.historize();
            }
            // Cleared on every release so that the next gesture starts in drawing mode.
            beginMap = null;
            return retval;
        }

        /**
         * Runs super first. With a persistent move mode, 0 is returned even though super has run.
         * The rest runs only when the current fragment is empty, under the molecule lock.
         */
        public int buttonDown(boolean dbclick, int modifiers) {
            int ret = super.buttonDown(dbclick, modifiers);
            MolEditor medit = getEditor();
            if (medit.isMoveModePersistent()) {
                return 0;
            }
            Molecule mol = medit.getMol();
            medit.setMoveMode(0, false);
            if (medit.getCurfrag().isEmpty()) {
                synchronized (mol.getLock()) {
                    medit.edit(14);
                    // Records shift here so that the preview and drag snapping can read it before
                    // any drag event.
                    shiftPressed = (modifiers & MouseEvent.SHIFT_MASK) != 0;
                    PointedObject po = medit.getPointedObject();
                    if(po != null && po instanceof AtomPO) {
                        beginMap = ((AtomPO)po).getAtom();
                    }
                    else {
                        // Not on an atom: the document's existing reaction arrow becomes the
                        // template itself, so pointerDrag moves its points directly. Clicking
                        // straight on that arrow changes its type to this module's, and history is
                        // recorded only if the type actually changed.
                        RxnMolecule rmol = RxnMolecule.getReaction(mol);
                        if(rmol != null && rmol.getReactionArrow(false) != null) {
                            MObject arrow = rmol.getReactionArrow(false);
                            polyline = (MPolyline) arrow;
                            if(po != null && arrow == (MObject)po.getContainedObject()) {
                                boolean changed = (rmol.getReactionArrowType() != getType());
                                rmol.setReactionArrowType(getType());
                                if(changed) {
                                    medit.historize();
                                }
                            }
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Updates only the field. Subclass init methods set the template MRArrow's type
         * separately.
         */
        public void setType(int arrowIndex) {
            arrowType = arrowIndex;
        }
        
        public int getType() {
            return arrowType;
        }
        

        /**
         * Reacts to left mouse button drag event.
         *
         * @param   modifiers  Selection mask (shift/alt/right button).
         *
         * @return  TRUE if the event is handled by the module.
         */
        public boolean pointerDrag(int modifiers) {
            // Once a start point exists, LineSM draws a new arrow and this method only claims the
            // event. Otherwise it edits an existing object: the MObject under the pointer is taken
            // on the first drag and kept afterwards. Midpoints are ignored. The method returns
            // true only when the template has at least two points.
            cursorMoved = true;
            shiftPressed = (modifiers & MouseEvent.SHIFT_MASK) != 0;
            if(startPoint != null) {
                return true;
            }
            MolEditor ed = getEditor();
            PointedObject po = ed.getPointedObject();
            if(     (draggedObject == null) &&
                    po != null &&
                    po instanceof MObjectPO) {
                        draggedObject = ((MObjectPO) po).getMObject();
                    }
                    if((draggedObject != null) &&
                            !(draggedObject instanceof MMidPoint)) {
                                DPoint3 dpos = ed.getPointerPosDiff();
                                CTransform3D T = new CTransform3D();
                                CTransform3D t = ed.getPainter().getRTransformRef();
                                MPoint[] aps = polyline != null ? polyline.getPoints() : null;
                                DPoint3 o = null;
                                int i = -1;
                                if((aps != null) && (aps.length > 1)) {
                                    // i records which end was grabbed, and o is the opposite end
                                    // in transformed coordinates, which acts as the pivot.
                                    if(draggedObject.equals(aps[1])) {
                                        o = aps[0].getLocation(t);
                                        i = 1;
                                    }
                                    else if(draggedObject.equals(aps[0])) {
                                        o = aps[1].getLocation(t);
                                        i = 0;
                                    }
                                    // Snapping needs a grabbed end, because o stays null when i is
                                    // -1. The pointer is rotated about o to the nearest 15-degree
                                    // step, using the same scheme as in paintTemporaryObject.
                                    if (!shiftPressed && i!=-1) {
                                        DPoint3 pa = ed.getPointerPos();
                                        double dx = (o.x - pa.x);
                                        double dy = (o.y - pa.y);
                                        double f = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
                                        double df = 0.2617993877991494;
                                        double phi = Math.round(f/df)*df;
                                        CTransform3D tr = new CTransform3D();
                                        tr.setRotation(0.0,0.0,1.0, phi-f);
                                        tr.setRotationCenter(o);
                                        CTransform3D t2 = getEditor().getPainter().getInvRTransform();
                                        t2.mul(tr);
                                        t2.mul(ed.getPainter().getRTransformRef());
                                        t2.setRotationCenter(o);
                                        t2.transform(pa);
                                        aps[i].setLocation(pa, t);
                                        ((MPoint)draggedObject).setLocation(pa, t);
                                    }
                                    else {
                                        // With shift, or when the whole arrow is dragged, the
                                        // object moves by the pointer delta without snapping.
                                        T.setTranslation(dpos);
                                        draggedObject.transform(T, 1, t);
                                        if (i>-1) {
                                            aps[i].setLocation(((MPoint)(draggedObject)).getLocation(),t);
                                        }    
                                        else if(draggedObject instanceof MRArrow) {
                                            DPoint3 p0 = ((MRArrow) draggedObject).getPoint(0).getLocation();
                                            DPoint3 p1 = ((MRArrow) draggedObject).getPoint(1).getLocation();
                                            aps[0].setLocation(p0, t);
                                            aps[1].setLocation(p1, t);
                                        }
                                    }
                                    // Writes the edited points back so the template takes the new
                                    // geometry.
                                    polyline.setPoints(aps);
                                    return true;
                                }
                            }
                            return false;
        }
    }; // class Reaction

    /**
     * Reaction arrow with type index 0 in both the field and the template. The no-argument
     * constructor calls super() implicitly.
     */
    public static class RegularReaction extends Reaction {
        public RegularReaction() {
            init();
        }

        public RegularReaction(final int f) {
            super(f);
            init();
        }

        public RegularReaction(final MolEditor editor) {
            super(editor);
            init();
        }

        /**
         * The type comes from Reaction's copy constructor, and init is not rerun.
         */
        public RegularReaction(final Reaction sm) {
            super(sm);
        }

        public RegularReaction(final String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(0);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(0);
            }
        }
        
        public ArrowSM cloneArrowSM() {
            return new RegularReaction(this);
        }
    }
    
    /**
     * Type index 1, set in both the field and the template by init.
     */
    public static class TwoHeadedReaction extends Reaction {
        public TwoHeadedReaction() {
            init();
        }

        public TwoHeadedReaction(final int f) {
            super(f);
            init();
        }

        public TwoHeadedReaction(final MolEditor editor) {
            super(editor);
            init();
        }

        public TwoHeadedReaction(final Reaction sm) {
            super(sm);
        }

        public TwoHeadedReaction(final String opt) {
            super(opt);
            init();
        }
        
        private void init() {
            setType(1);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(1);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeadedReaction(this);
        }
    }

    /**
     * Type index 2, set in both the field and the template by init.
     */
    public static class DoubleReaction extends Reaction {
        public DoubleReaction() {
            init();
        }

        public DoubleReaction(final int f) {
            super(f);
            init();
        }

        public DoubleReaction(final MolEditor editor) {
            super(editor);
            init();
        }

        public DoubleReaction(final Reaction sm) {
            super(sm);
        }

        public DoubleReaction(final String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(2);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(2);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new DoubleReaction(this);
        }
    }

    /**
     * Type index 3, set in both the field and the template by init.
     */
    public static class TwoHeadedDoubleReaction extends Reaction {
        public TwoHeadedDoubleReaction() {
            init();
        }

        public TwoHeadedDoubleReaction(final int f) {
            super(f);
            init();
        }

        public TwoHeadedDoubleReaction(final MolEditor editor) {
            super(editor);
            init();
        }

        public TwoHeadedDoubleReaction(final Reaction sm) {
            super(sm);
        }

        public TwoHeadedDoubleReaction(final String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(3);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(3);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeadedDoubleReaction(this);
        }
    }

    /**
     * Only maps atoms: its buttonUp never calls super, so no arrow is added. buttonDown, inherited
     * from Reaction, still decides whether a mapping starts.
     */
    public static class ManualMap extends Reaction {
        public ManualMap() {
            init();
        }

        public ManualMap(final int f) {
            super(f);
            init();
        }

        public ManualMap(final MolEditor editor) {
            super(editor);
            init();
        }

        public ManualMap(final Reaction sm) {
            super(sm);
        }

        public ManualMap(final String opt) {
            super(opt);
            init();
        }
        
        private void init() {
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(0);
            }
        }
        
        public ArrowSM cloneArrowSM() {
            return new ManualMap(this);
        }
        
        /**
         * The preview appears only while a mapping drag is active. It is a plain MRArrow that
         * takes no template properties.
         */
        public void paintTemporaryObject(Graphics2D g) {
            MolPainter painter = getEditor().getPainter();
            DPoint3 p1 = (startPoint == null ? itsStart : startPoint.getLocation());
            DPoint3 p2 = getEndPoint().getLocation();
            CTransform3D t = painter.getTransformMatrix();
            if (beginMap!=null) {
                MRArrow l = new MRArrow(new MPoint(p1), new MPoint(p2));
                MRArrowPainter ap = new MRArrowPainter();
                ap.paint(l, g, t, 0, painter.getColors().getForeground(), null, null);
            }
        }
        
        /**
         * Release on an atom after a start atom: both atoms share the start atom's map, or a free
         * one. This returns 2 and records one history step. Any other release returns 0. The start
         * point is reset so that no line is left pending.
         */
        public int buttonUp(int modifiers, boolean doHist) {
            MolEditor med = getEditor();
            boolean histEnabled = med.setHistorizeEnabled(false);
            int ret = 0;
            PointedObject po = med.getPointedObject();
            if(po instanceof AtomPO && beginMap != null) {
                int aaMap = beginMap.getAtomMap();
                if(aaMap == 0) {
                    aaMap = med.findFreeAtomMap();
                }
                beginMap.setAtomMap(aaMap);
                MolAtom ea = (MolAtom)((AtomPO) po).getContainedObject();                
                ea.setAtomMap(aaMap);
                ret = 2;
            }
            med.setHistorizeEnabled(histEnabled);
            if (ret > 0) {
                med.historize();
            }
            beginMap = null;
            setStartPoint(null);
            return ret;
        }
    }

    /**
     * Delegates with 0 to the int constructor.
     */
    public ArrowSM() {
        this(0);
    }

    public ArrowSM(final String opt) {
        super(opt);
    }

    public ArrowSM(final int f) {
        super(f);
    }

    public ArrowSM(final ArrowSM sm) {
        super(sm);
    }

    /** Makes deep clone of module. */
    public abstract ArrowSM cloneArrowSM();
    /**
     * Final, so every clone goes through the subclass's cloneArrowSM and its copy constructor
     * instead of Object.clone.
     */
    public final Object clone() {
        return cloneArrowSM();
    }

    /**
     * ArrowSM declares no instance fields, so its serialized part is just this version byte.
     * Superclass and subclass fields are handled by their own class levels.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // Version
    }

    /**
     * Accepts version 0 and below. A stream with a higher version, for example 1, fails with
     * IOException instead of being misread.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
    }

}
