package beldetia.core.calculations;

import beldetia.struc.MolAtom;

/**
 * Node of the hierarchical digraph used for CIP ranking: an atom (or a duplicate or phantom
 * atom) with its weight (atomic number * 10000 + mass number), the stereo topology bits of the
 * atom (chirality 0x18, cis/trans 0x1c0), its current rank (order) and its branches.
 */
class DiGraphElement {
    private MolAtom atom;
    private int idx;
    private int weight;
    private int topology;
    private int order;
    private DiGraphElement parent;
    private DiGraphElement[] branches;

    /** Root element for atom a with index idx. */
    DiGraphElement(MolAtom a, int idx) {
        this(a, idx, 0, 0, null);
    }

    /** Element of a real atom. */
    DiGraphElement(MolAtom a, int idx, int chirality, int ez, DiGraphElement parent) {
        this.atom = a;
        this.idx = idx;
        this.weight = weightOf(a);
        // The masks keep the chirality and cis/trans fields apart and drop any other bits of the
        // inputs.
        this.topology = (chirality & 0x18) | (ez & 0x1c0);
        this.parent = parent;
    }

    /** Duplicate atom (ring closure) carrying the stereo bits. */
    DiGraphElement(MolAtom a, int idx, int chirality, int ez, boolean duplicate) {
        // The boolean only selects this overload. Duplicates get no parent.
        this(a, idx, chirality, ez, (DiGraphElement) null);
    }

    /** Duplicate atom for a multiple bond. */
    DiGraphElement(MolAtom a, int idx, boolean duplicate) {
        // Duplicates made for multiple bonds carry no stereo bits.
        this(a, idx, 0, 0, (DiGraphElement) null);
    }

    /** Leaf with a given weight (implicit hydrogen 10000, averaged aromatic neighbour). */
    DiGraphElement(int weight) {
        // No atom and index -1. topology, order and branches keep their defaults of 0 or null.
        this.idx = -1;
        this.weight = weight;
    }

    private static int weightOf(MolAtom a) {
        if (a == null) {
            return 0;
        }
        int z = a.getAtno();
        // Atomic numbers above 118 weigh as atomic number 0.
        if (z > 118) {
            z = 0;
        }
        // Mass is capped at 9999 so it never reaches the atomic number part. Carbon-13 gives 6 *
        // 10000 + 13 = 60013.
        return z * 10000 + Math.min(a.getMassno(), 9999);
    }

    int getIdx() {
        return idx;
    }

    void setIdx(int i) {
        idx = i;
    }

    int getWeight() {
        return weight;
    }

    int getTopology() {
        return topology;
    }

    int getOrder() {
        return order;
    }

    void setOrder(int o) {
        order = o;
    }

    MolAtom getAtom() {
        return atom;
    }

    DiGraphElement getParent() {
        return parent;
    }

    DiGraphElement[] getBranches() {
        return branches;
    }

    void setBranches(DiGraphElement[] b) {
        branches = b;
    }

    DiGraphElement getBranch(int i) {
        return branches[i];
    }

    /** The first-level branch of the given atom, or null. */
    DiGraphElement getBranch(MolAtom a) {
        if (branches != null) {
            for (DiGraphElement b : branches) {
                // A real atom (idx >= 0) is preferred over a duplicate or phantom of the same
                // atom.
                if (b != null && b.atom == a && b.idx >= 0) {
                    return b;
                }
            }
            for (DiGraphElement b : branches) {
                if (b != null && b.atom == a) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Turns the element into a phantom atom (weight 0, no index, no branches). */
    void setToPhantom() {
        idx = -1;
        weight = 0;
        topology = 0;
        branches = null;
    }
}
