package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    public transient Sgroup[] pntSgroups;

    // 0: auto, 1: move, 2: rotate, 3: 3D rotate
    private int moveMode = 0;
    // 0: using mouse, 1: around the geometric center
    private int rotMethod = 0;

    private MDocument document;
    boolean mouseInside;

    boolean dragged;

    private double ptrX;
    private double ptrY;

    private double prevPtrX;
    private double prevPtrY;

    private transient CTransform3D transformMatrix;

    private MDocument curfrag;

    public MoleculeGraph flyingBondMol;

    boolean curfragMoved;

    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;

    private double rotateZPhi;
    private double rotatePhi = 0;

    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx;
    private double rotate3dy;
    private int rotate3direction;

    private int indexToRot = -1;
    private int pointIndexToRot = -1;

    private Molecule piece;
    private Molecule showMolecule;
    private SketchMode sketchMode;

	MolAtom jointAtom = null;
	private int rotation3DMode = -1;
	
    boolean moveOrRotateCurfrag(boolean preferRotation, int mod) {
        if (!curfrag.isEmpty()) {
            DPoint3 dptr = getPointerPosDiff();
            // No pointer movement means no transform is applied; false reports that nothing
            // changed.
            if (dptr.x == 0 && dptr.y == 0) {
                return false;
            }
            CTransform3D t = transformMatrix;
            t.setIdentity();

            if (moveMode == 2) {
                prepareToRotateCurfrag(t, mod);

                // Sandwiches the screen-space rotation between the inverse and forward view
                // transforms so that it acts in molecule coordinates about rotO.
                CTransform3D t2 = getPainter().getInvRTransform();

                t2.mul(t);
                t2.mul(getPainter().getRTransformRef());
                t2.setRotationCenter(rotO);
                t = t2;
            } else if (moveMode == 3) {
                prepare3DRotateCurfrag(t, mod);
                Molecule m = getMol();
                // A 3D rotation creates z coordinates, so a 2D molecule is promoted to 3D first.
                if (m.getDim() < 3) {
                    m.setDim(3);
                }
            } else if (moveMode != 1 && preferRotation) {
                prepareToRotateCurfrag(t, mod);
            } else {
                prepareToMoveCurfrag(t, dptr);
            }

            int opts = 0;
            // Option bit 1 is set only for exactly two objects and an empty main molecule graph.
            if (curfrag.getObjectCount() == 2
                && curfrag.getMainMoleculeGraph().isEmpty()) {
                // a text with a comment
                opts |= 1;
            }
            // turn off auto-sizing of the text boxes being transformed
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                // Auto-size must be off before the transform; otherwise the boxes would resize
                // themselves to their text.
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect() instanceof MTextBox) {
                        (((MTextBox) ((MRectanglePoint) curfrag.getObject(i))
                                  .getParentRect()))
                            .setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(t, opts, getPainter().getRTransformRef());
            curfragMoved = true;

            return true;
        }
        return false;
    }

    public void setRotate3direction(int i) {
        rotate3direction = i;
    }

    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        if (rotAxisPoint != null && !toVertical) {
            DPoint3 o = (DPoint3) rotO.clone();
            DPoint3 a = (DPoint3) rotAxisPoint.clone();

            CTransform3D tr = getPainter().getRTransform();
            tr.transform(o);
            tr.transform(a);
            rotate3dPhiX = a.x - o.x;
            rotate3dPhiY = -(a.y - o.y);
        } else {
            rotate3dPhiX = 1;
            rotate3dPhiY = 0;
        }
    }

    private void prepare3DRotateCurfrag(CTransform3D t, int mod) {
        double phi = 0;
        // Modifier bit 1 clear means free or axis rotation. Bit 1 set locks rotation to a single
        // screen axis.
        if ((mod & 1) == 0) {
            // The pointer delta is halved, so a y drag of 4 gives xphi = 2.
            double xphi = (ptrY - prevPtrY) / 2.0;
            double yphi = (ptrX - prevPtrX) / 2.0;

            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();
            } else {
                switch (rotation3DMode) {
                case -1:
                case 4:
                case 5:
                    // free rotation around the rotation center
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0, phi);
                    t.setRotationCenter(rotO);

                    // Exponential smoothing with weight 0.05: a previous value of 1 and xphi = 2
                    // give 0.95 + 0.1 = 1.05.
                    rotate3dPhiX = (rotate3dPhiX * 0.95) + (xphi * 0.05);
                    rotate3dPhiY = (rotate3dPhiY * 0.95) + (yphi * 0.05);
                    rotate3direction = 0;
                    break;
                case 1:
                    {
                        DPoint3 o = rotO;
                        DPoint3 a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);

                        phi = xphi;

                        // now convert them back to the coord system
                        // belonging to the molecule, not to the screen.
                        CTransform3D tinv = getPainter().getInvRTransform();
                        // This builds a transform that subtracts o, applies the inverse view
                        // rotation, and adds o back. The screen-space axis point a is mapped into
                        // molecule coordinates while o stays fixed.
                        CTransform3D tt = new CTransform3D();
                        tt.setTranslation(-o.x, -o.y,
                                          -o.z);
                        tinv.setTranslation(o);
                        tinv.mul(tt);
                        tinv.transform(a);

                        Rotate.rotate(curfrag.getMainMoleculeGraph(), o, a, phi);
                        break;
                    }
                case 2:
                    {
                        DPoint3 o = rotO;
                        DPoint3 a = new DPoint3(rotO.x, 1.0 - rotO.y, rotO.z);
                        phi = yphi;

                        // now convert them back to the coord system
                        // belonging to the molecule, not to the screen.
                        CTransform3D tinv = getPainter().getInvRTransform();
                        CTransform3D tt = new CTransform3D();
                        tt.setTranslation(-o.x, -o.y, -o.z);
                        tinv.setTranslation(o);
                        tinv.mul(tt);
                        tinv.transform(a);

                        Rotate.rotate(curfrag.getMainMoleculeGraph(), o, a, phi);
                        break;
                    }
                }
            }
        } else {
            phi = rot3DX_YAxis();
        }

        CTransform3D t2 = getPainter().getInvRTransform();

        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        t2.setRotationCenter(rotO);
        t = t2;

        rotate3dPhi += phi;
    }

    private double rot3DX_YAxis() {

        if (!hasSelection()) {
            return 0;
        }

        double yphi, xphi;
        double phi = 0;

        // Direction state: 0 means undecided, 1 means drag y drives rotation, -1 means drag x
        // drives it. The direction is fixed once the summed drag passes 0.2, and y is tested
        // first, so y wins if both pass.
        if (rotate3direction == 0) {
            xphi = ptrX - prevPtrX;
            yphi = ptrY - prevPtrY;
            rotate3dx += xphi;
            rotate3dy += yphi;

            if (Math.abs(rotate3dy) > 0.2) {
                rotate3direction = 1;
            } else if (Math.abs(rotate3dx) > 0.2) {
                rotate3direction = -1;
            }
        } else {
            MDocument doc = getSelectionDoc();

            MoleculeGraph sel = doc.getMainMoleculeGraph();
            DPoint3 o = rotO;
            yphi = ptrY - prevPtrY;
            xphi = ptrX - prevPtrX;
            DPoint3 a = null;
            // In mode -1, x-dominant moves rotate about the vertical axis through o. Y-dominant
            // moves accumulate, and once their sum passes 1.0 the mode flips to 1. Equal deltas
            // count as rotation.
            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi)) {
                    rotate3dy += yphi;
                } else {
                    rotate3dy = 0;

                    a = new DPoint3(o.x, o.y - 1.0, o.z);
                    phi = -xphi;
                    rotate3dPhiY = (rotate3dPhiY * 0.95) + (xphi * 0.05);
                    rotate3dPhiX = 0;
                }
                if (Math.abs(rotate3dy) > (1.0)) {
                    rotate3direction = 1;
                    rotate3dy = 0;
                }
            } else {

                if (Math.abs(xphi) > Math.abs(yphi)) {
                    rotate3dx += xphi;
                } else {
                    rotate3dx = 0;

                    a = new DPoint3(o.x - 1.0, o.y, o.z);
                    phi = yphi;
                    rotate3dPhiX = (rotate3dPhiX * 0.95) + (yphi * 0.05);
                    rotate3dPhiY = 0;
                }
                if (Math.abs(rotate3dx) > (1.0)) {
                    rotate3direction = -1;
                    rotate3dx = 0;
                }
            }

            // A zero angle leaves the selection unchanged, and 0 is returned.
            if (phi != 0) {
                // now convert them back to the coord system
                // belonging to the molecule, not to the screen.
                CTransform3D tinv = getPainter().getInvRTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-o.x, -o.y,
                                 -o.z);
                tinv.setTranslation(o);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, o, a, phi);
            }
        }
        return phi;
    }

    /**
     * Turns a drag into a rotation about the rotO–rotAxisPoint axis. Requires rotAxisPoint to be
     * non-null. Only the drag component perpendicular to the axis on screen counts, and the angle
     * grows with the axis's projected length.
     */
    private double rot3DAtomAxis() {
        DPoint3 o = (DPoint3) rotO.clone();
        DPoint3 a = (DPoint3) rotAxisPoint.clone();

        CTransform3D tr = getPainter().getRTransform();
        tr.transform(o);
        tr.transform(a);

        double yphi = ptrY - prevPtrY;
        double xphi = ptrX - prevPtrX;
        // they have to be rotated by 90 degrees
        rotate3dPhiX = -(a.x - o.x);
        rotate3dPhiY = a.y - o.y;

        // Worked example: a screen axis direction of (1,0) gives rotate3dPhiX = -1 and
        // rotate3dPhiY = 0, so df = -yphi, and a vertical drag of 2 gives -2.
        double df = xphi * rotate3dPhiY + yphi * rotate3dPhiX;

        Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, rotAxisPoint, df);
        return df;
    }

    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        // rotO is shifted in place so a later rotation still pivots on the moved fragment.
        DPoint3 o = rotO;
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
    }

    private void prepareToRotateCurfrag(CTransform3D t, int mod) {
        // The rotation center is computed only once per rotation. It is kept if calcRotGeom gives
        // no DPoint3.
        if (rotMethod != 1) {
            Object[] g = calcRotGeom(curfrag);
            if (g[0] instanceof DPoint3) {
                rotO = (DPoint3) g[0];
            }
            rotMethod = 1;
            if (g.length == 2) {
            }
        }
        // From now on the fragment stays in rotate mode, even if the mode was auto.
        moveMode = 2;
        if ((mod & 1) == 0) {
            // snap in 15 degree steps
            double df = getPointerAngleDiff();
            // Steps of 20 degrees or more are ignored as jumps. Smaller steps accumulate until
            // they pass 15 degrees; then exactly ±15 degrees is applied and the rest is dropped.
            // For example, three steps of 6 degrees give 18, so one 15-degree turn is made and the
            // accumulator resets to 0.
            if (Math.abs(df) < Math.PI / 9) {
                rotatePhi += df;
                double d = Math.PI / 12;
                if (rotatePhi > d || rotatePhi < -d) {
                    df = Math.signum(rotatePhi);
                    t.setRotation(0, 0, 1, df * d);
                    t.setRotationCenter(rotO);
                    rotatePhi = 0;
                    rotateZPhi += df * d;
                }
            }
        } else {
            // Distances are measured in units of 1.54. If both are 0.77, the factor is 0.5 * 0.5 =
            // 0.25, so small circles near the center turn slowly; the factor is capped at 1.
            double r1 = rotO.distance(getPointerPos()) / 1.54;
            double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
            // weight the angle by the distance from the rotation center
            double df = getPointerAngleDiff() * Math.min(r1 * r2, 1.0);
            if (Math.abs(df) < Math.PI / 9) {
                t.setRotation(0, 0, 1, df);
                t.setRotationCenter(rotO);
                rotateZPhi += df;
            }
        }
    }

    // Snaps the current fragment, the flying bond or the shown molecule
    // to a multiple of 15 degrees.
    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
            if (flyingBondMol != null) {
                MolAtom fa = flyingBondMol.getAtom(1);
                MolAtom fo = flyingBondMol.getAtom(0);
                if (fa != null && fo != null) {
                    DPoint3 pa = fa.getLocation();
                    DPoint3 po = fo.getLocation();
                    double beta = pa.angle2D(po.x, po.y);
                    // The IEEE remainder lies within ±7.5 degrees, so negating it turns to the
                    // nearest 15-degree line. For example, 50 degrees gives a remainder of 5 and a
                    // turn to 45; 55 degrees gives -5 and a turn to 60.
                    double df = (-1) *
                                Math.IEEEremainder(beta, Math.PI / 12);
                    t.setRotation(0, 0, 1, df);
                    // The flying bond pivots on its atom 0.
                    t.setRotationCenter(po);
                    flyingBondMol.transform(t);
                }
            } else {
                // With no joint atom and no rotate mode, df stays 0 and an identity transform is
                // applied, but the fragment is still flagged as moved.
                double df = 0.0;
                if (jointAtom != null) {
                    df = getAngleDiffTo15Degrees();
                } else if (moveMode == 2) {
                    df = (-1) * Math.IEEEremainder(rotateZPhi,
                                                   Math.PI / 12);
                }
                t.setRotation(0, 0, 1, df);
                t.setRotationCenter(rotO);
                rotateZPhi += df;
                curfrag.transform(t);
                curfragMoved = true;
            }
        } else if (showMolecule != null) {
            DPoint3[] p = getPointsForRotationAngle();
            double beta = p[1].angle2D(p[0].x, p[0].y);
            double gamma = (-1) * Math.IEEEremainder(beta, Math.PI / 12);
            t.setRotation(0, 0, 1, gamma);
            t.setRotationCenter(p[0]);
            showMolecule.transform(t);

        }
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    public void setIndexesToRot() {
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        double min;
        int k = -1;
        boolean success = false;
        if (cmg != null && !cmg.isEmpty()) {
            MolAtom[] atoms = cmg.getAtomArray();
            double rmax = Double.MAX_VALUE;

            min = Double.MAX_VALUE;

            // find the non-hydrogen atom closest to the pointer
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // Hydrogens are never picked as the handle atom.
                if (a.getAtno() == 1) {
                    continue;
                }
                DPoint3 pa = a.getLocation();
                // The comparison is made in screen coordinates, the same space as ptrX and ptrY.
                getPainter().getRTransformRef().transform(pa);
                double r = Math.hypot(pa.x - ptrX, pa.y - ptrY);

                if (r < min) {
                    k = i;
                    min = r;
                }
            }
            if (min < rmax) {
                indexToRot = k;
                success = true;
            }
        }
        // Falls back to the nearest graphical object only when no heavy atom was found and there
        // is more than one object. pointIndexToRot is set only here.
        if (!success && curfrag.getObjectCount() > 1) {
            int[] indexes = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = indexes[0];
            pointIndexToRot = indexes[1];
        }
    }

    private int pointerDrag0(int mod) {
        MoleculeGraph mol = document.getMainMoleculeGraph();
        boolean dirty = false;
        // The sketch mode runs under the molecule lock. A dirty result is returned as 1, otherwise
        // 0.
        synchronized (mol.getLock()) {
            dirty = sketchMode.pointerDrag(mod);
            dragged = true;
        }
        return dirty ? 1 : 0;
    }

    // Ctrl on other systems, Alt (Option) on Mac
    public boolean isCopyDrag(int mod) {
        // The modifier is mask 2 on other systems and mask 8 on macOS. && binds tighter than ||,
        // so each platform tests only its own bit.
        return (!Environment.MACOS && (mod & 2) != 0 || Environment.MACOS && (mod & 8) != 0);
    }

    /**
     * Builds a standalone molecule for a copy drag from the selection, or from the pointed atom,
     * bond or graphical object. Returns null when there is nothing to copy.
     */
    public SketchMode ctrlOptDrag(int x, int y) {

        PointedObject po = getPointedObject();
        Molecule mol = null;
        MDocument doc = null;
        SketchMode sm = null;
        if ((hasSelection() && maybeDnDDrag()) ||
            (po != null && po instanceof AtomPO) ||
            (po != null && po instanceof BondPO) ||
            (po != null && po instanceof MObjectPO)) {

            if (hasSelection() && maybeDnDDrag()) {
                mol = getMolSelection();
                sm = createSM(mol);
            } else if (po != null && po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                MolAtom ma = (MolAtom) a.clone();
                ma.valenceCheck();
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(this, mol);
            } else if (po != null && po instanceof BondPO) {

                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(this, mol);

            } else if (po != null && po instanceof MObjectPO) {
                MObject object = ((MObjectPO) po).getMObject();
                // Control points are resolved to their owning rectangle or line. For other points,
                // the first document object they belong to is used; if there is none, no drag
                // happens.
                if (object instanceof MRectanglePoint) {
                    object = ((MRectanglePoint) object).getParentRect();
                } else if (object instanceof MMidPoint) {
                    object = ((MMidPoint) object).getParentLine();
                } else if (object instanceof MPoint) {
                    MObject parentObject = null;
                    List<MObject> list = document.getAllObjects();
                    for (int i = 0;
                         i < list.size() && parentObject == null; i++) {
                        parentObject = object.isChildOf(list.get(i)) ?
                                       list.get(i) : null;
                    }
                    if (parentObject == null) {
                        return null;
                    } else {
                        object = parentObject;
                    }
                }

                // Extra objects of the document are not copied.
                if (getDocument().isExtraObject(object)) {
                    return null;
                }

                // Highlight, drag and focus are cleared before the clone is made.
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);

                MObject mo = (MObject) object.clone();
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                sm = (SketchMode)getSketchCanvas().callback("createMsm", mol);
            }

            doc = (mol != null ? mol.getDocument() : null);
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                // A graphical object is placed at the pointer, while structures keep their own
                // center.
                if (po instanceof MObjectPO) {
                    p = getPainter().calcMolP(x, y);
                } else {
                    p = doc != null ? doc.calcCenter() : mol.calcCenter();
                }
                mol.setLocation(p);
            }

            return sm;
        } else {
            return null;
        }
    }

    /**
     * Leaving or entering clears all pointed state. Bond and chain pieces also get pntAB(false).
     * The method always returns 1.
     */
    private int pointerEnterExit0(boolean enter) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = enter;

            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];
            if (piece != null &&
                (piece.isBond() || ChainSM.isChain(piece))) {
                pntAB(false);
            }
        }
        return 1;
    }

    private int buttonDown0(boolean dblClick, int mod) {
        // Reset before the mode handles the press, so moves from the previous gesture are not
        // counted.
        curfragMoved = false;

        return sketchMode.buttonDown(dblClick, mod);
    }

    public void rebuildReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.rebuildStructures();
        }
    }

    /**
     * Ordinary atoms always qualify. A superatom qualifies only while it has free legal attachment
     * atoms.
     */
    public boolean canHaveMoreBonds(MolAtom a0) {
        if (!(a0 instanceof SgroupAtom)) {
            return true;
        }
        SgroupAtom sa = (SgroupAtom) a0;
        SuperatomSgroup ss = sa.getSgroup();
        MolAtom[] free = ss.getFreeLegalAttachAtoms();
        return (free.length != 0);
    }

	/**
	 * Returns 0 when the module or its answer is missing.
	 */
	int branch(MolAtom a0) {
        CallbackIface c = loadModule("AtomActions", null);
        if (c != null) {
            Integer i = (Integer) c.callback("branch", a0);
            if (i != null) {
                return i.intValue();
            }
        }
        return 0;
    }

    public boolean isBranchable(MolAtom a0) {
        if (a0 instanceof SgroupAtom) {
            return canHaveMoreBonds(a0);
        }
        // An atom without implicit hydrogens cannot branch.
        if (a0.getImplicitHcount() == 0) {
            return false;
        }
        double x0 = a0.getX();
        double y0 = a0.getY();
        double z0 = a0.getZ();
        // Squared distances are compared with the squared epsilon to avoid square roots, so any
        // neighbour or second neighbour closer than 0.0154 counts as overlapping.
        double epsilon = 0.0154;
        epsilon *= epsilon;

        // not branchable if a neighbour or second neighbour overlaps the atom
        for (int i = 0; i < a0.getBondCount(); i++) {
            MolAtom a1 = a0.getLigand(i);

            double x1 = a1.getX();
            double y1 = a1.getY();
            double z1 = a1.getZ();

            double dx10 = x1 - x0;
            double dy10 = y1 - y0;
            double dz10 = z1 - z0;
            if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon) {
                return false;
            }

            for (int j = 0; j < a1.getBondCount(); j++) {
                MolAtom a2 = a1.getLigand(j);
                if (a2 == a0) {
                    continue;
                }

                double x2 = a2.getX();
                double y2 = a2.getY();
                double z2 = a2.getZ();

                double dx20 = x2 - x0;
                double dy20 = y2 - y0;
                double dz20 = z2 - z0;
                if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon) {
                    return false;
                }
            }

        }

        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * The menu atom comes first. The pointed atom is used only when nothing is selected.
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            PointedObject po = (getSelectionDoc().isEmpty() ?
                                getPointedObject() : null);
            apo = (po instanceof AtomPO ? (AtomPO) po : null);
        }
        return apo;
    }

    public BondPO getBondPO() {
        BondPO bpo = getBondPOForMenu();
        if (bpo == null) {
            PointedObject po = (getSelectionDoc().isEmpty() ?
                                getPointedObject() : null);
            bpo = (po instanceof BondPO ? (BondPO) po : null);
        }
        return bpo;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }

    /**
     * Returns the Sgroup of the first selected object that resolves to one, or null.
     */
    private SgroupPO getSgroupPOForObjects() {
        List<MObject> list = getSelectionDoc().getAllObjects();

        for (MObject mObject : list) {
            SgroupPO result = getSgroupPOFor(mObject);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private SgroupPO getSgroupPOFor(MObject mObject) {
        if (mObject instanceof MRectanglePoint) {
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        } else if (mObject instanceof MBracket) {
            return createPOFor(findContainingSgroup((MBracket) mObject));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return (sg != null ? new SgroupPO(sg) : null);
    }

    public SgroupPO getSgroupPOfor(BondPO bpo) {
        MolBond bond = bpo.getBond();
        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    public SgroupPO getSgroupPO() {
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

}
