/*
 * Keeps an ordered list of atoms and a list of bonds, and caches data derived from them. When the
 * graph owns its atoms, it also keeps each bond registered at both end atoms and sets each atom's
 * and bond's parent to itself. Every structural edit ends in changed(). That call drops the
 * identity index map, the connection table, the bond table and the search object, then passes the
 * notice up the parent chain. Index-based queries for rings, fragments and invariants rebuild
 * these caches lazily from the current lists. Stereo work goes to a fresh Parity per call, and
 * aromaticity to the nested Aromata helper.
 */
package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.Parity;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Molecule graph: an ordered set of atoms and bonds. A plain MoleculeGraph (and Molecule) owns
 * its atoms: adding a bond registers it at its atoms and the atoms' parent is this graph. A
 * {@link SelectionMolecule} only refers to atoms and bonds of other graphs.
 */
public class MoleculeGraph implements CGraph, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Hydrogenize/parity flags. */
    public static final int PARITY_SKIP = 1;
    public static final int PARITY_VALENCE = 2;
    public static final int PARITY_USETH = 4;
    public static final int RETAIN_POLYMER_END_H = 0x100;
    public static final int RETAIN_ABBREV_H = 0x200;

    /** Fragmentation types. */
    public static final int FRAG_BASIC = 0;
    public static final int FRAG_KEEPING_MULTICENTERS = 1;
    public static final int FRAG_KEEPING_SGROUPS = 2;

    /** Aromatization methods. */
    public static final int AROM_BASIC = 1;
    public static final int AROM_GENERAL = 2;
    public static final int AROM_LOOSE = 3;

    /**
     * Receives the notices forwarded by changed() and searchDataChanged(), and getDocument climbs
     * through it. Being transient, it is null after deserialization unless set again.
     */
    protected transient MoleculeGraph parentGraph;
    protected transient MoleculeGraph superGraph;

    /**
     * The position in this list is the atom index used by ctab, btab, fragment ids and ring
     * arrays. insertNullAtoms can leave null entries here.
     */
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolBond> bonds = new ArrayList<>();
    /**
     * Starts at 2. setDim, getDesiredLength and the 0D branch of getStereo2 all read it.
     */
    private int dim = 2;
    /**
     * transform() moves this point together with the atoms, so it stays in the atoms' frame.
     */
    private DPoint3 location = new DPoint3();
    private int grinvOptions;
    private boolean absStereo;
    private boolean onlyFirstAtomInStereoCalculation;
    private transient MoleculeGraphGearch gearch;
    private transient BondTable btab;
    /**
     * Each entry lists the neighbour atom indexes of one atom. It is built by defaultCtab and
     * dropped by changed().
     */
    private transient int[][] ctab;
    /**
     * A single identity map from both atom and bond objects to their list positions. The two kinds
     * are distinct objects, so they cannot collide. It is null whenever it must be rebuilt.
     */
    private transient Map<Object, Integer> indexCache;
    private transient MPropertyContainer props;
    private transient Object lock;
    /**
     * Set only while a notice is being passed to the parent. A parent chain that loops back to
     * this graph then stops here instead of recursing without end.
     */
    private transient boolean inChanged;

    public MoleculeGraph() {
    }

    // ---------- storage ----------

    /** Whether this graph owns its atoms (sets their parent and their bond lists). */
    protected boolean ownsAtoms() {
        return true;
    }

    /**
     * Counts null placeholder entries too.
     */
    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * Returns a new array each call, filled from the current list. Later edits to the graph do not
     * affect it, which fuse0 relies on.
     */
    public MolAtom[] getAtomArray() {
        MolAtom[] a = new MolAtom[getAtomCount()];
        for (int i = 0; i < a.length; i++) {
            a[i] = getAtom(i);
        }
        return a;
    }

    public MolBond[] getBondArray() {
        MolBond[] a = new MolBond[getBondCount()];
        for (int i = 0; i < a.length; i++) {
            a[i] = getBond(i);
        }
        return a;
    }

    /**
     * The new atom takes over the slot. When this graph owns atoms, it also takes over every bond
     * of the replaced atom: each bond's matching end is re-pointed to the new atom and the bond is
     * added to the new atom's list. When atoms are not owned, only the slot changes.
     */
    public void setAtom(int i, MolAtom a) {
        MolAtom old = atoms.set(i, a);
        if (ownsAtoms() && a != null) {
            a.setParent(this);
            if (old != null && old != a) {
                for (int j = old.getBondCount() - 1; j >= 0; j--) {
                    MolBond b = old.getBond(j);
                    if (b.atom1 == old) {
                        b.atom1 = a;
                    }
                    if (b.atom2 == old) {
                        b.atom2 = a;
                    }
                    a.add(b);
                }
                // Runs only after every bond has been re-pointed and re-registered, so the old
                // atom is emptied last.
                old.removeAllBonds();
            }
        }
        // Slot i now holds another object, so the index cache and all index-based tables are
        // dropped.
        changed();
    }

    /**
     * For owned graphs, the replaced bond is taken out of its end atoms' lists. The new bond is
     * registered at both of its atoms, with this graph as parent.
     */
    public void setBond(int i, MolBond b) {
        MolBond old = bonds.set(i, b);
        if (ownsAtoms()) {
            if (old != null && old != b) {
                old.atom1.removeBond(old);
                old.atom2.removeBond(old);
            }
            if (b != null) {
                b.parent = this;
                b.atom1.add(b);
                b.atom2.add(b);
            }
        }
        changed();
    }

    /**
     * A second add of the same object is ignored, because the identity lookup finds it. The atom
     * is always appended at the end.
     */
    public void add(MolAtom a) {
        if (indexOf(a) >= 0) {
            return;
        }
        atoms.add(a);
        if (ownsAtoms()) {
            a.setParent(this);
        }
        // The map built for the duplicate check is saved before changed() clears it. It is then
        // restored with the new entry, so the next lookup need not rebuild it. Example: with three
        // atoms, the new atom is stored at index 3.
        Map<Object, Integer> m = indexCache;
        changed();
        // Restoring the map is valid only because appending leaves every earlier index unchanged.
        if (m != null && !m.containsKey(a)) {
            m.put(a, atoms.size() - 1);
            indexCache = m;
        }
    }

    /**
     * Same scheme as add(MolAtom). In an owned graph, the bond also gets this graph as parent and
     * is registered at both of its atoms.
     */
    public void add(MolBond b) {
        if (indexOf(b) >= 0) {
            return;
        }
        bonds.add(b);
        if (ownsAtoms()) {
            b.parent = this;
            b.atom1.add(b);
            b.atom2.add(b);
        }
        Map<Object, Integer> m = indexCache;
        changed();
        if (m != null) {
            m.put(b, bonds.size() - 1);
            indexCache = m;
        }
    }

    /**
     * Shifts the atoms from index i upward by count places. calcCenter and hasValenceError
     * dereference every atom without a null check, so the slots are expected to be filled through
     * setAtom before such calls.
     */
    protected void insertNullAtoms(int i, int count) {
        for (int k = 0; k < count; k++) {
            atoms.add(i, null);
        }
        changed();
    }

    protected void insertNullBonds(int i, int count) {
        for (int k = 0; k < count; k++) {
            bonds.add(i, null);
        }
        changed();
    }

    public int indexOf(MolAtom a) {
        return cachedIndex(a);
    }

    public int indexOf(MolBond b) {
        return cachedIndex(b);
    }

    /**
     * On the first lookup after a change, builds one identity map of every atom and every bond at
     * its position. Each later lookup is then a single hash probe. Identity keys keep two
     * equal-valued but distinct atoms apart. Example: atoms [A, B] and bond [b0] give {A:0, B:1,
     * b0:0}. Any object not in the lists yields -1.
     */
    private int cachedIndex(Object o) {
        Map<Object, Integer> m = indexCache;
        if (m == null) {
            m = new IdentityHashMap<>();
            for (int i = 0, n = getAtomCount(); i < n; i++) {
                m.put(getAtom(i), i);
            }
            for (int i = 0, n = getBondCount(); i < n; i++) {
                m.put(getBond(i), i);
            }
            indexCache = m;
        }
        Integer i = m.get(o);
        return i == null ? -1 : i;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    /** Whether all atoms and bonds of g are in this graph. */
    public boolean contains(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (!contains(g.getAtom(i))) {
                return false;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            if (!contains(g.getBond(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    public boolean isAtom() {
        return getAtomCount() == 1 && getBondCount() == 0;
    }

    public boolean isBond() {
        return getAtomCount() == 2 && getBondCount() == 1;
    }

    /** Whether this graph is a Molecule (callers cast to Molecule after this test). */
    public boolean isMolecule() {
        return this instanceof Molecule;
    }

    public void removeAtom(MolAtom a) {
        removeAtom(a, 0);
    }

    public void removeAtom(int i) {
        removeAtom(i, 0);
    }

    /** Removes the atom and its bonds. */
    public void removeAtom(MolAtom a, int removalflags) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i, removalflags);
        }
    }

    /**
     * Incident bonds go before the atom, so no listed bond is left pointing at a removed atom. In
     * an owned graph, the atom's own bond list is walked from the end, since each removal shrinks
     * that list. Otherwise the graph's bond list is scanned from the end, so the indexes still to
     * be visited do not shift.
     */
    public void removeAtom(int i, int removalflags) {
        MolAtom a = getAtom(i);
        if (a != null) {
            if (ownsAtoms()) {
                for (int j = a.getBondCount() - 1; j >= 0; j--) {
                    removeBond(a.getBond(j), removalflags);
                }
            } else {
                for (int j = bonds.size() - 1; j >= 0; j--) {
                    MolBond b = bonds.get(j);
                    if (b != null && (b.atom1 == a || b.atom2 == a)) {
                        removeBond(j, removalflags);
                    }
                }
            }
        }
        atoms.remove(i);
        // The parent is cleared only if it still names this graph. An atom that already belongs to
        // another graph keeps its parent.
        if (ownsAtoms() && a != null && a.parent == this) {
            a.parent = null;
        }
        changed();
    }

    public void removeBond(MolBond b) {
        removeBond(b, 0);
    }

    public void removeBond(int i) {
        removeBond(i, 0);
    }

    /**
     * If the bond is not in the list but still names this graph as parent, it is still taken out
     * of its atoms' lists. Leftover registrations are cleared that way.
     */
    protected void removeBond(MolBond b, int dummy) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i, dummy);
        } else if (ownsAtoms() && b.parent == this) {
            b.atom1.removeBond(b);
            b.atom2.removeBond(b);
        }
    }

    /**
     * Unregistering from the atoms happens only for a bond whose parent is this graph or unset. A
     * bond listed here but owned by another graph keeps its registrations.
     */
    protected void removeBond(int i, int dummy) {
        MolBond b = bonds.remove(i);
        if (ownsAtoms() && b != null && (b.parent == this || b.parent == null)) {
            b.atom1.removeBond(b);
            b.atom2.removeBond(b);
            if (b.parent == this) {
                b.parent = null;
            }
        }
        changed();
    }

    /**
     * Removing from the end means each removal takes the last element, and no pending index
     * shifts.
     */
    public void removeAllBonds() {
        for (int i = bonds.size() - 1; i >= 0; i--) {
            removeBond(i, 0);
        }
    }

    /**
     * Bonds go first, while their end atoms are still present and still owned.
     */
    public void removeAll() {
        removeAllBonds();
        if (ownsAtoms()) {
            for (MolAtom a : atoms) {
                if (a != null && a.parent == this) {
                    a.parent = null;
                }
            }
        }
        atoms.clear();
        changed();
    }

    /** Regenerates the bond list from the atoms' bonds between atoms of this graph. */
    public void regenBonds() {
        List<MolBond> nb = new ArrayList<>();
        IdentityHashMap<MolBond, Boolean> seen = new IdentityHashMap<>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // contains() still uses the index cache of the old lists here. This is sound
                // because only atom lookups are made, and the atom list is not changed before the
                // end.
                if (seen.put(b, Boolean.TRUE) == null && contains(b.getOtherAtom(a))) {
                    nb.add(b);
                }
            }
        }
        bonds.clear();
        bonds.addAll(nb);
        changed();
    }

    /** Merges atom a2 into a1: bonds of a2 are moved to a1, then a2 is removed. */
    public void mergeAtoms(MolAtom a1, MolAtom a2) {
        for (int j = a2.getBondCount() - 1; j >= 0; j--) {
            MolBond b = a2.getBond(j);
            MolAtom o = b.getOtherAtom(a2);
            if (o == a1 || a1.isBoundTo(o)) {
                removeBond(b);
                continue;
            }
            a2.removeBond(j);
            if (b.atom1 == a2) {
                b.atom1 = a1;
            } else {
                b.atom2 = a1;
            }
            a1.add(b);
        }
        removeAtom(a2);
    }

    /** Adds an atom to the list only (its bonds are kept as they are). */
    void rawAddAtom(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
            a.setParent(this);
            changed();
        }
    }

    /** Adds a bond to the list only, without registering it at its atoms. */
    void rawAddBond(MolBond b) {
        if (!bonds.contains(b)) {
            bonds.add(b);
            b.parent = this;
            changed();
        }
    }

    /**
     * Only the list entry goes. The atom's parent and its bonds are left as they are.
     */
    void rawRemoveAtom(MolAtom a) {
        if (atoms.remove(a)) {
            changed();
        }
    }

    void rawRemoveBond(MolBond b) {
        if (bonds.remove(b)) {
            changed();
        }
    }

    /** Called after each structural change: drops cached search data. */
    protected void changed() {
        gearch = null;
        btab = null;
        ctab = null;
        indexCache = null;
        if (parentGraph != null && parentGraph != this && !inChanged) {
            inChanged = true;
            try {
                parentGraph.changed();
            } finally {
                inChanged = false;
            }
        }
    }

    /** Drops cached search data after an atom or bond property changed (indexes stay valid). */
    void searchDataChanged() {
        gearch = null;
        if (parentGraph != null && parentGraph != this && !inChanged) {
            inChanged = true;
            try {
                parentGraph.searchDataChanged();
            } finally {
                inChanged = false;
            }
        }
    }

    /** Clears cached search information. */
    public void clearCachedInfo(int opts) {
        changed();
    }

    /**
     * Adds the same atom and bond objects, not copies.
     */
    public void addAtomsAndBondsTo(SelectionMolecule sel) {
        for (int i = 0; i < getAtomCount(); i++) {
            sel.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            sel.add(getBond(i));
        }
    }

    // ---------- connection tables ----------

    /** Neighbour atom indexes of each atom. */
    public int[][] getCtab() {
        return defaultCtab();
    }

    /** Connection table computed from getAtomCount, getBond and indexOf (cached). */
    protected final int[][] defaultCtab() {
        int[][] c = ctab;
        if (c == null) {
            int n = getAtomCount();
            int[] cnt = new int[n];
            for (int i = 0; i < getBondCount(); i++) {
                MolBond b = getBond(i);
                int i1 = indexOf(b.getAtom1()), i2 = indexOf(b.getAtom2());
                if (i1 >= 0 && i2 >= 0) {
                    cnt[i1]++;
                    cnt[i2]++;
                }
            }
            c = new int[n][];
            for (int i = 0; i < n; i++) {
                c[i] = new int[cnt[i]];
                cnt[i] = 0;
            }
            for (int i = 0; i < getBondCount(); i++) {
                MolBond b = getBond(i);
                int i1 = indexOf(b.getAtom1()), i2 = indexOf(b.getAtom2());
                if (i1 >= 0 && i2 >= 0) {
                    c[i1][cnt[i1]++] = i2;
                    c[i2][cnt[i2]++] = i1;
                }
            }
            // Later callers receive this same array object until the next change.
            ctab = c;
        }
        return c;
    }

    /** Bond index matrix: btab[i][j] is the index of the bond between atoms i and j, or -1. */
    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }

    public BondTable getBondTable() {
        return defaultBondTable();
    }

    /** Bond table computed from getAtomCount, getBond and indexOf (cached). */
    protected final BondTable defaultBondTable() {
        BondTable t = btab;
        if (t == null) {
            t = BondTable.createBondTable(getAtomCount());
            for (int i = 0; i < getBondCount(); i++) {
                MolBond b = getBond(i);
                int i1 = indexOf(b.getAtom1()), i2 = indexOf(b.getAtom2());
                if (i1 >= 0 && i2 >= 0) {
                    t.setBondIndex(i1, i2, i);
                    t.setBondIndex(i2, i1, i);
                }
            }
            btab = t;
        }
        return t;
    }

    // ---------- search information ----------

    public MoleculeGraphGearch getGearch() {
        MoleculeGraphGearch g = gearch;
        if (g == null) {
            g = createGearch();
            gearch = g;
        }
        return g;
    }

    /**
     * Subclasses can override this to supply another search object.
     */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }

    /** Read-only index based view of this graph. */
    public Smolecule smol() {
        return new SmoleculeView(this);
    }

    public int getGrinvOptions() {
        return grinvOptions;
    }

    public void setGrinvOptions(int o) {
        grinvOptions = o;
    }

    /** Graph invariants (symmetry classes) of the atoms; returns the number of classes. */
    public int getGrinv(int[] gi, int opts) {
        return getGearch().getGrinv(gi, opts);
    }

    public int getGrinv(int[] gi) {
        return getGrinv(gi, 0);
    }

    /**
     * A change counter for caches: a hash of the atoms, their coordinates and the bonds, so it
     * changes whenever the structure, its properties or its coordinates change.
     */
    public long getGrinvCC() {
        long h = 17 + getAtomCount();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a == null) {
                continue;
            }
            h = h * 31 + a.getAtno();
            h = h * 31 + a.getCharge();
            h = h * 31 + a.getMassno();
            h = h * 31 + a.getRadical();
            h = h * 31 + a.getFlags();
            h = h * 31 + Double.hashCode(a.getX());
            h = h * 31 + Double.hashCode(a.getY());
            h = h * 31 + Double.hashCode(a.getZ());
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (b == null) {
                continue;
            }
            h = h * 31 + indexOf(b.getAtom1());
            h = h * 31 + indexOf(b.getAtom2());
            h = h * 31 + b.getFlags();
        }
        // Clearing the sign bit and setting the lowest bit gives a positive odd value, never 0.
        // Example: an empty graph gives 17.
        return (h & Long.MAX_VALUE) | 1;
    }

    /** Forces cached invariants to be recalculated. */
    public void incGrinvCCOnly() {
        changed();
    }

    public int[][] getSSSR() {
        return getGearch().getSSSR();
    }

    public int[][] getCSSR() {
        return getGearch().getCSSR();
    }

    public int[][] getSSSRBonds() {
        return getGearch().getSSSRBonds();
    }

    public long[] getSSSRBondSetInLong() {
        return getGearch().getSSSRBondSetInLong();
    }

    public int[][] getSSSRIdxesForAtoms() {
        return getGearch().getSSSRIdxesForAtoms();
    }

    public int[] getSmallestRingSizeForIdx() {
        return getGearch().getSmallestRingSizeForIdx();
    }

    public boolean isRingBond(int i) {
        return getGearch().isRingBond(i);
    }

    /**
     * A smallest-ring size of 0 is taken to mean the atom lies in no ring.
     */
    public boolean isRingAtom(int i) {
        return getSmallestRingSizeForIdx()[i] > 0;
    }

    // ---------- fragments ----------

    public int getFragCount(int fragType) {
        return getGearch().fragCount(fragType);
    }

    public int getFragCount() {
        return getFragCount(FRAG_BASIC);
    }

    /** Fragment id of each atom. */
    public int[] getFragIds(int fragType) {
        MoleculeGraphGearch g = getGearch();
        int[] ids = new int[getAtomCount()];
        g.fragCount(fragType);
        for (int i = 0; i < ids.length; i++) {
            ids[i] = g.fragId(fragType, i);
        }
        return ids;
    }

    /** Puts the fragment containing atom i into frag (basic fragmentation). */
    public void findFrag(int i, MoleculeGraph frag) {
        findFrag(i, FRAG_BASIC, frag);
    }

    /**
     * A negative index adds nothing. frag is not cleared first, so results add up across calls.
     */
    public void findFrag(int i, int fragType, MoleculeGraph frag) {
        if (i < 0) {
            return;
        }
        findFragById(getGearch().fragId(fragType, i), fragType, frag);
    }

    /**
     * Puts the atoms and bonds of a fragment into frag. A selection receives the atoms
     * themselves, other graphs get copies.
     */
    public void findFragById(int id, int fragType, MoleculeGraph frag) {
        int[] ids = getFragIds(fragType);
        boolean sel = !frag.ownsAtoms();
        Map<MolAtom, MolAtom> copies = new IdentityHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                MolAtom a = getAtom(i);
                MolAtom c = sel ? a : (MolAtom) a.clone();
                copies.put(a, c);
                frag.add(c);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom c1 = copies.get(b.getAtom1()), c2 = copies.get(b.getAtom2());
            if (c1 != null && c2 != null) {
                frag.add(sel ? b : b.cloneBond(c1, c2));
            }
        }
    }

    /** Fragments as new graphs of the given class. */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int fragType) {
        int n = getFragCount(fragType);
        C[] r = (C[]) Array.newInstance(cls, n);
        for (int k = 0; k < n; k++) {
            try {
                r[k] = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            findFragById(k, fragType, r[k]);
        }
        return r;
    }

    // ---------- coordinates ----------

    public int getDim() {
        return dim;
    }

    /**
     * Sets the dimension. Going from 0D to 2D, the parities stored in the atom flags are turned
     * into wedges.
     */
    public void setDim(int d) {
        int old = dim;
        dim = d;
        if (old == 0 && d == 2 && getAtomCount() > 0) {
            int n = getAtomCount();
            int[] p = new int[n];
            boolean any = false;
            for (int i = 0; i < n; i++) {
                MolAtom a = getAtom(i);
                int f = a == null ? 0 : a.getFlags() & StereoConstants.PARITY_EITHER;
                if (f == StereoConstants.PARITY_ODD || f == StereoConstants.PARITY_EVEN) {
                    p[i] = f;
                    any = true;
                }
            }
            if (any) {
                setParity(p, false);
            }
        }
    }

    public DPoint3 getLocation() {
        return location;
    }

    public void setLocation(DPoint3 p) {
        location = p;
    }

    /** Geometrical center of the atoms. */
    public DPoint3 calcCenter() {
        DPoint3 p = new DPoint3();
        calcCenter(p);
        return p;
    }

    /**
     * The center is the midpoint of the bounding box, not the mean. Example: x values 0, 2 and 10
     * give 5, where the mean would be 4. An empty graph gives the origin.
     */
    public void calcCenter(DPoint3 p) {
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, minz = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE, maxz = -Double.MAX_VALUE;
        int n = getAtomCount();
        if (n == 0) {
            p.set(0, 0, 0);
            return;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            minx = Math.min(minx, a.getX());
            maxx = Math.max(maxx, a.getX());
            miny = Math.min(miny, a.getY());
            maxy = Math.max(maxy, a.getY());
            minz = Math.min(minz, a.getZ());
            maxz = Math.max(maxz, a.getZ());
        }
        p.set((minx + maxx) / 2, (miny + maxy) / 2, (minz + maxz) / 2);
    }

    /** Moves the graph so that its center is at p. */
    public void moveTo(DPoint3 p) {
        DPoint3 c = calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(p.x - c.x, p.y - c.y, p.z - c.z);
        transform(t);
    }

    public void transform(CTransform3D t) {
        transform(t, false);
    }

    /**
     * incg is passed unchanged to every atom's own transform. Null atom slots are skipped.
     */
    public void transform(CTransform3D t, boolean incg) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a != null) {
                a.transform(t, incg);
            }
        }
        if (location != null) { // the location moves with the atoms (MoleculeSM.moveTo)
            t.transform(location);
        }
    }

    /** Desired length of a bond, in Angstroms (1.54 for C-C). */
    public double getDesiredLength(MolBond b) {
        return getDesiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType());
    }

    /**
     * Outside 3D the result is 1.54 whatever the atoms. In 3D it is the sum of the two covalent
     * radii. A bond type outside 1..3 uses the single-bond radius, and an atomic number outside
     * 1..118 is treated as carbon (6). A non-positive sum falls back to 1.54.
     */
    public double getDesiredLength(int atno1, int atno2, int type) {
        if (dim != 3) {
            return 1.54;
        }
        int t = type >= 1 && type <= 3 ? type : 1;
        double r = MolAtom.covalentRadiusOf(atno1 > 0 && atno1 < 119 ? atno1 : 6, t)
                   + MolAtom.covalentRadiusOf(atno2 > 0 && atno2 < 119 ? atno2 : 6, t);
        return r > 0 ? r : 1.54;
    }

    /** Cleans (lays out) the graph in the given dimension. */
    public boolean clean(int dim, String opts) {
        return Cleaner.clean(this, dim, opts);
    }

    public boolean clean(int dim, String opts, beldetia.common.util.MProgressMonitor pmon) {
        return Cleaner.clean(this, dim, opts, pmon);
    }

    // ---------- valence, hydrogens ----------

    public boolean isValenceCheckEnabled() {
        return true;
    }

    /** Checks the valence of all atoms, setting implicit H counts and valence errors. */
    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a != null) {
                a.valenceCheck();
            }
        }
    }

    public boolean hasValenceError() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    public int getImplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            n += getAtom(i).getImplicitHcount();
        }
        return n;
    }

    /** Number of lone pairs of atom i from its valence electrons. */
    public int getLonePairCount(int i) {
        return getAtom(i).getLonePairCount();
    }

    /** Whether the bond between atoms i1 and i2 can have cis/trans stereo. */
    public boolean canBeCT(int i1, int i2) {
        MolAtom a1 = getAtom(i1), a2 = getAtom(i2);
        MolBond b = a1.getBondTo(a2);
        if (b == null || b.getType() != 2) {
            return false;
        }
        int n1 = a1.getBondCount() + a1.getImplicitHcount();
        int n2 = a2.getBondCount() + a2.getImplicitHcount();
        if (n1 < 2 || n2 < 2 || n1 > 3 || n2 > 3) {
            return false;
        }
        int[] sr = getSmallestRingSizeForIdx();
        return sr[i1] == 0 || sr[i1] > 7 || sr[i2] == 0 || sr[i2] > 7;
    }

    // ---------- stereo ----------

    private Parity newParity() {
        Parity p = new Parity();
        p.useOnlyFirstAtom(onlyFirstAtomInStereoCalculation);
        p.setMolecule(this);
        return p;
    }

    public int getParity(int i) {
        return newParity().getParity(i);
    }

    public boolean setParity(int i, int p) {
        return newParity().setParity(i, p);
    }

    public boolean setParity(int[] p) {
        return setParity(p, false);
    }

    public boolean setParity(int[] p, boolean useActualWedges) {
        return newParity().setParity(p, useActualWedges);
    }

    public int getChirality(int i) {
        return newParity().getChirality(i);
    }

    public boolean setChirality(int i, int c) {
        return newParity().setChirality(i, c);
    }

    /** Tetrahedral, or allene for the middle atom of two cumulated double bonds; 0 for an atom whose
     *  neighbourhood allows no parity (Parity.isTHParityLocalConditionFulfilled). */
    public int getParityType(int i) {
        MolAtom a = getAtom(i);
        int d = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == 2) {
                d++;
            }
        }
        return (d == 2 && a.getBondCount() == 2) ? StereoConstants.PARITY_ALLENE
               : Parity.isTHParityLocalConditionFulfilled(a) ? StereoConstants.PARITY_TETRAHEDRAL : 0;
    }

    /** Parity of atom i as defined by the actual wedges (2D) or coordinates (3D). */
    public int getLocalParity(int i) {
        return Parity.getLocalParity(this, getAtom(i), getParityType(i),
                                     onlyFirstAtomInStereoCalculation);
    }

    public boolean setLocalParity(int[] p, boolean useActualWedges) {
        return Parity.setLocalParity(this, null, p, useActualWedges);
    }

    public boolean setLocalParity(int[] idxes, int[] p, boolean useActualWedges) {
        return Parity.setLocalParity(this, idxes, p, useActualWedges);
    }

    public boolean isOnlyFirstAtomInStereoCalculation() {
        return onlyFirstAtomInStereoCalculation;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /** Cis/trans stereo of a double bond relative to its default reference ligands. */
    public int getStereo2(MolBond b) {
        return getStereo2(b, b.getCTAtom1(), b.getCTAtom4(), false);
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * Cis/trans stereo of a double bond relative to ligands a1 and a4: from the coordinates in
     * 2D/3D, from the stored flags in 0D. grcheck also requires different ligands at each end.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        if (b.getType() != 2 || a1 == null || a4 == null) {
            return 0;
        }
        MoleculeGraph g = b.getParent() != null ? b.getParent() : this;
        int i1 = g.indexOf(b.getAtom1()), i2 = g.indexOf(b.getAtom2());
        if (i1 >= 0 && i2 >= 0 && g.isRingBond(g.indexOf(b)) && g.getSmallestRingSizeForIdx()[i1] < 8
                && g.getSmallestRingSizeForIdx()[i2] < 8) {
            return 0; // no cis/trans in rings of fewer than 8 atoms
        }
        if (grcheck) {
            MolAtom x = b.getAtom1(), y = b.getAtom2();
            // The same 2-to-3 connection rule as canBeCT, applied to each end of the bond.
            if (x.getBondCount() + x.getImplicitHcount() < 2 || y.getBondCount() + y.getImplicitHcount() < 2
                || x.getBondCount() + x.getImplicitHcount() > 3 || y.getBondCount() + y.getImplicitHcount() > 3) {
                return 0;
            }
            // The graph invariants are computed on g, the graph holding the bond, so that
            // sameLigands can compare ligands by symmetry class.
            int[] gi = new int[g.getAtomCount()];
            g.getGrinv(gi);
            if (sameLigands(g, gi, x, y) || sameLigands(g, gi, y, x)) {
                return 0;
            }
        }
        int f = b.getFlags();
        if (getDim() == 0) { // an R-group molecule has the dimension of its root
            int ct = f & StereoConstants.CTUMASK;
            if ((ct & (StereoConstants.CIS | StereoConstants.TRANS)) != 0) {
                ct = b.transformCT(b.getCTAtom1(), b.getCTAtom4(), ct);
                return b.transformCT(a1, a4, ct);
            }
            return ct;
        }
        int s = b.calcStereo2(a1, a4);
        if ((f & StereoConstants.CTUNSPEC) != 0) {
            return StereoConstants.CTUNSPEC;
        }
        return s;
    }

    /** Whether atom x has two equivalent ligands besides atom other (gi: graph invariants of g). */
    private static boolean sameLigands(MoleculeGraph g, int[] gi, MolAtom x, MolAtom other) {
        int h = x.getImplicitHcount();
        int prev = -1;
        for (int j = 0; j < x.getBondCount(); j++) {
            MolAtom n = x.getBond(j).getOtherAtom(x);
            int k = g.indexOf(n);
            if (n == other || k < 0) {
                continue;
            }
            if (h > 0 && n.getAtno() == 1 && n.getMassno() == 0) {
                return true;
            }
            if (prev >= 0 && gi[k] == gi[prev]) {
                return true;
            }
            prev = k;
        }
        return h > 1;
    }

    // ---------- aromaticity ----------

    public void aromatize() {
        aromatize(AROM_BASIC);
    }

    public void aromatize(boolean b) {
        if (b) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /** Converts the bonds of aromatic rings to aromatic bonds (Hueckel 4n+2 rule on SSSR rings). */
    public void aromatize(int method) {
        Aromata.aromatize(this, method);
    }

    /** Converts aromatic bonds into alternating single and double bonds. */
    public boolean dearomatize() {
        return Aromata.dearomatize(this);
    }

    // ---------- related objects ----------

    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /** The document of the molecule this graph belongs to. */
    public MDocument getDocument() {
        MoleculeGraph p = parentGraph;
        if (p != null && p != this) {
            return p.getDocument();
        }
        return null;
    }

    /**
     * Created on first use. It is transient, so it is not serialized.
     */
    public MPropertyContainer properties() {
        if (props == null) {
            props = new MPropertyContainer();
        }
        return props;
    }

    public String getName() {
        return "";
    }

    /**
     * The method is synchronized so that two threads asking at once get the same lock object. A
     * deserialized graph makes a new lock.
     */
    public synchronized Object getLock() {
        if (lock == null) {
            lock = new Object();
        }
        return lock;
    }

    /** Restores the transient parent links of owned atoms and bonds. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (ownsAtoms()) {
            for (MolAtom a : atoms) {
                if (a != null) {
                    a.parent = this;
                }
            }
            for (MolBond b : bonds) {
                if (b != null) {
                    b.parent = this;
                }
            }
        }
    }

    /** The graph union (for R-group or reaction molecules, all atoms in one graph). */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    public int getMaxRgroupAttachmentPointOrder() {
        int m = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            m = Math.max(m, getAtom(i).getRgroupAttachmentPointOrder());
        }
        return m;
    }

    /** Whether the link node atom i with the two outer ligands (ligand indexes) is valid. */
    public boolean isValidLinkNode(int i, int outer1, int outer2) {
        MolAtom a = getAtom(i);
        int n = a.getBondCount();
        // Holds when the atom has 2 to 4 bonds and the two outer ligand indexes differ and are
        // below the bond count. Example: with 3 bonds, outers 0 and 2 pass, while outers 1 and 1
        // fail.
        return n >= 2 && n <= 2 + (outer1 >= 0 ? 0 : 0) + 2 && outer1 != outer2 && outer1 < n && outer2 < n;
    }

    /** Sets the first two ligands as the outer atoms of a link node. */
    public void setLinkNodeDefaultOuters(MolAtom a) {
        a.setLinkNodeOuterAtom(0, a.getBondCount() > 0 ? 0 : -1);
        a.setLinkNodeOuterAtom(1, a.getBondCount() > 1 ? 1 : -1);
    }

    /** The copy of atom a in a clone made by clonecopy, or null. */
    public MolAtom findAtomClone(MolAtom a) {
        return null;
    }

    // ---------- fuse and copy ----------

    public void fuse(MoleculeGraph g) {
        fuse(g, false);
    }

    /**
     * Adds the atoms and bonds of g to this graph. With copy, copies are added and g is kept,
     * otherwise the objects of g themselves are moved here.
     */
    public void fuse(MoleculeGraph g, boolean copy) {
        fuse0(g, copy);
    }

    /**
     * Fusing a graph into itself does nothing. In copy mode an owning target clones each atom,
     * while a selection target takes the originals. The map then lets bonds be rebuilt between the
     * added atoms, and bonds with an end outside the source are skipped. In move mode, snapshot
     * arrays are taken first because atomsMoved() empties the source's lists. add() then sets the
     * parents to this graph and skips any object already present.
     */
    protected void fuse0(MoleculeGraph g, boolean copy) {
        if (g == this) {
            return;
        }
        MoleculeGraph src = g.getGraphUnion();
        if (copy) {
            Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
            for (int i = 0; i < src.getAtomCount(); i++) {
                MolAtom a = src.getAtom(i);
                MolAtom c = ownsAtoms() ? (MolAtom) a.clone() : a;
                map.put(a, c);
                add(c);
            }
            for (int i = 0; i < src.getBondCount(); i++) {
                MolBond b = src.getBond(i);
                MolAtom c1 = map.get(b.getAtom1()), c2 = map.get(b.getAtom2());
                if (c1 != null && c2 != null) {
                    add(ownsAtoms() ? b.cloneBond(c1, c2) : b);
                }
            }
        } else {
            MolAtom[] a = src.getAtomArray();
            MolBond[] b = src.getBondArray();
            // The source is emptied only when both graphs own atoms. A selection source keeps its
            // lists.
            if (ownsAtoms() && src.ownsAtoms()) {
                src.atomsMoved();
            }
            for (MolAtom x : a) {
                add(x);
            }
            for (MolBond x : b) {
                add(x);
            }
        }
    }

    /** Forgets the atoms and bonds after they were moved to another graph (keeping their bond lists). */
    void atomsMoved() {
        atoms.clear();
        bonds.clear();
        changed();
    }

    /** Copies the contents of this graph into hostmol (cloning atoms and bonds if hostmol owns atoms). */
    public void clonecopy(MoleculeGraph hostmol) {
        hostmol.removeAll();
        hostmol.dim = dim;
        hostmol.absStereo = absStereo;
        hostmol.grinvOptions = grinvOptions;
        hostmol.location = location == null ? null : new DPoint3(location);
        hostmol.fuse0(this, true);
    }

    /** Like clonecopy, but without cloning atoms and bonds. */
    public void clonelesscopy(MoleculeGraph hostmol) {
        hostmol.removeAll();
        hostmol.dim = dim;
        for (int i = 0; i < getAtomCount(); i++) {
            hostmol.atoms.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            hostmol.bonds.add(getBond(i));
        }
        // Direct list writes bypass add(), so this call is what drops the target's caches and
        // notifies its parent.
        hostmol.changed();
    }

    /** Copies atoms selected by index (all atoms if null) into hostmol. */
    public void clonecopy(int[] iatoms, MoleculeGraph hostmol) {
        if (iatoms == null) {
            clonecopy(hostmol);
            return;
        }
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (int i : iatoms) {
            MolAtom a = getAtom(i);
            MolAtom c = (MolAtom) a.clone();
            map.put(a, c);
            hostmol.add(c);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom c1 = map.get(b.getAtom1()), c2 = map.get(b.getAtom2());
            if (c1 != null && c2 != null) {
                hostmol.add(b.cloneBond(c1, c2));
            }
        }
        hostmol.dim = dim;
    }

    @Override
    public Object clone() {
        MoleculeGraph g = new MoleculeGraph();
        clonecopy(g);
        return g;
    }

    @Override
    public String toString() {
        String s = getClass().getName();
        return s.substring(s.lastIndexOf('.') + 1) + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    // ---------- index based view ----------

    /** Read-only Smolecule view of a graph. */
    private static final class SmoleculeView implements Smolecule {
        private final MoleculeGraph g;

        SmoleculeView(MoleculeGraph g) {
            this.g = g;
        }

        @Override
        public int getAtomCount() {
            return g.getAtomCount();
        }

        @Override
        public int getBondCount() {
            return g.getBondCount();
        }

        @Override
        public int getArrayFlags() {
            return A_ALL;
        }

        @Override
        public int getAtomType(int i) {
            return g.getAtom(i).getAtno();
        }

        @Override
        public int getCharge(int i) {
            return g.getAtom(i).getCharge();
        }

        @Override
        public int getRadical(int i) {
            return g.getAtom(i).getRadical();
        }

        @Override
        public int getMassno(int i) {
            return g.getAtom(i).getMassno();
        }

        @Override
        public int getHybridizationState(int i) {
            return g.getAtom(i).getHybridizationState();
        }

        @Override
        public int getQPropAsInt(int atom, String key) {
            return g.getAtom(atom).getQPropAsInt(key);
        }

        @Override
        public boolean inAtomList(int atom, int type) {
            int[] l = g.getAtom(atom).getList();
            if (l != null) {
                for (int t : l) {
                    if (t == type) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int getImplicitHcount(int i) {
            return g.getAtom(i).getImplicitHcount();
        }

        @Override
        public int getImplicitHcount() {
            return g.getImplicitHcount();
        }

        @Override
        public int getExplicitHcount(int i) {
            return g.getAtom(i).getExplicitHcount();
        }

        @Override
        public int getHcount(int i) {
            return getImplicitHcount(i) + getExplicitHcount(i);
        }

        @Override
        public int getValence(int i) {
            return g.getAtom(i).getValence();
        }

        @Override
        public int getAtomMap(int i) {
            return g.getAtom(i).getAtomMap();
        }

        @Override
        public int getRgroupId(int i) {
            return g.getAtom(i).getRgroup();
        }

        @Override
        public int getParity(int i) {
            return g.getAtom(i).getFlags() & StereoConstants.PARITY_MASK;
        }

        @Override
        public int getChirality(int i) {
            return 0;
        }

        @Override
        public int getAtomStereo(int i) {
            return 0;
        }

        @Override
        public int getNeighborCount(int i) {
            return g.getCtab()[i].length;
        }

        @Override
        public int getNeighbor(int from, int num) {
            return g.getCtab()[from][num];
        }

        @Override
        public boolean areNeighbors(int cix, int dix) {
            return getBondIndex(cix, dix) >= 0;
        }

        @Override
        public int getAtom1(int i) {
            return g.indexOf(g.getBond(i).getAtom1());
        }

        @Override
        public int getAtom2(int i) {
            return g.indexOf(g.getBond(i).getAtom2());
        }

        @Override
        public Gearch gearch() {
            return g.getGearch();
        }

        @Override
        public int getBondIndex(int from, int to) {
            return g.getBondTable().getBondIndex(from, to);
        }

        @Override
        public int getBondType(int i) {
            return g.getBond(i).getType();
        }

        @Override
        public int getBondType(int from, int to) {
            int b = getBondIndex(from, to);
            return b < 0 ? 0 : getBondType(b);
        }

        @Override
        public int getBondFlags(int i) {
            return g.getBond(i).getFlags();
        }
    }

    // ---------- aromatization ----------

    /** Hueckel aromatization on the smallest rings and Kekule structure search. */
    private static final class Aromata {
        private Aromata() {
        }

        /** Pi electrons an atom gives to a ring, or -1 if it cannot be aromatic. */
        private static int piElectrons(MoleculeGraph g, int ai, boolean[] inRing, int method) {
            MolAtom a = g.getAtom(ai);
            int z = a.getAtno();
            int dbl = 0, arom = 0, exoDbl = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int t = b.getType();
                boolean ring = inRing[g.indexOf(b)];
                if (t == MolBond.AROMATIC) {
                    arom++;
                } else if (t == 2) {
                    if (ring) {
                        dbl++;
                    } else {
                        exoDbl++;
                    }
                } else if (t == 3) {
                    return -1;
                }
            }
            if (dbl > 1) {
                return -1;
            }
            if (dbl == 1 || arom >= 2) {
                return 1;
            }
            if (exoDbl > 0) {
                return method == AROM_BASIC ? -1 : 0;
            }
            int ch = a.getCharge();
            if (z == 6) {
                return ch == -1 ? 2 : ch == 1 ? 0 : -1;
            }
            // Example: a pyrrole NH has 2 bonds plus 1 implicit H, which equals 3 + 0, so it gives
            // 2. A pyridine N has already returned 1 through its ring double bond.
            if ((z == 7 || z == 15) && a.getBondCount() + a.getImplicitHcount() == 3 + ch && (ch == 0 || ch == -1)) {
                return 2;
            }
            if ((z == 8 || z == 16 || z == 34) && ch == 0 && a.getBondCount() == 2) {
                return 2;
            }
            if (z == 5 && ch == 0) {
                return 0;
            }
            return -1;
        }

        /**
         * First finds, for each ring, the bond between each pair of neighbouring atoms, wrapping
         * from the last atom to the first, and flags every such bond as a ring bond. The passes
         * then repeat while any ring was marked. Each ring marked aromatic turns its bonds
         * aromatic, so in a later pass its atoms can count as having two aromatic bonds. The loop
         * ends because each pass either marks a new ring or stops.
         */
        static void aromatize(MoleculeGraph g, int method) {
            int[][] rings = g.getSSSR();
            int nb = g.getBondCount();
            boolean[] ringBond = new boolean[nb];
            int[][] ringBonds = new int[rings.length][];
            BondTable bt = g.getBondTable();
            for (int r = 0; r < rings.length; r++) {
                int[] ring = rings[r];
                ringBonds[r] = new int[ring.length];
                for (int k = 0; k < ring.length; k++) {
                    int bi = bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
                    ringBonds[r][k] = bi;
                    if (bi >= 0) {
                        ringBond[bi] = true;
                    }
                }
            }
            boolean[] done = new boolean[rings.length];
            boolean change = true;
            while (change) {
                change = false;
                for (int r = 0; r < rings.length; r++) {
                    if (done[r]) {
                        continue;
                    }
                    int pi = 0;
                    boolean ok = true;
                    for (int ai : rings[r]) {
                        int e = piElectrons(g, ai, ringBond, method);
                        if (e < 0) {
                            ok = false;
                            break;
                        }
                        pi += e;
                    }
                    // Example: benzene's six atoms give 1 each, 6 % 4 == 2, so it is aromatic. The
                    // test also accepts 2, so a cyclopropenyl cation (0 + 1 + 1) is marked.
                    if (ok && pi % 4 == 2) {
                        markAromatic(g, ringBonds[r]);
                        done[r] = true;
                        change = true;
                    }
                }
                // two fused rings that are not aromatic alone may be together (azulene)
                for (int r = 0; r < rings.length && !change; r++) {
                    for (int q = r + 1; q < rings.length && !change; q++) {
                        if (done[r] || done[q] || shared(rings[r], rings[q]) < 2) {
                            continue;
                        }
                        // The union counts each shared atom once. Azulene's two rings alone have 7
                        // and 5 electrons, but the 10 atoms together give 10, so both rings are
                        // marked.
                        java.util.Set<Integer> union = new java.util.LinkedHashSet<>();
                        for (int ai : rings[r]) {
                            union.add(ai);
                        }
                        for (int ai : rings[q]) {
                            union.add(ai);
                        }
                        int pi = 0;
                        boolean ok = true;
                        for (int ai : union) {
                            int e = piElectrons(g, ai, ringBond, method);
                            if (e < 0) {
                                ok = false;
                                break;
                            }
                            pi += e;
                        }
                        if (ok && pi % 4 == 2) {
                            markAromatic(g, ringBonds[r]);
                            markAromatic(g, ringBonds[q]);
                            done[r] = done[q] = true;
                            change = true;
                        }
                    }
                }
            }
            // The bond types were changed through setFlags, so the caches are dropped once here.
            g.changed();
        }

        /**
         * Writes AROMATIC under a mask that also covers the double-bond stereo bits. Indexes of
         * -1, where two ring neighbours have no bond, are skipped.
         */
        private static void markAromatic(MoleculeGraph g, int[] bonds) {
            for (int bi : bonds) {
                if (bi >= 0) {
                    g.getBond(bi).setFlags(MolBond.AROMATIC, MolBond.TYPE_MASK | MolBond.STEREO2_MASK);
                }
            }
        }

        /**
         * Counts the atoms common to both rings. Two rings fused on one edge share 2.
         */
        private static int shared(int[] r1, int[] r2) {
            int n = 0;
            for (int a : r1) {
                for (int b : r2) {
                    if (a == b) {
                        n++;
                    }
                }
            }
            return n;
        }

        /**
         * Returns true at once when there are no aromatic bonds. An atom needs a double bond when
         * its normal valence, minus its other bond orders, implicit H, one per aromatic bond and
         * radicals, leaves exactly 1. Example: a benzene carbon gives 4 - 0 - 1 - 2 - 0 = 1. A
         * pyrrole NH gives 3 - 0 - 1 - 2 = 0.
         */
        static boolean dearomatize(MoleculeGraph g) {
            int n = g.getAtomCount();
            List<Integer> ab = new ArrayList<>();
            for (int i = 0; i < g.getBondCount(); i++) {
                if (g.getBond(i).getType() == MolBond.AROMATIC) {
                    ab.add(i);
                }
            }
            if (ab.isEmpty()) {
                return true;
            }
            boolean[] need = new boolean[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = g.getAtom(i);
                int arom = 0, other = 0;
                for (int j = 0; j < a.getBondCount(); j++) {
                    int t = a.getBond(j).getType();
                    if (t == MolBond.AROMATIC) {
                        arom++;
                    } else {
                        // A non-aromatic bond whose type is outside 1..3 counts as order 1.
                        other += (t >= 1 && t <= 3) ? t : 1;
                    }
                }
                if (arom == 0) {
                    continue;
                }
                int val = normalValence(a);
                need[i] = val - other - a.getImplicitHcount() - arom - a.getRadicalCount() == 1;
            }
            // Kept symmetric: match[i] == k exactly when match[k] == i, and -1 means unpaired.
            int[] match = new int[n];
            Arrays.fill(match, -1);
            for (int i = 0; i < n; i++) {
                if (need[i] && match[i] < 0) {
                    // Each search from a new start atom gets its own seen array, so atoms passed
                    // over in earlier searches can be used again.
                    augment(g, i, need, match, new boolean[n]);
                }
            }
            for (int bi : ab) {
                MolBond b = g.getBond(bi);
                int i1 = g.indexOf(b.getAtom1()), i2 = g.indexOf(b.getAtom2());
                // An aromatic bond becomes double only when its two atoms are matched to each
                // other, and single otherwise.
                b.setFlags(match[i1] == i2 ? 2 : 1, MolBond.TYPE_MASK);
            }
            g.changed();
            // Bond types have already been rewritten at this point. A false result only reports
            // that some atom needing a double bond stayed unpaired.
            for (int i = 0; i < n; i++) {
                if (need[i] && match[i] < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Carbon and silicon give 4 minus the absolute charge. N and P give 3 plus the charge, O,
         * S and Se give 2 plus the charge, and boron gives 3 minus the charge. Example: N+ gives 4
         * and O- gives 1. Any other element gives 0, so it never needs a double bond.
         */
        private static int normalValence(MolAtom a) {
            int z = a.getAtno();
            int c = a.getCharge();
            switch (z) {
                case 6: case 14: return 4 - Math.abs(c);
                case 7: case 15: return 3 + c;
                case 8: case 16: case 34: return 2 + c;
                case 5: return 3 - c;
                default: return 0;
            }
        }

        /** Augmenting path search for a maximum matching over aromatic bonds. */
        private static boolean augment(MoleculeGraph g, int i, boolean[] need, int[] match, boolean[] seen) {
            MolAtom a = g.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b.getType() != MolBond.AROMATIC) {
                    continue;
                }
                int k = g.indexOf(b.getOtherAtom(a));
                if (k < 0 || !need[k] || seen[k]) {
                    continue;
                }
                seen[k] = true;
                if (match[k] < 0 || augment(g, match[k], need, match, seen)) {
                    match[k] = i;
                    match[i] = k;
                    return true;
                }
            }
            return false;
        }
    }
}
