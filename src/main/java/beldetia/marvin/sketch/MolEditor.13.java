package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {

    private MDocument curfrag;
    private boolean isAxisSet;
    private double stickdst;
    private double mergedst;

    private History history;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;

    private boolean hadSelection = true;
    private transient boolean nameTextBoxAligned = true;
    /**
     * Adds markush bond to the current selection when it is possible.
     */
    public void addMarkushBond() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // getAtom(0) requires a non-empty selection.
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg, null);

            for (int i = 0; i < sel.getAtomCount(); ++i) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atomic number 137 are not put into the new group.
                if (a.getAtno() != 137) {
                    p.setSgroupParent(a, sg, true);
                }
            }

            GroupUtil.addMarkushBond(sg);
        }
        // History is recorded even when no group was created.
        historize();
    }

    /**
     * Aligns NameTextBox if it is adjusted (after molecule movements)
     * @param g graphics used for the alignment
     * @param doc the document holding the name text boxes
     */
    public void alignNameTextBox(Graphics2D g, MDocument doc) {
        if (doc == null) {
            return;
        }

        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if (molg != null && molg instanceof Molecule) {
            Molecule mol = (Molecule)molg;

            for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
                // The flag is set after the first box found, so each request aligns only the box
                // with the highest index.
                if (doc.getObject(i) instanceof MNameTextBox && !nameTextBoxAligned) {
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    getPainter().alignNameBox(g, mol, textBox);
                    nameTextBoxAligned = true;
                }
            }
        }
    }

    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }
        MolBond result = null;
        Set<MolAtom> atoms = new HashSet<MolAtom>(
            Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray())
        );
        for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            for (int i = 0; i < atom.getBondCount(); ++i){
                MolBond b = atom.getBond(i);
                // Only one end of a crossing bond is in the set, so each such bond is met exactly
                // once.
                if (!atoms.contains(b.getAtom1()) || !atoms.contains(b.getAtom2())) {
                    // A second crossing bond makes the result ambiguous, so null is returned for
                    // zero or several crossing bonds.
                    if (result != null) {
                        return null;
                    }
                    result = b;
                }
            }
        }
        return result;
    }

    /**
     * Invokes the <tt>fireSelectionPropertyChange</tt> callback if the selection became empty or
     * non-empty, or if there are changes while something is selected.
     */

    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !getSelectionDoc().isEmpty();
        // && binds tighter than ||. The event fires on a change while something is selected, or
        // whenever the selected state flips.
        if (hasChanged() && hasSelection || hadSelection != hasSelection) {
            String s = hasSelection ? "selected" : "unselected";
            // The new state is stored before the callback, so a call made from inside the callback
            // sees it.
            hadSelection = hasSelection;
            // Select all objects on canvas
            if (hasSelection) {
                getSelectionDoc().selectAllObjects(true);
            }
            getSketchCanvas().callback("fireSelectionPropertyChange", s);
        }
    }

    /**
     * Returns <b>true</b> if the given arrow-component is the middle part of a reaction arrow,
     * <b>false</b> otherwise.
     * @param o arrow-component object
     * @return true if it is the middle part of a reaction arrow, false otherwise
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = (((MMidPoint) o).getParentLine());
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                if (docMol instanceof RgMolecule) {
                    docMol = (((RgMolecule)docMol).getRoot());
                }

                isRMidPoint = parentLine instanceof MRArrow;
            }
        }
        return isRMidPoint;
    }

    /**
     * Structure Tranformation is allowed (enabled) if the selection is empty, if the selection
     * holds one fragment with at most one atom having outgoing bonds, or if it holds more
     * fragments none of which has outgoing bonds.
     */
    public boolean canTransformStructure() {
        // if there is nothing selected
        if (!hasSelection()) {
            return true;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        // One fragment may have at most one join atom. Several fragments must have none, e.g. two
        // fragments with one join atom are rejected.
        return fragCount > 1 ? na == 0 : na <= 1;
    }


    /**
     * 3D Structure Tranformation is allowed (enabled) if the selection holds one fragment with at
     * most 2 atoms that have outgoing bonds, or more fragments none of which has outgoing bonds.
     */
    public boolean can3DRotateStructure() {
        // if there is nothing selected
        if (!hasSelection()) {
            return false;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        return fragCount > 1 ? na == 0 : na <= 2;
    }

    /**
     * 3D rotation is allowed (enabled) if the selection contains only one group with 1 or 2 atoms
     * that have outgoing bonds.
     */
    public boolean can3DRotateGroup() {
        // if there is nothing selected
        if (!hasSelection()) {
            return false;
        }

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        if (fragCount > 1) {
            return false;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();
        return na == 1 || na == 2;
    }

    /**
     * Returns the atoms of the selection having an outgoing bond.
     */

    public List<MolAtom> getSelectedStructureJoinAtoms() {
        return getStructureJoinAtoms(getSelectionDocument());
    }
    /**
     * Returns the atoms of the given document having a bond to an atom outside of it.
     */
    public List<MolAtom> getStructureJoinAtoms(MDocument doc) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();

        MoleculeGraph molg = doc.getMainMoleculeGraph();

        for (int j = 0; j < molg.getAtomCount(); j++) {
            MolAtom a = molg.getAtom(j);
            for (int k = a.getBondCount() - 1; k >= 0; k--) {
                if (!molg.contains(a.getLigand(k))) {
                    atoms.add(a);
                    // Setting k to 0 ends the inner loop, so each atom is added at most once.
                    k = 0;
                }
            }
        }

        return atoms ;
    }

    /**
     * Sets the Rotation Origo Point.
     * @param p Rotation Origo Point
     */
    public void setRotationOrigoPoint(DPoint3 p) {
        rotO = p;
    }

    /**
     * Returns the Rotation Origo Point.
     * @return Rotation Origo Point.
     */
    public DPoint3 getRotationOrigoPoint() {
        return rotO;
    }

    /**
     * Sets the Rotation Axis Point.
     * @param p Rotation Axis Point
     */
    public void setRotationAxisPoint(DPoint3 p) {
        rotAxisPoint = p;
    }

    /**
     * Returns the Rotation Axis Point.
     * @return Rotation Axis Point.
     */
    public DPoint3 getRotationAxisPoint() {
        return rotAxisPoint;
    }

    /**
     * Sets rotO and rotAxisPoint properly. RETURNING: the count of selected atoms with outgoing
     * bonds, -1 if the single such atom has 3 or more outgoing bonds, 0 if the axis is already set.
     */
    public int setRotationAxisPoint() {
        // Once a directed merge has fixed the axis, it is kept and 0 is returned.
        if (isAxisSet) {
            return 0;
        }
        if (getSelectionDoc() != null) {
            List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
            int na = al.size();
            if (na == 1) {
                rotO = al.get(0).getLocation();
                // rotO stays at the join atom even when -1 is returned.
                int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));

                if (nb >= 3) {
                    return -1;
                }
            }
            // With two join atoms they define the axis directly. With three or more, both points
            // are left unchanged but the count is still returned.
            if (na == 2) {
                rotO = al.get(0).getLocation();
                rotAxisPoint = al.get(1).getLocation();
            }
            return na;
        }
        return 0;
    }

    /**
     * Sets rotAxisPoint from the outgoing bonds of the given atom. RETURNING: returns the count of
     * outgoing bonds.
     */

    private int setRotAxisPoint(MDocument doc, MolAtom a) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int k = a.getBondCount() - 1; k >= 0; k--) {
            if (!molg.contains(a.getLigand(k))) {
                bonds.add(a.getBond(k));
            }
        }

        int nb = bonds.size();
        // With three or more outgoing bonds, rotAxisPoint is left unchanged and only the count is
        // returned.
        if (nb == 1) {
            MolAtom oa = bonds.get(0).getOtherAtom(a);
            rotAxisPoint = oa.getLocation();
        } else if (nb == 2) {
            MolAtom oa0 = bonds.get(0).getOtherAtom(a);
            MolAtom oa1 = bonds.get(1).getOtherAtom(a);

            // scale the second neighbour to the distance of the first one,
            // so that the axis point is taken midway between equal length bonds
            DPoint3 pa = a.getLocation();
            DPoint3 pa0 = oa0.getLocation();
            DPoint3 pa1 = oa1.getLocation();

            double d0 = pa.distance(pa0);
            double d1 = pa.distance(pa1);
            if (d0 != d1) {
                // Scale the second neighbour along its bond to the first bond's length. Example:
                // atom at (0,0,0), neighbours at (1,0,0) and (0,2,0) give d0=1, d1=2, so pa1
                // becomes (0,1,0) and the axis point is (0.5,0.5,0).
                double p1x = pa.x + (pa1.x - pa.x) * d0 / d1;
                double p1y = pa.y + (pa1.y - pa.y) * d0 / d1;
                double p1z = pa.z + (pa1.z - pa.z) * d0 / d1;
                pa1.set(new DPoint3(p1x, p1y, p1z));
            }

            rotAxisPoint =
                    new DPoint3((pa0.x + pa1.x) / 2.0, (pa0.y + pa1.y) / 2.0, (pa0.z + pa1.z) / 2.0);
        }
        return nb;
    }

    /**
     * Checks whether the selection contains exactly 3 atoms that belong to the same fragment. If
     * so, <code>canFragmentPlanedIn3D</code> returns true.
     */
    public boolean canFragmentPlanedIn3D() {
        if (!hasSelection()) {
            return false;
        }
        MolAtom[] aa = getSelectionDocument().getMainMoleculeGraph().getAtomArray();
        if (aa.length != 3) {
            return false;
        }

        // Fragment ids are computed on the graph union, so the selected atoms are looked up by
        // their index there.
        MoleculeGraph molg = getMol().getGraphUnion();
        int[] fragIds = molg.getFragIds(1);

        int ind1 = molg.indexOf(aa[0]);
        int ind2 = molg.indexOf(aa[1]);
        int ind3 = molg.indexOf(aa[2]);

        if (fragIds[ind1] == fragIds[ind2] && fragIds[ind2] == fragIds[ind3]){
            return true;
        }
        return false;
    }

    /**
     * Transforms the fragment of the three selected atoms so that these atoms lie in the plane
     * of the screen.
     * @return <code>true</code> when success.
     */

    private boolean plane3DFragment() {
        CTransform3D t = new CTransform3D();

        MolAtom[] aa = getSelectionMoleculeGraph().getAtomArray();
        MoleculeGraph umol = getMol().getGraphUnion();

        SelectionMolecule frag = new SelectionMolecule();
        umol.findFrag(umol.indexOf(aa[0]), 1, frag);

        // Getting the atoms position and orientating
        CTransform3D tinv = getPainter().getRTransform();

        DPoint3[] p = new DPoint3[3];
        // Choosing the reference atom by its z value and shifting it to z = 0
        double minz = Double.MAX_VALUE;
        int mini = 0;
        for (int i = 0; i < 3; ++i){
            p[i] = aa[i].getLocation();
            tinv.transform(p[i]);

            // The reference atom is chosen by the smallest absolute depth in screen coordinates.
            if (Math.abs(p[i].z) < minz){
                minz = p[i].z;
                mini = i;
            }
        }

        // Shift the fragment along the view axis so the reference atom gets depth 0.
        t.setTranslation(0, 0, -minz);

        // Sandwiching t between the inverse view transform and the view transform applies a shift
        // given in screen coordinates to model coordinates. Every later step uses the same
        // pattern.
        CTransform3D t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // The second point is one of the other atoms
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        // ind1 is any selected atom other than the reference one. With ind2 below, the three
        // indices are always distinct, e.g. mini=2 gives ind1=0, ind2=1.
        int ind1 = mini != 0 ? 0 : 1;

        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        // Getting the angle between the x axe and the bond
        double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);

        // Keep the angle between -pi/2 and pi/2
        if (phi > Math.PI / 2.0){
            phi -=Math.PI;
        }
        else if (phi < -Math.PI / 2.0){
            phi +=Math.PI;
        }

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 1, 0, phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t1);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Getting the positions again to set the z rotation
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);

        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        // Rotating by -alpha lays the first pair along the x axis, so the following x rotation
        // keeps both of them in the plane.
        double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);

        t.setIdentity();
        t.setRotation(0, 0, 1, -alpha);
        t.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Getting the third atom to set the x rotation
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);

        int ind2 = mini == 2 ? 1 : 2;
        p[2] = aa[ind2].getLocation();
        tinv.transform(p[2]);

        // Getting the angle between the y axe and the bond
        phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);

        // Keep the angle between -pi/2 and pi/2
        if (phi > Math.PI / 2.0){
            phi -=Math.PI;
        }
        else if (phi < -Math.PI / 2.0){
            phi +=Math.PI;
        }

        t1.setIdentity();
        // The rotation about x through p[0] leaves the first pair on the x axis in place and moves
        // only the third atom into the plane.
        t1.setRotation(1, 0, 0, -phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t1);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Rotating back around the z axis

        t.setIdentity();
        // Undoes the -alpha rotation so the first pair gets back its on-screen direction.
        t.setRotation(0, 0, 1, alpha);
        t.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        return true;
    }

    public boolean canMirror(int cmd) {
        switch (cmd) {
        case 33:
            return canMirrorSelection();
        case 18:
        case 19:
        case 32:
            return canTransformStructure();
        default:
            // Any command code not listed is rejected.
            throw new IllegalArgumentException();
        }
    }

    public boolean canMirrorSelection() {
        if (!hasSelection()) {
            return false;
        }
        SelectionMolecule sel = getSelectionMolecule();
        // Mirroring needs a single fragment joined to the rest by exactly one bond.
        if (sel.getFragCount(1) != 1) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean mirrorSelection() {
        SelectionMolecule sel = getSelectionMolecule();
        MolAtom[] plane = new MolAtom[3];
        if (createMirrorPlane(sel, plane)) {
            Mirror.mirror(sel, plane);
            return true;
        }
        return false;
    }

    private boolean createMirrorPlane(SelectionMolecule sel, MolAtom[] plane) {
        MolBond bond = findOutgoingBond();
        if (bond == null) {
            return false;
        }
        plane[0] = bond.getAtom1();
        plane[1] = bond.getAtom2();
        MolAtom selatom = sel.contains(plane[0])
                ? plane[0] : sel.contains(plane[1]) ? plane[1] : null;
        if (selatom == null) {
            return false;
        }
        for (int i = selatom.getBondCount(); i > 0; --i) {
            MolBond b = selatom.getBond(i - 1);
            if (b != null && b != bond) {
                // The neighbour is cloned so that the rotation below moves only the plane point,
                // not an atom of the molecule.
                plane[2] = (MolAtom)b.getOtherAtom(selatom).clone();
                if (bond.isCollinear(plane[2])) {
                    plane[2] = null;
                }
            }
        }
        if (plane[2] == null) {
            Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(sel.getAtomArray()));
            for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
                MolAtom atom = it.next();
                if (!bond.isCollinear(atom)) {
                    plane[2] = (MolAtom)atom.clone();
                }
            }
        }
        if (plane[2] != null) {
            MoleculeGraph m = new MoleculeGraph();
            m.add(plane[2]);
            // Turning the third point by 90 degrees about the bond gives a mirror plane that
            // contains the bond and is perpendicular to the plane of the bond and that point.
            Rotate.rotate(m, plane[0].getLocation(), plane[1].getLocation(), Math.PI / 2);
            return true;
        } else {
            return false;
        }
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean flipSelection() {
        MolBond bond = findOutgoingBond();
        if (bond == null) {
            return false;
        }
        MoleculeGraph molecule = getDocument().getMainMoleculeGraph();
        // A half turn about the single outgoing bond flips the selected part onto its other side.
        CTransform3D rotation =
                CleanUtil.createRotationAboutBond(bond, Math.PI);
        // The selected atoms and bonds are collected into a fresh SelectionMolecule, which is what
        // gets transformed.
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); ++i) {
            sel.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); ++i) {
            sel.add(getSelectionMolecule().getBond(i));
        }
        sel.transform(rotation);
        molecule.setDim(molecule.getDim());
        return true;
    }

    /**
     * Returns the super/functional group in the molecule, to which the atom belong. For a
     * multicenter node atom it returns the containing multicenter group; otherwise it returns the
     * parent superatom group of the smallest group containing the atom, if that group meets the
     * requirements. Only one level of the group hierarchy is handled.
     *
     * @param atom the atom to check
     * @return Functional or Superatom group
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        Molecule mol = getMol();

        Sgroup hsg = null;
        if (atom.getAtno() == 137) {
            //MultiCenter Group
            MulticenterSgroup sg = mol.findContainingMulticenterSgroup(atom);
            hsg = sg;
        } else {
            Sgroup sg = mol.findSmallestSgroupContaining(atom);

            if (sg != null) {
                Sgroup psg = sg.getParentSgroup();

                if (psg instanceof SuperatomSgroup) {
                    //if multicenter contained in superatom, then the superatom will be the extra sgroup
                    if (sg.getType() == 14) {
                        if (psg.containsAllAtomsOf(sg)) {
                            if (psg.indexOf(((MulticenterSgroup)sg).getCentralAtom()) > -1) {
                                hsg = sg.getParentSgroup();
                            }
                        }
                    } else if (!(sg instanceof Expandable)) {
                        //functional group in superatom
                        if (sg.containsAllAtomsOf(psg)) {
                            hsg = sg.getParentSgroup();
                        }
                    }
                }
            }
        }

        return hsg;
    }

    public void updateMolecule() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    public void setToAlignNameTextBox() {
        // The next alignNameTextBox call will align a name box.
        nameTextBoxAligned = false;
    }

    public CallbackIface getCanvas() {
        return getSketchCanvas();
    }

    /*
     *  Merges the fragment onto the fixed structure along the assigned atom pairs.
     *
     *  @return true if the merge was performed
     */
    private boolean doDirectedMerge() {
        SelectionMolecule fixed = new SelectionMolecule();
        SelectionMolecule fragment = new SelectionMolecule();
        Vector<MolAtom[]> atomPairs = getAssignments(fixed, fragment, true);
        // Without assigned pairs nothing is moved and false is returned.
        if (atomPairs.size() > 0) {
            return doDirectedMerge(fixed, fragment, atomPairs);
        }
        return false;
    }

    private boolean doDirectedMerge(MoleculeGraph fixed, MoleculeGraph fragment, Vector<MolAtom[]> atomPairs) {
        Molecule molg = getMol();

        if (atomPairs.size() == 1) {
            MolAtom pairFirst = atomPairs.get(0)[0];
            MolAtom pairSecond = atomPairs.get(0)[1];
            DPoint3 startPoint = pairFirst.getLocation();
            DPoint3 endPoint = pairSecond.getLocation();

            // The fragment is shifted by first minus second, so the second atom of the pair lands
            // on the first before they are merged.
            DPoint3 dptr = new DPoint3(startPoint.x - endPoint.x, startPoint.y - endPoint.y, startPoint.z - endPoint.z);
            CTransform3D tr = new CTransform3D();
            tr.setTranslation(dptr);

            curfrag = fragment.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(fragment);
            }
            curfrag.transform(tr, 0, getPainter().getRTransformRef());
            molg.mergeAtoms(pairSecond, pairFirst);
            selectFragment(curfrag);
        } else if (atomPairs.size() > 1) {
            curfrag = fragment.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(fragment);
            }

            double d = DirectedMerge.align(fixed, curfrag.getMainMoleculeGraph(), atomPairs);
            // Both distances are scaled by the same factor before they are passed to MolJoin.
            double sr = stickdst * 1.54;
            double mr = mergedst * 1.54;

            if (atomPairs.size() == 2) {
                boolean aromatized = prepareJoinForMerge(fixed, fragment);

                MolAtom pairFirst = atomPairs.get(0)[0];
                MolAtom pairSecond = atomPairs.get(0)[1];
                rotO = pairFirst.getLocation();
                molg.mergeAtoms(pairSecond, pairFirst);

                pairFirst = atomPairs.get(1)[0];
                pairSecond = atomPairs.get(1)[1];
                rotAxisPoint = pairFirst.getLocation();
                // Marking the axis as set makes later setRotationAxisPoint calls keep these two
                // points.
                isAxisSet = true;
                molg.mergeAtoms(pairSecond, pairFirst);
                MolAtom a = molg.findAtomClone(pairSecond);
                a.setLocation(pairFirst.getLocation());

                // Dearomatize only when the fixed part had no aromatic bond beforehand, so a
                // structure that started that way is brought back to that form.
                if (!aromatized) {
                    molg.dearomatize();
                }

                selectFragment(curfrag);
            } else if (atomPairs.size() == 3) {
                // When the aligned pairs are close enough, MolJoin does the join. Otherwise only
                // the first two pairs are merged and the third is left as it is.
                if (d < mr) {
                    MolJoin j =
                            new MolJoin(molg, curfrag.getMainMoleculeGraph(), sr, mr, null,
                                    getPainter().getRTransformRef(), 40);
                    SelectionMolecule sj = j.join(curfrag.getMainMoleculeGraph(), 0);
                    if (sj == null) {
                        // On a failed join the document is restored from history and the fragment
                        // is dropped.
                        setDocument(history.getDocument(), true);
                        clearCurfrag();
                        return false;
                    }
                } else {
                    boolean aromatized = prepareJoinForMerge(fixed, fragment);

                    MolAtom firstAtom = atomPairs.get(0)[0];
                    MolAtom firstOther = atomPairs.get(0)[1];
                    molg.mergeAtoms(firstOther, firstAtom);

                    MolAtom secondAtom = atomPairs.get(1)[0];
                    MolAtom secondOther = atomPairs.get(1)[1];
                    molg.mergeAtoms(secondOther, secondAtom);
                    MolAtom a = molg.findAtomClone(secondOther);
                    a.setLocation(secondAtom.getLocation());

                    rotO = firstAtom.getLocation();
                    rotAxisPoint = secondAtom.getLocation();
                    isAxisSet = true;

                    if (!aromatized) {
                        molg.dearomatize();
                    }

                    selectFragment(curfrag);
                }
            } else {
                setDocument(history.getDocument(), true);
                clearCurfrag();
                return false;
            }
        }
        // True only for one to three pairs that reached this point without an early return.
        return atomPairs.size() >= 1 && atomPairs.size() <= 3;
    }


    /**
     *  Aromatizes the fixed part (if it has no aromatic bond) and the fragment before merging.
     *  Returns whether the fixed part already had an aromatic bond.
     */
    private boolean prepareJoinForMerge(MoleculeGraph fixed, MoleculeGraph fragment) {
        boolean isAromatic = false;
        for (int i = 0; i < fixed.getBondCount(); ++i) {
            // The first bond of type 4 settles the answer.
            if (fixed.getBond(i).getType() == 4) {
                isAromatic = true;
                break;
            }
        }
        if (!isAromatic) {
            fixed.aromatize();
        }
        // The fragment is always aromatized, whatever the state of the fixed part.
        fragment.aromatize();
        return isAromatic;
    }

    /**
     * Replaces the current selection with the atoms of the given fragment document, if it is not
     * empty.
     */
    private void selectFragment(MDocument fragDocument) {
        if (fragDocument == null || fragDocument.isEmpty()) {
            return;
        }
        clearSelection();
        MoleculeGraph selmol = getSelectionMoleculeGraph();

        MoleculeGraph m = fragDocument.getMainMoleculeGraph();
        int na = m.getAtomCount();
        for (int j = 0; j < na; ++j) {
            selectAtom(m.getAtom(j), selmol);
        }
        // Listeners are notified once, after the whole fragment has been selected.
        invokeSelectionChangedEvent();
    }
}
