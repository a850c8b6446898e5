package beldetia.marvin.sketch;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {
    private SketchMode sketchMode;
    private DataSgroup dataSgroupObject = null;
    
    private boolean createRgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        extendMolGraph(sel, p);
        MolAtom a = new MolAtom(134);
        int rgid = 0;
        if (!arg.equals("R")) {
            String s = (arg.startsWith("R"))?arg.substring(1):arg;
            rgid = Integer.parseInt(s);
        }
        a.setRgroup(rgid);
        Molecule m = new Molecule(null, a);
        boolean changed = callBoolean("ChangeSelection.changeSelection", m);
        if (changed) {
            unselect ();
            historize ();
        }
        return changed;
    }
    
    
    private void createSuperatomSgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SuperatomSgroup sg = new SuperatomSgroup(p);
        addToSgroupHierarchy(p, sg, null);
        sg.setSubscript(arg);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        setAttachmentPoints(sg);
        unselect ();
        historize ();
    }
    
    
    private void setAttachmentPoints(SuperatomSgroup sg) {
        ArrayList<MolAtom> attaches = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (sg.getAtom(i).getAttach() != 0)
                attaches.add(sg.getAtom(i));
        }
        
        // without explicit attachment points, derive them from two crossing bonds
        if (attaches.size() == 0) {
            MolBond[] bonds = sg.findCrossingBonds();
            MolAtom[] atoms = sg.getCrossingAtoms(bonds);
            if (bonds.length == 2 && atoms.length == 2) {
                if (atoms[0] == atoms[1]) {
                    atoms[0].setAttach(3, sg);
                } else {
                    atoms[0].setAttach(1, sg);
                    atoms[1].setAttach(2, sg);
                    sg.sortXBonds();
                }
            }
        }
    }
    
    
    private void createMultipleSgroup(String arg, int type) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToSubgraph(sel, getSelectionDoc(),p);
        MultipleSgroup sg = new MultipleSgroup(p, false);
        addToSgroupHierarchy(p, sg, null);
        sg.setSubscript(arg);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            sg.setRepeatingUnitAtom(a, true);
        }
        CleanUtil.generateBracketCoords (sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect ();
        historize ();
    }
    
    private void createSimpleSgroup(String arg, int cmd, int type) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        // The selection is widened before the sgroup is built, so the hierarchy placement and atom
        // membership below both see the widened set. Commands 28 and 30 widen to whole fragments
        // and 26 to a subgraph; other commands keep the selection as it is.
        if (cmd == 28 || cmd == 30) {
            SgroupUpdate.extendSgroupSelectionToWholeFragments(sel, getSelectionDoc(),p);
        } else if (cmd == 26) {
            SgroupUpdate.extendSgroupSelectionToSubgraph(sel, getSelectionDoc(),p);
        }
        Sgroup sg = new Sgroup(p, getSgroupType(cmd));
        addToSgroupHierarchy(p, sg, null);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        CleanUtil.generateBracketCoords (sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        // the last character of arg holds the charge location
        sg.setChargeLocation(Integer.valueOf(arg.substring(arg.length()-1, arg.length())));
        unselect ();
        historize ();
    }
    
    
    private void createPolymerSgroup(String arg, int cmd, int type) {
        int lenght = arg.length();
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        // The first three characters are the connectivity, so arg needs at least three characters.
        // For commands 28 and 30 the last character is the charge location, so a five-character
        // arg gives chars 0-2 as connectivity, char 3 as subscript and char 4 as charge location.
        String connectivity = arg.substring(0, 3);
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(p, connectivity, getSgroupType(cmd));
        addToSgroupHierarchy(p, sg, null);
        if (cmd == 28 || cmd == 30) {
            sg.setSubscript(arg.substring(3, lenght-1));
        } else {
            sg.setSubscript(arg.substring(3));
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        sg.addStarAtoms();
        sg.setSubType(getSgroupSubType(cmd));
        if (cmd == 31 || cmd == 19) {
            // The rectangle is read as x, y, width, height: the head line is its left edge and the
            // tail line is its right edge.
            double[] rectangle = sketchMode.getSelectUtil().getMolSelRect();
            if (rectangle != null) {
                MolBond[] head = GeomUtil.getCrossingBonds(sg.findCrossingBonds(),
                    new DPoint3(rectangle[0],  rectangle[1],                0),
                    new DPoint3(rectangle[0],  rectangle[1] + rectangle[3], 0), true);
                MolBond[] tail = GeomUtil.getCrossingBonds(sg.findCrossingBonds(),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1],                0),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1] + rectangle[3], 0), true);
                // Brackets are merged only when exactly two bonds cross each edge. This happens
                // before generateBracketCoords so the coordinates reflect the merged pairs.
                if (head.length == 2 && tail.length == 2) {
                    sg.mergeBrackets(head[0],head[1]);
                    sg.mergeBrackets(tail[0],tail[1]);
                }
            }
        }
        CleanUtil.generateBracketCoords(sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        if (cmd == 28 ||
            cmd == 30) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(lenght-1, lenght)));
        }
        unselect ();
        historize ();
    }
    
    private void createDataSgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // An empty selection falls back to the whole molecule.
        if (sel.getAtomCount()==0) sel = getMol();
        
        if (arg.endsWith("Atom")) {
            // suppose sel contains only unconnected atoms
            MolAtom[] atoms = sel.getAtomArray();
            for (int i=0; i<atoms.length; i++) {
                MoleculeGraph mol = new SelectionMolecule();
                mol.add(atoms[i]);
                createSgroupForMol(arg, mol);
                sel.removeAtom(atoms[i]);
            }
        } else if (arg.endsWith("Single Bond")) {
            createSgroupForBonds(arg, sel, true, MolBond.SINGLE);
        } else if (arg.endsWith("Double Bond")) {
            createSgroupForBonds(arg, sel, true, MolBond.DOUBLE);
        } else if (arg.endsWith("\u9999Bond")) {
            createSgroupForBonds(arg, sel, false, -1);
        } else if (arg.endsWith("Fragment")){
            Molecule mol = getMol();

            SelectionMolecule increasedSelection = new SelectionMolecule ();
            MoleculeGraph[] molfrags = mol.findFrags(SelectionMolecule.class, 1);
            MoleculeGraph[] selfrags = sel.findFrags(SelectionMolecule.class, 1);
            
            // A selected fragment is connected, so it lies inside a single molecule fragment.
            // Testing its first atom is enough to find that fragment, which is then copied in
            // whole.
            for (int i = 0; i < molfrags.length; i++) {
                for (int j = 0; j < selfrags.length; j++){
                    //if fragment contains any element from selfrag, then we add all fragment to selectionMolecule
                    MolAtom[] selFragAtoms = selfrags[j].getAtomArray();
                    if (selFragAtoms.length > 0 && molfrags[i].contains(selFragAtoms[0])) {
                        MolAtom[] atoms = molfrags[i].getAtomArray();
                        MolBond[] bonds = molfrags[i].getBondArray();
                        for (int k = 0; k < atoms.length; k++) {
                            increasedSelection.add(atoms[k]);
                        }
                        for (int k = 0; k < bonds.length; k++) {
                            increasedSelection.add(bonds[k]);
                        }
                    }
                }
            }
                
            selfrags = increasedSelection.findFrags(SelectionMolecule.class, 1);
            
            // Clearing the selection here does not affect the sgroups below, because
            // createSgroupForMol passes its own graph to addToSgroupHierarchy.
            unselect ();
            
            for (int i = 0; i < selfrags.length; i++) {
                MolAtom[] atoms = selfrags[i].getAtomArray();
                MolBond[] bonds = selfrags[i].getBondArray();
                MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.fuse(selfrags[i], false);
                createSgroupForMol(arg, molToAddData);
                for(int j = 0; j < atoms.length; j++) {
                    sel.removeAtom(atoms[j]);
                }
                for(int j = 0; j < bonds.length; j++) {
                    sel.removeBond(bonds[j]);
                }
            }
            sel = null;
        } else {
            createSgroupForMol(arg, sel);
        }
        unselect();
        historize();
    }
    
    
    private void createSgroupForBonds(String arg, MoleculeGraph sel, boolean restrict, int type) {
        // The work is done on a copy so that the removals below leave the caller's graph
        // untouched.
        SelectionMolecule mol = new SelectionMolecule();
        mol.fuse(sel, false);
        unselect();
        
        // drop bonds of other types, and their atoms unless a bond of the given type still needs them
        MolBond[] bonds = mol.getBondArray();
        for(int i = 0; i < bonds.length; i++) {
            if (restrict && bonds[i].getType() != type) {
                mol.removeBond(bonds[i]);
                boolean removeable = true;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount() && removeable; j++) {
                    if (mol.contains(bonds[i].getAtom1().getBond(j)) && bonds[i].getAtom1().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom1());
                }
                removeable = true;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount() && removeable; j++) {
                    if (mol.contains(bonds[i].getAtom2().getBond(j)) && bonds[i].getAtom2().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom2());
                }
            }
        }
        
        // Each remaining bond gets its own data sgroup holding the bond and both end atoms. An
        // atom shared by two bonds ends up in both sgroups. When restrict is false, every bond
        // qualifies.
        bonds = mol.getBondArray();
        for(int i = 0; i < bonds.length; i++) {
            if ((restrict && bonds[i].getType() == type) || !restrict) {
                MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.add(bonds[i]);
                molToAddData.add(bonds[i].getAtom1());
                molToAddData.add(bonds[i].getAtom2());
                createSgroupForMol(arg, molToAddData);
                mol.removeBond(bonds[i]);
                mol.removeAtom(bonds[i].getAtom1());
                mol.removeAtom(bonds[i].getAtom2());
            }
        }
    }
  
    
    private void createSgroupForMol(String arg, MoleculeGraph sel) {
        // Requires sel to hold at least one atom; the parent molecule is taken from the first
        // atom.
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        DataSgroup sg = new DataSgroup(p);
        fillDataSgroupFromString(sg, arg);
        addToSgroupHierarchy(p, sg, sel);
        // Middles of the data sgroups are collected before the new sgroup receives its atoms.
        Vector<DPoint3> middles = new Vector<DPoint3>();
        for (int i = 0; i < p.getSgroupCount(); i++) {
            if (p.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dsg = (DataSgroup)p.getSgroup(i);
                DPoint3 mid = new DPoint3();
                dsg.getObjectsMiddle(mid);
                middles.add(mid);
            }
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        if (sg.isDataDetached()) {
            // shift the label down for each nearby data sgroup to avoid overlaps
            DPoint3 middle = new DPoint3();
            sg.getObjectsMiddle(middle);
            double shift = 0;
            for (DPoint3 mid : middles) {
                // Each data sgroup whose middle lies within 1 unit moves the label down by 0.77.
                // With two such neighbours, y becomes middle + 1.0 - 1.54 = middle - 0.54.
                if (middle.distance2D(mid) < 1)
                    shift+=0.77;
            }
            middle.x+=0.77+sg.getSgroupGraph().calcWidth()/2;
            middle.y+=1.0-shift;
            sg.setAbsoluteXY(middle);
        }
    }
    
    
    private boolean attachData(String arg, int cmd) {
        // dataSgroupObject must be set before this is called.
        DataSgroup sg = dataSgroupObject;
        DPoint3 origPosition = null;
        boolean changed = fillDataSgroupFromString(sg, arg);
        // An existing absolute position is kept; only a detached sgroup without one is placed at
        // its middle plus 0.77 in x and y.
        if (sg.isDataDetached()) {
            origPosition = sg.getAbsoluteXY();
        }
        if (changed && sg.isDataDetached()) {
            if (origPosition == null) {
                origPosition = new DPoint3();
                sg.getObjectsMiddle(origPosition);
                origPosition.x+=0.77;
                origPosition.y+=0.77;
            }
            
            // With cmd 32, an atomless, absolutely placed data sgroup is stacked below its
            // parent's graph, one half-step of 0.77 per earlier data sibling. For example, with
            // three data children and a graph height of 2, y = centre - 1 - 1.54 - 2*0.77 = centre
            // - 4.08.
            if (sg.getAtomCount() == 0 && sg.getParentSgroup() != null && sg.isAbsolutePlacement() && cmd == 32) {
                Sgroup parent = sg.getParentSgroup();
                int shift = -1;
                for (int i=0; i<parent.getChildSgroupCount(); i++)
                    if (parent.getChildSgroup(i) instanceof DataSgroup)
                        shift++;
                SelectionMolecule sgraph = parent.getSgroupGraph();
                origPosition = sgraph.calcCenter();
                origPosition.x-=0.77;
                origPosition.y-=sgraph.calcHeight()/2+1.54+((double)shift)*1.54/2;
            }
            sg.setAbsoluteXY(origPosition);
        }
        
        // The selection is always cleared, but history is recorded only when
        // fillDataSgroupFromString reported a change.
        unselect ();
        if (changed) {
            historize ();
        }
        return changed;
    }
    
    private int getSgroupSubType(int cmd) {
        switch(cmd) {
            case 22:
                return 1;
            case 23:
                return 3;
            case 24:
                return 2;
            default:
                return 0;
        }
    }
    
    /** Maps a sketcher sgroup command to the type of the sgroup it creates. */
    public static int getSgroupType(int cmd) {
        switch(cmd) {
            case 10:
                return 0;
            case 11:
                return 1;
            case 15:
                return 13;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
            case 19:
            case 31:
                return 2;
            case 20:
                return 11;
            case 21:
            case 22:
            case 23:
            case 24:
                return 5;
            case 25:
                return 6;
            case 26:
                return 12;
            case 27:
                return 15;
            case 28:
                return 4;
            case 29:
                return 7;
            case 30:
                return 3;
            // Commands not listed give 0, the same as command 10.
            default:
                return 0;
        }
    }
    
    /**
     * The last character of arg is always dropped from the subscript. With hasCharge it is also
     * the charge location, so "n1" gives subscript "n" and charge location 1. With hasCharge, arg
     * must be non-empty and end in a digit.
     */
    private void createComponentSgroup(int type, String arg, boolean hasCharge, int bracketType) {
        int length = arg.length();
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToWholeFragments(sel, getSelectionDoc(), p);
        Sgroup sg = new Sgroup(p, type);
        addToSgroupHierarchy(p, sg, null);
        if (length > 0) {
            sg.setSubscript(arg.substring(0, length-1));
        }

        if (hasCharge) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(length-1, length)));
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        CleanUtil.generateBracketCoords (sg, bracketType, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect ();
        historize ();
    }
    
    /**
     * Walks from parent to the root, ungrouping each ancestor of type 0 or each expanded
     * MultipleSgroup. Returns the nearest ancestor that survives, or null if none does.
     */
    private Sgroup ungroupAncestors(Sgroup parent, Molecule molecule) {
        Sgroup parent_ = parent;
        boolean ungroupped = false;
        Sgroup ancestor = parent_;
        while(ancestor != null) {
            // The parent is read before ungrouping, since ungroupSgroup may detach the ancestor
            // from its parent.
            Sgroup ancestorParent = ancestor.getParentSgroup();
            if(ancestor.getType() == 0 || (ancestor.getType() == 1 && ((MultipleSgroup)ancestor).isExpanded())) {
                // If the current candidate is being ungrouped, the candidate moves one level up. A
                // chain of ungrouped ancestors keeps moving it up.
                if(parent_ == ancestor)
                    parent_ = ancestorParent;
                molecule.ungroupSgroup(ancestor, 0);
                ungroupped = true;
            }
            ancestor = ancestorParent;
        }
        if(ungroupped)
            removeUngroupedSgroups();
        return parent_;
    }
    
    /**
     * Places sg under the innermost sgroup that is partly selected by selection, or by the editor
     * selection when selection is null. Fully selected sgroups found there become children of sg.
     */
    public void addToSgroupHierarchy(Molecule p, Sgroup sg, MoleculeGraph selection) {
        MoleculeGraph molSelection;
        
        if (selection != null)
            molSelection = selection;
        else
            molSelection = getSelectionMoleculeGraph();
                
        // find the innermost sgroup that is partly selected
        int nSgroups = p.getSgroupCount();
        Sgroup parent = null;
        for (int i = 0; i < nSgroups; i++) {

            Sgroup psg = p.getSgroup(i);
            if (psg.isPartSelected(molSelection)) {
                // A later sgroup replaces the current candidate only if it is a descendant of it,
                // so unrelated partly selected sgroups do not displace the first one found.
                if(parent == null || psg.isDescendantOf(parent)) {
                    parent = psg;
                }
            }
        }
        
        if(parent != null && SgroupValidate.isStructureChanging(sg.getType()))
            parent = ungroupAncestors(parent, p);
            
        // The count is re-read because ungroupAncestors may have removed sgroups.
        nSgroups = p.getSgroupCount();
            
        if (parent != null) {
            for (int i = 0; i < parent.getChildSgroupCount(); i++) {
                Sgroup child = parent.getChildSgroup(i);
                // An sgroup of type 14 is never nested directly in another of type 14.
                if (child.isTotalSelected(molSelection) && !(sg.getType() == 14 && child.getType() == 14)) {
                    parent.removeChildSgroup(child);
                    sg.addChildSgroup(child);
                }
            }
            // When both are type 14, sg becomes a sibling under the grandparent. If there is no
            // grandparent, sg gets no parent.
            if(sg.getType() == 14 && parent.getType() == 14) {
                parent = parent.getParentSgroup();
                if(parent != null) {
                    parent.addChildSgroup(sg);
                }
            } else {
                parent.addChildSgroup(sg);
            }
        } else {
            for (int i = 0; i < nSgroups; i++) {
                Sgroup psg = p.getSgroup(i);
                if (psg.isTotalSelected(molSelection)) {
                    Sgroup psgParent = psg.getParentSgroup();
                    // Only the outermost fully selected sgroups are adopted; their fully selected
                    // descendants stay under them.
                    if (psgParent == null || !psgParent.isTotalSelected(molSelection)) {
                        if(!(sg.getType() == 14 && psg.getType() == 14)) {
                            sg.addChildSgroup(psg);
                        }
                    }
                }
            }
        }
    }
    
    private boolean canHaveSameBrackets(Sgroup oldSgroup, Sgroup newSgroup) {
        if(newSgroup.getType() == 0 || oldSgroup.getType() == 0) {
            return false;
        } else if(!(newSgroup instanceof RepeatingUnitSgroup) && (oldSgroup instanceof RepeatingUnitSgroup) && (oldSgroup.getBracketCount() != 1)) {
            return false;
        } else if(newSgroup instanceof RepeatingUnitSgroup && !(oldSgroup instanceof RepeatingUnitSgroup)) {
            return false;
        }
        return true;
    }
    
    
}
