/*
 * Holds a selection made of a root graph plus optional R-groups. Atom and bond storage, counting,
 * indexing and most removals are forwarded to a private root SelectionMolecule whose parent graph
 * is this object. R-group queries go to an RgroupContainer that is created by the first addRgroup
 * call and set back to null by removeAll. Count and index queries answer 0 or -1 when there is no
 * container, while queries about a specific R-group throw ArrayIndexOutOfBoundsException. fuse,
 * getGraphUnion, transform and clonecopy handle the root first and then every R-group member.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection molecule that provides storage for atoms and bonds and supports R-groups.
 */
public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface {
    /** Last 15 bits. */
    public static final int RG_ID_MASK = 32767;

    /**
     * Main-part atoms and bonds live here, not in the inherited storage. It is assigned only in
     * the constructor, and clonecopy copies into the target's own root. As a transient field it is
     * skipped by Java serialization.
     */
    private transient SelectionMolecule root;

    /**
     * Null means there are no R-groups. addRgroup creates it, removeAll drops it, and clonecopy
     * sets the target's copy to null when the source has none.
     */
    private transient RgroupContainer rgroupContainer = null;

    /**
     * Creation method.
     */
    public SelectionRgMolecule() {
        root = new SelectionMolecule();
        // Linking the root back to this object makes it report this instance as its parent graph.
        root.parentGraph = this;
    }

    // ---------- Methods to implement RgMoleculeGraphIface ----------

    @Override
    public MoleculeGraph getRootG() {
        return root;
    }

    @Override
    public int getRgroupCount() {
        // Answering 0 with no container lets loops such as fillSelectionMolecule and toString run
        // zero times instead of failing.
        return rgroupContainer != null ? rgroupContainer.getRgroupCount() : 0;
    }

    @Override
    public int getRgroupMemberCount(int rgno) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMemberCount(rgno);
        }

        // With no container every R-group index is out of range, so this throws instead of
        // returning a count.
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get " +
                                                 "R-group member count for " + rgno);
    }

    @Override
    public MoleculeGraph getRgroupMemberG(int rgno, int memno) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMember(rgno, memno);
        }

        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get " +
                                                 "R-group member " + rgno + ", " + memno);
    }

    @Override
    public int getRgroupId(int rgno) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupId(rgno);
        }

        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, " +
                                                 "cannot get R# ID for " + rgno);
    }

    @Override
    public int findRgroupIndex(int rgid) {
        // -1 means no R-group has this ID, which is always the case without a container.
        return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgid) : -1;
    }


    @Override
    public int getRlogic(int rgno) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogic(rgno);
        }

        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, " +
                                                 "cannot get R-logic " + rgno);
    }

    @Override
    public String getRlogicRange(int rgno) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogicRange(rgno);
        }

        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, " +
                                                 "cannot get R-logic range " + rgno);
    }

    @Override
    public int rgroupIdOf(MolAtom atom) {
        // -1 means the atom is not in any R-group.
        return rgroupContainer != null ? rgroupContainer.rgroupIdOf(atom) : -1;
    }

    @Override
    public int rgroupIndexOf(MolAtom atom) {
        return rgroupContainer != null ? rgroupContainer.rgroupIndexOf(atom) : -1;
    }

    @Override
    public long getRgroupMemberID(MolAtom atom) {
        return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(atom) : -1;
    }

    @Override
    public int getRgroupIndex(long id) {
        // The static helpers decode an ID built by getRgroupMemberID and do not read this
        // instance's container, so they also work while it is null.
        return RgroupContainer.getRgroupIndex(id);
    }

    @Override
    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    // ---------- Methods to implement MoleculeGraph, except clonelesscopy and clonecopy ----------

    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override
    public int[][] getBtab() {
        // Built from the root's bond table, so bonds inside R-group members are not part of the
        // matrix.
        return getBondTable().getMatrixArray();
    }

    @Override
    public BondTable getBondTable() {
        return root.getBondTable();
    }

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return root.getAtom(i);
    }

    @Override
    public void setAtom(int i, MolAtom atom) {
        root.setAtom(i, atom);
    }

    @Override
    public void add(MolAtom atom) {
        root.add(atom);
    }

    @Override
    protected void insertNullAtoms(int i, int count) {
        root.insertNullAtoms(i, count);
    }

    @Override
    protected void insertNullBonds(int i, int count) {
        root.insertNullBonds(i, count);
    }

    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    @Override
    public void setBond(int i, MolBond bond) {
        root.setBond(i, bond);
    }

    @Override
    public void add(MolBond bond) {
        root.add(bond);
    }

    @Override
    public int indexOf(MolAtom atom) {
        return root.indexOf(atom);
    }

    @Override
    public int indexOf(MolBond bond) {
        return root.indexOf(bond);
    }

    @Override
    public boolean contains(MolAtom atom) {
        // Unlike indexOf, which searches only the root, contains also looks inside the R-group
        // members.
        if (root.contains(atom)) {
            return true;
        }

        if (rgroupContainer != null && rgroupContainer.contains(atom)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean contains(MolBond bond) {
        if (root.contains(bond)) {
            return true;
        }

        if (rgroupContainer != null && rgroupContainer.contains(bond)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        if (!root.isEmpty()) {
            return false;
        }

        // Any R-group makes the molecule non-empty, even when the root has no atoms and the
        // members' contents are not checked.
        if (getRgroupCount()!= 0) {
            return false;
        }

        return true;
    }

    @Override
    public void removeAtom(MolAtom a, int removalflags) {
        // The atom may sit in the root or in an R-group member, so both are asked to remove it.
        root.removeAtom(a, removalflags);
        if (rgroupContainer != null) {
            rgroupContainer.removeAtom(a, removalflags, this);
        }
    }

    @Override
    public void removeAtom(int i, int removalflags) {
        // An index refers to the root's atom list, so only the root is changed.
        root.removeAtom(i, removalflags);
    }

    @Override
    public void cleanupRemovedRgroupMember(MoleculeGraph mol, int rgid) {
        // Nothing to do here
    }

    @Override
    protected void removeBond(MolBond bond, int dummy) {
        // As with atom removal by object, the bond is removed from the root and then from the
        // R-group members.
        root.removeBond(bond, dummy);
        if (rgroupContainer != null) {
            rgroupContainer.removeBond(bond, dummy);
        }
    }

    @Override
    protected void removeBond(int i, int dummy) {
        // Index-based removal only affects the root's bond list.
        root.removeBond(i, dummy);
    }

    @Override
    public void removeAllBonds() {
        root.removeAllBonds();
        if (rgroupContainer != null) {
            rgroupContainer.removeAllBonds();
        }
    }

    @Override
    public void removeAll() {
        // Clears the inherited storage, then the root, then drops the container, so getRgroupCount
        // returns 0 afterwards.
        super.removeAll();
        root.removeAll();
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }

    /**
     * Adds an R-group with its first member.
     *
     * @param rgid the ID of the new R-group
     * @param rgmol the (first) member molecule to be added to the new R-group
     *
     * @return index of the R-group
     */
    public int addRgroup(int rgid, SelectionMolecule rgmol) {
        // The member shares this molecule's super graph and location and has this object as its
        // parent before it is stored.
        rgmol.superGraph = superGraph;
        rgmol.parentGraph = this;
        rgmol.setLocation(getLocation());

        int result;
        if (rgroupContainer != null) {
            result = rgroupContainer.addRgroup(rgid, rgmol);
        } else {
            // The container is assigned only after addRgroup returns, so an exception there leaves
            // the field null.
            RgroupContainer rgc = new RgroupContainer();
            result = rgc.addRgroup(rgid, rgmol);
            rgroupContainer = rgc;
        }

        return result;
    }


    @Override
    protected void fuse0(MoleculeGraph g2, boolean copy) {
        root.fuse0(g2, copy);
    }


    @Override
    public void fuse(MoleculeGraph g2, boolean copy) {
        // An empty graph adds nothing, so the method returns early.
        if (g2.isEmpty()) {
            return;
        }

        if (g2 instanceof RgMoleculeGraphIface) {
            RgroupContainer rgc = this.rgroupContainer;
            RgMoleculeGraphIface g3 = (RgMoleculeGraphIface)g2;
            // The other graph's root is merged into this root, then each of its R-group members is
            // handled in turn.
            fuse0(g3.getRootG(), copy);

            for (int i=0; i<g3.getRgroupCount(); i++) {
                int rgid = g3.getRgroupId(i);

                for (int j=0; j<g3.getRgroupMemberCount(i); j++) {
                    MoleculeGraph rg1 = g3.getRgroupMemberG(i, j);
                    MoleculeGraph rg0 = null;
                    if (rgc != null) {
                        // Looks for an existing member of this molecule that corresponds to the
                        // incoming member under the same R-group ID. A match is merged in place,
                        // otherwise the member is copied into a new SelectionMolecule and added
                        // with addRgroup.
                        rg0 = rgc.findRgroupMemberFor(rg1, rgid);
                    }

                    if (rg0 != null) {
                        rg0.fuse0(rg1, copy);
                    } else {
                        SelectionMolecule rgh = new SelectionMolecule();
                        rgh.fuse(rg1, copy);
                        addRgroup(rgid, rgh);
                    }
                }
            }
        } else {
            // A graph without R-groups is merged by the superclass logic.
            super.fuse(g2, copy);
        }
    }


    @Override
    public void transform(CTransform3D t, boolean dim2) {
        // The transform is applied to the inherited part, the root and each R-group, so all
        // coordinates move together.
        super.transform(t, dim2);
        root.transform(t, dim2);
        if (rgroupContainer != null) {
            rgroupContainer.transform(t, dim2);
        }
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        // Without R-groups the root's union is enough; otherwise everything is flattened into a
        // new SelectionMolecule.
        if (getRgroupCount() == 0) {
            return root.getGraphUnion();
        }

        SelectionMolecule copy = new SelectionMolecule();
        fillSelectionMolecule(copy);
        return copy;
    }

    /**
     * Fills a {@code SelectionMolecule} instance with the content of this instance.
     * The R-group structure is not kept, only the atoms and bonds of the root and of the
     * R-group members are added.
     *
     * @param mol can be a new or an existing SelectionMolecule. The existing content is kept in
     *  the latter case.
     */
    protected void fillSelectionMolecule(SelectionMolecule mol) {
        // The root's atoms and bonds go first, then the members group by group, in index order.
        root.addAtomsAndBondsTo(mol);
        for (int i = 0, n = getRgroupCount(); i < n; i++) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; j++) {
                MoleculeGraph r = getRgroupMemberG(i, j);
                r.addAtomsAndBondsTo(mol);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        boolean empty = true;

        int na = getRootG().getAtomCount();
        int nb = getRootG().getBondCount();

        if (na != 0) {
            // A lone atom without bonds is shown by its symbol; otherwise only counts are shown.
            // For example, one carbon atom and R-groups with IDs 1 and 2 give "[C,R1,R2]", and 5
            // atoms, 4 bonds and 5 R-groups give "[5a,4b,5R]".
            if (na == 1 && nb == 0) {
                sb.append(getRootG().getAtom(0).getSymbol());
                sb.append(",");

            } else {
                sb.append(na);
                sb.append("a,");
            }

            empty = false;
        }

        if (nb != 0) {
            sb.append(nb);
            sb.append("b,");
            empty = false;
        }

        int nr = getRgroupCount();

        // Up to three R-groups are listed by ID, while four or more are summarised as a count.
        if (nr <= 3) {
            for (int i=0; i<nr; i++) {
                int id = getRgroupId(i);
                sb.append('R');
                sb.append(id);
                sb.append(',');
                empty = false;
            }
        } else{
            sb.append(nr);
            sb.append("R,");
            empty = false;
        }

        if (!empty) {
            // Removes the trailing comma after the last item; with nothing appended the result
            // ends in "[]".
            sb.setLength(sb.length()-1);
        }

        sb.append(']');
        return sb.toString();
    }

    @Override
    public void clonelesscopy(MoleculeGraph hostmol) {
        // Always throws, so callers must use clonecopy or clone.
        throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
    }

    @Override
    public void clonecopy(MoleculeGraph hostmol) {
        // The superclass copy runs first, even when the target type is then rejected by the
        // exception below.
        super.clonecopy(hostmol);

        if (hostmol instanceof SelectionRgMolecule) {
            SelectionRgMolecule rmol = (SelectionRgMolecule)hostmol;

            root.clonecopy(rmol.root);
            RgroupContainer rgc = this.rgroupContainer;

            // A source without R-groups leaves the target with no container, so its getRgroupCount
            // returns 0.
            if (rgc == null || rgc.getRgroupCount() == 0) {
                rmol.rgroupContainer = null;

            } else {
                RgroupContainer rmolrgc = rmol.rgroupContainer;

                // An existing target container is cleared and reused, otherwise a new one is made.
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }

                // For each group, the member list, R-logic value and range are appended together,
                // so the three lists stay aligned by index.
                for (int i=0; i<rgc.getRgroupCount(); i++) {
                    List v = (List)rgc.rgroups.get(i);
                    List gv = new ArrayList();
                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));

                    for (int j=0; j<v.size(); j++) {
                        // Each member is deep-copied into a new SelectionMolecule and reparented
                        // to the target, using the target's super graph.
                        SelectionMolecule m = (SelectionMolecule)v.get(j);
                        SelectionMolecule gm = new SelectionMolecule();
                        m.clonecopy(gm);
                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }
            }
        } else{
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + hostmol.getClass() +
                    " not implemented");
        }
    }

    @Override
    public Object clone() {
        // Builds an empty instance and fills it through clonecopy, so the clone gets its own root
        // and R-group member copies.
        SelectionRgMolecule g = new SelectionRgMolecule();
        clonecopy(g);
        return g;
    }

}
