package beldetia.marvin.sketch;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.DrawingUtil;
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
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The marvin sketch editor for editing a molecular structure.
 */
public class MolEditor implements Serializable, StereoConstants {

    //---- STICK ---------------------------------------------------
    private double stickdst;

    //---- non-serialized members ----------------------------------------------
    // Sgroups at pointer
    public transient Sgroup[] pntSgroups;
    private transient List<Sgroup> pntSgroupsV;

    // length of the history
    private transient int ptrHistLen;
    // last positions of the pointer
    private transient double[] ptrHist;
    // for storing atom - atom mapping for any selection doc
    private transient int[] atomAtomMaps = null;

    // contains 3D transformations
    private transient CTransform3D transformMatrix;

    // ============ for serializing ===========
    private transient boolean deserializing = false;
    // ==========================================

    //------------ serialized members ------------------------------------------
    // the document being edited
    private MDocument document;
    // whether a DataSgroup label is pointed
    private boolean isDataSgroupLabelPointed = false;

    // whether a DataSgroup label is moving
    private boolean dataSgroupLabelMoving = false;

    // the DataSgroup whose label is moved
    private DataSgroup dataSgroupObject = null;

    //----------------------- INTERNALS -----------------------------------------
    private void removeUngroupedSgroups() {
        // Drops references to Sgroups that are no longer in the molecule. It clears the pointed
        // object if that was one of them, and keeps the order of the rest.
        Molecule mol = getMol();
        PointedObject po = getPointedObject();
        if (po != null && po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO) po).getSgroup();
            if (mol.indexOf(sg) < 0) {
                setPointedObject(null);
            }
        }
        List<Sgroup> v = new ArrayList<>();
        for (int i = 0; i < pntSgroups.length; i++) {
            if (mol.indexOf(pntSgroups[i]) >= 0) {
                v.add(pntSgroups[i]);
            }
        }
        v.toArray(pntSgroups = new Sgroup[v.size()]);
    }

    /**
     * Returns {object index, point index} of the point nearest to (x, y), compared by squared
     * distance. Objects are scanned from last to first and only a strictly smaller distance
     * replaces the best, so on a tie the higher object index wins. With no objects or no points
     * the result is {0, 0}.
     */
    public int[] findClosestObjectTo(MDocument doc, double x, double y) {
        double dmax = Double.MAX_VALUE;
        int k = 0;
        int l = 0;
        CTransform3D trot = getPainter().getRTransformRef();

        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject tempo = doc.getObject(i);
            // Only the first 8 point references of a rounded rectangle are candidates.
            int n = tempo instanceof MRoundedRectangle ? 8 : tempo.getPointRefCount();
            for (int j = 0; j < n; j++) {
                MPoint p = tempo.getPointRef(j, trot);
                // Midpoints are never picked, so a drag grabs a real corner or end point.
                if (p instanceof MMidPoint) {
                    continue;
                }
                DPoint3 pp = p.getLocation(trot);
                double dx = pp.x - x;
                double dy = pp.y - y;
                double dsq = dx * dx + dy * dy;
                if (dsq < dmax) {
                    k = j;
                    l = i;
                    dmax = dsq;
                }

            }
        }
        int[] ind = new int[2];
        ind[0] = l;
        ind[1] = k;
        return ind;
    }

    /**
     *  For finding arrow point object
     */
    MPoint findPointAt(MObject o, double x, double y) {
        // The pick radius is 1.54 times stickdst, then squared to match dsq. For example, stickdst
        // 10 gives a radius of 15.4 and a limit of 237.16. Returns null when no point lies
        // strictly inside.
        double dmaxsq = stickdst * 1.54;
        // *1.54 to tolerant
        // point recognition
        dmaxsq *= dmaxsq;
        MPoint q = null;
        CTransform3D trot = getPainter().getRTransformRef();

        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint p = o.getPointRef(i, trot);
            DPoint3 pp = p.getLocation(trot);
            double dx = pp.x - x;
            double dy = pp.y - y;
            double dsq = dx * dx + dy * dy;
            if (dsq >= dmaxsq) {
                continue;
            }
            q = p;
            dmaxsq = dsq;
        }
        return (q);
    }

    /**
     * Returns the smallest-area visible Sgroup whose padded box contains (x, y), or null. As a
     * side effect it rebuilds pntSgroups and resets isDataSgroupLabelPointed.
     */
    private Sgroup findSgroupAt(double x, double y) {

        isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double minxi, minyi, maxxi, maxyi;
        double area, smallestarea = Double.MAX_VALUE;
        Sgroup smallest = null;
        pntSgroupsV.clear();

        // The Sgroup list is read under the molecule lock so it cannot change during the scan.
        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            CTransform3D trot = getPainter().getRTransformRef();

            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);

                if (!sg.isVisible()) {
                    continue;
                }
                // A superatom Sgroup whose superatom is in the molecule is skipped, because its
                // members are not shown separately.
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sg;
                    if (mol.contains(supsg.getSuperAtom())) {
                        continue;
                    }
                }

                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sg;
                    if (isInDataSgroupLabel(dsg, x, y)) {
                        // A label hit sets the area to 0, so no later box hit can replace it. A
                        // later label hit still can.
                        smallestarea = 0.0;
                        smallest = sg;
                        pntSgroupsV.add(sg);
                        isDataSgroupLabelPointed = true;
                    }
                }

                // For an Sgroup with no atoms the bounds stay at plus and minus MAX_VALUE, so the
                // box test below never succeeds.
                minxi = minyi = Double.MAX_VALUE;
                maxxi = maxyi = -Double.MAX_VALUE;
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    MolAtom a = sg.getAtom(j);
                    a.getLocation(p); // DPoint3's!
                    trot.transform(p); // into pane coordinates!
                    if (p.x < minxi) {
                        minxi = p.x;
                    }
                    if (p.y < minyi) {
                        minyi = p.y;
                    }
                    if (p.x > maxxi) {
                        maxxi = p.x;
                    }
                    if (p.y > maxyi) {
                        maxyi = p.y;
                    }
                }
                // The box is padded by the same tolerance as point picking. The bounds are in pane
                // coordinates because of the transform above.
                double d = stickdst * 1.54;
                minxi -= d;
                minyi -= d;
                maxxi += d;
                maxyi += d;

                if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
                    pntSgroupsV.add(sg);
                    area = (maxxi - minxi) * (maxyi - minyi);
                    // Strict comparison: on equal areas the earlier Sgroup is kept.
                    if (area < smallestarea) {
                        smallestarea = area;
                        smallest = sg;
                    }
                }
            }
            pntSgroupsV.toArray(pntSgroups = new Sgroup[pntSgroupsV.size()]);
            Sgroup.sort(pntSgroups, 2);
            return smallest;
        }
    }

    /**
     * A detached label is tested at its absolute position. An attached label is tested at every
     * atom of the group, and a hit at any one counts. An attached group with no atoms never
     * matches.
     */
    public boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {

        DPoint3 p = new DPoint3();
        boolean isInDsgLabel = false;
        Rectangle labelBounds = MolPainter.getDataLabelBounds(
                dsg, getPainter().getNormalFontMetrics());

        if (dsg.isDataDetached()) {
            p = dsg.getAbsoluteXY();
            if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                isInDsgLabel = true;
            }
        } else {
            for (int j = 0; j < dsg.getAtomCount(); j++) {
                MolAtom atom = dsg.getAtom(j);
                atom.getLocation(p);
                if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                    isInDsgLabel = true;
                }
            }
        }

        return isInDsgLabel;
    }

    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle labelBounds, double x, double y) {

        CTransform3D trot = getPainter().getRTransformRef();
        // Transforms p in place into pane coordinates, so the caller's point is changed.
        trot.transform(p);

        // Label bounds are in pixels and are divided by scale / 1.54 to get pane units. For
        // example, scale 30.8 gives a divisor of 20, so a 40 px offset becomes 2 units. The y
        // offsets are subtracted because pixel y and pane y point opposite ways.
        double scale = getPainter().getScale() / 1.54;
        DPoint3 p1 = new DPoint3(p.x + labelBounds.x / scale, p.y - labelBounds.y / scale, 0.);
        double p2x = p.x + (labelBounds.x + labelBounds.width) / scale;
        double p2y = p.y - (labelBounds.y + labelBounds.height) / scale;
        DPoint3 p2 = new DPoint3(p2x, p2y, 0.);

        // Edges are excluded. The test needs p2.y below p1.y, which holds for a positive label
        // height.
        boolean insideLabel = p1.x < x && x < p2.x && p2.y < y && y < p1.y;
        return insideLabel;
    }

    //---"set" operations --------------------------------------------------------
    public MolBond setBondFlags(MolBond oldb, int flags) {
        // Replaces the bond with a new one carrying flags. The swap is made in both the molecule
        // and the selection so the selection does not keep the removed bond.
        MolAtom a1 = oldb.getAtom1(), a2 = oldb.getAtom2();
        MolBond b = new MolBond(a1, a2, flags);
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();

        mol.replaceBond(oldb, b);
        sel.replaceBond(oldb, b);
        return b;
    }

    /**
     * Places a2 at distance l and angle phi from a1, measured in pane coordinates, then maps it
     * back with the inverse transform. The z value is taken from a1.
     */
    private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
        DPoint3 pa1 = a1.getLocation();
        getPainter().getRTransformRef().transform(pa1);
        DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi),
                pa1.y + l * Math.sin(phi), pa1.z);
        getPainter().getInvRTransformRef().transform(pa2);
        a2.setLocation(pa2);
    }

    /**
     * Each angle is element 0 plus half of element 1 from getLargestBondAngle2D. Adding PI makes
     * the two directions point opposite. For example, beta0 = 0.5 and beta1 = 1.0 give about 2.64.
     */
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0] + largest0[1] / 2;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1] / 2;
        return Math.PI + beta0 - beta1;
    }

    /**
     * A single-step reaction is flattened by fusing products, then agents, then reactants into one
     * cloned molecule. That molecule replaces the R-group root, or else the main graph. Other
     * reactions only get their structures rebuilt. Non-reactions are left unchanged.
     */
    public void restoreMolFromReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            if (rxmol.isSingleStepReaction()) {
                Molecule m = new Molecule();
                for (int i = 0; i < rxmol.getProductCount(); i++) {
                    m.fuse(rxmol.getProduct(i));
                }
                for (int i = 0; i < rxmol.getAgentCount(); i++) {
                    m.fuse(rxmol.getAgent(i));
                }
                for (int i = 0; i < rxmol.getReactantCount(); i++) {
                    m.fuse(rxmol.getReactant(i));
                }
                m = m.cloneMolecule();
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            } else {
                rxmol.rebuildStructures();
            }
        }
    }

    public void simplifyToMolecule() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        // Only single-step reactions are simplified, and the root or main graph is replaced.
        if (rxmol != null && rxmol.isSingleStepReaction()) {
            Molecule m = rxmol.simplifyToMolecule();
            if (rgmol != null) {
                rgmol.setRoot(m);
            } else {
                document.setMainMoleculeGraph(m);
            }
        }
    }

    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            // A single-step reaction is simplified only when it has no components and no arrow.
            if (rxmol.isSingleStepReaction()) {
                // rxmol contains at most 1 reaction step
                if (rxmol.getReactantCount() == 0
                        && rxmol.getProductCount() == 0
                        && rxmol.getAgentCount() == 0
                        && rxmol.getReactionArrow(false) == null) {
                    Molecule m = rxmol.simplifyToMolecule();
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            } else {
                // A reaction with exactly one step becomes a molecule made by fusing all its
                // fragments directly.
                if (rxmol.getReactionSteps().size() == 1) {
                    Molecule m = new Molecule();
                    List<Molecule> frags = rxmol.getAllFragments();
                    for (Iterator<Molecule> fIter = frags.iterator(); fIter.hasNext();) {
                        m.fuse(fIter.next());
                    }
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            }
        }
    }

    // ================== TRANSFORM TOOL FUNCTIONS ======

    public void setIdentityTransform() {
        // The painter transform and the stored matrix are reset together so they stay consistent.
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }

    static SelectionMolecule createSelectionMol(MoleculeGraph m) {
        // A Molecule is replaced by its graph union, so selected atoms of every part are
        // collected.
        if (m instanceof Molecule) {
            m = m.getGraphUnion();
        }
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.isSelected()) {
                selectAtom(a, sel);
            }
        }
        return sel;
    }

    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule smol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(smol);
    }

    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        // Only the terms that couple z with x or y are checked. A rotation within the plane leaves
        // all four at zero.
        return t.m02 != 0 || t.m12 != 0 || t.m20 != 0 || t.m21 != 0;
    }

    /**
     * Initialize the transient members. This must be invoked also from
     * deserializer.
     */
    private void initTransient() {
        ptrHistLen = 0;
        // Pointer history holds up to 100 x/y pairs.
        ptrHist = new double[2 * 100];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<>();
    }

    /**
     * Transient fields are null after default deserialization, so they must be rebuilt here before
     * use.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        deserializing = true;
        initTransient();
        deserializing = false;
    }

    /**
     * With index -1 the link atom is the selected atom bonded to all other selected atoms. Its two
     * outer ligands come from the first two other selected atoms. Otherwise the atom at index is
     * used with default outers.
     */
    public void createLinkNode(int cmd, int index, int val) {

        MolAtom linkAtom = null;

        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;
        int[] outers = new int[]{-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;

        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();
            linkAtomIdx = umol.indexOf(linkAtom);
            int k = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && k < 2; i++) {
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }

        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // cmd 27 sets the minimum to val and keeps the maximum. cmd 28 sets the maximum and keeps
        // the minimum. Any other cmd leaves both at 1.
        switch (cmd) {
            case 27:
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            case 28:
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
        }

        boolean changed = false;
        // Default outers need at least two bonds. Otherwise the outers must form a valid link
        // node, or IllegalArgumentException is thrown before anything is stored.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else if (umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                changed = true;
            }
            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                changed = true;
            }

        } else {
            throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
        }

        if (linkAtom != null && linkAtom.getMaxRepetitions() != val) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }
        if (linkAtom != null && linkAtom.getMinRepetitions() != val) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }
        // History is recorded only when something was actually changed.
        if (changed) {
            historize();
        }
    }

    /**
     * Returns the first selected atom bonded to every other selected atom. A lone selected atom
     * qualifies. Returns null for an empty selection or when no atom qualifies.
     */
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);
            boolean isMiddleAtom = true;
            for (int i1 = 0; i1 < selectionMol.getAtomCount(); i1++) {
                MolAtom atom = selectionMol.getAtom(i1);
                if (atom != linkAtomCandidate && !atom.isBoundTo(linkAtomCandidate)) {
                    isMiddleAtom = false;
                    break;
                }
            }

            if (isMiddleAtom) {
                linkAtom = linkAtomCandidate;
                return linkAtom;
            }
        }
        return linkAtom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Returns false when the pointer has not moved. Needs dataSgroupObject to be set.
     */
    public boolean moveDataSgroupLabel() {

        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0. && dptr.y == 0.) {
            return false;
        }

        DPoint3 o = dataSgroupObject.getAbsoluteXY();
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
        dataSgroupObject.setAbsoluteXY(o);

        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            getPainter().updateMultipage(document.getPageSettings(), size);
        }
    }

    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getHeightFitScale(size, document);
        }
        // Without multipage the fixed 1.54 is returned.
        return 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getSelectedMultipageCell(ps);
        }
        return new DPoint3(0., 0., 0.);
    }

    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getWidthFitScale(size, document);
        }
        return 1.54;
    }

    public Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * With zero columns or rows only the molecule rectangle is returned. Otherwise the page grid
     * spans count times size from the upper-left point; for example, 2 columns of width 10 from x
     * = 0 reach x = 20. It is converted to pixels, shifted by the corner and joined with the
     * molecule rectangle.
     */
    public Rectangle calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        Rectangle t = calcMolBoundingRectangle();
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        } else {
            Point corner = getCorner();
            DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x,
                    ps.getUpperLeftPoint().y, 0.0);
            DPoint3 point2 = new DPoint3(
                    ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
                    ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
                    0.0);
            getPainter().calcGP(point1);
            getPainter().calcGP(point2);
            int xmin = (int) Math.round(point1.x + corner.x);
            int width = (int) Math.round(point2.x - point1.x);
            int ymin = (int) Math.round(point1.y + corner.y);
            int height = (int) Math.round(point2.y - point1.y);

            int xmax = Math.max(xmin + width, t.x + t.width);
            int ymax = Math.max(ymin + height, t.y + t.height);
            xmin = Math.min(xmin, t.x);
            ymin = Math.min(ymin, t.y);
            return new Rectangle(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
        }
    }

    public boolean isMultipageEnabled() {
        // With no document, multipage is treated as off.
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    public void mergeBrackets() {
        ArrayList<MBracket> brackets = getBrackets();
        // Brackets are merged only when there are exactly two and each crosses exactly one bond,
        // measured between its points 0 and 3. The containing Sgroup must be a
        // RepeatingUnitSgroup. Selection is cleared and history recorded in every case.
        if (brackets.size() == 2) {
            Sgroup sg = findContainingSgroup(brackets.get(0));
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] xbonds = rsg.findCrossingBonds();
            MBracket br1 = brackets.get(0);
            MBracket br2 = brackets.get(1);
            MolBond[] crs1 = GeomUtil.getCrossingBonds(xbonds,
                    br1.getPoint(0).getLocation(),
                    br1.getPoint(3).getLocation(), true);
            MolBond[] crs2 = GeomUtil.getCrossingBonds(xbonds,
                    br2.getPoint(0).getLocation(),
                    br2.getPoint(3).getLocation(), true);
            if (crs1.length == 1 && crs2.length == 1) {
                rsg.mergeBrackets(crs1[0], crs2[0]);
                rsg.removeObject(br1);
                rsg.removeObject(br2);
                DrawingUtil.generateLadderBrackets(rsg, crs1[0], crs2[0], br1.getType());
            }
        }
        this.unselect();
        historize();
    }

    public void createMulticenter() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // The parent is read before the check, so the selection must not be empty.
        Molecule p = (Molecule) sel.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg, null);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atomic number 137 are not made members.
                if (a.getAtno() != 137) {
                    p.setSgroupParent(a, sg, true);
                }
            }
            // The central atom is added only after all members are set.
            sg.addCentralAtom();
        }
        this.unselect();
        historize();
    }
}
