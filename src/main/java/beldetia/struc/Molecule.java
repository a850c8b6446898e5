package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.formats.MolExporter;
import beldetia.struc.gearch.MoleculeGearch;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: a molecule graph that owns its atoms and bonds and has S-groups, a name, a
 * comment, properties and the document it is shown in.
 */
public class Molecule extends MoleculeGraph implements MObjectContainer {
    private static final long serialVersionUID = 1L;

    /** Hybridization states set by calcHybridization. */
    public static final int HS_UNKNOWN = 0;
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;

    public static final int AROM_XXX = 0;

    /**
     * Array order fixes the numbers from residueTypeOf: Ala is 1 and Val is 20.
     */
    private static final String[] RESIDUES = {"Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly",
        "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"};

    private final List<Sgroup> sgroups = new ArrayList<>();
    private String name = "";
    private String comment;
    private String inputFormat;
    private boolean valenceCheckEnabled = true;
    private boolean guiContracted;
    private transient MDocument document;
    private MPropertyContainer properties;

    public Molecule() {
    }

    /** A molecule of one atom; parent is the graph it is part of (may be null). */
    public Molecule(MoleculeGraph parent, MolAtom a) {
        parentGraph = parent;
        add(a);
    }

    /** A molecule of one bond (its atoms are to be added by the caller). */
    public Molecule(MoleculeGraph parent, MolBond b) {
        parentGraph = parent;
        add(b);
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGearch(this);
    }

    // ---------- raw access for S-groups (atoms hidden by contraction keep their bonds) ----------

    void rawAdd(MolAtom a) {
        super.rawAddAtom(a);
    }

    void rawAdd(MolBond b) {
        super.rawAddBond(b);
    }

    void rawRemove(MolAtom a) {
        super.rawRemoveAtom(a);
    }

    void rawRemove(MolBond b) {
        super.rawRemoveBond(b);
    }

    // ---------- names and properties ----------

    @Override
    public String getName() {
        return name;
    }

    public void setName(String s) {
        // The name is never null; null is stored as "".
        name = s == null ? "" : s;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String s) {
        comment = s;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String s) {
        inputFormat = s;
    }

    @Override
    public MPropertyContainer properties() {
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }

    /** Property value as a string, or null. */
    public String getProperty(String key) {
        MProp p = properties == null ? null : properties.get(key);
        if (p == null) {
            return null;
        }
        Object v = p.getPropValue();
        // A non-string value is given as the property's own toString, not the value's.
        return v == null ? null : v instanceof String ? (String) v : p.toString();
    }

    /** Sets a string property; null removes it. */
    public void setProperty(String key, String v) {
        if (v == null) {
            if (properties != null) {
                properties.remove(key);
            }
        } else {
            properties().set(key, new MStringProp(v));
        }
    }

    public Object getPropertyObject(String key) {
        MProp p = properties == null ? null : properties.get(key);
        return p == null ? null : p.getPropValue();
    }

    /** Sets a property object (a String is stored as a string property); null removes it. */
    public void setPropertyObject(String key, Object o) {
        if (o == null) {
            setProperty(key, null);
        } else if (o instanceof String) {
            setProperty(key, (String) o);
        } else if (o instanceof MProp) {
            properties().set(key, (MProp) o);
        } else {
            properties().set(key, new MObjectProp(o));
        }
    }

    public int getPropertyCount() {
        return properties == null ? 0 : properties.size();
    }

    public String getPropertyKey(int i) {
        return properties.getKey(i);
    }

    public void clearProperties() {
        // The container is created again lazily by properties().
        properties = null;
    }

    /** Whether a molecule property holds this molecule itself. */
    public boolean hasSelfReferringProperty() {
        if (properties == null) {
            return false;
        }
        for (String k : properties.getKeys()) {
            MProp p = properties.get(k);
            // This is an identity test, so an equal but distinct molecule does not count.
            if (p != null && p.getPropValue() == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MDocument getDocument() {
        // A document set here takes precedence over the one found through the graph.
        return document != null ? document : super.getDocument();
    }

    public void setDocument(MDocument d) {
        document = d;
    }

    @Override
    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckEnabled = b;
        // Only re-enabling makes every atom recompute its valence; disabling notifies nothing.
        if (b) {
            for (int i = 0; i < getAtomCount(); i++) {
                getAtom(i).valenceChanged();
            }
        }
    }

    /** Clears everything before an import in the given format. */
    public void clearForImport(String fmt) {
        removeAll();
        sgroups.clear();
        properties = null;
        name = "";
        comment = null;
        inputFormat = fmt;
        setDim(0);
    }

    public boolean isReaction() {
        return false;
    }

    // ---------- atoms ----------

    /** The atom at index i turned into a new atom of the given type, or a new atom appended. */
    public MolAtom reuseAtom(int atno, int i) {
        if (i < getAtomCount()) {
            MolAtom a = getAtom(i);
            // Only an atom of exactly MolAtom is reused, so SgroupAtom and other subclasses get a
            // new atom appended instead. Counting down keeps the index valid while bonds are
            // removed.
            if (a.getClass() == MolAtom.class) {
                for (int j = a.getBondCount() - 1; j >= 0; j--) {
                    removeBond(a.getBond(j));
                }
                MolAtom n = new MolAtom(atno);
                setAtom(i, n);
                return n;
            }
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /** Removes the atoms from index n on that were not reused. */
    public void endReuse(int n) {
        // Removal runs from the end, and nothing happens when n is at or past the atom count.
        for (int i = getAtomCount() - 1; i >= n; i--) {
            removeAtom(i);
        }
    }

    /** Removes the atom, its bonds and its S-group memberships. */
    @Override
    public void removeAtom(int i, int removalflags) {
        // The atom is fetched first because the index no longer refers to it after removal.
        MolAtom a = getAtom(i);
        super.removeAtom(i, removalflags);
        if (a != null) {
            // The loop runs over a copy because removeSgroup shrinks the list.
            for (Sgroup sg : new ArrayList<>(sgroups)) {
                if (sg.hasAtom(a)) {
                    sg.removeAtom(a);
                    // Emptied data groups are kept; other emptied groups are removed.
                    if (sg.isEmpty() && sg.getType() != Sgroup.ST_DATA) {
                        removeSgroup(sg);
                    }
                }
                // The central atom is cleared even when the group does not list it as a member.
                if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                    ((MulticenterSgroup) sg).setCentralAtom(null);
                }
            }
        }
    }

    /** Replaces a bond by another one between the same atoms. */
    public void replaceBond(MolBond old, MolBond b) {
        int i = indexOf(old);
        if (i >= 0) {
            setBond(i, b);
        }
    }

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setExtraLabel(null);
        }
    }

    // ---------- S-groups ----------

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public void addSgroup(Sgroup sg) {
        addSgroup(sg, true);
    }

    /** Adds the group; with addAtoms the atoms already in the group are also set as its members. */
    public void addSgroup(Sgroup sg, boolean addAtoms) {
        // A duplicate is not added again, but its parent molecule is still set to this.
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        sg.setParentMolecule(this);
    }

    /** Adds the groups of m (the same objects) to this molecule. */
    public void addSgroupsOf(Molecule m) {
        // The groups are shared with m and setParentMolecule is not called, so they still name m
        // as their molecule.
        for (Sgroup sg : m.sgroups) {
            if (!sgroups.contains(sg)) {
                sgroups.add(sg);
            }
        }
    }

    public void removeSgroup(Sgroup sg) {
        sgroups.remove(sg);
        // Only the link from the parent group is removed; child groups keep this group as their
        // parent.
        if (sg.getParentSgroup() != null) {
            sg.getParentSgroup().removeChildSgroup(sg);
        }
    }

    public void removeSgroup(int i) {
        removeSgroup(sgroups.get(i));
    }

    public void replaceSgroup(Sgroup old, Sgroup sg) {
        int i = sgroups.indexOf(old);
        if (i >= 0) {
            // The new group takes the old one's index. If old is absent, the new group is
            // appended.
            sgroups.set(i, sg);
            sg.setParentMolecule(this);
        } else {
            addSgroup(sg);
        }
    }

    /** Adds (add true) or removes atom a to/from group sg; the group is registered here if needed. */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (add) {
            if (!sgroups.contains(sg)) {
                addSgroup(sg, false);
            }
            sg.add(a);
        } else {
            sg.removeAtom(a);
        }
    }

    /** Groups without a parent group. */
    public Sgroup[] getRootSgroups() {
        List<Sgroup> l = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            if (sg.getParentSgroup() == null) {
                l.add(sg);
            }
        }
        return l.toArray(new Sgroup[0]);
    }

    /** Groups with inner groups before their parents. */
    public Sgroup[] getSortedSgroups() {
        Sgroup[] a = getSgroupArray();
        Sgroup.sort(a, 2);
        return a;
    }

    /** The first group containing the atom (for a superatom node, its group). */
    public Sgroup findSgroupContaining(MolAtom a) {
        if (a instanceof SgroupAtom && sgroups.contains(((SgroupAtom) a).getSgroup())) {
            return ((SgroupAtom) a).getSgroup();
        }
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a)) {
                return sg;
            }
        }
        return null;
    }

    /** The group of a superatom node or the smallest group containing the atom. */
    public Sgroup findSgroupOf(MolAtom a) {
        if (a instanceof SgroupAtom) {
            return ((SgroupAtom) a).getSgroup();
        }
        return findSmallestSgroupContaining(a);
    }

    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : sgroups) {
            // Strict less-than means the first group in list order wins a tie.
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        // A superatom node counts only when its group is registered in this molecule.
        if (best == null && a instanceof SgroupAtom && sgroups.contains(((SgroupAtom) a).getSgroup())) {
            best = ((SgroupAtom) a).getSgroup();
        }
        return best;
    }

    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        List<Sgroup> l = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a)) {
                l.add(sg);
            }
        }
        return l.toArray(new Sgroup[0]);
    }

    /** The multicenter group whose central atom is a, or which contains a. */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup
                && (((MulticenterSgroup) sg).getCentralAtom() == a || sg.hasAtom(a))) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /** The first expanded (contractable) group, or null. */
    public Sgroup findContractableSgroup() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /** The first contracted (expandable) group, or null. */
    public Sgroup findExpandableSgroup() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /** Whether a group can be expanded. */
    public boolean isExpandable(int opts) {
        return findExpandableSgroup() != null;
    }

    /** Number of expandable or contractable groups. */
    public int countExpandableContractableSgroups() {
        int n = 0;
        for (Sgroup sg : sgroups) {
            // Every Expandable group is counted, whatever its state.
            if (sg instanceof Expandable) {
                n++;
            }
        }
        return n;
    }

    /** Attachment atoms of the first superatom group (abbreviation templates), or null. */
    public MolAtom[] getSgroupLigands() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof SuperatomSgroup) {
                MolAtom[] a = ((SuperatomSgroup) sg).getLegalAttachAtoms();
                // An empty attachment list is reported as null.
                return a.length > 0 ? a : null;
            }
        }
        return null;
    }

    /** Whether the molecule is one abbreviated group. */
    public boolean isSgroup() {
        return sgroups.size() == 1 && sgroups.get(0).getType() == Sgroup.ST_SUPERATOM;
    }

    /** Expands all contracted groups; returns true if any changed. */
    public boolean expandSgroups() {
        return expandSgroups(0);
    }

    public boolean expandSgroups(int opts) {
        boolean changed = false;
        // Outer groups are expanded before inner ones, the reverse of contractSgroups. The |=
        // operator still calls expand on every group after a change.
        for (Sgroup sg : getSortedSgroupsOuterFirst()) {
            if (sg instanceof Expandable) {
                changed |= ((Expandable) sg).expand(opts);
            }
        }
        return changed;
    }

    /** Contracts all expandable groups; returns true if any changed. */
    public boolean contractSgroups() {
        return contractSgroups(0);
    }

    public boolean contractSgroups(int opts) {
        boolean changed = false;
        for (Sgroup sg : getSortedSgroups()) {
            if (sg instanceof Expandable) {
                changed |= ((Expandable) sg).contract(opts);
            }
        }
        return changed;
    }

    private Sgroup[] getSortedSgroupsOuterFirst() {
        Sgroup[] a = getSortedSgroups();
        java.util.Collections.reverse(Arrays.asList(a));
        return a;
    }

    /** False while contracted abbreviations are shown expanded (see setGUIContracted). */
    public boolean isGUIContracted() {
        for (Sgroup sg : sgroups) {
            // Any group shown expanded in state XC makes the answer false. Otherwise any group at
            // all makes it true, whatever the flag.
            if (sg.getXState() == SuperatomSgroup.XSTATE_XC) {
                return false;
            }
        }
        return guiContracted || !sgroups.isEmpty();
    }

    /**
     * false shows all contracted abbreviated groups expanded (state 3), true contracts them
     * again; groups expanded by the user stay expanded.
     */
    public void setGUIContracted(boolean b) {
        setGUIContracted(b, 0);
    }

    public void setGUIContracted(boolean b, int opts) {
        guiContracted = b;
        // Contracting walks inner groups first, and expanding walks outer groups first.
        for (Sgroup sg : b ? getSortedSgroups() : getSortedSgroupsOuterFirst()) {
            if (sg instanceof SuperatomSgroup) {
                // Only groups put into XC are contracted back, so groups in other states stay as
                // the user left them.
                if (b && sg.getXState() == SuperatomSgroup.XSTATE_XC) {
                    ((SuperatomSgroup) sg).contract(opts);
                } else if (!b && sg.getXState() == Sgroup.XSTATE_C) {
                    sg.setXState(SuperatomSgroup.XSTATE_XC);
                }
            }
        }
    }

    /** Removes the group, keeping its atoms (expanded first if contracted). */
    public boolean ungroupSgroup(Sgroup sg) {
        return ungroupSgroup(sg, 0);
    }

    public boolean ungroupSgroup(Sgroup sg, int opts) {
        if (!sgroups.contains(sg)) {
            return false;
        }
        // A contracted group is expanded first so that its atoms appear in the molecule.
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(opts);
        }
        Sgroup parent = sg.getParentSgroup();
        // Children move to this group's parent, or become root groups when there is none. Counting
        // down keeps indices valid as children are removed.
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup c = sg.getChildSgroup(i);
            sg.removeChildSgroup(c);
            if (parent != null) {
                parent.addChildSgroup(c);
            }
        }
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            // An attachment is cleared only where it points to this group.
            if (a.getAttachParentSgroup() == sg) {
                a.setAttach(0, null);
            }
        }
        removeSgroup(sg);
        return true;
    }

    public boolean ungroupSgroup(int i) {
        return ungroupSgroup(sgroups.get(i));
    }

    public boolean ungroupSgroup(int i, int opts) {
        return ungroupSgroup(sgroups.get(i), opts);
    }

    /** Removes all groups; true if there were any. */
    public boolean ungroupSgroups() {
        boolean c = false;
        // Outer groups go first, and c becomes true as soon as one registered group is ungrouped.
        for (Sgroup sg : getSortedSgroupsOuterFirst()) {
            c |= ungroupSgroup(sg);
        }
        return c;
    }

    // ---------- hydrogens, hybridization ----------

    /** Adds (true) or removes (false) explicit hydrogens. */
    public boolean hydrogenize(boolean add) {
        return add ? Hydrogenize.addHAtoms(this) : Hydrogenize.removeHAtoms(this);
    }

    public boolean implicitizeHydrogens(int flags) {
        return Hydrogenize.removeHAtoms(this, flags);
    }

    public boolean addExplicitHydrogens(int flags, MolAtom[] atoms) {
        return Hydrogenize.addHAtoms(this, atoms, flags);
    }

    /** Sets the hybridization state of each atom from its bonds. */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int d = 0, t = 0, ar = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int bt = a.getBond(j).getType();
                // 2 and 3 are DOUBLE and TRIPLE; query and other types count as neither.
                if (bt == 2) {
                    d++;
                } else if (bt == 3) {
                    t++;
                } else if (bt == MolBond.AROMATIC) {
                    ar++;
                }
            }
            int h;
            // H and He give S. A triple bond or two doubles give SP (the central carbon of allene
            // has two). One double or any aromatic bond gives SP2. Other atomic numbers from 1 to
            // 127 give SP3, and 0 or 128 and up give UNKNOWN.
            if (a.getAtno() == 1 || a.getAtno() == 2) {
                h = HS_S;
            } else if (t > 0 || d > 1) {
                h = HS_SP;
            } else if (d == 1 || ar > 0) {
                h = HS_SP2;
            } else if (a.getAtno() > 0 && a.getAtno() < 128) {
                h = HS_SP3;
            } else {
                h = HS_UNKNOWN;
            }
            a.setHybridizationState(h);
        }
    }

    // ---------- shape ----------

    /** Whether the molecule is a single ring. */
    public boolean isRing() {
        int n = getAtomCount();
        // n atoms, n bonds, every degree 2 and one fragment. Two separate triangles (6 atoms, 6
        // bonds, all degree 2) fail only the fragment test.
        if (n < 3 || getBondCount() != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (getAtom(i).getBondCount() != 2) {
                return false;
            }
        }
        return getFragCount() == 1;
    }

    /** Whether all atoms are topologically equivalent. */
    public boolean isSymmetric() {
        int n = getAtomCount();
        // An empty molecule counts as symmetric.
        if (n == 0) {
            return true;
        }
        int[] gi = new int[n];
        return new beldetia.core.calculations.GraphInvariants().calculate(this, gi, 0) == 1;
    }

    /** Average bond length, 0 without bonds. */
    public double bondlength() {
        int n = getBondCount();
        if (n == 0) {
            return 0;
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += getBond(i).getLength();
        }
        // The mean covers only bonds in the bond list.
        return s / n;
    }

    /** Recalculates data that depends on coordinates (drops cached stereo data). */
    public void revalidateCoordDependentProps() {
        changed();
    }

    /** Redraws the wedges so that they express the current parities. */
    public boolean stereoClean() {
        int n = getAtomCount();
        if (n < 4 && getDim() == 2) { // no stereo centre possible; Parity leaves such molecules unchanged
            for (int i = 0; i < getBondCount(); i++) {
                // Wiggly (both bits set) is kept, while up (16) and down (32) are cleared.
                if ((getBond(i).getFlags() & MolBond.STEREO1_MASK) != MolBond.STEREO1_MASK) {
                    getBond(i).setFlags(0, MolBond.STEREO1_MASK);
                }
            }
            return true;
        }
        // All parities are read before any is set, so each comes from the same drawing.
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = getParity(i);
        }
        return setParity(p, false);
    }

    public boolean partialClean(Molecule template, int[] map, String opts) {
        return Cleaner.partialClean(this, template, map, opts);
    }

    // ---------- fragments ----------

    /** Fragment ids of the atoms (basic fragmentation). */
    public int[] findComponentIds() {
        return getFragIds(FRAG_BASIC);
    }

    /** The fragments as selections. */
    public SelectionMolecule[] findFrags() {
        return findFrags(SelectionMolecule.class, FRAG_BASIC);
    }

    /** Splits the molecule into its fragments; this molecule becomes empty. */
    public Molecule[] convertToFrags() {
        int[] ids = getFragIds(FRAG_BASIC);
        int n = getFragCount(FRAG_BASIC);
        Molecule[] r = new Molecule[n];
        MolAtom[] atoms = getAtomArray();
        MolBond[] bonds = getBondArray();
        for (int k = 0; k < n; k++) {
            r[k] = new Molecule();
            r[k].setDim(getDim());
        }
        for (Sgroup sg : sgroups) {
            // A group goes to the fragment of its first atom present in the molecule, or of its
            // superatom node. A group with neither goes to no fragment and is dropped with the
            // clear below.
            int ai = sg.isEmpty() ? -1 : visibleAtomIndex(sg);
            if (ai >= 0) {
                Molecule m = r[ids[ai]];
                m.sgroups.add(sg);
                sg.setParentMolecule(m);
            }
        }
        sgroups.clear();
        atomsMoved();
        for (int i = 0; i < atoms.length; i++) {
            // Atoms are added before bonds so that contains can find each bond's first atom.
            r[ids[i]].add(atoms[i]);
        }
        for (MolBond b : bonds) {
            for (Molecule m : r) {
                // Both ends of a bond share a fragment, so testing atom 1 is enough. The cost is
                // bonds times fragments.
                if (m.contains(b.getAtom1())) {
                    m.add(b);
                    break;
                }
            }
        }
        return r;
    }

    /** Index of a group atom shown in the molecule (its superatom node if contracted), or -1. */
    private int visibleAtomIndex(Sgroup sg) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            int j = indexOf(sg.getAtom(i));
            if (j >= 0) {
                return j;
            }
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup() == sg) {
                return i;
            }
        }
        return -1;
    }

    /** Graphical objects belonging to the molecule: the brackets of its groups. */
    @Override
    public List<MObject> getAllObjects() {
        List<MObject> l = new ArrayList<>();
        for (int i = 0; i < getSgroupCount(); i++) {
            l.addAll(getSgroup(i).getBrackets());
        }
        return l;
    }

    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }

    // ---------- formula, mass, export ----------

    public String getFormula() {
        ElementalAnalysisCalc c = new ElementalAnalysisCalc();
        c.setMolecule(this);
        return c.formula();
    }

    public double getMass() {
        ElementalAnalysisCalc c = new ElementalAnalysisCalc();
        c.setMolecule(this);
        return c.mass();
    }

    /** Three-letter amino acid residue name to its index (1-based), 0 if unknown. */
    public static int residueTypeOf(String s) {
        // The match ignores case. Returning index + 1 leaves 0 for no match, and null also gives
        // 0.
        for (int i = 0; i < RESIDUES.length; i++) {
            if (RESIDUES[i].equalsIgnoreCase(s)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The molecule in the given text format. */
    public String toFormat(String fmt) {
        try {
            return MolExporter.exportToFormat(this, fmt);
        } catch (java.io.IOException e) {
            // IOException is rethrown unchecked with the same message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public byte[] toBinFormat(String fmt) {
        try {
            return MolExporter.exportToBinFormat(this, fmt);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Transforms the atoms and the graphical parts of the S-groups (brackets, data positions). */
    @Override
    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            for (MObject b : sg.getBrackets()) {
                b.transform(t);
            }
            if (sg instanceof beldetia.struc.sgroup.DataSgroup) {
                beldetia.struc.sgroup.DataSgroup d = (beldetia.struc.sgroup.DataSgroup) sg;
                // Data labels move only with absolute placement; relative ones follow their atoms.
                DPoint3 p = d.getAbsoluteXY();
                if (p != null && d.isAbsolutePlacement()) {
                    t.transform(p);
                    d.setAbsoluteXY(p);
                }
            }
        }
    }

    // ---------- fuse and copy ----------

    public void fuse(Molecule m) {
        fuse(m, false);
    }

    /** Adds the atoms, bonds and S-groups of g. */
    @Override
    public void fuse(MoleculeGraph g, boolean copy) {
        if (g instanceof Molecule && !copy) {
            Molecule m = g instanceof RgMolecule ? ((RgMolecule) g).getRoot() : (Molecule) g; // S-groups live in the root
            // The list is copied before the merge because m's own list is cleared afterwards.
            // addSgroup then makes this the groups' molecule.
            List<Sgroup> sgs = new ArrayList<>(m.sgroups);
            super.fuse(g, false);
            m.sgroups.clear();
            for (Sgroup sg : sgs) {
                addSgroup(sg, false);
            }
        } else if (g instanceof Molecule) {
            // The merge works on a clone, so g and its atoms stay untouched.
            Molecule c = ((Molecule) g).cloneMolecule();
            fuse(c, false);
        } else {
            super.fuse(g, copy);
        }
    }

    /**
     * Copies everything into hostmol, which should be a Molecule: atoms (including those hidden
     * in contracted groups), bonds, S-groups and properties.
     */
    @Override
    public void clonecopy(MoleculeGraph hostmol) {
        if (!(hostmol instanceof Molecule)) {
            super.clonecopy(hostmol);
            return;
        }
        Molecule c = (Molecule) hostmol;
        c.removeAll();
        c.sgroups.clear();
        c.setDim(getDim());
        c.setAbsStereo(isAbsStereo());
        // The location is copied so that both molecules do not share one point object.
        c.setLocation(getLocation() == null ? null : new DPoint3(getLocation()));
        c.name = name;
        c.comment = comment;
        c.inputFormat = inputFormat;
        c.valenceCheckEnabled = valenceCheckEnabled;
        c.guiContracted = guiContracted;
        c.properties = properties == null ? null : properties.clone();
        // Identity maps keep atoms that compare equal as distinct keys.
        Map<MolAtom, MolAtom> amap = new IdentityHashMap<>();
        List<MolAtom> originals = new ArrayList<>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            MolAtom ca = copyAtom(a);
            amap.put(a, ca);
            originals.add(a);
            c.add(ca);
        }
        // atoms hidden in contracted groups
        for (Sgroup sg : sgroups) {
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom a = sg.getAtom(i);
                if (!amap.containsKey(a)) {
                    amap.put(a, copyAtom(a));
                    originals.add(a);
                }
            }
        }
        // bonds: those of the molecule go into its bond list, hidden ones only to their atoms
        Map<MolBond, MolBond> bmap = new IdentityHashMap<>();
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolBond cb = b.cloneBond(amap.get(b.getAtom1()), amap.get(b.getAtom2()));
            bmap.put(b, cb);
            // Bonds are attached to their atoms only in the loop below, once every copy exists.
            c.rawAdd(cb);
        }
        for (MolAtom a : originals) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (!bmap.containsKey(b)) {
                    MolAtom a1 = amap.get(b.getAtom1()), a2 = amap.get(b.getAtom2());
                    // A bond to an atom outside the molecule and its groups is not copied.
                    if (a1 != null && a2 != null) {
                        bmap.put(b, b.cloneBond(a1, a2));
                    }
                }
            }
        }
        for (MolAtom a : originals) {
            MolAtom ca = amap.get(a);
            for (int j = 0; j < a.getBondCount(); j++) {
                // Each copy gets its bonds in the original atom's bond order.
                MolBond cb = bmap.get(a.getBond(j));
                if (cb != null) {
                    ca.addBondRaw(cb);
                }
            }
        }
        Map<Sgroup, Sgroup> smap = new IdentityHashMap<>();
        for (Sgroup sg : sgroups) {
            // Passing amap lets the copied group refer to the copied atoms.
            Sgroup cs = sg.cloneSgroup(c, amap);
            smap.put(sg, cs);
            c.sgroups.add(cs);
        }
        // Parent links are set in a second pass because a parent may come after its child in the
        // list.
        for (Sgroup sg : sgroups) {
            Sgroup p = sg.getParentSgroup();
            // A parent group that is not in this molecule is not linked.
            if (p != null && smap.containsKey(p)) {
                smap.get(p).addChildSgroup(smap.get(sg));
            }
        }
        c.changed();
    }

    /** Copy of an atom without bonds; superatom nodes get a node of the same group for now. */
    private static MolAtom copyAtom(MolAtom a) {
        if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SgroupAtom c = new SgroupAtom(sa.getSgroup());
            c.setLocation(sa.getLocation());
            c.setLeftName(sa.getLeftName());
            c.setRightName(sa.getRightName());
            c.setLabelCenter(sa.getLabelCenter());
            c.setCharge(sa.getCharge());
            c.setFlags(sa.getFlags());
            return c;
        }
        return (MolAtom) a.clone();
    }

    public void clonecopy(int[] iatoms, Molecule hostmol) {
        super.clonecopy(iatoms, hostmol);
    }

    public Molecule cloneMolecule() {
        // newInstance lets a subclass that overrides it get copies of its own class.
        Molecule m = newInstance();
        clonecopy(m);
        return m;
    }

    /** A new empty instance of the same class. */
    public Molecule newInstance() {
        return new Molecule();
    }

    /** Copy whose document is a copy of this molecule's document. */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        if (document != null) {
            MDocument d = document.cloneDocument();
            d.setMainMoleculeGraph(m);
        }
        return m;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    @Override
    public String toString() {
        return super.toString() + "[" + getAtomCount() + "a," + getBondCount() + "b]";
    }
}
