package beldetia.marvin.sketch;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * an editor class that represents a data structure
 */
public class MolEditor implements Serializable, StereoConstants {

    private MDocument document;

    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

	boolean dragged;

    private int modifiers;

    private double ptrX;
    private double ptrY;
    private double ptrZ;

    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;

    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi;

    /**
     * object feeded into the canvas during analogue sketching
     */
    private MDocument curfrag;

	public MoleculeGraph flyingBondMol;

    /**
     * true if the structure to be inserted, pasted or dropped can be rotated
     */
    boolean canRotCurfrag;

    /**
     * true if the structure to be inserted, pasted or dropped can be moved
     */
    boolean canMovCurfrag;

    private DPoint3 rotO = new DPoint3();

    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;

    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private int rotate3direction;

    private int indexToRot = -1;
    private int pointIndexToRot = -1;

    Molecule atomBranchPiece;

    /**
     * if a mobile selection exists, this is a reference to it
     */
    private Molecule piece;

    /**
     * sketching mode is handled here
     */
	private SketchMode sketchMode;

	/**
     * true while bonds or chains are being drawn
     */
	public boolean bondrawMode;

    MolAtom jointAtom = null;

    private MolJoin curfragJoin = null;
    private int rotMethod = 0;

    private int moveMode = 0;
    private boolean persistentMoveMode = false;

    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1;

    private int rotation3DMode = -1;


    //------------------------------------------------------------------------------------------------
    // getMolSelection + support methods
    //-------------------------------------------------------------------------------------------------

    /**
     * Returns the structures selected: atoms and bonds selected + Sgroups containing only selected atoms
     * @return            selected atoms grouped into a molecule
     */
    public Molecule getMolSelection() {
        if (getSelectionDoc().isEmpty()) {
            return new Molecule();
        }
        Molecule mol = getMol();

        // Extra objects are taken out before the molecule is processed and put back at the end,
        // after the reaction arrow is deselected.
        List<MObject> extraObjects = removeExtraObjects(getSelectionDoc(), mol);


        Molecule s = mol.cloneMolecule();
        removeUnselectedSgroup(s);

        MoleculeGraph us = s.getGraphUnion();


        //...removing unselected atoms...
        for (int i = us.getAtomCount() - 1; 0 <= i; --i) {
            MolAtom a = us.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                // Counting down means removing atom i does not shift the atoms still to be
                // visited.
                s.removeAtom(a);
            }
        }

        //..removing empty components in RxnMolecules and converting to Molecule if arrow is not selected...
        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;

        if (s instanceof RgMolecule) {
            rgmol = (RgMolecule) s;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }

        } else if (s instanceof RxnMolecule) {
            rxmol = (RxnMolecule) s;
        }

        if (rxmol != null) {
            rxmol.removeEmptyComponents();

            //converting a single-step reaction to molecule - if the arrow is not selected
            if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null &&
                !rxmol.getReactionArrow(false).isSelected()) {
                Molecule m = new Molecule();
                Molecule mm = rxmol.simplifyToMolecule();
                mm.clonelesscopy(m);
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    s = m;
                }
            }

            //converting a more-than-one-step reaction to molecule
            else if (!rxmol.isSingleStepReaction()) {
                Molecule m = rxmol.simplifyToMolecule();
                if (s instanceof RgMolecule) {
                    rgmol = (RgMolecule) s;
                    if (rgmol.getRoot() instanceof RxnMolecule) {
                        rgmol.setRoot(m);
                    }
                } else if (s instanceof RxnMolecule) {
                    s = m;
                }
            } else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null &&
                       rxmol.getReactionArrow(false).isSelected()) {
                rxmol.getReactionArrow(false).setSelected(false);
            }
        }

        MDocument sdoc = new MDocument(getSelectionDoc());

        ColorSetUtil.copySets(sdoc, document);

        sdoc.setMainMoleculeGraph(s);


        for (int i = 0; i < sdoc.getObjectCount(); i++) {
            sdoc.getObject(i).setSelected(false);
        }

        deselectReactionArrow(mol, extraObjects);
        addExtraObjects(getSelectionDoc(), extraObjects);
        return s;
    }


    /**
     * Removes unselected s-groups
     * @param molecule                  the molecule to clean up
     */
    private void removeUnselectedSgroup(Molecule molecule) {

        if (molecule instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) molecule;
            Molecule m = rgmol.getRoot();
            removeSgroups(m);
            IteratorFactory.RgComponentIterator rci = new IteratorFactory(molecule).createRgComponentIterator();
            while(rci.hasNext()) {
                removeSgroups(rci.next());
            }
        } else {
            removeSgroups(molecule);
        }
    }


    /**
     * Removes sgroup if not selected (if not every atom is selected), except types 1 and 0
     * @param m                 molecule which contains sgroups
     */
    private void removeSgroups(Molecule m) {
        // Counting down keeps the remaining indices valid when an Sgroup is ungrouped. Types 0 and
        // 1 are kept even when only partly selected.
        for(int i = m.getSgroupCount() - 1; i>=0; i--) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType()!= 1 && sg.getType()!= 0) {
                if(!isSelectedSgroup(sg)){
                    m.ungroupSgroup(sg,0);
                }
            }
        }
    }


    /**
     * Returns true if sgroup is selected (every atom is selected)
     * @param sg                s-group which contain a molecule
     * @return                  if every atom selected return true
     */
    private boolean isSelectedSgroup(Sgroup sg) {
        // An Sgroup with no atoms counts as selected. For a multicenter Sgroup the central atom
        // must be selected as well.
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            if (!a.isSelected()) {
                return false;
            }
        }
        if (sg instanceof MulticenterSgroup) {
            MolAtom center = ((MulticenterSgroup) sg).getCentralAtom();
            if (center != null) {
                return center.isSelected();
            }
        }
        return true;
    }

    //========================================    end of getMolSelection() and its methods   =================================



    public MSelectionDocument getSelectionDocument() {
        return getSelectionDoc();
    }

    /**
     * Returns true when all objects and all atoms in document are selected
     * @return          true if all selected
     */
    public boolean isAllSelected() {
        MDocument doc = document;
        MDocument sel = getSelectionDoc();
        // Only the object counts and the atom counts are compared, not which atoms are selected.
        if (doc.getConnectedObjectCount() == sel.getObjectCount()) {

            //...molecule equality check...
            MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return (m.getAtomCount() == sm.getAtomCount());
        }
        return false;
    }

    /**
     * Sets a fragment or other object that is ready to put in.
     * The previous one is cleared.
     * @param doc            object ready cotaining for the object
     */
    public void setCurfrag(MDocument doc) {
        // curfrag must already be set: the previous document is cleared after being replaced, and
        // setting the same document again leaves it untouched.
        MDocument old = curfrag;
        if (old != doc) {
            curfrag = doc;
            old.clear();
        }
    }


    /**
     * Returns the object to be put in if any.
     * @return            document or null
     */
    public MDocument getCurfrag() {
        return curfrag;
    }
    
    
    /**
     * Returns the join atom information on a cloned 'curfrag' Molecule
     * @return            the join atom information on a cloned 'curfrag' Molecule
     */
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }
    
    /**
     * Sets the join atom information on a cloned 'curfrag' Molecule
     * @param j  the join atom information on a cloned 'curfrag' Molecule
     */
    public void setCurfragJoin(MolJoin j) {
        curfragJoin = j;
    }


    /**
     * Returns the current move mode
     * @return        current move mode
     */
    public int getMoveMode() {
        return moveMode;
    }


    /**
     * Sets the appropriate move mode
     * @param mode          the move mode
     * @param persistent    persistent transformation
     */
    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        persistentMoveMode = persistent;
        rotMethod = 0;
        if (mode == 3) {

            // adjusting the rotation centre for the selection
            if(getStructureJoinAtoms(getSelectionDocument()).size() == 2) {
                setRotationAxisPoint();
            }
            // initalize rotation in 3D
            setActualRotate3dPhiX_Y(false);
            setRotate3direction(0);
        }
        // Leaving to mode 0 always resets the 3D rotation mode to -1 and clears
        // persistentMoveMode, overriding the persistent argument stored above.
        if(mode == 0) {
            set3DRotationMode(-1, false);
        }
    }

    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }

    /**
     * Orientation transformation .
     * @return          Orientation Transformation type
     */
    public int get3DRotationMode() {
        return rotation3DMode;
    }

    /**
     * Sets  Move Mode and adjusts rotation centre
     * @param rot3dMode     rotation centre
     * @param b             persistent
     */
    public void set3DRotationMode(int rot3dMode, boolean b) {
        rotation3DMode = rot3dMode;
        persistentMoveMode = b;

        switch(rot3dMode) {
            case -1:
                // An axis point set explicitly (isAxisSet) survives the reset.
                if(!isAxisSet) {
                    rotAxisPoint = null;
                }
                break;
            case 0:
                // if selected only one atom turn move mode and adjust rotO on it
                List<MolAtom> jal = getStructureJoinAtoms(getSelectionDoc());

                int na = jal.size();
                if(na == 1) {
                    setAtomSelectionMode(2);
                    SelectionMolecule selmol = getSelectionMolecule();
                    MolAtom a = jal.get(0);
                    selectAtom(a, selmol);
                    rotO = a.getLocation();
                    // setMoveMode(0, ...) calls set3DRotationMode(-1, false), so after this branch
                    // rotation3DMode is -1 and persistentMoveMode is false, not the values set at
                    // the top.
                    setMoveMode(0, false);
                    rotAxisPoint = null;
                } else if(na == 0) {
                    setAtomSelectionMode(2);
                    setMoveMode(0, false);
                    rotAxisPoint = null;
                } else if(na == 2) {
                    rotO = jal.get(0).getLocation();
                    rotAxisPoint = jal.get(1).getLocation();
                    setActualRotate3dPhiX_Y(false);
                }
                break;
            case 1:
                rotAxisPoint = null;
                rotate3dPhiY = 0;
                rotate3dPhiX = 1;
                rotate3direction = 1;
                break;
            case 2:
                rotAxisPoint = null;
                rotate3dPhiY = 1;
                rotate3dPhiX = 0;
                rotate3direction = -1;
                break;
            case 3:
                // This assigns moveMode directly and skips the side effects of setMoveMode.
                moveMode = 2;
                break;
            case 4:
                // if only one join atom, adjust rotO on it
                jal = getStructureJoinAtoms(getSelectionDoc());

                if(jal.size() == 1) {
                    rotO= jal.get(0).getLocation();
                }
                rotAxisPoint = null;
                break;
            case 5:
                setActualRotate3dPhiX_Y(false);
                // The axis is marked unset only after the rotation angles have been reset.
                isAxisSet = false;
                break;
        }
    }


    /**
     * Returns the main molecule graph of the selection document.
     * @return selected atoms
     */
    public SelectionMolecule getSelectionMolecule() {
       return (SelectionMolecule)getSelectionMoleculeGraph();
    }


    private MoleculeGraph getSelectionMoleculeGraph() {
        return getSelectionDoc().getMainMoleculeGraph();
    }


    /**
     * Returns the set of atoms in molecule, could be all or selected
     * @return all or selected atoms in molecule
     */
    public Set<MolAtom> getSetOfAllOrSelectedAtoms() {
        Set<MolAtom> set = new HashSet<MolAtom>();
        MoleculeGraph m = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();
        for (int i = 0; i < m.getAtomCount(); i++) {
            set.add(m.getAtom(i));
        }
        return set;
    }


    /**
     * Returns {xmin, ymin, zmin, xmax, ymax, zmax} in molecule coordinates.
     * Returned array is null for empty display.
     */
    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            // Emptiness is checked under the molecule's lock, together with the bounds
            // calculation.
            if (getDocument().isEmpty()) {
                return null;
            }
            double[] borders = getPainter().preCalcBounds(mol);
            return borders;
        }
    }
    
    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }

    private synchronized double[] getCachedMolBounds() {
        if (cachedMolBounds != null && getMol() != null && getMol().getGrinvCC() == cachedMolBoundsInvCC) {
            // The cache is valid only while the molecule's grinvCC is unchanged, and a clone is
            // returned so callers cannot alter the cached array.
            return (double [])cachedMolBounds.clone();
        } else {
            return null;
        }
    }

    private synchronized void setCachedMolBounds(long invCC, double [] bounds) {
        cachedMolBoundsInvCC = invCC;
        // The argument is cloned for the same reason. Null is stored for an empty document, so an
        // empty document recomputes its bounds on every call.
        cachedMolBounds = bounds == null ? null : (double [])bounds.clone();
    }


    /**
     * This is the union of pixel-cover rectangles of all molecule objects in the document.
     */
    public Rectangle calcMolBoundingRectangle() {

        double [] borders = getCachedMolBounds();
        if (borders == null) { 
            borders = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), borders);
        }
        if (borders == null) {
            // An empty document gives an empty rectangle at the origin, never null.
            return new Rectangle(0, 0, 0, 0);
        }

        Point corner = getCorner();
        DPoint3 p1 = new DPoint3(borders[0], borders[1], borders[2]);
        DPoint3 p2 = new DPoint3(borders[3], borders[4], borders[5]);
        getPainter().calcGP(p1); //converting to screen coords
        getPainter().calcGP(p2);

        // Worked example: with p1.x = 10.4, p2.x = 50.6 and corner.x = 5, xmin = round(15.4) = 15
        // and width = round(40.2) = 40.
        int xmin = (int) Math.round(p1.x + corner.x);
        int width = (int) Math.round(p2.x - p1.x);
        int ymin = (int) Math.round(p1.y + corner.y);
        int height = (int) Math.round(p2.y - p1.y);

        return new Rectangle(xmin, ymin, width, height);
    }


    /**
     * Returns the rotation centre (an atom or a point) and, unless the document
     * has a single point, the root mean square distance of the points from it.
     */
    private Object[] calcRotGeom(MDocument doc) {
        double x = 0;
        double y = 0;
        double z = 0;
        MolAtom aa = null;
        // n counts atoms plus non-structure objects for the average; n2 counts atoms plus the
        // points of the other objects for the RMS distance.
        int nrotc = 0;

        //... usually it is either a single atom or a molecule...

        int n = 0;
        int n2 = 0;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); j++) {
                    MolAtom a = u.getAtom(j);
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                    for (int k = a.getBondCount() - 1; 0 <= k; --k) {
                        if (!u.contains(a.getLigand(k))) {
                            aa = a;
                            ++nrotc;
                            // Setting k to 0 ends the bond loop, so each atom counts at most once
                            // toward nrotc.
                            k = 0;
                        }
                    }
                    ++n;
                    ++n2;
                }
            } else {
                DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                x += p.x;
                y += p.y;
                z += p.z;
                ++n;
                n2 += o.getPointCount();
            }
        }
        // A document with no atoms and no objects has no rotation centre.
        if (n == 0) {
             return null;
        }
        x /= n;
        y /= n;
        z /= n;
        Object[] g = new Object[n2 == 1 ? 1 : 2];
        // If exactly one atom has a bond leading outside the document's structures, the rotation
        // centre is that atom, not the average position.
        if (nrotc == 1 && aa != null) {
            x = aa.getX();
            y = aa.getY();
            z = aa.getZ();
            g[0] = aa;
        } else {
            g[0] = new DPoint3(x, y, z);
        }

        double x2 = 0;
        double y2 = 0;
        double z2 = 0;

        //... this works regardless of 2D or 3D ...

        CTransform3D trot = getPainter().getRTransformRef();
        CTransform3D tinvrot = getPainter().getInvRTransformRef();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                // Points are read in rotated coordinates and transformed back, so the distances
                // are in molecule coordinates whether the structure is 2D or 3D.
                DPoint3 p = o.getPoint(j).getLocation(trot);
                tinvrot.transform(p);
                double dx = p.x - x;
                double dy = p.y - y;
                double dz = p.z - z;
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }
        }
        if (n2 != 1) {
            // Worked example: points (0,0,0) and (2,0,0) give the centre (1,0,0) and the RMS
            // distance sqrt((1 + 1) / 2) = 1.
            g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
        }
        return g;
    }


    DPoint3 getScreenFromMolPos(DPoint3 p) {
        // The point is transformed in place; the returned point is the argument itself.
        getPainter().getRTransformRef().transform(p);
        return p;
    }


    public boolean isEmpty() {
        // The document is empty only if it also has no unconnected objects.
        return document.isEmpty() &&
            document.getObjectCount() == document.getConnectedObjectCount();
    }


    /**
     * true if there is an active selection or moving object in the document.
     */
    public boolean hasSelection() {
        return !getSelectionDoc().isEmpty();
    }

    public double getAtomSize() {
        return atomSize;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        DPoint3 p = getScreenPointerPos();
        getPainter().getInvRTransformRef().transform(p);
        return p;
    }

    /**
     * Screen coordinates of the current pointer position.
     */
    public DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }


    /**
     * Returns the position of the pointer at the previous pointerchange
     */
    public DPoint3 getPrevPointerPos() {
        DPoint3 p = getPrevScreenPointerPos();
        getPainter().getInvRTransformRef().transform(p);
        return p;
    }

    /**
     * Screen coordinates of the previous pointer position.
     */
    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    /**
     * Returns the difference between the current and previous pointer position
     *  after a pointer move/drag.
     */
    public DPoint3 getPointerPosDiff() {
        DPoint3 p = getPointerPos();
        DPoint3 q = getPrevPointerPos();
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    /**
     * Difference between the current and previous pointer position's
     * angle from the rotation centre.
     */
    public double getPointerAngleDiff() {
        DPoint3 o = new DPoint3(rotO);
        getPainter().getRTransformRef().transform(o);
        // The result is not normalised and lies in (-2*PI, 2*PI); when the pointer crosses the
        // negative x axis around the centre, it jumps by about 2*PI.
        return Math.atan2(ptrY - o.y, ptrX - o.x) - Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
    }

    public double getAngleDiffTo15Degrees() {

        //1. centre
        DPoint3 o = new DPoint3(rotO);

        //2. calculate the argument vector atom

        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        // Returns 0 unless curfrag has at least two atoms, contains jointAtom, and the clone of
        // the joint atom has a bond.
        if(cmg != null && cmg.getAtomCount() > 1 && cmg.contains(jointAtom)) {
            MolAtom cja = cmg.findAtomClone(jointAtom);
            MolBond cb = cja != null && cja.getBondCount() > 0 ? cja.getBond(0) : null;
            if(cb != null) {
                DPoint3 pc = cb.getOtherAtom(cja).getLocation();
                double beta = pc.angle2D(o.x, o.y);

                // IEEEremainder by 15 degrees (PI/12) lies in [-7.5, 7.5] degrees, so the negated
                // value is the turn that aligns the bond onto the nearest 15-degree step. For
                // example, beta = 20 degrees gives a remainder of 5 degrees and a result of -5
                // degrees.
                return (-1.0)*Math.IEEEremainder(beta, Math.PI/12);

            }
        }
        return 0.0;
    }

    /**
     * Difference between the current and previous pointer position's
     * angle from the rotation centre rounded to closest 15 degrees.
     */
    public double getPointerAngleDiffBy15Degrees(boolean nojoin) {
        DPoint3 pa = getScreenPointerPos();

        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        DPoint3 pc;
        if(nojoin && !cmg.isEmpty()) {
            // When nojoin is set, the rotated reference point is the atom at indexToRot, or the
            // point pointIndexToRot of the object at indexToRot when the graph is empty. A missing
            // atom falls back to the origin.
            MolAtom ca = curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            pc = ca != null ? ca.getLocation() : new DPoint3(0,0,0);
        } else if(nojoin) {
            MObject mo = curfrag.getObject(indexToRot);
            pc = mo.getPointRef(pointIndexToRot, getPainter().getRTransform()).getLocation();
        } else {
            pc = curfrag.calcCenter();
        }

        // rotO is converted to screen coordinates in place so both angles are measured on screen,
        // then converted back below; nothing may read rotO between the two transforms.
        getPainter().getRTransformRef().transform(pc);
        getPainter().getRTransformRef().transform(rotO);
        double alpha = pa.angle2D(rotO.x, rotO.y);
        double beta = pc.angle2D(rotO.x, rotO.y);

        double df = Math.PI/12;
        getPainter().getInvRTransformRef().transform(rotO);
        // The angle difference is snapped to whole 15-degree steps. For example, 0.3 rad / 0.2618
        // = 1.146, which rounds to 1 and gives 0.2618 rad.
        return Math.round((alpha - beta)/df) * df;
    }


    /**
     * Sets the pointer position given in molecule coordinates.
     */
    public boolean setPointerPos(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
    }


    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        return setScreenPointerPos0(x, y, z);
    }

    /**
     * Updates the current/prev pointer location, calling initAtNewPos(), too.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        // ptrHist holds x,y pairs with the newest pair at index 0; each call shifts the history
        // back by one pair and drops the oldest, while ptrHistLen grows up to ptrHist.length / 2.
        // Being transient, ptrHist must be allocated again after deserialization before this runs.
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        if (ptrHistLen < ptrHist.length / 2) {
            ++ptrHistLen;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;

        int i;
        // ptrPhi is taken from the newest history point lying more than one screen unit away
        // (squared distance above 1), so jitter of a single pixel does not change the direction.
        for (i = 1; i < ptrHistLen; ++i) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            double r = dx * dx + dy * dy;
            if (r > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // No history point was far enough, so the oldest point is used instead; if either offset
        // is zero, ptrPhi keeps its previous value.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double px = ptrHist[2 * ptrHistLen - 2] - ptrX;
            double py = ptrHist[2 * ptrHistLen - 1] - ptrY;
            if (px != 0 && py != 0) {
                ptrPhi = Math.atan2(py, px);
            }
        }

        boolean initAtNewPos;
        // initAtNewPos runs under the main molecule graph's lock.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            initAtNewPos = initAtNewPos();
        }
        return initAtNewPos;
    }


    /**
     * same as setScreenPointerPos0 but works with molecule coords
     */
    public boolean setPointerPos0(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
    }


    /**
     * called after the pointer location changed - during drag, or after a click.
     */
    private boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainter().getRTransformRef();

        // The join is rebuilt on every pointer change, and it is null while curfrag is empty. Both
        // stick and merge distances are scaled by the same factor.
        curfragJoin = curfrag.isEmpty() ?
            null : new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, trot);

        if (piece == null) { // no active selection
            return pntAB(true);
        } else { // active selection

            MoleculeSM.moveTo(getPointerPos(), piece);

            // While a selection is being moved, the pending fragment can be neither moved nor
            // rotated.
            canMovCurfrag = false;
            canRotCurfrag = false;

            if (bondrawMode) {
                if (piece != null &&
                    (piece.isBond() || ChainSM.isChain(piece) || (atomBranchPiece != null && atomBranchPiece.isAtom()))) {

                    //if the selection is a bond we change the bond type
                    if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0) {
                        // The selected bond's type is copied to both the flying bond and curfrag's
                        // first bond; true is returned only when the type actually changed.
                        int t = piece.getBond(0).getType();
                        MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                        if (b.getType() != t) {
                            flyingBondMol.getBond(0).setType(t);
                            b.setType(t);
                            return true;
                        }
                    }
                } else {
                    // A selection that is neither a bond, a chain nor an atom branch ends bond
                    // drawing and discards the pending fragment.
                    clearCurfrag();
                    bondrawMode = false;
                }
            }
            return false;
        }
    }

    /**
     * calling one of the pointerX methods
     */
    public synchronized int command(int cmd, int mod) {
        return command0(cmd, mod);
    }

    /**
     * Dispatches a pointer or modifier key command.
     * non-private methods here shall not be synchronized
     */
    private int command0(int cmd, int mod) {
        // An unknown command returns -1.
        int ret = -1;
        switch (cmd) {

            case 1: { // pointer moved
                ret = pointerMove0(mod);
                break;
            }

            case 2: { // pointer dragged
                ret = pointerDrag0(mod);
                break;
            }

            case 3: { // pointer entered
                ret = pointerEnterExit0(true);
                break;
            }

            case 4: { // pointer exited
                ret = pointerEnterExit0(false);
                break;
            }

            case 5: { // button down
                ret = buttonDown0(false, mod);
                break;
            }

            case 6: { // double click
                ret = buttonDown0(true, mod);
                break;
            }

            case 7: { // button up
                ret = sketchMode.buttonUp(mod, true);
                // dragged is reset only after the sketch mode has handled the release.
                dragged = false;
                break;
            }

            case 8: { // modifier key change
                ret = sketchMode.modkeyChange(mod);
                // The field is updated after modkeyChange, so the sketch mode still sees the
                // previous modifiers in it.
                modifiers = mod;
                break;
            }
        }
        return ret;
    }

    /**
     * To be invoked when the pointer is moved into the Drawable area
     * this is a terminal method.
     * @return    1 if the sketch mode's pointerMove returned true, 0 otherwise
     */
    private int pointerMove0(int mod) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return sketchMode.pointerMove(mod) ? 1 : 0;
        }
    }
    
    

}
