/*
 * Implements the shared pointer handling of selection sketch modes in the molecule editor. A press
 * either starts a rubber-band selection, toggles or picks the pointed atom, bond, Sgroup or
 * graphical object, or copies the current selection into the editor's current fragment so it can
 * be moved or rotated. Drags then try, in order, to extend a text-box selection, move a data
 * Sgroup label, drag a reaction arrow end, move or rotate the current fragment, or grow the
 * selection shape held by SelectUtil. A release commits whichever of these ran, toggles selection
 * for a click that moved nothing, and chooses the history action. buttonDown must run before
 * pointerDrag and buttonUp, because it sets selectingText, polyline and the current fragment that
 * those calls read.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only how a rubber-band selection starts and whether one is running; every
 * other press, drag and release rule is shared here.
 */
public abstract class AbstractSelectSM extends SketchMode {
    private static final long serialVersionUID = -3234421161340066358L;
    //current selection tool
    protected SelectUtil selectUtil;

    /**
     * Set by buttonDown when the press lands on a character position of the focused text box, and
     * cleared by buttonUp. While it is set, drags move the text cursor with extension instead of
     * selecting structure.
     */
    protected boolean selectingText;
    //Reaction arrow dragging
    protected transient MPolyline polyline = null;
    /**
     * Resolved lazily from the pointed object on the first drag while polyline is set. It is
     * cleared by buttonUp only in the branch that reports it.
     */
    protected MObject draggedObject = null;

    public AbstractSelectSM(MolEditor e) {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    /**
     * Copy constructor: the copy gets a clone of so's SelectUtil rather than the same reference,
     * so rubber-band state is not shared between the two modes.
     */
    public AbstractSelectSM(AbstractSelectSM so) {
        super(so);
        this.selectUtil = (SelectUtil) so.selectUtil.clone();
    }

    protected abstract void beginSelection();
    protected abstract boolean isSelecting();

    @Override
    public boolean isSelector() {
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        // The branches below are tried in a fixed order and the first one that handles the drag
        // returns true. Text selection therefore wins over label moving, arrow dragging, fragment
        // moving and rubber-band selection.
        MolEditor med = getEditor();
        if (selectingText) {
            MTextBox t = med.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                // The second argument here is true and setCursorPos also gets true, so the cursor
                // is moved while the selection is extended. buttonDown uses false to place the
                // cursor first.
                int i = t.determinePosition(ptr, true);
                if (i >= 0) {
                    t.setCursorPos(i, true);
                    return true;
                }
            }
        }
        if (med.isDataSgroupLabelMoving() && med.moveDataSgroupLabel()) {
            return true;
        }
        // polyline is non-null only after buttonDownOnObject found a highlighted reaction arrow
        // for the pressed object, so this branch drags that arrow's ends.
        if (polyline != null) {
            if (draggedObject == null) {
                PointedObject po = med.getPointedObject();
                if (po != null && po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO) po).getMObject();
                }
            }
            // Mid-points are excluded, so dragging a reaction arrow's mid-point falls through to
            // the fragment move below.
            if (draggedObject != null && !(draggedObject instanceof MMidPoint)) {
                CTransform3D t = med.getPainter().getRTransformRef();
                MPoint[] aps = polyline.getPoints();
                DPoint3 o = null;
                int i = -1;
                // The end not being dragged stays fixed. o is its location and i is the index of
                // the end being dragged; i stays -1 when the dragged object is neither end.
                if (draggedObject.equals(aps[1])) {
                    o = aps[0].getLocation(t);
                    i = 1;
                } else if (draggedObject.equals(aps[0])) {
                    o = aps[1].getLocation(t);
                    i = 0;
                }
                // Without shift, the dragged end keeps its distance r from the fixed end, but its
                // direction is rounded to a multiple of PI/12. Example: dx=10, dy=3 gives
                // f=0.2915, f/df=1.113, which rounds to 1, so phi=0.2618 and r=10.44. The new
                // point is then o.x-10.08, o.y-2.70.
                if (o != null && !isShiftDown(modifiers) && i != -1) {
                    DPoint3 pa = med.getPointerPos();
                    double dx = o.x - pa.x;
                    double dy = o.y - pa.y;
                    // atan2 is skipped when the pointer sits exactly on the fixed end; the angle
                    // becomes 0 and r is 0, so the point collapses onto o.
                    double f = ((dx == 0.0) && (dy == 0.0)) ? 0.0
                            : Math.atan2(dy, dx);
                    double df = Math.PI / 12.0, phi = Math.round(f / df) * df;
                    double r = Math.hypot(dx, dy);
                    DPoint3 pm = new DPoint3(o.x - r * Math.cos(phi), o.y - r
                            * Math.sin(phi), o.z);
                    aps[i].setLocation(pm, t);
                    ((MPoint) draggedObject).setLocation(pm, t);
                } else {
                    // With shift held, or when the dragged object is not an end, the object is
                    // translated by the pointer's movement since the last event. The arrow's end
                    // points are then copied from the moved object, so the polyline follows it.
                    DPoint3 dpos = med.getPointerPosDiff();
                    CTransform3D T = new CTransform3D();
                    T.setTranslation(dpos);
                    draggedObject.transform(T, 1, t);
                    if (i > -1) {
                        aps[i].setLocation(((MPoint) draggedObject).getLocation(), t);
                    } else if (draggedObject instanceof MRArrow) {
                        DPoint3 p0 = draggedObject.getPoint(0).getLocation();
                        DPoint3 p1 = draggedObject.getPoint(1).getLocation();
                        aps[0].setLocation(p0, t);
                        aps[1].setLocation(p1, t);
                    }
                }
                // The edited point array is written back so the arrow takes the new end positions.
                polyline.setPoints(aps);
                return true;
            }
        }
        // The current fragment built by buttonDown is moved or rotated here. A rubber-band
        // selection is extended only when there is no such move.
        if (med.moveOrRotateCurfrag(false, modifiers)) {
            return true;
        } else if (isSelecting()) {
            boolean dirty = false;
            // Without shift, the first rubber-band drag over a non-empty selection calls edit(14)
            // and reports the drag as handled.
            if (!isShiftDown(modifiers) && !getEditor().getSelectionDocument().isEmpty()) {
                getEditor().edit(14);
                dirty = true;
            }
            // A non-short-circuit OR is used so selectUtil.doS() always runs, even when dirty is
            // already true.
            return dirty | selectUtil.doS();
        }
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDocument();
        // A press on the focused text box only places its cursor and returns 1, which skips all
        // structure handling. In persistent move mode this check is skipped.
        if (!getEditor().isMoveModePersistent()) {
            MTextBox t = med.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                int i = t.determinePosition(ptr, false);
                if (i >= 0) {
                    t.setCursorPos(i, false);
                    selectingText = true;
                    return 1;
                }
            }
        }
        Molecule mol = med.getMol();
        SelectionMolecule selmol = med.getSelectionMolecule();
        // All selection and current-fragment changes below run under the molecule lock. This
        // includes the double-click handling at the end.
        synchronized (mol.getLock()) {
            PointedObject po = med.getPointedObject();
            // Per-object handling runs when the editor cannot move or rotate the current fragment,
            // or when the pointed graphical object is internally selectable. Otherwise the whole
            // selection is taken for moving in the else branch. Persistent move mode always takes
            // the else branch.
            if (!getEditor().isMoveModePersistent() && (!med.canRotCurfrag && !med.canMovCurfrag ||
                    po != null && po instanceof MObjectPO && ((MObjectPO) po).getMObject().isInternalSelectable())) {
                if (po != null) {
                    if (po instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO) po).getAtom(), modifiers);
                    } else if (po instanceof BondPO) {
                        buttonDownOnBond(((BondPO) po).getBond(), modifiers);
                    } else if (po instanceof SgroupPO) {
                        buttonDownOnSgroup(((SgroupPO) po).getSgroup(), modifiers,
                                ((SgroupPO) po).isDataLabelPointed, dblClick && !getEditor().isInAtomSelectionMode());
                    } else if (po instanceof MObjectPO) {
                        buttonDownOnObject(((MObjectPO) po).getMObject(), modifiers);
                    }
                } else {
                    // A press on empty space starts a rubber-band selection unless the editor is
                    // in atom selection mode.
                    if (!med.isInAtomSelectionMode()) {
                        beginSelection();
                        med.setRotationAxisPoint(null);
                    }
                }
            } else {
                if (!getEditor().isMoveModePersistent()) {
                    // The mode value follows the flags: 2 when canRotCurfrag is set, 1 when only
                    // canMovCurfrag is set, otherwise 0.
                    med.setMoveMode((med.canRotCurfrag ? 2 : (med.canMovCurfrag ? 1 : 0)), false);
                }
                // The current fragment becomes a new selection document whose main graph is filled
                // from the selection molecule. Its bonds are regenerated first so the copy carries
                // them.
                selmol.regenBonds();
                med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
                MDocument cf = med.getCurfrag();
                selmol.clonelesscopy(cf.getMainMoleculeGraph());
                for (int i = 0; i < seldoc.getObjectCount(); i++) {
                    MObject o = seldoc.getObject(i);
                    // Chemical structure objects are skipped because their atoms already arrive
                    // through the selection molecule copy.
                    if (!(o instanceof MChemicalStruct)) {
                        cf.addObject(o);
                    }
                }
            }
            if (dblClick) {
                handleDoubleClick();
            }
        }
        return 0;
    }

    /**
     * Does nothing in atom selection mode; otherwise the fragment under the pointer is toggled.
     */
    protected void handleDoubleClick() {
        if (getEditor().isInAtomSelectionMode()) {
            return;
        }
        selectFragment();
    }

    /**
     * Edits/restores current selection with pointedobject
     */
    protected final void selectFragment() {
        // The hit test falls through in order: nearest atom, then the first atom of a pointed
        // Sgroup, then the first atom of the nearest bond, then a graphical object. Only the first
        // match is used.
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDocument();
        Molecule mol = med.getMol();
        synchronized (mol.getLock()) {
            SelectionMolecule selmol = med.getSelectionMolecule();
            DPoint3 ptr = med.getPointerPos();

            MolAtom a;

            // The hit radius is 1.54 times the editor's stick distance. The pointer is mapped
            // through the rotation transform so it is compared in the same space as the atom
            // coordinates.
            double sr = med.getStickdst() * 1.54;
            MolAtom[] potatoms = mol.getAtomArray();
            CTransform3D trot = med.getPainter().getRTransform();
            DPoint3 p = (DPoint3) ptr.clone();
            trot.transform(p);
            a = MolJoin.findNearAtom(potatoms, p.x, p.y, sr, true, trot);

            MObject pobj = null;

            boolean selectedPointingAtABond = false;
            MolBond pointedBond = null;

            // Used only when no atom is near the pointer and the pointed object is an Sgroup. An
            // Sgroup with no atoms still leaves a null here.
            if ((a == null) && (med.getPointedObject() instanceof SgroupPO)) {
                Sgroup sgroup = (Sgroup) med.getPointedObject().getContainedObject();
                if (sgroup.getAtomCount() > 0) {
                    a = sgroup.getAtom(0);
                }
            }

            if (a == null) {
                MolBond[] potbonds = mol.getBondArray();
                if ((pointedBond = MolJoin.findNearBond(potbonds, p.x, p.y,
                        sr, trot)) != null) {
                    a = pointedBond.getAtom1();
                    selectedPointingAtABond = (a != null);
                }
            }

            if (a == null) {
                double[] dist = new double[1];
                // The graphical-object search uses the untransformed pointer position, unlike the
                // atom and bond searches above.
                pobj = med.findObjectAt(ptr.x, ptr.y, dist);
            }

            // Any hit first cancels moving or rotating, clears the current fragment, deselects all
            // graphical objects and drops the rubber-band shapes. Only then is the fragment
            // toggled.
            if (a != null || pobj != null) {
                med.canMovCurfrag = false;
                med.canRotCurfrag = false;
                med.setMoveMode(0, false);
                med.clearCurfrag();
                seldoc.selectAllObjects(false);
                selectUtil.selPoly = null;
                selectUtil.selRect = null;

                if (a != null) {
                    MoleculeGraph frag = MolEditor.createSelectionMol(mol);
                    MoleculeGraph pmol = a.getParent();

                    // frag receives every atom connected to the pointed atom within its parent
                    // graph.
                    pmol.findFrag(pmol.indexOf(a), frag);

                    // if the pointed atom and another atom of the fragment
                    // are already selected, the fragment gets unselected,
                    // otherwise it is added to the selection
                    boolean hasSelected = false;
                    // When a bond was hit, that bond's own two atoms are ignored in the check.
                    // Example: fragment A-B-C, bond A-B pointed, selection {A,B}: no other atom is
                    // selected, so the whole fragment is fused in. With selection {A,B,C}, atom C
                    // counts, A is selected, and the fragment is unselected.
                    if (selectedPointingAtABond && pointedBond != null) {
                        int selAtom1 = selmol.indexOf(pointedBond.getAtom1());
                        int selAtom2 = selmol.indexOf(pointedBond.getAtom2());

                        for (int i = 0; i < frag.getAtomCount() && hasSelected == false; i++) {
                            int idx = selmol.indexOf(frag.getAtom(i));
                            hasSelected = idx >= 0 && idx != selAtom1 && idx != selAtom2;
                        }

                    } else {
                        for (int i = 0; i < frag.getAtomCount() && hasSelected == false; i++) {
                            hasSelected = (selmol.indexOf(frag.getAtom(i)) >= 0);
                        }
                    }
                    boolean isPointedAtomSelected = (selmol.indexOf(a) >= 0);

                    if (hasSelected && isPointedAtomSelected) {
                        for (int i = 0; i < frag.getAtomCount(); i++) {
                            med.unselectAtom(frag.getAtom(i));
                        }
                    }
                    else
                    {
                        selmol.fuse(frag);
                    }

                    // When the fragment lies in an Sgroup with brackets, the brackets are added to
                    // the selection document and marked selected.
                    Sgroup sg = med.findContainingSgroup(frag.getAtomArray());
                    if (sg != null && sg.getBracketCount() != 0) {
                        ArrayList<MBracket> brackets = sg.getBrackets();

                        for (int k = 0; k < brackets.size(); k++) {
                            seldoc.addObject(brackets.get(k));
                            brackets.get(k).setSelected(true);
                        }
                    }
                } else {
                    // graphical object
                    if (pobj != null) {
                        if (seldoc.contains(pobj) == false) {
                            seldoc.addObject(pobj);
                        }
                    }
                }

                // Applies the changed selection molecule and selection document to the editor.
                med.select();

            }
        }
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist) {
        // History recording is turned off while the release is processed and the previous setting
        // is restored before each return. The result is 1 when only a text cursor or the selection
        // was cleared, 2 when a change should become a history step, and 0 otherwise.
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();
        med.updateMolecule();
        boolean histEnabled = med.setHistorizeEnabled(false);
        doc.setDraggedObject(null);
        MTextBox t = med.getFocusedMTextBox();
        // Ends a text-box drag selection at the release position and returns 1 right away,
        // skipping all structure handling.
        if (!getEditor().isMoveModePersistent() && t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            if (i >= 0) {
                t.setCursorPos(i, true);
                selectingText = false;
                med.setHistorizeEnabled(histEnabled);
                return 1;
            }
        }
        int ret = 0;
        Object molLock = med.getMol().getLock();
        MoleculeGraph selmol = med.getSelectionDocument().getMainMoleculeGraph();
        // Ends a data Sgroup label move that buttonDownOnSgroup started.
        if (med.isDataSgroupLabelMoving()) {
            med.setDataSgroupLabelMoving(false);
            med.setDataSgroupObject(null);
            ret = 0;
        } else if (!getEditor().isMoveModePersistent() && med.getCurfrag().isEmpty() && isSelecting()) {
            ret = endSelection(modifiers);
        } else if (!med.isInAtomSelectionMode()) {
            if (med.curfragMoved) {
                synchronized (molLock) {
                    // A moved fragment is joined back into the molecule. When join returns a
                    // document, that document becomes the current fragment before the reaction is
                    // rebuilt.
                    MDocument scf = med.join(med.getCurfragJoin(), med.getCurfrag(), 9);
                    if (scf != null) {
                        med.setCurfrag(scf);
                    }
                    med.restoreNonReactionIfPossible();
                    med.rebuildReaction();
                    MDocument cf = med.getCurfrag();
                    MoleculeGraph mcf = cf.getMainMoleculeGraph();
                    // if the current selection (compared with the pointed object)
                    // contains the transformed selection
                    // then do not unselect
                    if (selmol.contains(mcf)) {
                        med.setPointedObject(null);
                        med.setPntbond(null);
                        int moveMode = med.getMoveMode();
                        if (moveMode == 3) {
                            if (!med.can3DRotateStructure()) {
                                med.setMoveMode(1, false);
                            } else {
                                med.setRotationAxisPoint();
                                med.setActualRotate3dPhiX_Y(false);
                            }
                        }
                    }
                    else {
                        // When the moved fragment is not inside the selection, a single atom or a
                        // single bond becomes the pointed object or bond; any other fragment
                        // clears the pointed atom.
                        if (mcf.isAtom()) {
                            MolAtom a = mcf.getAtom(0);
                            med.setPointedObject(new AtomPO(a));
                        } else {
                            med.setPointedObject(null);
                        }
                        med.setPntbond(mcf.isBond() ? mcf.getBond(0) : null);
                    }
                    med.dragged = false;
                    ret = 2;
                }
            } else if (getEditor().isMoveModePersistent()) {
                // In persistent move mode, a press released without dragging falls back to
                // click-toggle handling.
                if (!med.dragged) {
                    med.setMoveMode(0, false);
                    handleButtonRelease(modifiers);
                }
            } else if (draggedObject != null) {
                ret = 2;
                draggedObject = null;
            } else {
                handleButtonRelease(modifiers);
            }
            if (!getEditor().isMoveModePersistent()) {
                med.clearCurfrag();
            }
        }
        // Leaving atom selection mode also counts as a change worth recording.
        if (med.isInAtomSelectionMode() && med.canEndAtomSelectionMode()) {
            med.endAtomSelectionMode();
            ret = 2;
        }

        if (!getEditor().isMoveModePersistent()) {
            med.canMovCurfrag = false;
            med.canRotCurfrag = false;
            med.setMoveMode(0, false);
        }

        // The arrow being dragged is forgotten on every release, so a later drag needs a new press
        // on an arrow point.
        med.dragged = false;
        polyline = null;
        med.invokeSelectionChangedEvent();
        med.setHistorizeEnabled(histEnabled);
        // ret can only be 0, 1 or 2. For 2 a history step is recorded; for 0 the selection is only
        // noted for later history. For 1 history is recorded only when the editor flagged a
        // pending unselection, which is then cleared.
        if (doHist && ret == 2) {
            med.historize();
        } else if (doHist && ret != 1) {
            med.setLastSelectionToPrepareHistorizing();
        } else if (doHist && med.getHistorizeUnSelection()) {
            med.historize();
            med.setHistorizeUnSelection(false);
        }
        if (ret == 1) {
            med.clearIndexesToRot();
        }
        return ret;
    }

    /**
     * Handles button release when the current fragment was not moved:
     * toggles the selection of its atoms and graphical objects.
     *
     * @param modifiers state of modifier keys
     */
    protected void handleButtonRelease(int modifiers) {
        // The current fragment holds what buttonDown picked for the click, and the editor's
        // selection is updated once at the end.
        MolEditor med = getEditor();
        Object molLock = med.getMol().getLock();
        MDocument seldoc = med.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        synchronized (molLock) {
            MDocument cf = med.getCurfrag();
            for (int i = 0; i < cf.getObjectCount(); i++) {
                MObject o = (MObject) cf.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mm = (MChemicalStruct) o;
                    MoleculeGraph m = mm.getMoleculeGraph();
                    int na = m.getAtomCount();

                    // A structure whose graph is wholly inside the selection is deselected atom by
                    // atom unless shift is held. Otherwise its atoms are added, and an empty
                    // structure is left alone.
                    if (selmol.contains(m) && !isShiftDown(modifiers)) {
                        for (int j = 0; j < na; j++) {
                            MolAtom a = m.getAtom(j);
                            selmol.removeAtom(a);
                        }
                    } else if (na != 0) {
                        for (int j = 0; j < na; j++) {
                            MolEditor.selectAtom(m.getAtom(j), selmol);
                        }
                        unselectSubSelection();
                    }
                } else if (seldoc.contains(o) == false) {
                    // add/move graphical object to selection
                    seldoc.addObject(o);
                } else {
                    // remove the object from selection
                    seldoc.removeObject(o);
                    o.setSelected(false);
                }
            }
            med.select();
        }// end sync
    }

    /**
     * Finishes the selector rectangle or polygon.
     *
     * @param modifiers state of modifier keys
     * @return 1 if the previous selection was cleared, 0 otherwise
     */
    protected int endSelection(int modifiers) {
        // The selection shape is always closed first. Without a drag and without shift, outside
        // atom selection mode, edit(14) is then called.
        selectUtil.endS();
        if (!getEditor().isDragged() && !isShiftDown(modifiers) && !getEditor().isInAtomSelectionMode()) {
            getEditor().edit(14);
            return 1;
        }
        return 0;
    }

    /**
     * Tests bit 1 of the modifier mask. Values such as 17 used below include this bit on top of
     * 16.
     */
    private boolean isShiftDown(int modifiers) {
        return (modifiers & 1) != 0;
    }

    @Override
    public boolean containedObjectEquals(SketchMode o) {
        // Any two instances of the same concrete class compare equal regardless of their selection
        // state.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    @Override
    public boolean pointerMove(int modifiers) {
        return false;
    }

    /**
     * reset, paintTemps1, prepareMolPaint and getSelectUtil all hand off to the SelectUtil that
     * holds the rubber-band state.
     */
    @Override
    public void reset() {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    @Override
    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    @Override
    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    @Override
    public int modkeyChange(int mod) {
        // The editor's stored modifiers are the previous state, compared with the new mask mod.
        // The checks run in order and return 1 at the first one that acts, so the rule for
        // releasing shift with bit 0x10 set takes precedence over the 3D rotation rules.
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();

        // shift released while the button is held down
        if ((mod & 1) == 0 &&
                ((oldmod & 1) != 0) &&
                ((mod & 0x10) != 0)) {
            med.rotateCurrentMoleculeTo15DegreesLine();
            return 1;
        }

        // In mode 3, pressing shift turns on the X/Y rotation flag and releasing it turns the flag
        // off.
        if ((mod & 1) != 0 &&
                (oldmod & 1) == 0) {
            if (med.getMoveMode() == 3) {
                med.setActualRotate3dPhiX_Y(true);
                return 1;
            }
        }

        // shift was released
        if ((mod & 1) == 0 &&
                ((oldmod & 1) != 0)) {
            if (med.getMoveMode() == 3) {
                med.setActualRotate3dPhiX_Y(false);
                return 1;
            }
        }
        return 0;

    }

    /**
     * Only a version byte of 0 and selectUtil are written. This class's other fields, including
     * draggedObject and selectingText, are not written and so come back with their default values
     * after reading.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois)
           throws ClassNotFoundException, IOException {
        // A version byte above 0 is rejected so the stream is not misread with a layout this code
        // does not know.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException(
                "Cannot deserialize sketcher object with future version (" +
                version + ")");
        }
        selectUtil = (SelectUtil) ois.readObject();
    }

    /**
     * wasSelected is read before any change. 17 toggles the atom within the selection; 16 clears
     * the selection and puts the atom alone into a new current fragment for moving. Any other
     * modifier value does nothing outside atom selection mode.
     */
    protected void buttonDownOnAtom(MolAtom a, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected = a.isSelected();
        if (med.isInAtomSelectionMode()) {
            med.addToAtomSelection(a);
        } else if (modifiers == 17) {
            // toggle the selection of the pointed atom
            if (wasSelected) {
                med.unselectAtom(a);
            } else {
                MolEditor.selectAtom(a, med.getSelectionMolecule());
                unselectSubSelection();
            }
            med.clearCurfrag();
        } else if (modifiers == 16) {
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectAtom(a, mcf);
            unselectSubSelection();
        }
    }

    protected void buttonDownOnBond(MolBond b, int modifiers) {
        MolEditor med = getEditor();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // A bond counts as selected only when both of its atoms are. With 17 both atoms are then
        // unselected; otherwise both are added.
        boolean wasSelected = a1.isSelected() && a2.isSelected();
        if (med.isInAtomSelectionMode()) {
            med.addToAtomSelection(a1, a2);
        } else if (modifiers == 17) {
            if (wasSelected) {
                med.unselectAtom(a1);
                med.unselectAtom(a2);
            } else {
                MolEditor.selectAtom(a1, med.getSelectionMolecule());
                MolEditor.selectAtom(a2, med.getSelectionMolecule());
                unselectSubSelection();
            }
            med.clearCurfrag();
        } else if (modifiers == 16) {
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectAtom(a1, mcf);
            MolEditor.selectAtom(a2, mcf);
            unselectSubSelection();
        }

    }

    protected void buttonDownOnSgroup(Sgroup sg, int modifiers,
                                      boolean isDataLabelPointed, boolean dblClick) {
        MolEditor med = getEditor();
        // The flag starts true and is ANDed over all atoms, so an Sgroup without atoms counts as
        // selected and the unselect loop has nothing to do.
        boolean wasSelected = true;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            wasSelected &= sg.getAtom(i).isSelected();
        }
        if (modifiers == 17) {
            if (wasSelected) {
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    MolAtom a = sg.getAtom(i);
                    med.unselectAtom(a);
                }
            } else {
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    MolAtom a = sg.getAtom(i);
                    MolEditor.selectAtom(a, med.getSelectionMolecule());
                    unselectSubSelection();
                }
            }
            med.clearCurfrag();
        } else if (isDataLabelPointed
                && (modifiers == 18 || dblClick)) {
            // current Sgroup is always a DataSgroup at this point
            DataSgroup dsg = (DataSgroup) sg;
            // Only for field type 4 is the Sgroup's data string passed to NetUtil.openURL; other
            // data labels are left unchanged.
            if (dsg.getFieldType() == 4) {
                NetUtil.openURL(dsg.getData());
            }
        } else if (modifiers == 16) {
            // if data sgroup is pointed, and data label detachment is turned on then do not select atoms of sgroup
            // label movement will be done instead of selection type movement;
            if (isDataLabelPointed) {
                // current Sgroup is always a DataSgroup at this point
                DataSgroup dsg = (DataSgroup) sg;
                // A detached data label is moved on its own: the selection is cleared and the
                // editor records the label move, which pointerDrag and buttonUp then act on.
                if (dsg.isDataDetached()) {
                    med.unselect();
                    med.setDataSgroupLabelMoving(true);
                    med.setDataSgroupObject(dsg);
                    return;
                }
            }

            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom a = sg.getAtom(i);
                MolEditor.selectAtom(a, mcf);
                unselectSubSelection();
            }
            // Bonds of the new current fragment are regenerated after all Sgroup atoms are added
            // to it.
            mcf.regenBonds();
        }
    }

    protected void buttonDownOnObject(MObject o, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected = o.isSelected();
        MDocument seldoc = med.getSelectionDocument();
        if (modifiers == 17) {
            if (wasSelected) {
                seldoc.removeObject(o);
                o.setSelected(false);
            } else {
                boolean contains = false;
                // The loop runs backwards so removeObject(i) does not shift entries that are still
                // to be visited. Children of o are dropped, and contains becomes true when o or an
                // object it belongs to is already selected, in which case o is not added again.
                for (int i = seldoc.getObjectCount(); --i >= 0; ) {
                    MObject oo = seldoc.getObject(i);
                    if (oo.isChildOf(o)) {
                        seldoc.removeObject(i);
                    } else if (o == oo || o.isChildOf(oo)) {
                        contains = true;
                    }
                }
                if (!contains) {
                    seldoc.addObject(o);
                    unselectSubSelection();
                }
            }
            med.updateFocus();
            med.clearCurfrag();
            // For a point other than a reaction arrow mid-point, each highlighted reaction arrow
            // becomes polyline. A new current fragment holding the point is created for it, so
            // with several highlighted arrows the last one wins.
            if (o instanceof MPoint && !med.isReactionArrowMidPoint(o)) {
                MDocument doc = med.getDocument();
                List<MObject> objs = doc.getAllObjects();
                List<MObject> hobjs = new ArrayList<>();
                for (int i = 0, n = objs.size(); i < n; i++) {
                    if (doc.isHighlighted(objs.get(i))) {
                        hobjs.add(objs.get(i));
                    }
                }
                for (int i = 0, n = hobjs.size(); i < n; i++) {
                    if (hobjs.get(i) instanceof MRArrow) {
                        polyline = (MRArrow) hobjs.get(i);
                        med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
                        med.getCurfrag().addObject(o);
                        doc.setDraggedObject(o);
                    }
                }
            }
        } else if (modifiers == 16) {
            PointedObject po = med.getPointedObject();
            MObject mo = med.getTheSelectedMObject();
            // The selection is kept only when the pointed object belongs to the single selected
            // graphical object; any other press clears it first.
            if (po == null || mo == null || !(po instanceof MObjectPO) || !((MObjectPO) po).getMObject().isChildOf(mo)) {
                med.unselect();
            }
            // Reaction arrow mid-points are not prepared for dragging here. For other objects, the
            // last highlighted reaction arrow becomes polyline so pointerDrag can move its ends.
            if (!med.isReactionArrowMidPoint(o)) {
                med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
                med.getCurfrag().addObject(o);
                MDocument doc = med.getDocument();
                doc.setDraggedObject(o);
                List<MObject> objs = doc.getAllObjects();
                List<MObject> hobjs = new ArrayList<>();
                for (int i = 0, n = objs.size(); i < n; i++) {
                    if (doc.isHighlighted(objs.get(i))) {
                        hobjs.add(objs.get(i));
                    }
                }
                for (int i = 0, n = hobjs.size(); i < n; i++) {
                    if (hobjs.get(i) instanceof MRArrow) {
                        polyline = (MRArrow) hobjs.get(i);
                    }
                }
            }
        }
    }

    /**
     * Clears the object that contains the selection in both the document and the selection
     * document. It runs after each selection addition above.
     */
    private void unselectSubSelection() {
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDocument().setObjectContainingSelection(null);
    }

}
