/*
 * Finds the rings of a molecule graph as a minimum cycle basis over bond sets, or with complete
 * set as all relevant cycles. startRingSearch, called after setGraph, copies the neighbour lists
 * and computes the ring count as bonds minus atoms plus components. It drops bridges and collects
 * candidate cycles keyed by their bond bit sets: first the shortest cycle through each ring bond,
 * then Horton's tree-path cycles from every root when those fall short or complete is set. select
 * keeps independent cycles smallest first by XOR elimination on the bit sets, and the results feed
 * the getters.
 */
package beldetia.core.calculations;

import beldetia.struc.Smolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Smallest set of smallest rings (a minimum cycle basis) from Horton's candidate cycles, or with
 * the "complete" option all relevant cycles (the union of all minimum cycle bases).
 */
public class SSSR {
    /**
     * Set by setGraph; startRingSearch and both bond set getters read it, so setGraph must come
     * first.
     */
    private Smolecule mol;
    /**
     * Atom index arrays of the found rings in ring order; replaced on each search and left empty
     * when the graph has no rings.
     */
    private int[][] rings = new int[0][];
    /**
     * Parallel to rings: entry k of a ring is the bond from its atom k to atom k+1, and the last
     * entry closes back to the first atom.
     */
    private int[][] ringBonds = new int[0][];

    public void setGraph(Smolecule m) {
        mol = m;
    }

    /**
     * A candidate cycle: atoms in ring order, the matching bonds, and the bond index set, which
     * serves both as the deduplication key and as a vector over GF(2) for the independence test.
     */
    private static final class Cycle {
        final int[] atoms;
        final int[] bonds;
        final BitSet set;

        Cycle(int[] atoms, int[] bonds, BitSet set) {
            this.atoms = atoms;
            this.bonds = bonds;
            this.set = set;
        }
    }

    /** Finds the rings; complete=true gives all relevant cycles instead of one basis. */
    public void startRingSearch(boolean complete) {
        // Neighbour lists are copied into plain arrays so that ringGraph can build a bridge-free
        // copy without changing the molecule.
        int n = mol.getAtomCount();
        int[][] nb = new int[n][];
        for (int i = 0; i < n; i++) {
            nb[i] = new int[mol.getNeighborCount(i)];
            for (int k = 0; k < nb[i].length; k++) {
                nb[i][k] = mol.getNeighbor(i, k);
            }
        }
        // Cyclomatic number: for naphthalene, 11 bonds minus 10 atoms plus 1 component gives 2; a
        // tree gives 0 and returns with empty results.
        int nrings = mol.getBondCount() - n + components(nb);
        // Reset before the early return so a previous search's rings don't survive on an acyclic
        // graph.
        rings = new int[0][];
        ringBonds = new int[0][];
        if (nrings <= 0) {
            return;
        }
        // only ring bonds (those that are not bridges) can be in cycles
        nb = ringGraph(nb);
        // Keyed by bond set so a ring found from several of its bonds is stored once; insertion
        // order decides ties among equal sizes after the stable sort in select.
        Map<BitSet, Cycle> cand = new LinkedHashMap<>();
        // the shortest cycle through each ring bond usually gives a basis
        for (int u = 0; u < n; u++) {
            for (int v : nb[u]) {
                // Each bond appears in both neighbour lists; u < v handles it once.
                if (u < v) {
                    Cycle c = shortestCycle(nb, u, v);
                    if (c != null) {
                        cand.putIfAbsent(c.set, c);
                    }
                }
            }
        }
        // First try with the cheap candidates; if they don't give nrings independent cycles,
        // Horton's candidates join the same map and selection reruns from scratch.
        List<Cycle> chosen = select(new ArrayList<>(cand.values()), nrings, false);
        if (complete || chosen.size() < nrings) {
            addHortonCandidates(nb, cand);
            chosen = select(new ArrayList<>(cand.values()), nrings, complete);
        }
        rings = new int[chosen.size()][];
        ringBonds = new int[chosen.size()][];
        for (int k = 0; k < chosen.size(); k++) {
            rings[k] = chosen.get(k).atoms;
            ringBonds[k] = chosen.get(k).bonds;
        }
    }

    /** Greedy selection of independent cycles by size (all relevant ones if complete). */
    private static List<Cycle> select(List<Cycle> list, int nrings, boolean complete) {
        // List.sort is stable, so cycles of equal size keep the map's insertion order.
        list.sort(Comparator.comparingInt(c -> c.atoms.length));
        // Row-reduced bond sets keyed by pivot; grows with each accepted cycle.
        Map<Integer, BitSet> basis = new java.util.HashMap<>();
        List<Cycle> chosen = new ArrayList<>();
        int i = 0;
        while (i < list.size() && (complete || chosen.size() < nrings)) {
            int size = list.get(i).atoms.length;
            int j = i;
            while (j < list.size() && list.get(j).atoms.length == size) {
                j++;
            }
            // Span of all strictly smaller cycles, taken before this size group. In complete mode
            // each cycle of the group is tested against it alone, so three equal-size cycles, each
            // the sum of the other two and of nothing smaller, all pass, while basis mode keeps
            // two.
            Map<Integer, BitSet> smaller = new java.util.HashMap<>(basis);
            for (int k = i; k < j && (complete || chosen.size() < nrings); k++) {
                Cycle c = list.get(k);
                if (complete) {
                    if (independent(smaller, c.set)) {
                        chosen.add(c);
                        addToBasis(basis, c.set);
                    }
                } else if (independent(basis, c.set)) {
                    addToBasis(basis, c.set);
                    chosen.add(c);
                }
            }
            i = j;
        }
        return chosen;
    }

    /** Neighbour lists without the bridges (chain bonds). */
    private static int[][] ringGraph(int[][] nb) {
        int n = nb.length;
        // disc is DFS discovery time, -1 while unvisited; low is the smallest discovery time
        // reachable from a node's subtree through one non-tree edge.
        int[] disc = new int[n];
        int[] low = new int[n];
        java.util.Arrays.fill(disc, -1);
        java.util.Set<Long> bridges = new java.util.HashSet<>();
        int[] time = {0};
        for (int r = 0; r < n; r++) {
            if (disc[r] >= 0) {
                continue;
            }
            // iterative DFS: stack of (node, parent, next neighbour position)
            java.util.ArrayDeque<int[]> st = new java.util.ArrayDeque<>();
            // Frame: node, parent (set to -2 once its edge is skipped), and position of the next
            // neighbour to scan.
            st.push(new int[] {r, -1, 0});
            disc[r] = low[r] = time[0]++;
            while (!st.isEmpty()) {
                int[] f = st.peek();
                int u = f[0];
                if (f[2] < nb[u].length) {
                    int v = nb[u][f[2]++];
                    if (v == f[1]) {
                        // Only the first entry for the parent is skipped, so the tree edge itself
                        // can't lower low[u] to the parent's time.
                        f[1] = -2; // skip the parent edge once
                        continue;
                    }
                    if (disc[v] < 0) {
                        disc[v] = low[v] = time[0]++;
                        st.push(new int[] {v, u, 0});
                    } else {
                        // A visited neighbour other than the parent; its discovery time can lower
                        // low[u].
                        low[u] = Math.min(low[u], disc[v]);
                    }
                } else {
                    st.pop();
                    int[] p = st.peek();
                    if (p != null) {
                        int pu = p[0];
                        // The finished child passes its low up to its parent before the bridge
                        // test.
                        low[pu] = Math.min(low[pu], low[u]);
                        // No edge from u's subtree reaches pu or above: in a chain 0-1-2 from 0,
                        // low[2] is 2, which exceeds disc[1] of 1, so 1-2 is a bridge.
                        if (low[u] > disc[pu]) {
                            // Indexes are nonnegative ints, so min in the high 32 bits and max in
                            // the low 32 give one key per unordered pair.
                            bridges.add(((long) Math.min(u, pu) << 32) | Math.max(u, pu));
                        }
                    }
                }
            }
        }
        int[][] r = new int[n][];
        for (int u = 0; u < n; u++) {
            int c = 0;
            int[] t = new int[nb[u].length];
            for (int v : nb[u]) {
                if (!bridges.contains(((long) Math.min(u, v) << 32) | Math.max(u, v))) {
                    t[c++] = v;
                }
            }
            // Trimmed to the kept neighbours; an atom with only bridges gets an empty list.
            r[u] = java.util.Arrays.copyOf(t, c);
        }
        return r;
    }

    /** Shortest cycle through the bond u-v: a shortest path from u to v avoiding that bond. */
    private Cycle shortestCycle(int[][] nb, int u, int v) {
        int n = nb.length;
        int[] parent = new int[n];
        // -2 marks unvisited and -1 marks the start u, which ends the path walk below.
        java.util.Arrays.fill(parent, -2);
        parent[u] = -1;
        java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
        q.add(u);
        while (!q.isEmpty()) {
            int x = q.poll();
            for (int y : nb[x]) {
                // Skips the bond from u's side; from v's side u already has parent -1, so the bond
                // is unused either way.
                if (x == u && y == v) {
                    continue;
                }
                if (parent[y] == -2) {
                    parent[y] = x;
                    // BFS reaches v first along a shortest path, so the cycle is a shortest one
                    // through u-v.
                    if (y == v) {
                        List<Integer> path = new ArrayList<>();
                        for (int z = v; z != -1; z = parent[z]) {
                            path.add(z);
                        }
                        int[] atoms = new int[path.size()];
                        for (int k = 0; k < atoms.length; k++) {
                            // Reversed so atoms run from u to v; cycleOf closes v back to u with
                            // the skipped bond.
                            atoms[k] = path.get(atoms.length - 1 - k);
                        }
                        return cycleOf(atoms);
                    }
                    q.add(y);
                }
            }
        }
        // Callers skip a null result.
        return null;
    }

    private Cycle cycleOf(int[] atoms) {
        int len = atoms.length;
        // Fewer than three atoms can't form a ring of distinct bonds.
        if (len < 3) {
            return null;
        }
        int[] bonds = new int[len];
        BitSet set = new BitSet();
        for (int k = 0; k < len; k++) {
            // The modulus closes the ring: for atoms [0,1,2,3] the last bond is 3-0.
            int b = mol.getBondIndex(atoms[k], atoms[(k + 1) % len]);
            // A consecutive pair with no bond in the molecule gives no cycle.
            if (b < 0) {
                return null;
            }
            bonds[k] = b;
            set.set(b);
        }
        return new Cycle(atoms, bonds, set);
    }

    /** Horton's candidates: for each root and non-tree edge, the two tree paths closed by the edge. */
    private void addHortonCandidates(int[][] nb, Map<BitSet, Cycle> cand) {
        int n = nb.length;
        int[] parent = new int[n];
        for (int r = 0; r < n; r++) {
            // An atom with no ring bonds lies on no cycle.
            if (nb[r].length == 0) {
                continue;
            }
            // Reset per root; -2 unvisited, -1 the root.
            java.util.Arrays.fill(parent, -2);
            parent[r] = -1;
            int[] queue = new int[n];
            int qh = 0, qt = 0;
            queue[qt++] = r;
            List<int[]> nonTree = new ArrayList<>();
            while (qh < qt) {
                int x = queue[qh++];
                for (int y : nb[x]) {
                    if (parent[y] == -2) {
                        parent[y] = x;
                        queue[qt++] = y;
                    } else if (y != parent[x] && parent[y] != x && x < y) {
                        nonTree.add(new int[] {x, y});
                    }
                }
            }
            for (int[] e : nonTree) {
                Cycle c = makeCycle(r, e[0], e[1], parent);
                if (c != null) {
                    cand.putIfAbsent(c.set, c);
                }
            }
        }
    }

    private Cycle makeCycle(int r, int x, int y, int[] parent) {
        // Tree paths from x and from y up to and including r.
        List<Integer> px = new ArrayList<>(), py = new ArrayList<>();
        for (int v = x; v != -1; v = parent[v]) {
            px.add(v);
        }
        for (int v = y; v != -1; v = parent[v]) {
            py.add(v);
        }
        // the two paths must meet only in r
        java.util.Set<Integer> sx = new java.util.HashSet<>(px);
        // The last entry of py is r, which both paths share.
        for (int k = 0; k < py.size() - 1; k++) {
            if (sx.contains(py.get(k))) {
                return null;
            }
        }
        // r is counted once: px [2,1,0] and py [3,0] with r 0 give len 4 and atoms [0,1,2,3], with
        // bond x-y in the middle and the tree bond 3-0 closing it.
        int len = px.size() + py.size() - 1;
        int[] atoms = new int[len];
        int p = 0;
        for (int k = px.size() - 1; k >= 0; k--) {
            atoms[p++] = px.get(k);
        }
        for (int k = 0; k < py.size() - 1; k++) {
            atoms[p++] = py.get(k);
        }
        return cycleOf(atoms);
    }

    /**
     * Iterative DFS; each isolated atom counts as its own component, as the ring count formula
     * needs.
     */
    private static int components(int[][] nb) {
        int n = nb.length;
        boolean[] seen = new boolean[n];
        int c = 0;
        for (int i = 0; i < n; i++) {
            if (!seen[i]) {
                c++;
                java.util.ArrayDeque<Integer> st = new java.util.ArrayDeque<>();
                st.push(i);
                seen[i] = true;
                while (!st.isEmpty()) {
                    int x = st.pop();
                    for (int y : nb[x]) {
                        if (!seen[y]) {
                            seen[y] = true;
                            st.push(y);
                        }
                    }
                }
            }
        }
        return c;
    }

    /** Basis vectors keyed by their lowest set bit (pivot). */
    private static boolean independent(Map<Integer, BitSet> basis, BitSet v) {
        return !reduce(basis, v).isEmpty();
    }

    /**
     * GF(2) elimination: while r's lowest bit is a stored pivot, XOR with that vector. It has no
     * bits below its pivot, so each step raises r's lowest bit and the loop ends; an empty result
     * means v lies in the span.
     */
    private static BitSet reduce(Map<Integer, BitSet> basis, BitSet v) {
        // The clone keeps the candidate's set, also a map key, unchanged.
        BitSet r = (BitSet) v.clone();
        while (!r.isEmpty()) {
            BitSet b = basis.get(r.nextSetBit(0));
            if (b == null) {
                break;
            }
            r.xor(b);
        }
        return r;
    }

    private static void addToBasis(Map<Integer, BitSet> basis, BitSet v) {
        BitSet r = reduce(basis, v);
        if (!r.isEmpty()) {
            // reduce stopped at a bit with no stored vector, so each pivot stays unique.
            basis.put(r.nextSetBit(0), r);
        }
    }

    /** Rings as atom index arrays in ring order. */
    public int[][] getRings() {
        return rings;
    }

    /** Rings as bond index arrays. */
    public int[][] getBondIndexes() {
        return ringBonds;
    }

    /** 1 for each ring bond, 0 for others. */
    public int[] getBondSetInt() {
        // Before any search ringBonds is empty and every entry is 0.
        int[] r = new int[mol.getBondCount()];
        for (int[] rb : ringBonds) {
            for (int b : rb) {
                r[b] = 1;
            }
        }
        return r;
    }

    /** Ring bonds as bits, most significant bit first: bond i is bit 63 - i%64 of word i/64. */
    public long[] getBondSet() {
        // The +1 adds a word even at multiples of 64: 64 bonds give 2 words.
        long[] r = new long[mol.getBondCount() / 64 + 1];
        for (int[] rb : ringBonds) {
            for (int b : rb) {
                // Bond 0 sets the sign bit of word 0; bond 70 sets bit 57 of word 1.
                r[b / 64] |= 1L << (63 - (b % 64));
            }
        }
        return r;
    }
}
