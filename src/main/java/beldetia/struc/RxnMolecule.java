/*
 * Stores a reaction as three lists of component molecules, reactants, products and agents, plus an
 * extras molecule for atoms not yet placed in a component, and presents their union as its own
 * atom, bond and S-group lists by walking them in the fixed order given by order(). Index-based
 * accessors turn a reaction-wide index into a part-local one by subtracting each part's count in
 * that order. New atoms go to extras; bonds and S-groups go to the part that owns their first
 * atom. distribute and rebuildStructures assign fragments to a component type by projecting each
 * fragment's center onto the arrow. The arrow type is kept apart from the arrow so it survives
 * arrow replacement, and msLogic maps arrows to step reactions for multistep reactions.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RxnMoleculeGearch;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reaction: reactant, product and agent molecules (components) and a reaction arrow. The atoms
 * and bonds of the reaction are those of its components in the order reactants, products,
 * agents, then atoms not yet assigned to a component.
 * A component id is type << 32 | index.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    /**
     * These three values are the indices into the components array and the high half of a
     * component id, so every loop over types uses t < 3.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    /**
     * Indexed by REACTANTS, PRODUCTS and AGENTS; Java cannot create a generic array directly,
     * hence the raw List[] and the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {new ArrayList<>(), new ArrayList<>(),
                                                            new ArrayList<>()};
    /**
     * May be null; getReactionArrow() then returns null and determineType puts every point into
     * the reactants.
     */
    private MRArrow arrow;
    /**
     * Kept even when there is no arrow, so setReactionArrow can stamp it onto whatever arrow is
     * set later.
     */
    private int arrowType = MRArrow.DEFAULT;
    /**
     * Null or empty means a single-step reaction; the keys feed getReactionArrowList and the
     * values feed getReactionSteps.
     */
    private Map<MRArrow, RxnMolecule> msLogic;
    /** Atoms and bonds not assigned to a component yet. */
    private Molecule extras = new Molecule();

    public RxnMolecule() {
        // Gives extras the same parent link that addComponent gives each component.
        extras.parentGraph = this;
    }

    /** The reaction of a molecule: itself, or the root of an R-group molecule; null otherwise. */
    public static RxnMolecule getReaction(MoleculeGraph m) {
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        }
        // An R-group molecule counts only when its root is itself a reaction; any other graph
        // yields null.
        if (m instanceof RgMolecule && ((RgMolecule) m).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) m).getRoot();
        }
        return null;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    // ---------- components ----------

    public int getComponentCount(int type) {
        // type must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    public void addComponent(Molecule m, int type) {
        // The parent link is set before the molecule joins the list, and changed() follows so
        // listeners see the new atom set.
        m.parentGraph = this;
        components[type].add(m);
        changed();
    }

    public Molecule removeComponent(int type, int i) {
        Molecule m = components[type].remove(i);
        // The link is cleared only if it still points here, so a molecule already re-parented
        // elsewhere keeps its new parent.
        if (m.parentGraph == this) {
            m.parentGraph = null;
        }
        changed();
        return m;
    }

    public void removeEmptyComponents() {
        for (List<Molecule> l : components) {
            // Removing empty components shifts the later indices in each list, so component ids
            // taken earlier may then point to a different molecule.
            l.removeIf(Molecule::isEmpty);
        }
        changed();
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    public Molecule[] getReactants() {
        // toArray gives a new array, so changing it does not change the component list.
        return components[REACTANTS].toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components[PRODUCTS].toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components[AGENTS].toArray(new Molecule[0]);
    }

    /** All component molecules. */
    public List<Molecule> getAllFragments() {
        List<Molecule> l = new ArrayList<>();
        // Same order as the atom and bond numbering, except that extras is left out.
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < getComponentCount(t); i++) {
                l.add(getComponent(t, i));
            }
        }
        return l;
    }

    public long getComponentID(Molecule m) {
        for (int t = 0; t < 3; t++) {
            int i = components[t].indexOf(m);
            if (i >= 0) {
                // Example: the second product gives (1L << 32) | 1 = 4294967297. A real id is
                // never negative, so -1 safely means "not a component".
                return ((long) t << 32) | i;
            }
        }
        return -1;
    }

    public long getComponentID(MolAtom a) {
        // Atoms whose parent is extras or any non-Molecule graph give -1, since extras is in no
        // component list.
        MoleculeGraph p = a.getParent();
        return p instanceof Molecule ? getComponentID((Molecule) p) : -1;
    }

    public long getComponentID(MolBond b) {
        // Only the first atom decides, so a bond joining two components reports the component of
        // getAtom1().
        return getComponentID(b.getAtom1());
    }

    public static int getComponentType(long id) {
        // The shift is arithmetic, so the id -1 gives type -1.
        return (int) (id >> 32);
    }

    public static int getComponentIndex(long id) {
        // Keeps the low 32 bits; -1 gives index -1.
        return (int) id;
    }

    public Molecule getComponent(long id) {
        if (id < 0) {
            return null;
        }
        int t = getComponentType(id), i = getComponentIndex(id);
        // A type of 3 or more, or an index past the end of its list, yields null instead of
        // throwing.
        return t < 3 && i < components[t].size() ? components[t].get(i) : null;
    }

    public Molecule getComponent(Long id) {
        return id == null ? null : getComponent(id.longValue());
    }

    /** Type of the component containing the graph's first atom, -1 if none. */
    public int getType(MoleculeGraph g) {
        // The graph itself is tried as a component first; otherwise its first atom decides, so a
        // selection of product atoms gives PRODUCTS (1).
        if (g instanceof Molecule) {
            long id = getComponentID((Molecule) g);
            if (id >= 0) {
                return getComponentType(id);
            }
        }
        if (g.getAtomCount() == 0) {
            return -1;
        }
        long id = getComponentID(g.getAtom(0));
        return id < 0 ? -1 : getComponentType(id);
    }

    /** Center of a component. */
    public DPoint3 getCenter(int type, int i) {
        return getComponent(type, i).calcCenter();
    }

    /** Splits each component into its fragments. */
    public void splitAllDisconnectedComponents() {
        for (int t = 0; t < 3; t++) {
            // Runs downward because splitting appends new components after the current end of the
            // same list. The appended ones are never revisited, and lower indices stay valid
            // because the split component keeps its slot.
            for (int i = components[t].size() - 1; i >= 0; i--) {
                splitDisconnectedComponent(((long) t << 32) | i);
            }
        }
    }

    /** Splits a component into its fragments (the component keeps the first one). */
    public void splitDisconnectedComponent(long id) {
        Molecule m = getComponent(id);
        if (m == null || m.getFragCount() < 2) {
            return;
        }
        int t = getComponentType(id);
        Molecule[] frags = m.convertToFrags();
        // Fusing the first fragment back into m keeps m's object and index, so the component id
        // passed in still names it.
        m.fuse(frags[0], false);
        for (int k = 1; k < frags.length; k++) {
            addComponent(frags[k], t);
        }
    }

    /** Puts the fragments touched by the selection into one component of the given type. */
    public void mergeComponentParts(MoleculeGraph sel, int type, boolean removeEmpty) {
        Molecule target = new Molecule();
        // Iterates over a copy because hit components are removed from the lists inside the loop.
        // Extras is not part of getAllFragments and is never merged.
        for (Molecule m : new ArrayList<>(getAllFragments())) {
            boolean hit = false;
            // A component counts as hit as soon as any selected atom is in it; !hit ends the scan
            // early.
            for (int i = 0; i < sel.getAtomCount() && !hit; i++) {
                hit = m.contains(sel.getAtom(i));
            }
            if (hit) {
                for (int t = 0; t < 3; t++) {
                    // Each list is tried because the component's type is not known here; remove
                    // drops only the first occurrence.
                    components[t].remove(m);
                }
                target.fuse(m, false);
            }
        }
        if (!target.isEmpty()) {
            target.setDim(getDim());
            // The merged component is appended at the end of the target type's list, so it gets a
            // new id.
            addComponent(target, type);
        }
        if (removeEmpty) {
            removeEmptyComponents();
        }
        changed();
    }

    /** Moves the selected atoms into a new component of the given type. */
    public void splitComponentParts(MoleculeGraph sel, int type) {
        Molecule target = new Molecule();
        target.setDim(getDim());
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            MoleculeGraph p = a.getParent();
            // Atoms already moved into target are skipped. Any other part, extras included, can
            // give up atoms.
            if (p instanceof Molecule && p != target) {
                Molecule pm = (Molecule) p;
                // Bonds to unselected atoms are cut first, so the bond list captured next holds
                // only bonds inside the selection. The loop runs from the end so that no bond is
                // skipped if removal shortens the atom's bond list.
                for (int j = a.getBondCount() - 1; j >= 0; j--) {
                    MolBond b = a.getBond(j);
                    if (!sel.contains(b.getOtherAtom(a))) {
                        pm.removeBond(b);
                    }
                }
                MolBond[] bonds = new MolBond[a.getBondCount()];
                for (int j = 0; j < bonds.length; j++) {
                    bonds[j] = a.getBond(j);
                }
                // rawRemove/rawAdd move the atom and its remaining bonds without the clean-up a
                // normal remove would do, which could drop those bonds.
                pm.rawRemove(a);
                for (MolBond b : bonds) {
                    pm.rawRemove(b);
                }
                target.rawAdd(a);
                for (MolBond b : bonds) {
                    target.rawAdd(b);
                }
            }
        }
        if (!target.isEmpty()) {
            addComponent(target, type);
        }
        // Cleans up components left empty after their atoms moved out.
        removeEmptyComponents();
    }

    /** All atoms and bonds in a single molecule (the components are emptied). */
    public Molecule simplifyToMolecule() {
        Molecule m = new Molecule();
        m.setDim(getDim());
        m.setName(getName());
        for (Molecule c : getAllFragments()) {
            // Components are fused in type order and extras last, matching the reaction's atom
            // numbering. The component lists are then cleared, but the arrow stays.
            m.fuse(c, false);
        }
        m.fuse(extras, false);
        for (List<Molecule> l : components) {
            l.clear();
        }
        changed();
        return m;
    }

    /** Steps of a multistep reaction; a single step reaction is its own only step. */
    public ArrayList<RxnMolecule> getReactionSteps() {
        ArrayList<RxnMolecule> l = new ArrayList<>();
        // Steps come in the map's own iteration order.
        if (msLogic != null && !msLogic.isEmpty()) {
            l.addAll(msLogic.values());
        } else {
            l.add(this);
        }
        return l;
    }

    public boolean isSingleStepReaction() {
        // A map with one entry still counts as single-step, although getReactionSteps then returns
        // that entry's reaction rather than this.
        return msLogic == null || msLogic.size() <= 1;
    }

    public Map<MRArrow, RxnMolecule> getMSLogic() {
        return msLogic;
    }

    public void setMSLogic(Map<MRArrow, RxnMolecule> m) {
        msLogic = m;
    }

    // ---------- arrow ----------

    /** The arrow; created at the default place if create is true and there is none. */
    public MRArrow getReactionArrow(boolean create) {
        if (arrow == null && create) {
            // Lazily places the arrow from the current reactant and product positions.
            setReactionArrow0();
        }
        return arrow;
    }

    /** The arrow's tail and head points, or null. */
    public DPoint3[] getReactionArrow() {
        // Only the first and last points are used, so a bent arrow reduces to its tail and head.
        if (arrow == null || arrow.getPointCount() < 2) {
            return null;
        }
        return new DPoint3[] {arrow.getPoint(0).getLocation(),
                              arrow.getPoint(arrow.getPointCount() - 1).getLocation()};
    }

    @Override
    public List<MObject> getAllObjects() {
        List<MObject> l = super.getAllObjects();
        if (arrow != null) {
            l.add(arrow);
        }
        return l;
    }

    public MRArrow getItsArrow() {
        return arrow;
    }

    public List<MRArrow> getReactionArrowList() {
        List<MRArrow> l = new ArrayList<>();
        if (msLogic != null && !msLogic.isEmpty()) {
            l.addAll(msLogic.keySet());
        } else if (arrow != null) {
            l.add(arrow);
        }
        return l;
    }

    /** The arrow as a document property value. */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer c = new MPropertyContainer();
        DPoint3[] p = getReactionArrow();
        if (p != null) {
            // Six doubles: tail x, y, z, then head x, y, z. With no arrow the container stays
            // empty.
            c.set("arrow", new beldetia.struc.prop.MDoubleArrayProp(
                new double[] {p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z}));
        }
        return c;
    }

    public void setReactionArrow(MRArrow a) {
        arrow = a;
        if (a != null) {
            // The arrow's own type is overwritten by arrowType, so a type must be set through
            // setReactionArrowType to last.
            a.setType(arrowType);
        }
    }

    public void setReactionArrow(DPoint3[] p) {
        if (p == null) {
            arrow = null;
            return;
        }
        // Only p[0] and p[1] are read; an array with fewer than two points throws.
        arrow = new MRArrow(new MPoint(p[0]), new MPoint(p[1]));
        arrow.setType(arrowType);
    }

    /** Places the arrow between the reactants and the products. */
    public void setReactionArrow() {
        setReactionArrow0();
    }

    public void setReactionArrow0() {
        // The MAX_VALUE extremes mark "no reactant atom" and "no product atom". Agents and extras
        // play no part in the placement.
        double rmax = -Double.MAX_VALUE, pmin = Double.MAX_VALUE, y = 0;
        int n = 0;
        for (Molecule m : components[REACTANTS]) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                rmax = Math.max(rmax, m.getAtom(i).getX());
                y += m.getAtom(i).getY();
                n++;
            }
        }
        for (Molecule m : components[PRODUCTS]) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                pmin = Math.min(pmin, m.getAtom(i).getX());
                y += m.getAtom(i).getY();
                n++;
            }
        }
        y = n > 0 ? y / n : 0;
        // Without reactants the tail goes 4 units before the products, or to 0 when there are no
        // products either. With no atoms at all this gives rmax 0 and pmin 4, so the arrow runs
        // from (1, 0) to (3, 0).
        if (rmax == -Double.MAX_VALUE) {
            rmax = pmin == Double.MAX_VALUE ? 0 : pmin - 4;
        }
        // Example: reactants reaching x = 2 and products starting at x = 8 leave a gap of 6, so
        // the arrow runs from x = 3 to x = 7. A gap below 3, such as 2 to 4, moves pmin to 6,
        // giving x = 3 to x = 5.
        if (pmin == Double.MAX_VALUE || pmin - rmax < 3) {
            pmin = rmax + 4;
        }
        setReactionArrow(new DPoint3[] {new DPoint3(rmax + 1, y, 0), new DPoint3(pmin - 1, y, 0)});
    }

    public void recalcReactionArrow() {
        setReactionArrow0();
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
        if (arrow != null) {
            arrow.setType(t);
        }
    }

    /** Sets the type by its name. */
    public void setReactionArrowType(String s) {
        // Type codes 0 to 7 are tried against their names, ignoring case. An unknown name leaves
        // the type unchanged.
        for (int t = 0; t < 8; t++) {
            String n = MRArrow.getTypeName(t);
            if (n != null && n.equalsIgnoreCase(s)) {
                setReactionArrowType(t);
                return;
            }
        }
    }

    /**
     * Component type of a point relative to the arrow: before its tail reactant (0), after its
     * head product (1), between them agent (2).
     */
    public static int determineType(double x, double y, double z, DPoint3[] a) {
        if (a == null) {
            return REACTANTS;
        }
        // t is the point's projection onto the arrow, 0 at the tail and 1 at the head. Example:
        // for an arrow from (0,0,0) to (4,0,0), (6,3,0) gives t = 24/16 = 1.5, a product, while
        // (2,5,0) gives t = 0.5, an agent.
        double dx = a[1].x - a[0].x, dy = a[1].y - a[0].y, dz = a[1].z - a[0].z;
        double l2 = dx * dx + dy * dy + dz * dz;
        // A zero-length arrow has no direction, so only x against the tail decides, and agents
        // cannot occur.
        if (l2 == 0) {
            return x < a[0].x ? REACTANTS : PRODUCTS;
        }
        double t = ((x - a[0].x) * dx + (y - a[0].y) * dy + (z - a[0].z) * dz) / l2;
        // Points exactly at the tail or head (t = 0 or 1) count as agents.
        return t < 0 ? REACTANTS : t > 1 ? PRODUCTS : AGENTS;
    }

    public int determineType(double x, double y, double z) {
        return determineType(x, y, z, getReactionArrow());
    }

    /** Builds a reaction from the fragments of m placed around the arrow. */
    public static RxnMolecule createReaction(MoleculeGraph m, DPoint3[] arrowPoints) {
        return createReaction(m, arrowPoints, MRArrow.DEFAULT);
    }

    public static RxnMolecule createReaction(MoleculeGraph m, DPoint3[] arrowPoints, int type) {
        RxnMolecule r = new RxnMolecule();
        r.setDim(m.getDim());
        // The type is set before the arrow so the new arrow is created with it.
        r.setReactionArrowType(type);
        r.setReactionArrow(arrowPoints);
        Molecule src;
        if (m instanceof Molecule) {
            src = (Molecule) m;
            r.setName(src.getName());
        } else {
            src = new Molecule();
            src.fuse(m, true);
        }
        r.distribute(src);
        return r;
    }

    /** Re-sorts all atoms into components by their place relative to the arrow. */
    public void rebuildStructures() {
        rebuildStructures(getReactionArrow(), arrowType);
    }

    public void rebuildStructures(DPoint3[] arrowPoints, int type) {
        // Every atom, those in extras included, is collected into one molecule and the lists are
        // cleared. distribute then re-sorts the fragments, so all component ids change.
        Molecule all = new Molecule();
        all.setDim(getDim());
        for (Molecule c : getAllFragments()) {
            all.fuse(c, false);
        }
        all.fuse(extras, false);
        for (List<Molecule> l : components) {
            l.clear();
        }
        setReactionArrowType(type);
        setReactionArrow(arrowPoints);
        distribute(all);
    }

    private void distribute(Molecule src) {
        // The arrow is read once before the loop; with a null arrow every fragment becomes a
        // reactant.
        DPoint3[] a = getReactionArrow();
        Molecule[] frags = src.convertToFrags();
        for (Molecule f : frags) {
            DPoint3 c = f.calcCenter();
            f.setDim(src.getDim());
            addComponent(f, determineType(c.x, c.y, c.z, a));
        }
    }

    // ---------- storage: the union of the components ----------

    private List<Molecule> order() {
        List<Molecule> l = getAllFragments();
        // Extras comes last, so its atoms and bonds are numbered after those of all components.
        l.add(extras);
        return l;
    }

    @Override
    public int getAtomCount() {
        int n = 0;
        for (Molecule m : order()) {
            n += m.getAtomCount();
        }
        return n;
    }

    @Override
    public MolAtom getAtom(int i) {
        // Example: a 3-atom reactant followed by a 2-atom product; index 4 passes the reactant (4
        // - 3 = 1) and returns the product's atom 1. Each call rebuilds order(), so the cost grows
        // with the number of parts.
        for (Molecule m : order()) {
            int n = m.getAtomCount();
            if (i < n) {
                return m.getAtom(i);
            }
            i -= n;
        }
        throw new IndexOutOfBoundsException("atom index");
    }

    @Override
    public int getBondCount() {
        int n = 0;
        for (Molecule m : order()) {
            n += m.getBondCount();
        }
        return n;
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule m : order()) {
            int n = m.getBondCount();
            if (i < n) {
                return m.getBond(i);
            }
            i -= n;
        }
        throw new IndexOutOfBoundsException("bond index");
    }

    @Override
    public int indexOf(MolAtom a) {
        // off adds up the atom counts of the parts before the one that holds the atom, which
        // inverts getAtom.
        int off = 0;
        for (Molecule m : order()) {
            int i = m.indexOf(a);
            if (i >= 0) {
                return off + i;
            }
            off += m.getAtomCount();
        }
        return -1;
    }

    @Override
    public int indexOf(MolBond b) {
        int off = 0;
        for (Molecule m : order()) {
            int i = m.indexOf(b);
            if (i >= 0) {
                return off + i;
            }
            off += m.getBondCount();
        }
        return -1;
    }

    @Override
    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    @Override
    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    @Override
    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    private Molecule ownerOf(MolAtom a) {
        // Returns the first part in order() that holds the atom, or null when none does.
        for (Molecule m : order()) {
            if (m.contains(a)) {
                return m;
            }
        }
        return null;
    }

    /** A bond goes to the component of its first atom. */
    @Override
    public void add(MolBond b) {
        // A bond whose first atom is in no part goes to extras.
        Molecule m = ownerOf(b.getAtom1());
        (m != null ? m : extras).add(b);
    }

    @Override
    public void removeAtom(int i, int flags) {
        MolAtom a = getAtom(i);
        // ownerOf cannot be null here, because getAtom has just found the atom in one of the
        // parts.
        ownerOf(a).removeAtom(a, flags);
    }

    @Override
    public void removeAtom(MolAtom a, int flags) {
        Molecule m = ownerOf(a);
        if (m != null) {
            m.removeAtom(a, flags);
        }
    }

    @Override
    protected void removeBond(int i, int flags) {
        removeBond(getBond(i), flags);
    }

    @Override
    protected void removeBond(MolBond b, int flags) {
        // Only the first part that holds the bond is changed, through the part's single-argument
        // removeBond.
        for (Molecule m : order()) {
            if (m.contains(b)) {
                m.removeBond(b);
                return;
            }
        }
    }

    @Override
    public void setAtom(int i, MolAtom a) {
        MolAtom old = getAtom(i);
        Molecule m = ownerOf(old);
        // The reaction-wide index is mapped to the owner's local index before the replacement.
        m.setAtom(m.indexOf(old), a);
    }

    @Override
    public void setBond(int i, MolBond b) {
        MolBond old = getBond(i);
        for (Molecule m : order()) {
            int k = m.indexOf(old);
            if (k >= 0) {
                m.setBond(k, b);
                return;
            }
        }
    }

    @Override
    public void removeAll() {
        // Only the lists are cleared; the component molecules themselves are left as they were.
        // Extras is emptied and the arrow is kept.
        for (List<Molecule> l : components) {
            l.clear();
        }
        extras.removeAll();
        super.removeAll();
    }

    @Override
    public void add(MolAtom a) {
        // New atoms always start in extras; rebuildStructures later moves them into a component by
        // position.
        extras.add(a);
    }

    @Override
    public int[][] getCtab() {
        return defaultCtab();
    }

    @Override
    public BondTable getBondTable() {
        return defaultBondTable();
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RxnMoleculeGearch(this);
    }

    @Override
    public void transform(CTransform3D t, boolean incg) {
        // Atoms of each part, the arrow and the location, if any, are all moved by the same
        // transform.
        for (Molecule m : order()) {
            m.transform(t, incg);
        }
        if (arrow != null) {
            arrow.transform(t);
        }
        if (getLocation() != null) {
            t.transform(getLocation());
        }
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        // The new dimension is passed on to each molecule in the three component lists.
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.setDim(d);
            }
        }
    }

    // ---------- S-groups: those of the components ----------

    private List<Sgroup> allSgroups() {
        // This reaction's own S-groups come first, then those of each part in order(). The list is
        // rebuilt on every call, so an S-group index is a position in this joined list.
        List<Sgroup> l = new ArrayList<>(java.util.Arrays.asList(super.getSgroupArray()));
        for (Molecule m : order()) {
            for (int i = 0; i < m.getSgroupCount(); i++) {
                l.add(m.getSgroup(i));
            }
        }
        return l;
    }

    @Override
    public int getSgroupCount() {
        return allSgroups().size();
    }

    @Override
    public Sgroup getSgroup(int i) {
        return allSgroups().get(i);
    }

    @Override
    public Sgroup[] getSgroupArray() {
        return allSgroups().toArray(new Sgroup[0]);
    }

    @Override
    public int indexOf(Sgroup sg) {
        return allSgroups().indexOf(sg);
    }

    /** A group goes to the component of its first atom. */
    @Override
    public void addSgroup(Sgroup sg, boolean addAtoms) {
        // A group with no atoms, or whose first atom is in no part, goes to extras.
        Molecule m = sg.getAtomCount() > 0 ? ownerOf(sg.getAtom(0)) : null;
        (m != null ? m : extras).addSgroup(sg, addAtoms);
    }

    @Override
    public void removeSgroup(Sgroup sg) {
        // Every part is asked, since the part that holds the group is not looked up.
        for (Molecule m : order()) {
            m.removeSgroup(sg);
        }
    }

    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        Molecule m = ownerOf(a);
        (m != null ? m : extras).setSgroupParent(a, sg, add);
    }

    @Override
    public Sgroup findSgroupContaining(MolAtom a) {
        Molecule m = ownerOf(a);
        return m == null ? null : m.findSgroupContaining(a);
    }

    @Override
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Molecule m = ownerOf(a);
        return m == null ? null : m.findSmallestSgroupContaining(a);
    }

    @Override
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        Molecule m = ownerOf(a);
        return m == null ? new Sgroup[0] : m.findAllSgroupContaining(a);
    }

    @Override
    public beldetia.struc.sgroup.MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        Molecule m = ownerOf(a);
        return m == null ? null : m.findContainingMulticenterSgroup(a);
    }

    @Override
    public boolean expandSgroups(int opts) {
        boolean c = false;
        for (Molecule m : order()) {
            // |= does not short-circuit, so every part is expanded, and the result is true if any
            // part changed.
            c |= m.expandSgroups(opts);
        }
        return c;
    }

    @Override
    public boolean contractSgroups(int opts) {
        boolean c = false;
        for (Molecule m : order()) {
            c |= m.contractSgroups(opts);
        }
        return c;
    }

    @Override
    public boolean isGUIContracted() {
        // True only when every part, extras included, is contracted; with no components, extras
        // alone decides.
        for (Molecule m : order()) {
            if (!m.isGUIContracted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setGUIContracted(boolean b, int opts) {
        for (Molecule m : order()) {
            m.setGUIContracted(b, opts);
        }
    }

    @Override
    public void clearForImport(String fmt) {
        // The component lists, the arrow and the step map are reset; extras and arrowType are
        // kept.
        super.clearForImport(fmt);
        for (List<Molecule> l : components) {
            l.clear();
        }
        arrow = null;
        msLogic = null;
    }

    // ---------- union and copy ----------

    @Override
    public MoleculeGraph getGraphUnion() {
        // The union gathers atoms and bonds from every part, extras included, in numbering order.
        SelectionMolecule u = new SelectionMolecule();
        for (Molecule m : order()) {
            m.addAtomsAndBondsTo(u);
        }
        return u;
    }

    @Override
    public void clonecopy(MoleculeGraph hostmol) {
        // A plain host receives one molecule made by fusing clones of all parts, so the component
        // split is lost.
        if (!(hostmol instanceof RxnMolecule)) {
            Molecule all = new Molecule();
            for (Molecule m : order()) {
                all.fuse(m.cloneMolecule(), false);
            }
            all.clonecopy(hostmol);
            return;
        }
        RxnMolecule c = (RxnMolecule) hostmol;
        // The host is emptied first so its old components do not remain, then extras is cloned and
        // given the host as parent.
        c.removeAll();
        c.setName(getName());
        c.setComment(getComment());
        c.setInputFormat(getInputFormat());
        c.setAbsStereo(isAbsStereo());
        c.extras = extras.cloneMolecule();
        c.extras.parentGraph = c;
        Map<Molecule, Molecule> map = new IdentityHashMap<>();
        for (int t = 0; t < 3; t++) {
            for (Molecule m : components[t]) {
                Molecule cm = m.cloneMolecule();
                map.put(m, cm);
                c.addComponent(cm, t);
            }
        }
        // Set after the components are added, so the cloned components also get the dimension.
        c.setDim(getDim());
        c.arrowType = arrowType;
        if (arrow != null) {
            c.arrow = (MRArrow) arrow.clone();
        }
        if (msLogic != null) {
            // The copied map keeps the same arrow keys and step reactions as this reaction, not
            // the cloned arrow.
            c.msLogic = new HashMap<>(msLogic);
        }
    }

    @Override
    public Molecule newInstance() {
        return new RxnMolecule();
    }
}
