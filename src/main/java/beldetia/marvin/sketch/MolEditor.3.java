package beldetia.marvin.sketch;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;
    boolean mouseInside;
    boolean dragged;    // dragged since last buttonDown
    /** The undo-redo history. */
    private History history;
    private Molecule piece;
    /** Reference to a SketchMode object. */
    private SketchMode sketchMode;

    /**
     * Returns the first Sgroup with exactly as many atoms as the array, all of them listed there.
     */
    public Sgroup findContainingSgroup(MolAtom [] atoms) {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() != atoms.length)
                continue;
            boolean contains = true;
            int j = 0;
            for (; j < atoms.length && contains; j++)
                contains &= sg.indexOf(atoms[j]) >= 0;
            if (contains)
                return sg;
        }
        return null;
    }

    /**Is Multicenter group creation possible. All atoms must have
     * the same parent graph.
     */
    private boolean isMulticenterCreationPossible() {
        // At least one atom must be selected, since atom 0 is read without a check.
        MoleculeGraph sel = getSelectionMoleculeGraph();
        int n = sel.getAtomCount();
        MoleculeGraph commonParent = sel.getAtom(0).getParent();
        for (int j = 1; j < n; j++)
            if (sel.getAtom(j).getParent() != commonParent)
                return false;
        return true;
    }

    /**
     * Two objects means a bracket of an atom-free selection or a rectangle point, resolved to its
     * rectangle. One object means a lone atom, or failing that a lone bond. Anything else gives
     * null.
     */
    public Object getDataSgroupObject(Object object) {
        Object selobject = null;
        MSelectionDocument selection = (object instanceof MSelectionDocument)
            ? (MSelectionDocument)object : null;
        if (selection.getObjectCount() == 2) {
            if (selection.getObject(1) instanceof MBracket
                && selection.getMainMoleculeGraph().getAtomCount() == 0
                && findContainingSgroup((MBracket)selection.getObject(1)) != null)
                // detect if a valid bracket has been selected
                selobject = selection.getObject(1);
            else if (selection.getObject(1) instanceof MRectanglePoint)
                // detect if a valid rectangle has been selected
                selobject = ((MRectanglePoint)(selection.getObject(1))).getParentRect();
        } else if (selection.getObjectCount() == 1) {
            if (selection.getMainMoleculeGraph().getAtomCount() == 1)
                selobject = selection.getMainMoleculeGraph().getAtom(0);
            else if (selection.getMainMoleculeGraph().getBondCount() == 1)
                selobject = selection.getMainMoleculeGraph().getBond(0);
        }
        return selobject;
    }

    /**Is Data Sgroup creation possible.
     */
    public boolean isDataSgroupCreationPossible(MSelectionDocument selection) {
        Object selobject = getDataSgroupObject(selection);
        // An empty result still allows creation when the argument is this editor's own selection.
        if (selection == getSelectionDocument() && selobject == null)
            return true;
        else
            return selobject instanceof MBracket || selobject instanceof MRectanglePoint
                || selobject instanceof MolAtom || selobject instanceof MolBond;
    }

    /**Is automatic atom mapping possible. It always is.
     */
    public boolean isAutoAtomMappingPossible() {
        return true;
    }

    public boolean hasDataSgroup() {
        DataSgroup dsg = getCurrentDataSgroup();
        return dsg != null;
    }

    /**
     * A Data Sgroup reached through the selection wins over the one under the pointer.
     */
    public DataSgroup getCurrentDataSgroup() {
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
            result = getPointedDataSgroup();
        return result;
    }

    /**
     * The Sgroup under the pointer position is checked first, then the pointed object. For a bond,
     * atom 1 is checked before atom 2.
     */
    public DataSgroup getPointedDataSgroup() {
        Molecule mol = getMol();
        DPoint3 pointerPos = getPointerPos();
        Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
        if (s instanceof DataSgroup)
            return (DataSgroup)s;

        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            AtomPO apo = (AtomPO)po;
            MolAtom ma = apo.getAtom();
            DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null)
                return dsg;
        } else if (po instanceof SgroupPO) {
            SgroupPO sgpo = (SgroupPO)po;
            if (sgpo.getSgroup() instanceof DataSgroup)
                return (DataSgroup)sgpo.getSgroup();
        } else if (po instanceof BondPO) {
            BondPO bpo = (BondPO)po;
            DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null)
                return dsg;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null)
                return dsg;
        }
        return null;
    }

    public DataSgroup getSelectedDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionMoleculeGraph();

        for (int j = 0; j < sel.getAtomCount(); j++) {
            DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null)
                return dsg;
        }
        return null;
    }

    /**
     * Sgroup atoms never belong to a Data Sgroup here. Otherwise the first Data Sgroup containing
     * the atom is returned.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol) {
        if (a instanceof SgroupAtom)
            return null;
        
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                return (DataSgroup)sgroup;
        }
        return null;
    }

    /**Is LinkNode creation possible. If there are one or three atoms
     * and form one connected fragment.
     */
    public boolean isLinkNodeCreationPossible() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        int n = sel.getAtomCount();
        // True for exactly one or three selected atoms forming a single fragment.
        return (n == 1 || n == 3) && sel.getFragCount(1) == 1;
    }

    /** Edits this molecule 
     *  This performs an editing of the molecule.
     *  @param editId      MolEditor edit id
     *  @param flag        a boolean flag
     *  @return            <CODE>true</CODE> if the edit was successful. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, boolean flag) {
        Molecule mol = getMol();
        switch (editId) {
        case 10: // restore the document from the history
            // The pending mouse action is finished first. The document is restored from history
            // only when flag is false.
            sketchMode.buttonUp(0, flag);
            dragged = false;
            mouseInside = true;
            if (!flag) {
                MDocument doc = history.getDocument().cloneDocument();
                setDocument(doc, false);
                sketchMode.reset();
            }
            return true;
        case 11: // add or remove hydrogens
            try {
                synchronized (mol.getLock()) {
                    if (!hydrogenize(flag))
                        return false;
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 12: // add or remove lone pairs
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph m = mol;
                    if (hasSelection())
                        m = getSelectionMolecule();
                    int na = m.getAtomCount();
                    if (flag)
                        Hydrogenize.addLonePairs(m, null);
                    else
                        Hydrogenize.removeLonePairs(m);
                    // Lone pair edits report failure when the atom count did not change, so no
                    // history entry is made for a no-op.
                    if (m.getAtomCount() == na)
                        return false;
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 13: // absolute stereo flag
            synchronized (mol.getLock()) {
                setAbsStereo(mol, flag);
                setToAlignNameTextBox();
            }
            break;
        case 14: // invert selection
            synchronized (mol.getLock()) {
                if (invertSelection(flag))
                    return false;
            }
            break;
        default:
            return false;
        }
        // Only cases that reach the end of the switch add a history entry. Early returns,
        // including all false results, leave the history unchanged.
        historize();
        return true;        
    }

    private void setAbsStereo(Molecule mol, boolean abs) {
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            mol.setAbsStereo(abs);
        } else {
            setAbsStereoInSelection (mol, sel, abs);
        }
    }

    /**
     * whether set absolute stereo mode is possible for the given
     * molecule or its selection part
     */ 
    public boolean canSetAbsStereo(boolean val) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            return canSetAbsStereoInSelection (mol, null, val);
        } else {
            return canSetAbsStereoInSelection (mol, sel, val);
        }
    }

    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule   rxmol  = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface   rgmol  = (mol instanceof RgMoleculeGraphIface)? (RgMoleculeGraphIface)mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null) {
                setAbsStereoForReactionComponent(rxmol, sel, abs);
            } else if (sel.contains(rootmol)) {
                rootmol.setAbsStereo(abs);
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; i++) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if (sel.contains(rgroup)) {
                        rgroup.setAbsStereo(abs);
                    }                        
                }
            }
        } else if (rxmol != null) {
            setAbsStereoForReactionComponent(rxmol, sel, abs);
        } else if (sel.contains(mol)) {
            mol.setAbsStereo(abs);
        }        
    }

    /**
     * sel is null when nothing is selected, and the whole molecule is then in scope. Returns true
     * as soon as any graph in scope has an absolute stereo flag different from abs, that is, when
     * setting it would change something.
     */
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule   rxmol  = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface   rgmol = (mol instanceof RgMoleculeGraphIface)? (RgMoleculeGraphIface)mol : null;
         
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            // With R-groups in a reaction, the root is not checked on its own; the reaction
            // components stand in for it before the R-group members are checked.
            if (rxmol != null) {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs))
                    return true;
                 
            } else if ((sel == null || sel.contains(rootmol))
                       && rootmol.isAbsStereo() != abs) {
                return true;                
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; i++) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup))
                        && rgroup.isAbsStereo() != abs) {
                        return true;                        
                    }                        
                }
            }
            return false;
        } else if (rxmol != null) {
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        } else {
            if (sel == null || sel.contains(mol)) {
                return mol.isAbsStereo() != abs;
            }
            return false;
        } 
    }

    private void setAbsStereoForReactionComponent(RxnMolecule rxmol,
                                                  SelectionMolecule sel,
                                                  boolean abs) {
        // Component types 0 to 2 are all visited, and only components in the selection are
        // changed.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule  m     = rxmol.getComponent(i, j);
                if (sel.contains(m)) {
                    m.setAbsStereo(abs);
                }
            }
        }        
    }

    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol,
                                                        SelectionMolecule sel,
                                                        boolean val) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule  m     = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && m.isAbsStereo() != val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no selection, the current piece is hydrogenized too, but only the result for m is
     * returned. The valence check runs even when nothing was added or removed.
     */
    private boolean hydrogenize(boolean add) {
        MoleculeGraph m = getMol();
        boolean success;
        if (hasSelection()) {
            m = getSelectionMolecule();
        } else if (piece != null) {
            // also hydrogenize the current piece
            if (add) Hydrogenize.addHAtoms(piece);
            else Hydrogenize.removeHAtoms(piece);
        }
        if (add) {
            success = Hydrogenize.addHAtoms(m);
        } else {
            success = Hydrogenize.removeHAtoms(m);
        }
        m.valenceCheck();
        return success;
    }
  
    /** Edits this molecule 
     *  This performs an editing of the molecule.
     *  @param editId      MolEditor edit id
     *  @param objIndex    the atom or bond index to edit, or another integer argument
     *  @return            <CODE>true</CODE> if the edit was successful. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, int objIndex) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        Object molLock = mol.getLock();
        switch (editId) {
        case 10: // remove atom
            {
                MolAtom a = umol.getAtom(objIndex);
                // Any Sgroup holding the atom is ungrouped before the removal is attempted, even
                // when the removal then fails.
                ungroupSgroupOf(a, true);
                if (!callBoolean("AtomActions.remove",a))
                    return false;                
            }
            break;
        case 11: // remove bond
            synchronized (molLock) {
                removeBond(umol, objIndex);
            }
            break;
        case 12: // change attachment point
            {
                MolAtom a = umol.getAtom(objIndex);
                ungroupSgroupOfAPO(a, true);
                changeAttach(objIndex);
            }
            break;
        case 13:
            alignToBond(objIndex, false);
            break;
        case 14:
            alignToBond(objIndex, true);
            break;
        case 15:
            rxnGroupFrags(objIndex, true);
            break;
        case 16:
            // Returns directly, without a history entry; success means branch returned a nonzero
            // value.
            return branch(umol.getAtom(objIndex)) != 0;
        case 17:
        case 18:
        case 19:
        case 20:
            {
                if (!callBoolean("SgroupUtil.editSgroup", new int[]{editId, objIndex}))
                    return false;
            }
            break;
        case 21:
        case 22:
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph m = mol;
                    if (hasSelection()) {
                        m = getSelectionMolecule();
                    }
                    // Id 21 passes objIndex as the aromatization argument, and 22 uses the boolean
                    // form with false, on the selection if there is one.
                    if (editId == 21)
                        m.aromatize(objIndex);
                    else
                        m.aromatize(false);
                    
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 23:
            rxnGroupFrags(objIndex, false);
            break;
        default:
            return false;
        }
        historize();
        return true;
    }

    /**
     * The component id is read before the bond goes away. Once it is removed, the component may
     * have fallen into two pieces, which splitDisconnectedComponent separates.
     */
    private void removeBond(MoleculeGraph umol, int objIndex) {
        MolBond b = umol.getBond(objIndex);
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        long rxnid = -1;
        if (rxn != null) {
            rxnid = rxn.getComponentID(b);
        }
        ungroupSgroupOf(b);
        // The bond is dropped from the selection as well, so the selection does not keep a bond
        // that is no longer in the molecule.
        getSelectionMoleculeGraph().removeBond(b);
        getMol().removeBond(b);
        if (rxnid != -1 && rxn != null) {
            rxn.splitDisconnectedComponent(rxnid);
        }
    }

    private void rxnGroupFrags(int cmpType, boolean group) {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            RxnMolecule rxmol = RxnMolecule.getReaction(mol);
            if (rxmol == null)
                return;
            MoleculeGraph sel = getSelectionMoleculeGraph();
            if (group)
                rxmol.mergeComponentParts(sel, cmpType, true);
            else
                rxmol.splitComponentParts(sel, cmpType);
        
            // After components are merged or split, an R-group molecule is pointed at the reaction
            // again as its root.
            if (mol instanceof RgMolecule) {
                ((RgMolecule)mol).setRoot(rxmol);
            }
            sel.removeAll();
        }
    }		
 
    /**
     * Works on the whole fragment of the atom, found from fragment ids of the graph union, so
     * atomIndex must index that union.
     */
    private void changeAttach(int atomIndex) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        int [] fragIds = umol.getFragIds(1);
        int fragId = fragIds[atomIndex];
        MolAtom atom = umol.getAtom(atomIndex);
        Sgroup psg = mol.findSgroupContaining(atom);
        int apo = atom.getAttach();
        List<MolAtom> tocheck = new ArrayList<MolAtom>();
        tocheck.add(atom);
        if (apo != 0) {
            // Cycles the attachment value: 1 becomes 3, while 2 or 3 becomes 0. The new value is
            // kept in apo and decides how the loop below treats the other atoms of the same
            // fragment.
            atom.setAttach(apo = (apo == 1) ? 3 : 0, psg);
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != atomIndex) {
                    psg = mol.findSgroupContaining(atom);
                    MolAtom a = umol.getAtom(i);
                    int aapo = a.getAttach();
                    if (aapo > 0) {
                        // After this atom is cleared, a 2 on another atom of the fragment drops to
                        // 1 and a 1 or 3 stays. After it is set to 3, every other attachment point
                        // in the fragment is cleared.
                        if (apo == 0) {
                            if (aapo == 2)
                                aapo = 1;
                        } else
                            aapo = 0;
                        a.setAttach(aapo, psg);
                        tocheck.add(a);
                    }
                }
            }
        } else {
            int max = 0;
            MolAtom amax = null;
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != atomIndex) {
                    MolAtom a = umol.getAtom(i);
                    if ((apo = a.getAttach()) > max) {
                        max = apo;
                        amax = a;
                    }
                }
            }
            // An implicitizable H ligand is removed only when the atom has no implicit hydrogens
            // left.
            if (atom.getImplicitHcount() == 0) {
                MolAtom h = getHLigand(atom);
                if (h != null)
                    mol.removeAtom(h);
            }
            // With at most one other point in the fragment, this atom takes the next number: max 0
            // gives 1, max 1 gives 2. With max 2 or 3, the atom holding the highest value is
            // cleared and its number passes to this atom, with 3 becoming 1.
            if (max < 2) {
                atom.setAttach(max + 1, psg);
            } else if (amax != null) {
                amax.setAttach(0);
                atom.setAttach((max == 2) ? 2 : 1, psg);
                tocheck.add(amax);
            }
        }
        // Every atom whose attachment changed is valence-checked, not only the clicked one,
        // because changes spread across the fragment.
        atom.setImplicitHcount(0);
        for (int i = 0; i < tocheck.size(); ++i)
            tocheck.get(i).valenceCheck();
    }
    
    private static MolAtom getHLigand(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            MolAtom h = a.getLigand(i);
            if (h.isImplicitizableH(0))
                return h;
        }
        return null;
    }
    
    private void alignToBond(int bondIndex, boolean vertical) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        synchronized (umol.getLock()) {
            MoleculeGraph sel = getSelectionMoleculeGraph();
            MolBond bond = umol.getBond(bondIndex);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            SelectionMolecule frag = new SelectionMolecule();
            // The bond's fragment and the fragment of every selected atom are gathered into frag,
            // so selected atoms are rotated along with the bond.
            umol.findFrag(umol.indexOf(a1), 1, frag);
            for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = sel.getAtom(i);
                umol.findFrag(umol.indexOf(a), 1, frag);
            }
            DPoint3 p1 = a1.getLocation(); 
            DPoint3 p2 = a2.getLocation();
            // Both bond ends are taken into view coordinates, so the bond ends up horizontal or
            // vertical on screen rather than in model space.
            CTransform3D tinv = getPainter().getRTransform();
            tinv.transform(p1);
            tinv.transform(p2);
            DPoint3 o = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            double cx, cy;
            // The direction is flipped as needed so that atan2 stays within a quarter turn and the
            // bond is never turned end over end. Example, horizontal with dx=1, dy=1: phi =
            // atan2(-1, 1) = -45 degrees. Vertical with the same bond: phi = atan2(1, 1) = +45
            // degrees, which brings a 45 degree bond to 90.
            if (vertical) {
                if (dy > 0) {
                    cx = dy;
                    cy = dx;
                } else {
                    cx = -dy;
                    cy = -dx;
                }
            } else {
                if (dx > 0) {
                    cx = dx;
                    cy = -dy;
                } else {
                    cx = -dx;
                    cy = dy;
                }
            }
            double phi = Math.atan2(cy, cx);
            CTransform3D T = new CTransform3D();
            // The rotation is about the z axis through the bond midpoint o, so the bond stays in
            // place on screen.
            T.setRotation(0, 0, 1, phi);
            T.setRotationCenter(o);
            // The view-space rotation is wrapped between the inverse and the forward view
            // transforms, and the result is applied to the model coordinates of frag.
            CTransform3D t2 = getPainter().getInvRTransform();
            t2.mul(T);
            t2.mul(getPainter().getRTransformRef());
            frag.transform(t2);
        }
    }
    
    /**
     * Unknown ids are ignored, and no history entry is made for these settings.
     */
    public synchronized void edit(int editId, double factor) {
        switch (editId) {
        case 10: atomSize = factor; break;
        case 11: bondSpacing = factor; break;
        case 12: mergedst = factor; break;
        case 13: stickdst = factor; break;
        }
    }

    private void extendMolGraph(MoleculeGraph molGraph, Molecule molecule) {
        MoleculeGraph umol = molecule.getGraphUnion();
        // The bound is read on each pass, so atoms added by findFrag are visited as well, and the
        // graph grows to whole fragments.
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            umol.findFrag(umol.indexOf(molGraph.getAtom(i)), 1, molGraph);
        }
    }

    /** Edits this molecule 
     *  This creates an Sgroup or changes data attachment.
     *  @param editId      MolEditor edit id
     *  @param phrase      name phrase; for some edit ids its first character is a type digit
     *  @return            <CODE>true</CODE> if the edit was performed. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, String phrase) {
        Molecule mol = getMol();
        Object molLock = mol.getLock();
        int type = -1;
        // For ids 11 and 15 to 31, the first character of phrase must be a single decimal digit
        // giving the type. For example, "3abc" gives type 3 and phrase "abc". An empty phrase or a
        // non-digit first character throws.
        if (editId == 11 ||
            (editId >= 15 && editId <= 31)) {
            type = Integer.valueOf(phrase.substring(0, 1));
            phrase = phrase.substring(1);
        }

        // In a reaction, the selection must resolve to one component type. Otherwise the edit
        // returns false before any group is made, and the selected parts are merged into that
        // component first.
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        if (rxnMol != null) {
            MoleculeGraph sel = getSelectionMoleculeGraph();
            int componentType = rxnMol.getType(sel);
            if (componentType == -1) {
                return false;
            }
            rxnMol.mergeComponentParts(sel, componentType, false);			
        }

        switch (editId) {
        case 10:
            synchronized (molLock) {
                createSuperatomSgroup(phrase);
            }
            return true;
        case 11: 
            synchronized (molLock) {
                createMultipleSgroup(phrase, type);
            }
            return true;
        case 12:
            synchronized (molLock) {
                createDataSgroup(phrase);
            }
            return true;
        // Ids 13 and 32 both go to attachData, and the id is passed on so it can tell them apart.
        case 13: // fall through
        case 32: synchronized (molLock) {
                return attachData(phrase, editId);
            }
        case 14: synchronized (molLock) {
                return createRgroup(phrase);
            }
        case 15: 
            synchronized (molLock) {
                createComponentSgroup(13, phrase, true, type);
            }
            return true;
        case 16:
            synchronized (molLock) {
                createComponentSgroup(8, phrase, false, type);
            }
            return true;
        case 17: 
            synchronized (molLock) {
                createComponentSgroup(9, phrase, false, type);
            }
            return true;
        case 18:
        case 19:	
        case 20:
        case 21:
        case 22:	
        case 23:
        case 24:	
        case 25:
        case 27:
        case 29:
        case 31:
            synchronized (molLock) {
                createPolymerSgroup(phrase, editId, type);
            }
            return true;
        case 26:
        case 28:
        case 30:
            synchronized (molLock) {
                createSimpleSgroup(phrase, editId, type);
            }
            return true;
        default:
            return false;
        }
    }

}
