/*
 * Keeps a root Molecule that holds the atoms, bonds and S-groups, plus an RgroupContainer of
 * R-group definitions whose member molecules are reached by R-group index i and member index j.
 * Index-based storage and S-group calls go straight to the root, while object-based removal and
 * containment fall back to the container when the root lacks the item. Whole-structure work
 * (transform, S-group expansion and contraction, GUI contraction, union, cloning) visits the root
 * and then every member. Each graph set as root or added as a member gets this object as
 * parentGraph.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RgMoleculeGearch;

import java.util.Set;

/**
 * R-group molecule: a root structure with R-group atoms (atomic number 134, R-group id in
 * getRgroup()) and the R-group definitions, each a list of member molecules. Atoms, bonds and
 * S-groups are those of the root.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
    private static final long serialVersionUID = 1L;

    /**
     * Every atom, bond and S-group the storage methods expose lives here; it is replaced only
     * through setRoot, which also relinks it.
     */
    private Molecule root;
    /**
     * The i and j indexes of all R-group accessors refer into this container; clonecopy gives the
     * copy a fresh one, and removeAll and clearForImport empty it.
     */
    private RgroupContainer rgroups = new RgroupContainer();

    /**
     * The root links back to this wrapper, the same link setRoot and addRgroup set on graphs added
     * later.
     */
    public RgMolecule() {
        root = new Molecule();
        root.parentGraph = this;
    }

    // ---------- root and R-groups ----------

    public Molecule getRoot() {
        return root;
    }

    @Override
    public MoleculeGraph getRootG() {
        return getRoot();
    }

    /**
     * The molecule is stored as given, not copied, and must not be null since its parentGraph is
     * set before changed() is fired.
     */
    public void setRoot(Molecule m) {
        root = m;
        m.parentGraph = this;
        changed();
    }

    @Override
    public int getRgroupCount() {
        return rgroups.getRgroupCount();
    }

    @Override
    public int getRgroupMemberCount(int i) {
        return rgroups.getRgroupMemberCount(i);
    }

    /**
     * The cast holds for members added through addRgroup, which only takes a Molecule.
     */
    public Molecule getRgroupMember(int i, int j) {
        return (Molecule) rgroups.getRgroupMember(i, j);
    }

    @Override
    public MoleculeGraph getRgroupMemberG(int i, int j) {
        return rgroups.getRgroupMember(i, j);
    }

    @Override
    public int getRgroupId(int i) {
        return rgroups.getRgroupId(i);
    }

    @Override
    public int findRgroupIndex(int rgid) {
        return rgroups.findRgroupIndex(rgid);
    }

    @Override
    public int getRlogic(int i) {
        return rgroups.getRlogic(i);
    }

    public void setRlogic(int i, int logic) {
        rgroups.setRlogic(i, logic);
    }

    @Override
    public String getRlogicRange(int i) {
        return rgroups.getRlogicRange(i);
    }

    public void setRlogicRange(int i, String r) {
        rgroups.setRlogicRange(i, r);
    }

    /** Adds a member molecule to the R-group with the id; returns the R-group index. */
    public int addRgroup(int rgid, Molecule m) {
        // The member is linked to this wrapper before the container stores it; the returned index
        // is the container's.
        m.parentGraph = this;
        int i = rgroups.addRgroup(rgid, m);
        changed();
        return i;
    }

    @Override
    public int rgroupIdOf(MolAtom a) {
        return rgroups.rgroupIdOf(a);
    }

    @Override
    public int rgroupIndexOf(MolAtom a) {
        return rgroups.rgroupIndexOf(a);
    }

    @Override
    public long getRgroupMemberID(MolAtom a) {
        return rgroups.getRgroupMemberID(a);
    }

    /**
     * Static decoding of an id made by getRgroupMemberID; the container alone defines how group
     * and member indexes are packed into it.
     */
    @Override
    public int getRgroupIndex(long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    @Override
    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    @Override
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int rgid) {
        // Acts only once no R-group with this id is left, i.e. its last member was removed; root
        // R-atoms still naming the id are then reset to 0 so none refers to a missing definition.
        if (findRgroupIndex(rgid) < 0) {
            for (int i = root.getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = root.getAtom(i);
                if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() == rgid) {
                    a.setRgroup(0);
                }
            }
        }
    }

    /** Largest attachment point order used in the members of R-group i. */
    public int getMaxAttachmentPointOrder(int i) {
        // Starting at 0 makes an R-group with no members, or with no attachment points, report 0;
        // members whose largest orders are 1 and 2 give 2.
        int m = 0;
        for (int j = 0; j < getRgroupMemberCount(i); j++) {
            m = Math.max(m, getRgroupMember(i, j).getMaxRgroupAttachmentPointOrder());
        }
        return m;
    }

    /** Whether a whole R-group member lies within the atom set. */
    public boolean hasRgroupContainedBy(Set<MolAtom> atoms) {
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                Molecule m = getRgroupMember(i, j);
                // An empty member counts as not contained; otherwise it would match every set,
                // even an empty one. The inner loop stops at the first atom missing from the set.
                boolean all = m.getAtomCount() > 0;
                for (int k = 0; k < m.getAtomCount() && all; k++) {
                    all = atoms.contains(m.getAtom(k));
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the members containing atoms of the set into the root: they stop being R-group
     * definitions. Returns the number of members moved.
     */
    public int unRgroupAtoms(Set<?> atoms) {
        // Both loops run downward so that removing member j never shifts an index still to be
        // visited, even if a group's indexes change after its members are removed.
        int n = 0;
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                Molecule m = getRgroupMember(i, j);
                boolean hit = false;
                for (int k = 0; k < m.getAtomCount() && !hit; k++) {
                    // One atom of the set is enough to move the whole member, unlike
                    // hasRgroupContainedBy, which needs every atom; a set with one atom of a
                    // three-atom member moves all three atoms into the root.
                    hit = atoms.contains(m.getAtom(k));
                }
                if (hit) {
                    rgroups.removeRgroupMember(i, j);
                    root.fuse(m, false);
                    n++;
                }
            }
        }
        // changed() fires once for the whole batch, and only if something moved.
        if (n > 0) {
            changed();
        }
        return n;
    }

    // ---------- storage: the root ----------

    @Override
    public int getAtomCount() {
        // Counts and index lookups see the root only, so atoms and bonds of R-group members are
        // not counted here.
        return root.getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return root.getAtom(i);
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
    public int indexOf(MolAtom a) {
        return root.indexOf(a);
    }

    @Override
    public int indexOf(MolBond b) {
        return root.indexOf(b);
    }

    @Override
    public void add(MolAtom a) {
        root.add(a);
    }

    @Override
    public void add(MolBond b) {
        root.add(b);
    }

    @Override
    public void setAtom(int i, MolAtom a) {
        root.setAtom(i, a);
    }

    @Override
    public void setBond(int i, MolBond b) {
        root.setBond(i, b);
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
    public void removeAtom(int i, int flags) {
        root.removeAtom(i, flags);
    }

    @Override
    public void removeAtom(MolAtom a, int flags) {
        // Removal by object tries the root first and otherwise lets the container find the member;
        // it passes this wrapper along.
        if (root.contains(a)) {
            root.removeAtom(a, flags);
        } else {
            rgroups.removeAtom(a, flags, this);
        }
    }

    @Override
    protected void removeBond(int i, int flags) {
        root.removeBond(i, flags);
    }

    @Override
    protected void removeBond(MolBond b, int flags) {
        // Bonds follow the same root-then-members order as atoms, but index-based removal reaches
        // the root only.
        if (root.contains(b)) {
            root.removeBond(b, flags);
        } else {
            rgroups.removeBond(b, flags);
        }
    }

    @Override
    public void removeAll() {
        // The root is emptied in place, so the same root object and its parentGraph link are kept.
        root.removeAll();
        rgroups.clear();
        changed();
    }

    @Override
    public boolean contains(MolAtom a) {
        // Unlike indexOf, containment also looks inside the R-group members.
        return root.contains(a) || rgroups.contains(a);
    }

    @Override
    public boolean contains(MolBond b) {
        return root.contains(b) || rgroups.contains(b);
    }

    @Override
    public boolean isEmpty() {
        // A structure with R-group definitions but an empty root is not empty.
        return root.isEmpty() && getRgroupCount() == 0;
    }

    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override
    public BondTable getBondTable() {
        return root.getBondTable();
    }

    @Override
    void rawAdd(MolAtom a) {
        root.rawAdd(a);
    }

    @Override
    void rawAdd(MolBond b) {
        root.rawAdd(b);
    }

    @Override
    void rawRemove(MolAtom a) {
        root.rawRemove(a);
    }

    @Override
    void rawRemove(MolBond b) {
        root.rawRemove(b);
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RgMoleculeGearch(this);
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        // The null check covers any call made while root is still unassigned, which in Java
        // includes a call from a superclass constructor, since it runs before this class's field
        // initializers and constructor body.
        if (root != null) {
            root.setDim(d);
        }
    }

    @Override
    public int getDim() {
        // The dimension is read from the root, not from the superclass, so after setRoot it
        // follows the new root.
        return root.getDim();
    }

    @Override
    public void transform(CTransform3D t, boolean incg) {
        root.transform(t, incg);
        rgroups.transform(t, incg);
        // The wrapper's own location is transformed too, when one is set, so it stays with the
        // moved atoms.
        if (getLocation() != null) {
            t.transform(getLocation());
        }
    }

    // ---------- S-groups: those of the root ----------

    @Override
    public int getSgroupCount() {
        // Only the root's S-groups are listed; member S-groups are reached only through the
        // expand, contract and GUI contraction methods below.
        return root.getSgroupCount();
    }

    @Override
    public Sgroup getSgroup(int i) {
        return root.getSgroup(i);
    }

    @Override
    public Sgroup[] getSgroupArray() {
        return root.getSgroupArray();
    }

    /** The objects of the root: its S-group brackets and, for a reaction, its arrow. */
    @Override
    public java.util.List<MObject> getAllObjects() {
        return root.getAllObjects();
    }

    @Override
    public int indexOf(Sgroup sg) {
        return root.indexOf(sg);
    }

    @Override
    public void addSgroup(Sgroup sg, boolean addAtoms) {
        root.addSgroup(sg, addAtoms);
    }

    @Override
    public void removeSgroup(Sgroup sg) {
        root.removeSgroup(sg);
    }

    @Override
    public boolean ungroupSgroup(Sgroup sg, int opts) {
        return root.ungroupSgroup(sg, opts);
    }

    @Override
    public boolean ungroupSgroup(int i) {
        return root.ungroupSgroup(i);
    }

    @Override
    public boolean ungroupSgroup(int i, int opts) {
        return root.ungroupSgroup(i, opts);
    }

    @Override
    public Sgroup findContractableSgroup() {
        return root.findContractableSgroup();
    }

    @Override
    public Sgroup findExpandableSgroup() {
        return root.findExpandableSgroup();
    }

    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        root.setSgroupParent(a, sg, add);
    }

    @Override
    public Sgroup findSgroupContaining(MolAtom a) {
        return root.findSgroupContaining(a);
    }

    @Override
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        return root.findSmallestSgroupContaining(a);
    }

    @Override
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        return root.findAllSgroupContaining(a);
    }

    @Override
    public beldetia.struc.sgroup.MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        return root.findContainingMulticenterSgroup(a);
    }

    @Override
    public boolean expandSgroups(int opts) {
        boolean c = root.expandSgroups(opts);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                // The non-short-circuit |= makes every member expand even after an earlier one
                // reported a change; the result is true if any graph changed.
                c |= getRgroupMember(i, j).expandSgroups(opts);
            }
        }
        return c;
    }

    @Override
    public boolean contractSgroups(int opts) {
        boolean c = root.contractSgroups(opts);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                c |= getRgroupMember(i, j).contractSgroups(opts);
            }
        }
        return c;
    }

    @Override
    public boolean isGUIContracted() {
        // The flag is read from the root alone, while the setter below applies it to every member
        // as well.
        return root.isGUIContracted();
    }

    @Override
    public void setGUIContracted(boolean b, int opts) {
        root.setGUIContracted(b, opts);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).setGUIContracted(b, opts);
            }
        }
    }

    @Override
    public void clearForImport(String fmt) {
        // Wrapper data is cleared by the superclass, the root in place, and all R-group
        // definitions are dropped.
        super.clearForImport(fmt);
        root.clearForImport(fmt);
        rgroups.clear();
    }

    // ---------- union and copy ----------

    /** All atoms and bonds of the root and the members in one selection. */
    @Override
    public MoleculeGraph getGraphUnion() {
        // Without R-groups the root's own union is returned; otherwise a new SelectionMolecule
        // gathers the root union and the atoms and bonds of each member.
        if (getRgroupCount() == 0) {
            return root.getGraphUnion();
        }
        SelectionMolecule u = new SelectionMolecule();
        root.getGraphUnion().addAtomsAndBondsTo(u);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).addAtomsAndBondsTo(u);
            }
        }
        return u;
    }

    @Override
    public void clonecopy(MoleculeGraph hostmol) {
        // A host that is not an RgMolecule receives only the root's content; the R-group
        // definitions are not carried over.
        if (!(hostmol instanceof RgMolecule)) {
            getRoot().clonecopy(hostmol);
            return;
        }
        RgMolecule c = (RgMolecule) hostmol;
        c.setName(getName());
        c.setComment(getComment());
        c.setInputFormat(getInputFormat());
        c.clearProperties();
        for (String k : properties().getKeys()) {
            // Each property value is copied with cloneProp rather than shared with the copy.
            c.properties().set(k, properties().get(k).cloneProp());
        }
        c.setAbsStereo(isAbsStereo());
        c.setDocument(null);
        // The copy gets a cloned root and a fresh container, so a reused host keeps none of its
        // old members.
        c.setRoot(root.cloneMolecule());
        c.rgroups = new RgroupContainer();
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                c.addRgroup(getRgroupId(i), getRgroupMember(i, j).cloneMolecule());
            }
            // Logic is copied after all members of group i are added and is looked up by id, since
            // the copy's index may differ; the guard skips ids the copy does not have, such as a
            // group with no members.
            int k = c.findRgroupIndex(getRgroupId(i));
            if (k >= 0) {
                c.setRlogic(k, getRlogic(i));
                c.setRlogicRange(k, getRlogicRange(i));
            }
        }
    }

    @Override
    public Molecule newInstance() {
        return new RgMolecule();
    }

    @Override
    public Molecule cloneMolecule() {
        // newInstance supplies the object, and the cast requires it to return an RgMolecule.
        RgMolecule m = (RgMolecule) newInstance();
        clonecopy(m);
        return m;
    }
}
