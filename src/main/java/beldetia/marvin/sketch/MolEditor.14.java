package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Editing operations on the sketched molecule: assignments, atom selection modes for mirroring and
 * axis rotation, ligand order, and aligning or distributing the selection.
 */
public class MolEditor implements Serializable, StereoConstants {
    
    private MSelectionDocument selectionDoc;
    private CallbackIface sketchCanvas;
    private MDocument prevCurfrag;
    
    // 0: no atom selection, 1: one atom (center), 2: two atoms (axis)
    private int atomSelectionMode = 0; 
    private boolean deleteRemovesTerminalAtoms = true;
    private boolean newKeyboardMotion = true;
    
    /**
     * Returns a vector of 2-element MolAtom arrays whose 
     * elements belong to the same assignment. Moreover fills the
     * <code>molg1</code> and 
     * <code>molg2</code> parameters with the fragments containing
     * the first and the second atom of the first assignment.
     * @param molg1 filled with the fragment of the first 
     * atom of the first assignment atom pair (if an assignment exists)
     * @param molg2 filled with the fragment of the second 
     * atom of the first assignment atom pair (if an assignment exists)
     * @param rmv if true the assignments are removed from 
     * the document.
     */
    public Vector<MolAtom[]> getAssignments(SelectionMolecule molg1, SelectionMolecule molg2, boolean rmv) {
        Vector<MolAtom[]> res = new Vector<MolAtom[]>();       
        MDocument doc = getMol().getDocument();
        Iterator<MObject> iter = doc.getAllObjects().iterator();
        ArrayList<MAssigner> rmvobjs = new ArrayList<MAssigner>();
        while (iter.hasNext()) {            
            MObject obj = iter.next();
            if (obj instanceof MAssigner) {
                // Every assigner is queued for removal, including those that yield no atom pair.
                rmvobjs.add((MAssigner) obj);
                MolAtom as[] = null;
                // Points are read last to first. The last single-atom point fills element 0, and
                // each earlier one overwrites element 1, so element 1 ends as the earliest such
                // point. With only one such point, element 1 stays null.
                for (int i = obj.getPointCount() - 1; i >= 0; i--) {
                    MPoint mp = obj.getPoint(i);
                    if (mp instanceof MAtomSetPoint) {
                        MolAtom[] ma = ((MAtomSetPoint) mp).getAtoms();
                        if (ma.length == 1) {
                            if (as == null) {
                                as = new MolAtom[2];
                                as[0] = ma[0];
                            } else {
                                as[1] = ma[0];
                            }
                        }
                    }
                }
                if (as != null){
                    res.add(as);
                }                    
            }
        }
        
        if (res.size() > 0) {
            // Both fragments are searched in the parent graph of the first atom of the first pair.
            MoleculeGraph m = res.get(0)[0].getParent();
            m.findFrag(m.indexOf(res.get(0)[0]), 1, molg1);
            m.findFrag(m.indexOf(res.get(0)[1]), 1, molg2);        
        }
        // Removal happens after the walk, so the object list is not changed while it is being
        // iterated.
        if (rmv) {
            for (Iterator<MAssigner> iterarrs = rmvobjs.iterator(); iterarrs.hasNext();) {
                doc.removeObject(iterarrs.next());
            }

        }
        return res;
    }    
    
    public boolean isDirectedMergeEnabled() {
        MDocument doc = getMol().getDocument();
        Iterator<MObject> iter = doc.getAllObjects().iterator();
        int  asno = 0;
        while (iter.hasNext()) {
            MObject obj = iter.next();
            if (obj instanceof MPolyline) {
                MPolyline l = (MPolyline) obj;
                if (l instanceof MAssigner) {
                    asno++;
                }                
            }
        }
        // Enabled only for one to three assigners.
        return asno > 0 && asno < 4;
    }
    
    
    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }
    
    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    public void addRgroupAttachment(MolAtom atom) {
        CallbackIface c = loadModule("AtomActions", null);
        if (c != null) {
            c.callback("rAttachmentBranch", atom);
        }
        // Recorded in history whether or not the module loaded.
        historize();
    }
    
    public void setRgroupAttachmentPointOrder(MolAtom atom, int order) {
        GroupUtil.changeAttachmentPointOrder(atom, order);
        historize();
    }
    
    /**
     * Sets the atom selection mode. Entering it from the normal mode saves
     * and clears the current selection.
     * @param mode 0 for none, 1 for selecting one atom, 2 for selecting two atoms.
     */
    private void setAtomSelectionMode(int mode) {
        if (atomSelectionMode == mode) {
            return;
        }
        // The selection is saved only when leaving normal mode; switching between modes 1 and 2
        // keeps the copy saved first.
        if (!isInAtomSelectionMode()) {
            prevCurfrag = getSelectionDoc().cloneDocument();
            clearSelection();            
        }
        atomSelectionMode = mode;
    }
    
    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1 : return 1;
            case 2 : return 2;
        }
        return 0;
    }

    boolean isInAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    boolean canEndAtomSelectionMode() {
        return getMaxSelectedAtomCount() == getSelectionMolecule().getAtomCount();
    }

    void addToAtomSelection(MolAtom... atoms) {
        // The whole batch is rejected if it would exceed the limit. In normal mode the limit is
        // zero, so no atom is added.
        if (atoms.length + getSelectionMolecule().getAtomCount()  > getMaxSelectedAtomCount()) {
            return;
        }
        for (MolAtom a : atoms) {
            selectAtom(a, getSelectionMolecule());
        }
        getDocument().setObjectContainingSelection(null);
        getSelectionDocument().setObjectContainingSelection(null);
        clearCurfrag();
    }
    
    void endAtomSelectionMode() {
        if (atomSelectionMode == 0) {
            return;
        }
        // Runs under the molecule lock, and the mode is reset only after the lock is released. Any
        // mode other than 1 or 2 throws.
        synchronized(getMol().getLock()) {
            switch(atomSelectionMode) {
                case 1 : endCenterSelection(); break;
                case 2 : 
                    endAxisSelection(); 
                    break;
                default: throw new IllegalStateException();
            }
        }
        setAtomSelectionMode(0);
    }
    
    private void endCenterSelection() {
        // The picked atom is read before fusePrevCurf refills the selection molecule with the
        // earlier selection. Exactly one picked atom is expected, which canEndAtomSelectionMode
        // checks.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        fusePrevCurf();
        Mirror.mirror(getSelectionMolecule(), aa[0]);
    }
    
    private void endAxisSelection() {
        // The two picked atoms, read before the fuse, become the rotation origin and the axis
        // point.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        fusePrevCurf();
        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }
    
    private void fusePrevCurf() {
        MDocument prevCurf = prevCurfrag;
        // Unselect before fusing and select after, so the restored fragment is what ends up marked
        // as selected.
        unselect();
        MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
        getSelectionMolecule().fuse(prevsel);
        setCurfrag(prevCurf);
        select();
    }
    
    private boolean invertSelection(boolean arbitary) {
        // The arbitrary case only enters single-atom selection; the mirror is applied in
        // endCenterSelection once the center atom is picked.
        if (arbitary) {
            setAtomSelectionMode(1);
        } else {
            // With more than one selected fragment, each one is mirrored on its own.
            MoleculeGraph[] arr = getSelectionMolecule().getFragCount(1) > 1
                    ?  getSelectionMolecule().findFrags(SelectionMolecule.class, 1)
                    : new MoleculeGraph[]{getSelectionMolecule()};
            for (MoleculeGraph fragment : arr) {
                Mirror.mirror(fragment);
            }
        }
        return arbitary;
    }
    
    /**
     * Changes the ligand order of the bond at the given atom to the specified
     * position (1-based).
     */
    public void changeLigandOrder(MolAtom a, MolBond b, int newPos) {
        if (a == null || b == null) {
            return;
        }
        // Each invalid case returns with no change and no history entry: atom outside the
        // molecule, bond not on the atom, unchanged position, or position outside 1 to the bond
        // count.
        if (indexOf(a) == -1 || a.indexOf(b) == -1) {
            return;
        }        
        if (a.getLigandOrder(b.getOtherAtom(a)) == newPos) {
            return;            
        }
        if (newPos < 1 || newPos > a.getBondCount()) {
            return; 
        }
        GroupUtil.changeLigandOrder(b, a, newPos);
        historize();  
    }    
    
    /**
     * Checks if the command can currently be executed.
     * @param cmd the align command constant.
     * @return <code>true</code> if more than one item is selected,
     * <code>false</code> otherwise.
     */
    public boolean canAlign(int cmd) {
        switch (cmd) {
            case 36:
            case 37:
                // Selected fragments plus selection document objects, less one. Two fragments and
                // one object give 2, which is more than 1, so alignment is allowed.
                return (getSelectionMolecule().getFragCount(2) + getSelectionDoc().getObjectCount() - 1)
                        > 1;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Checks if the command can currently be executed.
     * @param cmd the distribute command constant.
     * @return <code>true</code> if more than two items are selected,
     * <code>false</code> otherwise.
     */
    public boolean canDistribute(int cmd) {
        switch (cmd) {
            case 38:
            case 39:
            case 40:
            case 41:
                // At least three items are needed, since distribution keeps the two outer ones
                // fixed.
                return (getSelectionMolecule().getFragCount(2) + getSelectionDoc().getObjectCount() - 1)
                        > 2;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    private boolean alignObjects(int cmd) {
        if (getSelectionMolecule() == null || (cmd != 36 && cmd != 37
                                          && cmd != 40  && cmd != 41)) {
            return false;
        }
        boolean horizontally = cmd == 36 || cmd == 40;

        MoleculeGraph mol = getMol();
        // For R-group molecules the fragments are looked up in the graph union; getMol() is
        // restored below for the reaction lookup.
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getGraphUnion();
        }
        // fill each selected fragment with its whole fragment of the molecule
        MoleculeGraph[] fragments =
                getSelectionMolecule().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        
        List<MObject> objects = getSelectionDoc().getAllObjects();
        MoleculeGraph[] agents = null;
        boolean hasAgent = false;
        boolean hasReactArrow = false;
        DPoint3[] arrowPoints = new DPoint3[2];
        
        mol = getMol();
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // getting reaction arrow(s), that define agents
        if (rxnMol != null) {
            for (MObject mo : objects) {
                if (mo instanceof MRArrow) {
                    hasReactArrow = true;
                    // With several arrows selected, the last one in the list defines the agent
                    // area.
                    arrowPoints[0] = mo.getPoint(0).getLocation(getPainter().getRTransformRef());
                    arrowPoints[1] = mo.getPoint(1).getLocation(getPainter().getRTransformRef());
                }
            }
            agents = rxnMol.getAgents();
            if (agents.length > 0 && hasReactArrow) {
                hasAgent = true;
            }
        }
        
        double minCoord = Double.MAX_VALUE;
        double maxCoord = -Double.MAX_VALUE;
        //reaction agents, the fragments of which are coupled with the selection mol
        List<MoleculeGraph> selAgents = new ArrayList<MoleculeGraph>(); 
        //reaction agents' text groups, which are coupled with the selection mol
        List<MObject> selAgentText = new ArrayList<MObject>(); 
        
        for (MoleculeGraph fragment : fragments) {
            if (hasAgent && rxnMol != null //reaction agents always aligned with respect to themselves
                    && rxnMol.getType(fragment) == 2) {
                selAgents.add(fragment);
                continue;
            }
            // The negated flag makes horizontal alignment measure the y range, since aligning
            // along a horizontal line equalizes y centers.
            double[] minmax = calcFragmentMinMaxCoord(fragment, !horizontally);
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);
            double centerCoord = horizontally ? p.y : p.x;
            // Widens the range until the center sits in its middle, so the overall span holds each
            // item's reach on both sides of its center. A range of 0..10 with center 7 becomes
            // 0..14; with center 3 it becomes −4..10.
            if (centerCoord > (minmax[0] + minmax[1]) / 2) {
                minmax[1] = minmax[0] + 2 * (centerCoord - minmax[0]);
            } else {
                minmax[0] = minmax[1] - 2 * (minmax[1] - centerCoord);
            }

            minCoord = Math.min(minmax[0], minCoord);
            maxCoord = Math.max(minmax[1], maxCoord);
            
        }
        // Saving information of the objects having width or height (text groups and pluses)
        for (MObject mobj : objects) {
            if (mobj instanceof MChemicalStruct) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            // text boxes in the agent area of the reaction arrow move with the arrow
            if (mobj instanceof MTextBox && hasReactArrow
                    && RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2) {
                selAgentText.add(mobj);
                continue;
            }
            // Starts at the extremes so the first bounding update replaces them; the order is x
            // min, y min, x max, y max.
            double[] xyminm = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            mobj.updateBoundingRect(xyminm, getPainter().getRTransformRef());
            double centerC;
            double minC;
            double maxC;
            if (horizontally) {
                centerC = p.y;
                minC = xyminm[1];
                maxC = xyminm[3];
            } else {
                centerC = p.x;
                minC = xyminm[0];
                maxC = xyminm[2];
            }
            if (centerC > (minC + maxC) / 2) {
                maxC = minC + 2 * (centerC - minC);
            } else {
                minC = maxC - 2 * (maxC - centerC);
            }
            minCoord = Math.min(minC, minCoord);
            maxCoord = Math.max(maxC, maxCoord);

        }
        // Counts items other than agents and agent text, less one as in canAlign. Fewer than two
        // returns before anything has moved.
        if (fragments.length - selAgents.size() + objects.size() - selAgentText.size() - 1 < 2) {
            return false;
        }
        // Every remaining item's center is moved onto the midpoint of the combined span.
        double avCoord = (maxCoord + minCoord) / 2;
        CTransform3D t = null;
        CTransform3D ttrans = new CTransform3D();
        for (MoleculeGraph fragment : fragments) {
            if (selAgents.contains(fragment)) {
                continue;
            }
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);
            // Reset on each pass, since ttrans still holds the previous item's composed transform.
            ttrans.setIdentity();
            if (horizontally) {
                ttrans.setTranslation(0, avCoord - p.y, 0);
            } else {
                ttrans.setTranslation(avCoord - p.x, 0, 0);
            }
            // The translation is set in rotated view coordinates and combined with the view
            // rotation and its inverse, so the item moves along the screen axis whatever the
            // current 3D rotation.
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;

            fragment.transform(ttrans);
        }
        for (MObject mobj : objects) {
            if (mobj instanceof MChemicalStruct || selAgentText.contains(mobj)) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            ttrans.setIdentity();
            if (horizontally) {
                ttrans.setTranslation(0, avCoord - p.y, 0);
            } else {
                ttrans.setTranslation(avCoord - p.x, 0, 0);
            }
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;
            // Moving an arrow carries the selected agents and agent text boxes by the same amount,
            // so they stay in the arrow's agent area; this is why they were left out of the span.
            if (mobj instanceof MRArrow) {
                for (MoleculeGraph agent : selAgents) {
                    agent.transform(ttrans);
                }
                for (MObject mo : selAgentText) {
                    mo.transform(ttrans, 0, getPainter().getRTransformRef());
                }
            }

            mobj.transform(ttrans, 0, getPainter().getRTransformRef());
        }
        return true;
    }
    
    private double[] calcFragmentMinMaxCoord(MoleculeGraph fragment, boolean horizontally) {
        Rectangle rect = getPainter().getBoundsFor(new MoleculeGraph[]{fragment}, getPainter().getScale());
        DPoint3 minP = getPainter().calcMolP((int) rect.getMinX(), (int) rect.getMinY());
        getPainter().getRTransformRef().transform(minP);
        DPoint3 maxP = getPainter().calcMolP((int) rect.getMaxX(), (int) rect.getMaxY());
        getPainter().getRTransformRef().transform(maxP);
        // Screen y runs opposite to molecule y, so the lower y bound comes from the rectangle's
        // maximum corner and the upper bound from its minimum corner.
        double min = horizontally ? minP.x : maxP.y;
        double max = horizontally ? maxP.x : minP.y;
        return new double[]{min, max};
    }   
    

    private boolean distributeObjects(int cmd) {
        if (getSelectionMolecule() == null || (cmd != 38 && cmd != 39
                                          && cmd != 40  && cmd != 41)) {
            return false;
        }
        boolean horizontally = cmd == 38 || cmd == 40;

        MoleculeGraph mol = getMol();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getGraphUnion();
        }
        // fill each selected fragment with its whole fragment of the molecule
        MoleculeGraph[] fragments =
                getSelectionMolecule().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        
        List<MObject> mobjects = getSelectionDoc().getAllObjects();
        MoleculeGraph[] agents = null;
        boolean hasAgent = false;
        boolean hasReactArrow = false;
        DPoint3[] arrowPoints = new DPoint3[2];
        
        mol = getMol();
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // getting reaction arrow(s), that define agents
        if (rxnMol != null) {
            for (MObject mo : mobjects) {
                if (mo instanceof MRArrow) {
                    hasReactArrow = true;
                    arrowPoints[0] = mo.getPoint(0).getLocation(getPainter().getRTransformRef());
                    arrowPoints[1] = mo.getPoint(1).getLocation(getPainter().getRTransformRef());
                }
            }
            agents = rxnMol.getAgents();
            if (agents.length > 0 && hasReactArrow) {
                hasAgent = true;
            }
        }
        
        int n = agents != null && hasAgent
                ? fragments.length + mobjects.size()  - 1 - agents.length
                : fragments.length + mobjects.size()  - 1; 
        Vector<MyObjectDataMap> objdatas = new Vector<MyObjectDataMap>(n);
        //reaction agents, the fragments of which are coupled with the selection mol
        List<MoleculeGraph> selAgents = new ArrayList<MoleculeGraph>(); 
        //reaction agents' text groups, which are coupled with the selection mol
        List<MObject> selAgentText = new ArrayList<MObject>(); 
        double minCoord = Double.MAX_VALUE;
        double maxCoord = -Double.MAX_VALUE;
        // Saving information of the fragments
        for (MoleculeGraph fragment : fragments) {
            if (hasAgent && rxnMol != null //reaction agents always aligned with respect to themselves
                    && rxnMol.getType(fragment) == 2) {
                selAgents.add(fragment);
                continue;
            }
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);            
            double[] minmax = calcFragmentMinMaxCoord(fragment, horizontally);
            if (horizontally) {
                objdatas.add(new MyObjectDataMap(p.x, minmax[1] - minmax[0], p.x - minmax[0], fragment));
            } else { // vertical y is upside down
                objdatas.add(new MyObjectDataMap(p.y, minmax[1] - minmax[0], p.y - minmax[0], fragment));
            }
            minCoord = Math.min(minmax[0], minCoord);
            maxCoord = Math.max(minmax[1], maxCoord);
            
        }
        // Saving information of the objects having width or height (text groups and pluses)
        for (MObject mobj : mobjects) {
            if (mobj instanceof MChemicalStruct) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            // text boxes in the agent area of the reaction arrow move with the arrow
            if (mobj instanceof MTextBox && hasReactArrow
                    && RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2) {
                selAgentText.add(mobj);
                continue;
            }
            double[] xyminm = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            mobj.updateBoundingRect(xyminm, getPainter().getRTransformRef());            
            if (horizontally) {
                objdatas.add(new MyObjectDataMap(p.x, xyminm[2] - xyminm[0], p.x - xyminm[0], mobj));
            } else { // vertical y is upside down
                objdatas.add(new MyObjectDataMap(p.y, xyminm[3] - xyminm[1], p.y - xyminm[1], mobj));
            }
            minCoord = horizontally ? Math.min(xyminm[0], minCoord) : Math.min(xyminm[1], minCoord);
            maxCoord = horizontally ? Math.max(xyminm[2], maxCoord) : Math.max(xyminm[3], maxCoord);

        }
        // The count started as fragments plus objects minus one, less all reaction agents, and now
        // less the agent text boxes. It equals the number of collected items only when the
        // MChemicalStruct objects, minus one, match the reaction agents left out of the selection.
        // With one MChemicalStruct, every agent must be selected. Fewer than three items leaves
        // nothing between the ends to move.
        n = n - selAgentText.size();
        if (n != objdatas.size() || n < 3) {
            return false;
        }
        
        // Sorted ascending by center; this order decides which items stay fixed at the ends.
        Collections.sort(objdatas, new Comparator<MyObjectDataMap>() {

            @Override
            public int compare(MyObjectDataMap o1, MyObjectDataMap o2) {
                if (o1.center <= o2.center) {
                    return -1;
                } else if (o1.center > o2.center) {
                    return 1;
                } else {
                    throw new IllegalArgumentException("centers equal at sorting");
                }
            }
        });

        // The gap is the span left after all widths, shared over n − 1 intervals: a span of 30
        // with widths 4, 6 and 5 gives (30 − 15) / 2 = 7.5.
        double space = maxCoord - minCoord;
        for (MyObjectDataMap odata : objdatas) {
            space -= odata.width;
        }
        space /= (double) (n - 1);
        double ncenter = objdatas.firstElement().center;
        CTransform3D t = null;
        CTransform3D ttrans = null;
        // The first and last items in center order keep their place; only the n − 2 items between
        // them move.
        for (int i = 1; i < n - 1; i++) {
            MyObjectDataMap odata = objdatas.elementAt(i);
            // Each new center is the previous item's right edge, which is its center plus (width −
            // part1), then the gap, then this item's left part. With a first item at center 2,
            // width 4 and part1 2, a gap of 7.5 and a next part1 of 3, the new center is 2 + 2 +
            // 7.5 + 3 = 14.5. Width and part1 do not change under translation, so reading them
            // from items already moved still gives the right edges.
            ncenter += objdatas.elementAt(i - 1).width - objdatas.elementAt(i - 1).part1 + space + odata.part1;
            ttrans = new CTransform3D();
            if (horizontally) {
                ttrans.setTranslation(ncenter - odata.center, 0, 0);
            } else { // vertical y is upside down
                ttrans.setTranslation(0, ncenter - odata.center, 0);
            }
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;

            if (odata.myObject instanceof MoleculeGraph) {
                MoleculeGraph molg = (MoleculeGraph) odata.myObject;
                molg.transform(ttrans);
            } else if (odata.myObject instanceof MObject) {
                MObject mobj = (MObject) odata.myObject;

                if (mobj instanceof MRArrow) {
                    for (MoleculeGraph agent : selAgents) {
                        agent.transform(ttrans);
                    }
                    for (MObject mo : selAgentText) {
                        mo.transform(ttrans, 0, getPainter().getRTransformRef());
                    }

                }

                mobj.transform(ttrans, 0, getPainter().getRTransformRef());
            }

        }
        return true;
    }
    
    private boolean alignAndDistributeObjects(int cmd) {
        // Short-circuit: distribution runs only after a successful alignment, and only commands 40
        // and 41 pass both methods.
        return alignObjects(cmd) && distributeObjects(cmd);
    }
        
    private static class MyObjectDataMap {
        double center;
        double width;
        double part1;
        Object myObject;

        public MyObjectDataMap(double center, double width, double part1, Object o) {
            this.center = center;
            this.width = width;
            this.part1 = part1;
            this.myObject = o;
        }
    }

    
    private void clearSelection() {
        getSelectionDoc().clear();
    }
        
    private CallbackIface getSketchCanvas() {
        return sketchCanvas;
    }

    private void setSketchCanvas(CallbackIface sketchCanvas) {
        this.sketchCanvas = sketchCanvas;
    }

    private MSelectionDocument getSelectionDoc() {
        return selectionDoc;
    }

    private void setSelectionDoc(MSelectionDocument docsel) {
        this.selectionDoc = docsel;
        // Assigning a selection document turns the new keyboard motion back on.
        setNewKeyboardMotion(true);
    }

    
    public boolean isNewKeyboardMotion() {
        return newKeyboardMotion;
    }

    public void setNewKeyboardMotion(boolean newKeyboardMotion) {
        this.newKeyboardMotion = newKeyboardMotion;
    }

    
}
