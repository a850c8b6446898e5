package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;


public
class    MolEditor
        implements Serializable, StereoConstants 
{
    
    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;

    public transient Sgroup[] pntSgroups;
    
    private int moveMode = 0;


    private MDocument document;
    private double stickdst;

    private double mergedst;

    boolean dragged; // whether any object is being dragged


    private double ptrX;
    private double prevPtrX;

    private double ptrY;
    private double prevPtrY;

    private transient int[] atomAtomMaps = null;
    private MDocument curfrag; // the structure being built
    public MoleculeGraph flyingBondMol;

    // Molecule rotate maglev stuff:
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR; // radius of the rotation grip circle
    private DPoint3 rotO = new DPoint3(); // Pivot or ball center
    private boolean isAxisSet;
    private double rotateZPhi;

    Molecule atomBranchPiece;

    private Molecule piece; // the group of atoms to be inserted

    private Molecule pieceOriginalObject;
    private SketchMode sketchMode;

    /**
     * bondrawMode indicates whether the purpose of building
     * a curfrag is to draw a bond or an arbitrary structure.
     */
    public boolean bondrawMode;
    /**
     * It is used also for bond length in chain.
     */
    private double thisBondlen; // length of the bond/chain under drawing

    /**
     * An atom to which other molecules can be joined.
     */
    MolAtom jointAtom = null;

    private MolJoin curfragJoin = null;
    private boolean isDataSgroupLabelPointed = false;
	
    /**
     * finish atom drawing, or bond drawing(possibly with a fragment) or
     * the change of the bond type
     * @return whether anything done
     */
    public boolean endBondOrChainDrawing() {
        boolean changed = false;
        // Both radii scale the relative stick and merge distances by the 1.54 bond length also
        // used as the default in beginChainDrawing.
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;

        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MoleculeGraph mcf = curfrag.getMainMoleculeGraph(); // it contains the draft of edge-drawn bond
            CTransform3D trot;
            trot = getPainter().getRTransformRef();
            int jopts = 0;
            if (sketchMode instanceof ChainSM && mcf.getAtomCount() > 2) {
                removeDuplicatedAtomsAndBondsInMol(mcf, mr);
                removeDuplicatedAtomsAndBondsInMol(flyingBondMol, mr);
            }
            MolJoin j = new MolJoin(mol, mcf, sr, mr, jointAtom, trot, jopts);
            MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, trot, jopts);
            MolAtom[] pri, pri2;
            pri = j.getPrimary();
            pri2 = j2.getPrimary();

            MolAtom[] atoms = mcf.getAtomArray(); // these are the terminating atoms
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            // Drawn in empty space or not joined: use the flying bond molecule instead
            if (pri == null || pri.length == 2 && pri[1] == a1) {
                setCurfrag(new MDocument(flyingBondMol));
                mcf = flyingBondMol;
                j = j2;
                pri = pri2;
            }

            checkRgroupAttachmentpoints(mol);

            if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                return false; // no action if own fragment added to non-changeable atom

            }

            atoms = mcf.getAtomArray(); // must get these after the above reconstruction of curfrag!
            if (mcf.getBondCount() < 1) {
                return false; // one atom only, nothing to bond
            }
            MolBond b = mcf.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 pa1 = a1.getLocation();
            DPoint3 pa2 = a2.getLocation();
            trot.transform(pa1);
            trot.transform(pa2);
            double lscr = pa1.distance(pa2);
            double dx1 = ptrX - pa1.x;
            double dy1 = ptrY - pa1.y;
            double drsq1 = dx1 * dx1 + dy1 * dy1;
            // pri holds two entries per join, so its length halved is the number of joined atom
            // pairs (0, 1 or 2).
            int connections = pri != null ? pri.length / 2 : 0;
            boolean a2isjoin = false;
            if (connections != 0 && pri != null) {
                a2isjoin = pri[1] == a2 || (connections == 2 && pri[3] == a2);
            }
            if (!(drsq1 > 0.25 * lscr) && dragged && sketchMode instanceof ChainSM
                    && mcf.getAtomCount() > 2) {
            }
            // Unset end atoms become carbons
            if (connections == 0) { // new fragment, not a new bond
                if (a1.getAtno() == 0) {
                    a1.setAtno(6);
                }
                if (a2.getAtno() == 0) {
                    a2.setAtno(6);
                    PointedObject po = getPointedObject();

                    /*
                     * If the pointer stayed close to a1 and no atom is pointed,
                     * place a2 at a 30 degree angle from a1.
                     */
                    if (drsq1 < sr * sr && (po == null || !(po instanceof AtomPO))
                            && (!(sketchMode instanceof ChainSM) || mcf.getAtomCount() <= 2)
                            ) {
                        // These two lines move a2 by (-(1-cos30°)·lscr, +sin30°·lscr). That turns
                        // a point lying lscr to the right of a1 by 30 degrees. For lscr 1.54, a2
                        // moves about 0.21 left and 0.77 up in screen space, and is then mapped
                        // back to model coordinates.
                        pa2.x -= lscr - Math.cos(Math.PI / 6) * lscr;
                        pa2.y += Math.sin(Math.PI / 6) * lscr;
                        getPainter().getInvRTransformRef().transform(pa2);
                        a2.setLocation(pa2);
                    }
                }
            } else { // a new bond on existing fragment

                // So if pri[1]!=a1, and at that a1 happens to be new, it needs to be assigned 6:
                if (pri != null && pri[1] != a1 && (connections == 1 || pri[3] != a1)) {
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                }
                if (!a2isjoin) {
                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }
                }
            }

            // The other atoms:
            if (atoms.length > 2) {
                for (int i = 1; i < atoms.length; i++) {
                    if (atoms[i].getAtno() == 0) {
                        atoms[i].setAtno(6);
                    }
                }
            }

            int i;
            MolBond[] corrupt = j.getCorrupt();
            boolean okay = true;
            if (corrupt != null) {
                for (i = 0; i < corrupt.length; i++) {
                    // If the drawn bond is among the corrupt bonds of the join, the drawing is
                    // discarded.
                    if (corrupt[i] == b) {
                        okay = false;
                        break;
                    }
                }
            }
            if (okay) {
                // Bonds shorter on screen than the sticking radius are not added, and changed
                // stays false.
                if (lscr > sr) {
                    int options = 4;
                    MDocument scf = join(j, curfrag, options);
                    if (scf != null) {
                        setCurfrag(scf);
                    }

                    restoreNonReactionIfPossible();

                    for (i = 0; i < atoms.length; i++) {
                        atoms[i].valenceCheck();
                    }

                    // When only a2 is joined and a1 is still at z 0, a1 takes a2's z so the new
                    // bond stays in a2's plane.
                    if (!j.isJoin(a1) && a1.getZ() == 0.0 && j.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }
                    if (pri != null) {
                        for (i = 0; i < pri.length; i++) {
                            MolAtom a = pri[i];
                            // Existing atoms that got joined have their implicit hydrogen count
                            // reset and their valence recomputed. The two bond ends were already
                            // checked above.
                            if (a != a1 && a != a2 && a.getParent() != mcf) {
                                a.setImplicitHcount(0);
                                a.valenceCheck();
                            }
                        }
                    }
                    ungroupSgroupOf(b);
                    changed = true;
                }
            }
        }
        // A 2D molecule is promoted to 3D when the view carries a 3D transform.
        if (mol.getDim() < 3) {
            if (isTransform3D()) {
                mol.setDim(3);
            }
        }
        if(changed) historize();
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        bondrawMode = false;
        // A pending branch piece is re-armed at the pointer once the bond is finished.
        if(atomBranchPiece != null){
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        return changed;
    }

    /**
     * Gives every atom of atomic number 138 in the flying bond that has no attachment point order
     * (-1) the next free order after the molecule's maximum. For example, with a maximum of 2 and
     * two such atoms, they get 3 and 4.
     */
    private void checkRgroupAttachmentpoints(MoleculeGraph molecule){
    	if(flyingBondMol == null) return;
    	
    	int order = molecule.getMaxRgroupAttachmentPointOrder();
    	MolAtom[] atoms = flyingBondMol.getAtomArray();
    	for (MolAtom atom: atoms){
    		if(atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == -1){
    			atom.setRgroupAttachmentPointOrder(++order);
    		}
    	}
    }

    
    void beginChainDrawing(MolAtom a1) {
        PointedObject po = getPointedObject();
        // a2 is cloned before a1 is snapped, so it keeps a1's original position.
        MolAtom a2 = (MolAtom) a1.clone();
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
        }
        thisBondlen = 1.54;
        int bt = 1;
        Molecule chainMol = BondSM.createBondMol(bt, a1, a2);
        setCurfrag(new MDocument(chainMol));
        // The flying copy must match the chain atom for atom. doChainDrawing relies on equal
        // indices.
        flyingBondMol = (MoleculeGraph) chainMol.cloneMolecule();
        bondrawMode = true;
        doChainDrawing();
    }

    public boolean doChainDrawing() {
        return doChainDrawing(false);
    }

    /**
     * @param curvedchainTool must be true when curved chain tool is drawing
     * @return whether anything done
     */
    boolean doChainDrawing(boolean curvedchainTool) {
        DPoint3 p = getPointerPos();
        DPoint3 pprev = getPrevPointerPos();
        Molecule chainMol = (Molecule) curfrag.getMainMoleculeGraph();

        int n = chainMol.getAtomCount();
        CTransform3D trot = getPainter().getRTransformRef();
        CTransform3D tinvrot = getPainter().getInvRTransformRef();
        if (!curvedchainTool) {
            ChainSM.regenerateChain(chainMol, p, pprev, trot, tinvrot);
        } else {
            MoleculeGraph mol = getDocument().getMainMoleculeGraph();
            ChainSM.regenerateChain(mol, chainMol, p, pprev, trot, tinvrot);
        }

        // With an unchanged atom count, positions are copied in place. Otherwise the flying copy
        // is rebuilt, so its atoms change identity.
        if (chainMol.getAtomCount() == n) { // atom count didn`t change
            for (int i = 0; i < n; i++) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                flyingBondMol.getAtom(i).setLocation(pi);
            }
        } else { // atom count changed
            flyingBondMol = (MoleculeGraph) chainMol.cloneMolecule();
        }
        // Reports whether the pointer moved since the previous event.
        return ptrX != prevPtrX || ptrY != prevPtrY;
    }

    /**
     * World coords are determined by polyline and endpoint coordinates are
     * only used to link in the correct atoms as reactants and products.
     *
     * @return always 2
     */
    public int endArrowDrawing(MRArrow polyline, DPoint3 startPoint, DPoint3 endPoint) {
        RxnMolecule rxmol;
        MoleculeGraph mol = getDocument().getMainMoleculeGraph();
        rxmol = null;
        DPoint3[] pos = { startPoint, endPoint };

        // If an R-group molecule holds the structure, the reaction replaces its root instead of
        // the document's main graph.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) { // The root is already a reaction
                rxmol = (RxnMolecule) m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else { // Make a reaction from the root
                if (mol instanceof RgMolecule)
                    mol = ((RgMolecule) mol).getRoot();
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) { // Already a reaction
            rxmol = (RxnMolecule) mol;
            int type = ((ArrowSM.Reaction) sketchMode).getType();
            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);    // Create a reaction from the molecule.
            rxmol.setReactionArrow(polyline);  // Save the reference of the MRArrow shape in the reaction
            rxmol.setReactionArrowType(((ArrowSM.Reaction) sketchMode).getType());
            document.setMainMoleculeGraph(rxmol);  // Put this reaction in the document
        }

        return 2;
    }

    /**
     * Only in 2D. Front checks bonds after b in the union's bond order, and back checks the ones
     * before it.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
        if (getMolDim() != 2)
            return false;
        MoleculeGraph m = getMol().getGraphUnion();
        if (how == ARRANGE_FRONT)
            return hasCrossing(b, m, m.indexOf(b)+1, m.getBondCount());
        else if (how == ARRANGE_BACK)
            return hasCrossing(b, m, 0, m.indexOf(b));
        return false;
    }

    /**
     * Checks bonds in the half-open index range [start, end).
     */
    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
        boolean res = false;
        for (int i = start; i < end; i++){
            MolBond bb = m.getBond(i);
            DPoint3 p = MolPainter.crossing(m, b, bb);
            if (p != null) return true;
        }
        return res;
    }
    
    public void arrangeCrossingBond(MolBond bond, int how) {
        MoleculeUtil.arrangeCrossingBonds(bond, getMol(), how == ARRANGE_FRONT);
        historize();
	}

    


    public
    boolean
    pntAB(boolean sel)
    // Find the object nearest to the mouse pointer and set it as the pointed object. Returns whether a repaint is needed.
    {
        Molecule mol = getMol();

        double sr = stickdst * 1.54;
        boolean dirty = false;

        synchronized (mol.getLock()) {
            // These values are snapshotted before the search resets them. They are compared at the
            // end to decide whether a repaint is needed.
            boolean rc = canRotCurfrag;
            boolean mc = canMovCurfrag;
            double rf = rotateZPhi;
            double cfr = curfragR;
            double rox = rotO.x;
            double roy = rotO.y;
            double roz = rotO.z;


            PointedObject prevObject = getPointedObject();
            int nPrevSgroups = pntSgroups.length;

            /* Reset the painting of the object under pointer if needed */
            setPointedObject(null);
            document.unhighlightAll(); // Previously pointed object may had other painting

            MObject pobj = null;
            MObject parent_pobj = null;
            MolAtom patom = null;
            MolBond pbond = null;
            MolAtom[] p2atoms = null;
            Sgroup psgroup = null;

            canMovCurfrag = false;
            canRotCurfrag = false;

            SelectUtil selectUtil = sketchMode.getSelectUtil();
            if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
                CTransform3D trot = getPainter().getRTransformRef();

                MolAtom patom_nl = null;
                // Two atom searches are run with the boolean flag set differently. When the
                // flag-false search finds an atom, bond, atom pair and rotation grip lookups are
                // all skipped.
                if (sketchMode.canPointToAtom()) {
                    // pick up an atom:
                    MolAtom[] pa = sketchMode.getPointableAtoms(mol);
                    patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
                    patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
                }
                if (patom_nl == null) {
                    if (patom == null && sketchMode.canPointToBond()) {
                        // pick up a bond:
                        MolBond[] pb = sketchMode.getPointableBonds(mol);
                        pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
                    }
                    // pick up a pair of atoms
                    if (pbond == null && sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
                        double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2, trot);
                        // A found atom pair replaces a found atom. With neither found, p2atoms
                        // stays null.
                        if (patom == null || a2 != null) {
                            patom = null;
                            p2atoms = a2;
                        }
                    }

                    if (patom == null && sel && !dragged) {
                        // In a selection pick up a rotational mouse grip, if any:
                        Object[] g = calcRotGeom(getSelectionDoc());
                        // The rotation grip is only looked up inside a selection, when no atom is
                        // pointed and nothing is dragged. While an axis is set, the pivot stays
                        // where it was.
                        if (g != null && g.length == 2) {
                            rotateZPhi = 0.0;
                            if (g[0] instanceof DPoint3 && !isAxisSet) {
                                DPoint3 p = (DPoint3) g[0];
                                rotO.x = p.x;
                                rotO.y = p.y;
                                rotO.z = p.z;
                                jointAtom = null; // may originate from previous pointing
                            } else if (g[0] instanceof MolAtom && !isAxisSet) {
                                MolAtom p = (MolAtom) g[0];
                                rotO.x = p.getX();
                                rotO.y = p.getY();
                                rotO.z = p.getZ();
                                jointAtom = p;
                            }

                            double dx = ptrX - rotO.x;
                            double dy = ptrY - rotO.y;
                            double rsq = Math.sqrt(dx * dx + dy * dy), Rsq = ((Double) g[1]).doubleValue();

                            curfragR = Math.sqrt(Rsq);
                            if (getTheSelectedMTextBox() == null) {
                                // Within half of the grip value the selection is moved. Beyond
                                // that but still within the value it is rotated, if the structure
                                // may be transformed. A selected text box disables both.
                                canMovCurfrag = rsq < 0.5 * Rsq;
                                canRotCurfrag = rsq < Rsq && !canMovCurfrag && canTransformStructure();
                            }
                            if (canRotCurfrag || canMovCurfrag) {
                                pbond = null;
                                p2atoms = null;
                            }
                        }
                    }
                }

                MObject focus = document.getFocus(); // objects are pointable only if there is no focus or the focused object is selected
                if (sketchMode.canPointToMObject() && (focus == null || focus.isSelected())) {
                    double[] dist = new double[1];
                    // An object at exactly zero distance is not taken as pointed.
                    if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null && dist[0] != 0.0) {
                        MObject o = findPointAt(pobj, ptrX, ptrY);
                        if (o != null && o.isTransformable()) {
                            parent_pobj = pobj;
                            pobj = o;
                        }
                        dirty = true;
                    }

                    List<MObject> rrList = findRoundedRectanglesPointerIn(ptrX, ptrY);
                    // Rounded rectangles containing the pointer override any object found above,
                    // but only when a transformable point is hit. The loop runs from last to
                    // first, so the first entry of rrList, which is the last such rectangle in the
                    // document, wins.
                    for (int i = rrList.size() - 1; i >= 0; i--) {
                        MObject po = rrList.get(i);
                        if (po != null) {
                            MObject o = findPointAt(po, ptrX, ptrY);
                            if (o != null && o.isTransformable()) {
                                parent_pobj = po;
                                pobj = o;
                            }
                            dirty = true;
                        }
                    }

                }

                if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag)
                    psgroup = findSgroupAt(ptrX, ptrY);
            }

            // Clear joint atom if it's not relevant
            if (!canRotCurfrag && moveMode != 2)
                jointAtom = null;


            /*
             * In case both an MObject and a bond have been found and the object
             * is a bracket, prefer the bracket so that it can be moved even if
             * there are bonds there.
             */
            if (pobj != null && pbond != null && (pobj instanceof MBracket || parent_pobj instanceof MBracket)) {
                pbond = null;
                psgroup = null;
            }

            // Priority: atom, then bond, then atom pair, then S-group, then graphical object.
            PointedObject po = null;
            if (patom != null) {
                po = new AtomPO(patom);
            } else if (pbond != null) {
                po = new BondPO(pbond);
            } else if (p2atoms != null) {
                po = new AtomPairPO(p2atoms, sketchMode.getAtomPairLocationWeights());
            } else if (psgroup != null) {
                po = new SgroupPO(psgroup);
                if (isDataSgroupLabelPointed)
                    ((SgroupPO) po).isDataLabelPointed = true;
            } else if (pobj != null) {
                po = createMObjectPO(pobj);
                document.highlight(pobj);
                if (parent_pobj != null) {
                    // A reaction arrow's midpoint points at the whole arrow. Both the point and
                    // the arrow are highlighted so the handles show.
                    if (isReactionArrowMidPoint(pobj)) {
                        po = createMObjectPO(parent_pobj);
                    }
                    document.highlight(parent_pobj); // for handles. these get highlighted even for midpoint.
                }
            }
            // Repaint whenever the pointed object, the number of pointed S-groups or any part of
            // the rotation grip state differs from the snapshot taken before the search.
            if (((prevObject == null && po != null)
                || (prevObject != null && (po == null ||
                                           prevObject.getContainedObject() != po.getContainedObject())))
                || (nPrevSgroups != pntSgroups.length)
                || rc != canRotCurfrag || mc != canMovCurfrag || rf != rotateZPhi
                || rox != rotO.x || roy != rotO.y || roz != rotO.z || cfr != curfragR) {
                dirty = true;
            }

        /* Prepare for drag'n'drop: */
            setPointedObject(po);
            if (po != null && po instanceof BondPO) {
                setPntbond(pbond);
            } else {
                setPntbond(null);
            }
        }
        return dirty;
    }

    private MObjectPO createMObjectPO(MObject mo) {
        return new MObjectPO(mo);
    }

    public
    void setFreePieceMap()
    {
        // The same map number goes to the piece, its original and the atom tool's atom. This needs
        // sketchMode to be an AtomSM.
        int map = findFreeAtomMap();
        piece.getAtom(0).setAtomMap(map);
        pieceOriginalObject.getAtom(0).setAtomMap(map);
        ((AtomSM) sketchMode).getAtom().setAtomMap(map);
    }
    

    /**
     * Counts the atom map numbers used in the molecule and returns
     * the smallest unused positive one, or 0 if there is none.
     */

    public
    int findFreeAtomMap() {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        int i;
        for (i = 0; i < atomAtomMaps.length; i++)
            atomAtomMaps[i] = 0;
        for (i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            // Counts the atoms using each map number. Slot 0 counts unmapped atoms and is skipped
            // below. For maps {0, 1, 2, 4}, the result is 3.
            atomAtomMaps[a.getAtomMap()]++;
        }
        /*
         * Pick up the order of an unused map, i.e. an unused number, the value
         * of whose ...map is 0.
         */
        for (i = 1; i < atomAtomMaps.length; i++)
            if (atomAtomMaps[i] == 0)
                return i;
        return 0;
    }

    public
    MTextBox getFocusedMTextBox() {
        MObject mo = document.getFocus();
        if (mo != null && mo instanceof MTextBox) {
            MTextBox res = (MTextBox) mo;
            if (res.isEditable()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Looks for a MObject located at a given position. Gives preference to objects
     * not being dragged. The smallest distance found is stored in dist[0].
     */
    public
    MObject findObjectAt(double x, double y, double[] dist) {
        MDocument doc = getDocument();
        MObject draggedObj = doc.getDraggedObject();
        MObject closest = null;
        MObject closestNonDragged = null;
        double dmin = Double.MAX_VALUE;
        double dminNonDragged = Double.MAX_VALUE;
        CTransform3D trot = getPainter().getRTransformRef();
        List<MObject> list = doc.getAllObjects();
        // The list is scanned from last to first, and ties keep the earlier hit, so later objects
        // win equal distances. Only objects within the sticking radius count.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = (MObject) list.get(i);
            double d = o.distanceFrom(x, y, trot);

            if (d < dmin && d < stickdst * 1.54) {
                dmin = d;
                closest = o;
                if (doc.getDraggedObject() != o)
                    closestNonDragged = o;
            }
            // Objects other than the dragged one and its ancestors are tracked separately. They
            // are returned in preference to the dragged object.
            if (draggedObj != null && o != draggedObj && !draggedObj.isChildOf(o)) {
                if (d < dminNonDragged && d < stickdst * 1.54) {
                    dminNonDragged = d;
                    closestNonDragged = o;
                }
            }
        }
        // dist[0] is the overall minimum, possibly from the dragged object. It is Double.MAX_VALUE
        // when nothing is near.
        if (dist != null)
            dist[0] = dmin;
        return closestNonDragged != null ? closestNonDragged : closest;
    }


    /**
     * Looks for all MRoundedRectangle objects containing a given position.
     */
    public
    List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = getDocument();
        CTransform3D trot = getPainter().getRTransformRef();
        List<MObject> list = doc.getAllObjects();
        List<MObject> rectList = new ArrayList<MObject>();
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = (MObject) list.get(i);
            if (o instanceof MRoundedRectangle && o.containsPoint(new DPoint3(x,y,0), trot)){
                rectList.add(o);
            }
        }
        return rectList;
    }

    public
    MObject getContainerMObject(MObject o) {
        MDocument doc = getDocument();
        List<MObject> allObjects = doc.getAllObjects();
        // Returns the first object in document order that contains o, or o itself.
        for (MObject actObj : allObjects) {
            if (o.isChildOf(actObj))
                return actObj;
        }
        return o;
    }

    public
    boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC) {
        MoleculeGraph parent = a.getParent();
        if (parent instanceof Molecule) {
            Molecule mol = (Molecule) parent;
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            // Ungroups only when the smallest S-group containing the atom has type 1.
            if (sg != null && sg.getType() == 1)
                return ungroupSgroupOf(a, ungroupMC);
        }
        return false;
    }

    public
    boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC)
    {
        Molecule mol = getMol();
        Sgroup[] removableSgroups = MolJoin.getRemovableSgroups(a, mol);
        if (removableSgroups != null) {
            MolJoin.ungroupSgroupOf(mol, removableSgroups);
        }

        // A multicenter S-group is removed independently of the return value, which only tells
        // whether removable S-groups were found.
        Sgroup sg = mol.findContainingMulticenterSgroup(a);
        if (sg != null && ungroupMC) {
            mol.ungroupSgroup(sg);
        }
        removeUngroupedSgroups();
        return removableSgroups != null;
    }

    public
    void ungroupSgroupOf(MolBond b) { // Called from endBondOrChainDrawing
        MolAtom atom1 = b.getAtom1();
        MolAtom atom2 = b.getAtom2();
        ungroupSgroupOf(atom1, false);
        ungroupSgroupOf(atom2, false);
    }
}
