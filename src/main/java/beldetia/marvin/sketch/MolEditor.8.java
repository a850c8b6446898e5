package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;


public class MolEditor implements Serializable, StereoConstants {

    transient public Sgroup[] pntSgroups;

    /**
     * Mode 0 to 3 selects the pointer picture drawn in paint.
     */
    private int moveMode = 0;
    private MDocument document;

    private double stickdst, mergedst;
    boolean mouseInside;
    boolean dragged;

    private double ptrX;

    private double ptrY;

    private transient double ptrPhi;

    private History history;

    private MDocument curfrag;

    private MDocument prevCurfrag;

    public MoleculeGraph flyingBondMol;

    boolean canRotCurfrag;

    boolean canMovCurfrag;

    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private double rotateZPhi;

    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;//current rotation angle
    private int rotate3direction;

    Molecule atomBranchPiece;
    private Molecule piece;

    private Molecule showMolecule;


    private boolean paintOnlyShowMolecule = false;


    private SketchMode sketchMode;

    MolAtom jointAtom = null;


    private boolean bondDraggedAlong = true;

    private boolean documentEdited = false;

    /**
     * Four scroll bar values, replaced from the history on undo.
     */
    private int[] scrollBarVals = new int[4];

    /**
     * Returns null whenever something is selected. Otherwise it returns the sgroup for the pointed
     * atom, bond or object.
     */
    private SgroupPO getPointedSgroupPO() {
        if (!getSelectionDoc().isEmpty()) {
            return null;
        }
        PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }


    /**
     * returns an atom only if the selection consists of one single atom alone
     */
    public AtomPO getAtomPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionMoleculeGraph();
            if (m.isAtom()) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    /**
     * returns a bond only if the selection consists of one single 2 atom alone
     */
    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionMoleculeGraph();
            // Up to two atoms and exactly one bond count as a single bond.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }

    public SgroupPO getSgroupPOForMenu() {
        MoleculeGraph m = getSelectionMoleculeGraph();
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;
    }
    /**
     * returns an sgroup only if the selected mole graph can create a single one
     */
    public SgroupPO getSgroupPO(MoleculeGraph m) {
        Sgroup sg = null;
        Molecule mol = getMol();
        for (int i = 0; i < m.getAtomCount(); i++) {
            Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));

            if (i == 0) {
                sg = g;
            }
            else {
                if (sg != g) {
                    if (g != null && sg != null && sg.isDescendantOf(g)) {
                        sg = g;
                    }
                    else if (g != null && sg != null && g.isDescendantOf(sg)) {
                        //keep sg;
                    }
                    else {
                        return null;
                    }
                }
            }
        }

        return sg != null ? new SgroupPO(sg) : null;
    }


    /**
     * returns the pointed object for menu handling: the focused text box if the
     * selection is empty, a single selected atom, bond or sgroup, or the one
     * non-molecule object of a two-object selection without a molecule;
     * otherwise returns null
     */
    public PointedObject getObjectForMenu() {
        MDocument seldoc = getSelectionDoc();
        if (seldoc.isEmpty()) {
            //MTextBox objects can be selected in the editor; show popup menu for them
            MTextBox tbox = getFocusedMTextBox();
            return tbox != null ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) {
            PointedObject po = null;
            if ((po = getAtomPOForMenu()) != null) {
                return po;
            }
            if ((po = getBondPOForMenu()) != null) {
                return po;
            }
            if ((po = getSgroupPOForMenu()) != null) {
                return po;
            }
        }
        else {

            // With two objects and an empty main molecule, the first one that is not a chemical
            // structure is returned.
            if (seldoc.getObjectCount() == 2 && seldoc.getMainMoleculeGraph().isEmpty()) {
                for (int i = 0; i < 2; i++) {
                    MObject mo = seldoc.getObject(i);
                    if (!(mo instanceof MChemicalStruct)) {
                        return createMObjectPO(mo);
                    }
                }
            }
        }
        return null;
    }

    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        else {
            // Falls back to the pointed object only when nothing is selected.
            return getSelectionDoc().isEmpty() ? getPointedObject() : null;
        }
    }

    synchronized public void paint(Graphics2D g, Dimension d, int dispopts, boolean popvis, boolean saveImage,
                                   double relScale) {
        // Returns before any painter state is changed, so nothing needs restoring.
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        synchronized (this) {

            Point corner = getCorner();
            double origScale = getPainter().getScale();
            // For a saved image, scale and corner are multiplied by relScale and put back at the
            // end of paint. The corner is rounded, so x = 3 with relScale 1.5 gives 4.5 + 0.5 = 5.
            if (saveImage) {
                getPainter().setScale(origScale * relScale);
                getPainter().setCorner(new Point((int) (corner.x * relScale + 0.5),
                                                 (int) (corner.y * relScale + 0.5)));
            }
            else {
                g.setColor(getPainter().getColors().getBackground());
                g.fillRect(0, 0, d.width, d.height);
            }
            sketchMode.prepareMolPaint();

            // Display options are swapped for this paint and restored after all overlays. Any
            // return added between here and the restore would leave them changed.
            int prevdispopts = getPainter().getCommon().getDispopts();
            getPainter().getCommon().setDispopts(dispopts);

            alignNameTextBox(g, getMol().getDocument());

            // With no clip set, painting is clipped to the given size.
            if (g.getClip() == null) {
                g.setClip(0, 0, d.width, d.height);
            }
            PointedObject po = getPointedObject();

            //MolGraph paintShadow
            if (isInAtomSelectionMode() && !prevCurfrag.isEmpty()) {
                Color c = new Color(153, 255, 102);
                paintShadowOnDocument(g, prevCurfrag, c);
            }

            //when moving fragment over an atom then I check the atoms hydrogens
            MolAtom pnta = null;
            if (po != null && po instanceof AtomPO && showMolecule != null) {
                pnta = ((AtomPO) po).getAtom();
            }

            // The join preview is painted on a clone, so the real molecule is not changed while
            // the fragment hovers over an atom.
            if (showMolecule != null && pnta != null
                && (pnta.getImplicitHcount() - pnta.getBondCount() <= 2)) {

                Molecule clonem = getMol().cloneMoleculeWithDocument();
                MDocument mdoc = clonem.getDocument();

                MolAtom cpnta = clonem.findAtomClone(pnta);
                if (cpnta != null) {
                    MolJoin j = null;

                    // On the clone, an sgroup atom is replaced by the show molecule's first atom.
                    // An sgroup show molecule is joined, and otherwise the implicit hydrogens are
                    // zeroed.
                    if (cpnta instanceof SgroupAtom) {
                        cpnta.set(((Molecule) showMolecule.clone()).getAtom(0));
                    }
                    else {

                        if (showMolecule.isSgroup()) {
                            MoleculeGraph mcf = MoleculeSM.cloneMol(showMolecule);
                            j = new MolJoin(clonem, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom,
                                            getPainter().getRTransformRef());
                            j.join(mcf, 0x20);
                        }
                        else {
                            cpnta.setImplicitHcount(0);
                        }
                    }

                    // Checker marks belong to the real document, so they are copied onto the clone
                    // to stay visible.
                    MDocument.CheckerMark[] marks = getMol().getDocument().getCheckerMarks();
                    if (marks != null) {
                        for (MDocument.CheckerMark mark : marks) {
                            mdoc.addCheckerMark(mark);
                        }
                    }

                    getPainter().paintDocument(g, mdoc, getSelectionDoc());
                }
                else {
                    getPainter().paintDocument(g, getMol().getDocument(), getSelectionDoc());
                }
            }
            else {
                getPainter().paintDocument(g, getMol().getDocument(), getSelectionDoc());
            }

            //this a MolJoin class to hilight atom and bonds during paint
            MolJoin j = null;

            getPainter().paintMultipage(g, getMol().getDocument());
            getPainter().paintMultipageHeader(g, getMol().getDocument());

            // Overlays are drawn only while the pointer is inside or dragging, never into a saved
            // image, and only when none of the 0x38 display bits are set.
            if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
                getPainter().getCommon().setErrorVisible(false);

                // The current fragment wins over the piece in hand. frag is null when there is
                // neither.
                MoleculeGraph frag = !curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() :
                                     (piece != null) ? piece : null;
                MoleculeGraph curfragmol = curfrag.getMainMoleculeGraph();

                if (frag != null && sketchMode.isCurrentJoinHighlighted() &&
                    (piece == null || !piece.isBond() ||
                     curfragmol.isBond() || ChainSM.isChain(curfragmol))) {

                    MolAtom joint = null;
                    // The join keeps the joint atom only in move mode 2 or when the fragment can
                    // be rotated.
                    if (moveMode == 2 || canRotCurfrag) {
                        joint = jointAtom;
                    }
                    //blank all corners
                    for (int i = 0; i < frag.getAtomCount(); i++) {
                        frag.getAtom(i).setCorners(0, 0, 0, 0);
                    }
                    j = new MolJoin(getMol(), frag, stickdst * 1.54, mergedst * 1.54, joint,
                                    getPainter().getRTransformRef());
                }
                // The branches are exclusive. The show-molecule preview over a pointed atom or
                // bond while dragging takes priority over the other overlays.
                if (po != null && ((po instanceof AtomPO && ((AtomPO) po).getAtom() != null) || (po instanceof BondPO && ((BondPO)po).getBond() != null)) &&
                    showMolecule != null && dragged) {

                    paintShowMoleculeWhileDrawing(g, showMolecule);
                }

                else if (curfrag.isEmpty()) {
                    paintAnythingOverSomethingElse(g, frag, j, popvis);
                }
                else if (piece != null && ((piece.isBond() && curfragmol.isBond()) ||
                                           (ChainSM.isChain(piece) && ChainSM.isChain(curfragmol)) ||
                                            atomBranchPiece != null)) {
                    paintBondWhileDrawing(g, frag, j, popvis);
                }
                else if (j != null && !popvis) {
                    sketchMode.hilitJoins(j, getPainter(), getMol(), frag,
                                   stickdst * 1.54, g);
                }
                getPainter().getCommon().setErrorVisible(true);

                if(sketchMode.isTemporaryObjectPaintingNeeded()) {
                    sketchMode.paintTemporaryObject(g);
                }
            }

            if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
                MObject mo = null;
                if (getPointedObject() != null && getPointedObject() instanceof MObjectPO) {
                    mo = ((MObjectPO) getPointedObject()).getMObject();
                }
                // The move and rotate pictures are not drawn while the pointer is on the focused
                // object or on an internally selectable object.
                if (mo == null || (mo != document.getFocus() && !mo.isInternalSelectable()) ) {
                    // Mode 2, or mode 0 with a rotatable fragment, draws the 2D rotation picture.
                    // Mode 3 draws the 3D one. Mode 1, or mode 0 with a movable fragment, draws
                    // the move picture.
                    if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
                        getPainter().rot2dPic(rotO, curfragR, rotateZPhi, g, dragged);
                    }
                    else if (moveMode == 3) {
                        DPoint3 o = rotO;
                        if (rotAxisPoint != null) {
                            // With an axis point, the 3D picture is centred halfway between it and
                            // the rotation origin.
                            o = new DPoint3((rotAxisPoint.x + rotO.x) / 2,
                                            (rotAxisPoint.y + rotO.y) / 2,
                                            (rotAxisPoint.z + rotO.z) / 2);
                        }
                        getPainter().rot3dPic(o, curfragR, rotate3dPhiX,rotate3dPhiY, rotate3dPhi, g, dragged, rotate3direction);
                    }
                    else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
                        getPainter().movPic(rotO, curfragR, g);
                    }
                }
                sketchMode.paintTemps1(g);
            }

            getPainter().getCommon().setDispopts(prevdispopts);
            if (saveImage)
            {
                    getPainter().setScale(origScale);
                    getPainter().setCorner(corner);
            }

        }
    }

    /**
     * paints the surrounding of atom and bond when it come over an other drawing
     * (atom or bond)
     */
    private void paintShadowOnDocument(Graphics2D g, MDocument doc, Color c) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        MolAtom[] atoms = molg.getAtomArray();
        MolBond[] bonds = molg.getBondArray();
        if (atoms != null){
           for (MolAtom atom : atoms){
               getPainter().paintAtomShadow(g, atom, c);
           }
        }
        if (bonds != null){
           for (MolBond bond : bonds){
               getPainter().paintBondShadow(g, bond, c);
           }
        }

    }

    /**
     * paints over something on a place where already something lies
     * @param   g   painter device
     * @param   frag    the fragment that stands for over the underneath molecule
     * @param   j   the remnant of a MolJoin object (the object on which this mol
     * fragment makes a joint with an atom of the undderneath molecule)
     * @param   popvis  if the fragment creating popup visible -> true
     */
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph frag, MolJoin j, boolean popvis) {
        Molecule mol = getMol();
        PointedObject po = getPointedObject();
        MolPainterCommon common = getPainter().getCommon();
        if (po != null) {
            // Only non-MObject targets highlight themselves, and the highlight may replace the
            // join passed in.
            if (!(po.getContainedObject() instanceof MObject)){
                    j = po.highlightMe(g, sketchMode, j, piece, this);
                }
        }

        if (pntSgroups != null) {
            // Walking from the end leaves the lowest-index sgroup without children. If no sgroup
            // is a leaf, the first one stays.
            Sgroup smallest = pntSgroups.length > 0 ? pntSgroups[0] : null;
            for (int i = pntSgroups.length - 1; i >= 0; i--) {
                if (pntSgroups[i].getChildSgroupCount() == 0) {
                    smallest = pntSgroups[i];
                }
            }
            if (smallest != null && smallest.getType() != 14) {
                getPainter().hilitSgroup(mol, smallest, g);
            }
        }

        if (piece != null && po == null && !popvis) {
            MolBond bond = piece.isBond() ? piece.getBond(0) : null;
            if (bondDraggedAlong) {
                if (bond != null) {
                    //the method does not move the already drawn bond (flyingBondMol)
                    if (flyingBondMol == null) {
                        double l = 1.54;
                        // ptrPhi + PI turns the pointer angle around by half a turn. The length is
                        // fixed at 1.54.
                        regularize(piece.getAtom(0), piece.getAtom(1), l, ptrPhi + Math.PI);
                    }
                }
                else if (sketchMode instanceof ChainSM && ChainSM.isChainInHand(piece)) {
                    ChainSM sm = (ChainSM) sketchMode;
                    sm.regularizeChainInHand(piece, ptrPhi);
                }
            }

            common = getPainter().getCommon();
            int dispopts = common.getDispopts();
            int dispoptsExt = common.getDispoptsExt();

            int o = dispopts;
            int o2 = dispoptsExt;
            // A lone atom or bond is drawn with some display bits cleared. Both option words are
            // restored after painting.
            if (piece.isAtom() || piece.isBond()) {
                o &= ~0x2a00;
                o2 &= ~8;
            }
            if (sketchMode.isFloatingObjectPainted()){
                common.setDispopts(o);
                common.setDispoptsExt(o2);
                MDocument piecedoc = piece.getDocument();
                if (piecedoc != null) {
                    getPainter().paintDocument(g, piecedoc, null);
                }
                else {
                    boolean lpvisible = common.areLonePairsVisible();
                    // Lone pair visibility is set to the opposite of auto-calc only for this
                    // paint, then put back.
                    if (common.areLonePairsAutoCalc()) {
                        common.setLonePairsVisible(false);
                    }
                    else {
                        common.setLonePairsVisible(true);
                    }

                    getPainter().paintMolecule(g, piece);
                    common.setLonePairsVisible(lpvisible);

                }
                common.setDispopts(dispopts);
                common.setDispoptsExt(dispoptsExt);
            }
        }

        if (j != null && !popvis) {
            double sr = stickdst * 1.54;
            sketchMode.hilitJoins(j, getPainter(), mol, frag, sr, g);
        }

    }

    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph frag, MolJoin j, boolean popvis) {
        Molecule mol = getMol();
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;

        // The flying bond's join replaces the given one when that has no primary atoms or its
        // second primary is the fragment's first atom.
        if (sketchMode.isCurrentJoinHighlighted() && flyingBondMol != null) {
            MolAtom[] p = null;
            MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, getPainter().getRTransformRef());
            p = j.getPrimary();
            MolAtom[] p2 = j2.getPrimary();
            if (p == null || (p.length == 2 && p[1] == frag.getAtom(0))) {
                frag = flyingBondMol;
                j = j2;
                p = p2;
            }
        }
        MolAtom a = frag.getAtom(0);
        DPoint3 pa = a.getLocation();
        getPainter().getRTransformRef().transform(pa);

        double dx = ptrX - pa.x;
        double dy = ptrY - pa.y;
        // Squared distances avoid a square root. Within the stick radius of the first atom, with
        // at most two atoms, an atom is highlighted instead of the bond, and the join highlight is
        // dropped.
        if (dx * dx + dy * dy < (sr * sr) && frag.getAtomCount() <= 2) {
            PointedObject po = getPointedObject();
            MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
            if(pnta != null){
               getPainter().hilitAtom(mol, pnta, sr, g);
            }else{
               getPainter().hilitAtom(mol, a, sr, g);
            }
            j = null;
        }
        else {
            MolPainterCommon common = getPainter().getCommon();
            int dispopts = common.getDispopts();
            int dispoptsExt = common.getDispoptsExt();
            // Display options are narrowed only while the fragment is painted, then restored.
            int o = dispopts & ~0xa00;
            int o2 = dispoptsExt & ~8;
            common.setDispopts(o);
            common.setDispoptsExt(o2);

            getPainter().paintMolecule(g, frag);

            if (frag.getAtomCount() > 2 && ChainSM.isChain(frag)) {
                paintChainSize(g, frag);
            }

            common.setDispopts(dispopts);
            common.setDispoptsExt(dispoptsExt);
        }
        if (j != null && !popvis) {
            sketchMode.hilitJoins(j, getPainter(), mol, frag, sr, g);
        }
    }

    private void paintChainSize(Graphics2D g, MoleculeGraph m) {
        DPoint3 p = getPointerPos();
        int[] n = countAtomsInChain(m, mergedst * 1.54);
        // The count in parentheses only appears when index 1 is positive.
        String chainSizeString = (n[1] > 0) ? new String(String.valueOf(n[0])
            + "(" + String.valueOf(n[1]) + ")") : String.valueOf(n[0]);
        getPainter().drawTextNoSubscript(g, p, chainSizeString);
    }

    /**
     * Index 0 is the atom count minus one for each atom lying closer than mr to another, so
     * overlapping atoms count once. Index 1 is the number of such atoms minus one, so it is -1
     * when none overlap. For 7 atoms where atoms 5 and 6 lie on atoms 0 and 1, the result is {5,
     * 1}, shown as "5(1)".
     */
    private int[] countAtomsInChain(MoleculeGraph mcf, double mr) {
        int[] chainSize = new int[2];
        chainSize[0] = mcf.getAtomCount();
        MolAtom[] atoms = mcf.getAtomArray();
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        for (MolAtom atom: atoms){
            // Atoms already counted as overlaps are not used as the outer atom again, so a
            // coinciding pair is subtracted only once.
            if (!atomList.contains(atom)){
                MolAtom[] ratoms = mcf.getAtomArray();
                for (MolAtom a: ratoms){
                    if (a != atom){
                         double d = a.getLocation().distance2D(atom.getLocation());
                        if (d < mr){
                            chainSize[0]--;
                            atomList.add(a);

                        }
                    }
                }
            }
        }
        chainSize[1] = atomList.size()-1;
        return chainSize;
    }

    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph frag) {
        MolPainterCommon common = getPainter().getCommon();
        // Attachment points are hidden only during this call.
        common.setAttachmentPointsVisible(false);
        double sr = stickdst * 1.54;
        PointedObject po = getPointedObject();
        boolean pointtoSgroup = false;
        if (po != null) {
            if (po instanceof AtomPO && ((AtomPO) po).getAtom() != null) {
                MolAtom ha = ((AtomPO) po).getAtom();
                pointtoSgroup = ha instanceof SgroupAtom;
                pointtoSgroup = true;
                getPainter().hilitAtom(getMol(), ha, sr, g);
            }
            else if (po instanceof BondPO && ((BondPO) po).getBond() != null) {
                MolBond b = ((BondPO) po).getBond();
                getPainter().hilitBond(document.getMainMoleculeGraph(), b, sr, g);
            }
        }
        //paint the fragment molecule
        boolean skippainting = false;
        // A contracted sgroup fragment is not drawn while an atom is pointed.
        if (((Molecule) frag).isSgroup()) {
            boolean iscontracted = ((Molecule) frag).isGUIContracted();
            skippainting = iscontracted && pointtoSgroup;
        }

        if (!skippainting) {
            if (paintOnlyShowMolecule) {
                int dispopts = common.getDispopts();
                // The extra display bit is set only for this paint and then cleared again.
                int o = dispopts | 0x40000000;
                common.setDispopts(o);
                getPainter().paintMolecule(g, frag);
                common.setDispopts(dispopts);
            }
            else {
                getPainter().paintMolecule(g, frag);
            }
        }
        common.setAttachmentPointsVisible(true);
    }

    public int getMolDim() {
        Molecule mol = getMol();
        int d = mol != null ? mol.getDim() : 0;
        // Never below 2, also when there is no molecule.
        return d >= 2 ? d : 2;
    }

    /**
     * to limit the undo list
     */
    public int getUndo() {
        return history.getCapacity();
    }

    /**
     * The capacity is applied before the current state is historized.
     */
    public void setUndo(int l) {
        history.setCapacity(l);
        historize();
    }

    public void clearHistory() {
        history.clear();
    }
    public void setHistory(History hist) {
        history = hist;
    }
    public History getHistory() {
        return history;
    }

    public boolean hasChanged() {
        return history.hasChanged();
    }

    public boolean isDocumentEdited() {
        return documentEdited;
    }

    public void setDocumentEdited(){
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }
    synchronized public boolean isRedoEnabled() {
        return history.isRedoable();
    }

    /**
     * Only steps the history back. The document is not reloaded here.
     */
    synchronized public boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    synchronized  public boolean undo() {
        // A pending keyboard move is historized first, so it can be undone too.
        if (!isNewKeyboardMotion()) {
            historize();
            setNewKeyboardMotion(true);
        }
        MObject focusedo = document.getFocus();
        // A non-empty focused text box is historized so the text being edited can be undone.
        if (focusedo != null && focusedo instanceof MTextBox
                && !focusedo.isEmpty()) {
            historize();
        }
        // The old corner and scale are read before stepping back, so the view change can be
        // measured.
        Point oldCorner = history.getCorner();
        double oldScale = history.getScale();

        if (history.isUndoable()) {
            // Holds the molecule before and after the undo for the property change event.
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();

            MDocument doc = history.back();

            Point newCorner = history.getCorner();
            getPainter().setCorner(newCorner);

            double newScale = history.getScale();
            getPainter().setScale(newScale);

            setDocument(doc, true);
            edit(10);

            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1], true);
            //keep historized the not null selection at doing undo/redo
            //in order to take the correct action at copy after undo/redo
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            scrollBarVals = history.getScrollBarHist();
            //reset the transformation matrix to the historized one
            getPainter().setRTransform(history.getRotationMatrix());
            // The corner shift is measured in model units. Corners (0,0) and (3,4) at scale 20
            // give 5 / 20 = 0.25, which is over 0.1, so the previous matrix is set.
            double dist = oldCorner.distance(newCorner) / newScale;
            if (dist > .1 || oldScale != newScale) {
                setPreviousTransfMatrForUndo();
            }

            return true;
        }

        return false;
    }

}
