package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structural group (S-group) of atoms of a molecule. Types: 0 superatom, 1 multiple, 2 SRU,
 * 3 monomer, 4 mer, 5 copolymer, 6 crosslink, 7 modification, 8 mixture, 9 formulation, 10 data,
 * 11 any polymer, 12 generic, 13 component, 14 multicenter, 15 graft.
 * Expansion states (getXState): 0 not expandable, 1 contracted, 2 expanded.
 */
public class Sgroup implements Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ST_SUPERATOM = 0;
    public static final int ST_MULTIPLE = 1;
    public static final int ST_SRU = 2;
    public static final int ST_MONOMER = 3;
    public static final int ST_MER = 4;
    public static final int ST_COPOLYMER = 5;
    public static final int ST_CROSSLINK = 6;
    public static final int ST_MODIFICATION = 7;
    public static final int ST_MIXTURE = 8;
    public static final int ST_FORMULATION = 9;
    public static final int ST_DATA = 10;
    public static final int ST_ANY = 11;
    public static final int ST_GENERIC = 12;
    public static final int ST_COMPONENT = 13;
    public static final int ST_MULTICENTER = 14;
    public static final int ST_GRAFT = 15;

    public static final int XSTATE_NONE = 0;
    public static final int XSTATE_C = 1;
    public static final int XSTATE_X = 2;

    /** Charge location values. */
    public static final int CHARGE_ON_ATOMS = 1;
    public static final int CHARGE_ON_BRACKET = 2;

    protected Molecule parentMolecule;
    private final int type;
    private int subType;
    private SelectionMolecule sgraph = new SelectionMolecule();
    private Sgroup parentSgroup;
    private List<Sgroup> children = new ArrayList<>();
    private String subscript;
    private String superscript;
    private int chargeLocation;
    private ArrayList<MBracket> brackets = new ArrayList<>();
    private int connectivity;

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    /** A group of the given atoms with type name (SUP, MUL, SRU, DAT, ...) and subscript. */
    public Sgroup(String typeName, MolAtom[] atoms, Molecule parent, String subscript) {
        this(parent, typeOf(typeName));
        // add ignores atoms already present, so a repeated atom in the array is stored once.
        for (MolAtom a : atoms) {
            add(a);
        }
        this.subscript = subscript;
    }

    /**
     * The list order must match the ST_ constants, since the index is the type; an unknown or null
     * name gives ST_GENERIC.
     */
    private static int typeOf(String name) {
        List<String> n = Arrays.asList("SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD",
                                       "MIX", "FOR", "DAT", "ANY", "GEN", "COM", "MCE", "GRA");
        int i = n.indexOf(name);
        return i < 0 ? ST_GENERIC : i;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int t) {
        subType = t;
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    protected void setParentMolecule(Molecule m) {
        parentMolecule = m;
    }

    // ---------- atoms ----------

    public SelectionMolecule getSgroupGraph() {
        return sgraph;
    }

    public void setSgroupGraph(SelectionMolecule g) {
        sgraph = g;
    }

    public int getAtomCount() {
        return sgraph.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return sgraph.getAtom(i);
    }

    public MolAtom[] getAtomArray() {
        return sgraph.getAtomArray();
    }

    public int indexOf(MolAtom a) {
        return sgraph.indexOf(a);
    }

    public boolean hasAtom(MolAtom a) {
        return sgraph.contains(a);
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /** Adds an atom and the bonds between it and the atoms already in the group. */
    public void add(MolAtom a) {
        // A duplicate is ignored, so its bonds are never added twice.
        if (sgraph.contains(a)) {
            return;
        }
        sgraph.add(a);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            // A bond is added only when its other end is already in the group. Adding A and then B
            // adds bond A-B while B is added.
            if (sgraph.contains(b.getOtherAtom(a))) {
                sgraph.add(b);
            }
        }
    }

    public void removeAtom(MolAtom a) {
        sgraph.removeAtom(a);
    }

    public boolean containsAllAtomsOf(Sgroup sg) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (!hasAtom(sg.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether any atom of the group is in the selection. */
    public boolean isPartSelected(MoleculeGraph sel) {
        for (int i = 0; i < getAtomCount(); i++) {
            if (sel.contains(getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether all atoms of the group are in the selection. */
    public boolean isTotalSelected(MoleculeGraph sel) {
        // An empty group counts as not totally selected; without this check the loop would report
        // true.
        if (isEmpty()) {
            return false;
        }
        for (int i = 0; i < getAtomCount(); i++) {
            if (!sel.contains(getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /** Bonds with exactly one end in the group. */
    public MolBond[] findCrossingBonds() {
        List<MolBond> l = new ArrayList<>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // The contains check keeps each crossing bond in the result only once.
                if (!hasAtom(b.getOtherAtom(a)) && !l.contains(b)) {
                    l.add(b);
                }
            }
        }
        return l.toArray(new MolBond[0]);
    }

    public boolean isBracketCrossingBond(MolBond b) {
        // True when exactly one end of the bond is in the group.
        return hasAtom(b.getAtom1()) != hasAtom(b.getAtom2());
    }

    /** Sum of the atom charges. */
    public int getTotalCharge() {
        // Charges are summed as ints, so +1 and -1 give 0.
        int c = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            c += getAtom(i).getCharge();
        }
        return c;
    }

    /** A new molecule with copies of the group atoms and the bonds between them. */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        // Keyed by identity, so atoms that compare equal still get separate copies.
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom c = (MolAtom) getAtom(i).clone();
            map.put(getAtom(i), c);
            m.add(c);
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // Each internal bond is seen from both ends; taking it only from atom1 copies it
                // once. Bonds to outside atoms are skipped.
                if (b.getAtom1() == a && map.containsKey(b.getAtom2())) {
                    m.add(b.cloneBond(map.get(a), map.get(b.getAtom2())));
                }
            }
        }
        // Without a parent molecule the new molecule keeps its default dimension.
        if (parentMolecule != null) {
            m.setDim(parentMolecule.getDim());
        }
        return m;
    }

    // ---------- hierarchy ----------

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void addChildSgroup(Sgroup sg) {
        // Adding the same child again does nothing. The parent link is set only on the first add.
        if (!children.contains(sg)) {
            children.add(sg);
            sg.parentSgroup = this;
        }
    }

    public void removeChildSgroup(Sgroup sg) {
        if (children.remove(sg)) {
            sg.parentSgroup = null;
        }
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    public boolean isDescendantOf(Sgroup sg) {
        // Walks up the parent chain, so a group is not its own descendant; the chain must have no
        // cycle or this never ends.
        for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
            if (p == sg) {
                return true;
            }
        }
        return false;
    }

    // ---------- labels and brackets ----------

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    public String getSuperscript() {
        return superscript;
    }

    public void setSuperscript(String s) {
        superscript = s;
    }

    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int c) {
        chargeLocation = c;
    }

    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public boolean hasBrackets() {
        return !brackets.isEmpty();
    }

    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    public void removeObject(MBracket b) {
        brackets.remove(b);
    }

    public boolean isBracketVisible() {
        // Superatom, multicenter and data groups have no visible brackets.
        return type != ST_SUPERATOM && type != ST_MULTICENTER && type != ST_DATA;
    }

    public boolean isVisible() {
        return true;
    }

    /** Whether the group may be removed when its atoms are edited. */
    public boolean isRemovable() {
        return type != ST_COMPONENT && type != ST_MIXTURE && type != ST_FORMULATION;
    }

    /** Component groups with an order number (subtype) in a formulation or mixture. */
    public boolean isOrderedComponentSgroup() {
        // Subtype 0 or less means the component has no order number.
        return type == ST_COMPONENT && subType > 0;
    }

    // ---------- expansion ----------

    public int getXState() {
        // The base class always reports not expandable.
        return XSTATE_NONE;
    }

    /** Sets the expansion state: 1 contracts, 2 expands an expandable group. */
    public void setXState(int s) {
        // Groups that are not Expandable, and values other than XSTATE_C and XSTATE_X, are
        // ignored.
        if (this instanceof beldetia.struc.sgroup.Expandable) {
            beldetia.struc.sgroup.Expandable x = (beldetia.struc.sgroup.Expandable) this;
            if (s == XSTATE_C) {
                x.contract(0);
            } else if (s == XSTATE_X) {
                x.expand(0);
            }
        }
    }

    /**
     * Takes the atoms of the group and the bonds between them out of the parent molecule, keeping
     * their bond lists; used when contracting.
     */
    protected void hideAtoms() {
        // Needs a parent molecule. Internal bonds are removed before the atom, while crossing
        // bonds stay in the molecule.
        Molecule m = parentMolecule;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (hasAtom(b.getOtherAtom(a))) {
                    m.rawRemove(b);
                }
            }
            // The atom keeps its bond list, so showAtoms can restore the same bonds.
            m.rawRemove(a);
        }
    }

    /** Puts the atoms of the group and their internal bonds back into the parent molecule. */
    protected void showAtoms() {
        // Atoms go back before bonds, the reverse of hideAtoms. Each internal bond is added once,
        // from its atom1 end.
        Molecule m = parentMolecule;
        for (int i = 0; i < getAtomCount(); i++) {
            m.rawAdd(getAtom(i));
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b.getAtom1() == a && hasAtom(b.getAtom2())) {
                    m.rawAdd(b);
                }
            }
        }
    }

    /** Moves bond b from atom from to atom to (changing the bond end and both bond lists). */
    protected static void rebind(MolBond b, MolAtom from, MolAtom to) {
        // The bond leaves the old atom's list before its end changes. It joins the new atom's list
        // only if missing, so repeating the call adds no duplicate.
        from.removeBond(b);
        if (b.atom1 == from) {
            b.atom1 = to;
        } else {
            b.atom2 = to;
        }
        if (to.indexOf(b) < 0) {
            to.add(b);
        }
    }

    /** Adds a bond to an atom's bond list without changing the bond. */
    protected static void attach(MolAtom a, MolBond b) {
        a.addBondRaw(b);
    }

    /** Removes a bond from an atom's bond list without changing the bond. */
    protected static void detach(MolAtom a, MolBond b) {
        a.removeBond(b);
    }

    protected static void rawAddToParent(Molecule m, MolAtom a) {
        m.rawAdd(a);
    }

    protected static void rawRemoveFromParent(Molecule m, MolAtom a) {
        m.rawRemove(a);
    }

    protected static void rawAddToParent(Molecule m, MolBond b) {
        m.rawAdd(b);
    }

    protected static void rawRemoveFromParent(Molecule m, MolBond b) {
        m.rawRemove(b);
    }

    /** Removes all bonds from an atom's bond list. */
    protected static void detachAll(MolAtom a) {
        a.removeAllBonds();
    }

    // ---------- copy ----------

    /**
     * Copy of the group for a copy of the parent molecule. amap maps original atoms to their
     * copies; with null the copy refers to the same atoms.
     */
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        Sgroup g;
        try {
            // The shallow copy still shares sgraph, brackets and children with this group until
            // copyContents replaces them.
            g = (Sgroup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        // With a null molecule the copy keeps the same parent molecule.
        g.parentMolecule = c != null ? c : parentMolecule;
        g.copyContents(this, amap);
        return g;
    }

    /** Fills the atoms and attributes from sg, mapping atoms through amap. */
    protected void copyContents(Sgroup sg, Map<MolAtom, MolAtom> amap) {
        sgraph = new SelectionMolecule();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            // Atoms that have no entry in amap are dropped from the copy.
            MolAtom a = map(sg.getAtom(i), amap);
            if (a != null) {
                sgraph.add(a);
            }
        }
        for (int i = 0; i < sg.sgraph.getBondCount(); i++) {
            MolBond b = sg.sgraph.getBond(i);
            MolAtom a1 = map(b.getAtom1(), amap);
            // Without a map the same bond objects are reused. With one, the bond between the
            // copied atoms is looked up, and bonds whose copy does not exist are dropped.
            if (amap == null) {
                sgraph.add(b);
            } else if (a1 != null) {
                MolBond nb = a1.getBondTo(map(b.getAtom2(), amap));
                if (nb != null) {
                    sgraph.add(nb);
                }
            }
        }
        // Brackets are cloned, so editing them leaves the source group alone.
        brackets = new ArrayList<>();
        for (MBracket b : sg.brackets) {
            brackets.add((MBracket) b.clone());
        }
        // The copy starts outside any hierarchy; parent and child links must be set again by the
        // caller.
        parentSgroup = null;
        children = new ArrayList<>();
    }

    protected static MolAtom map(MolAtom a, Map<MolAtom, MolAtom> amap) {
        // A null map means identity: each atom maps to itself.
        if (amap == null || a == null) {
            return a;
        }
        MolAtom c = amap.get(a);
        return c;
    }

    @Override
    public Object clone() {
        // The clone keeps the same parent molecule and atoms.
        return cloneSgroup(null, null);
    }

    /**
     * Sorts groups: option 0 by type, 1 by atom count, 2 so that inner (child) groups come before
     * their parents.
     */
    public static void sort(Sgroup[] sgroups, int option) {
        Comparator<Sgroup> c;
        if (option == 0) {
            c = Comparator.comparingInt(Sgroup::getType);
        } else if (option == 1) {
            c = Comparator.comparingInt(Sgroup::getAtomCount);
        } else {
            // The key is minus the nesting depth, so depth 2 sorts before depth 1, and depth 1
            // before top-level groups.
            c = Comparator.comparingInt(sg -> {
                int d = 0;
                for (Sgroup p = sg.parentSgroup; p != null; p = p.parentSgroup) {
                    d++;
                }
                return -d;
            });
        }
        // Arrays.sort on objects is stable, so groups with equal keys keep their order.
        Arrays.sort(sgroups, c);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", " + getAtomCount() + " atoms"
               + (subscript != null ? ", " + subscript : "") + "]";
    }
}
