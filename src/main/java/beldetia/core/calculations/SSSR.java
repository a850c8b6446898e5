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
    private Smolecule mol;
    private int[][] rings = new int[0][];
    private int[][] ringBonds = new int[0][];

    public void setGraph(Smolecule m) {
        mol = m;
    }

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
        int n = mol.getAtomCount();
        int[][] nb = new int[n][];
        for (int i = 0; i < n; i++) {
            nb[i] = new int[mol.getNeighborCount(i)];
            for (int k = 0; k < nb[i].length; k++) {
                nb[i][k] = mol.getNeighbor(i, k);
            }
        }
        Map<BitSet, Cycle> cand = new LinkedHashMap<>();
        int[] parent = new int[n];
        int[] depth = new int[n];
        for (int r = 0; r < n; r++) {
            java.util.Arrays.fill(parent, -2);
            parent[r] = -1;
            depth[r] = 0;
            int[] queue = new int[n];
            int qh = 0, qt = 0;
            queue[qt++] = r;
            List<int[]> nonTree = new ArrayList<>();
            while (qh < qt) {
                int x = queue[qh++];
                for (int y : nb[x]) {
                    if (parent[y] == -2) {
                        parent[y] = x;
                        depth[y] = depth[x] + 1;
                        queue[qt++] = y;
                    } else if (y != parent[x] && parent[y] != x && x < y) {
                        nonTree.add(new int[] {x, y});
                    }
                }
            }
            for (int[] e : nonTree) {
                Cycle c = makeCycle(r, e[0], e[1], parent);
                if (c != null && !cand.containsKey(c.set)) {
                    cand.put(c.set, c);
                }
            }
        }
        List<Cycle> list = new ArrayList<>(cand.values());
        list.sort(Comparator.comparingInt(c -> c.atoms.length));
        int nrings = mol.getBondCount() - n + components(nb);
        Map<Integer, BitSet> basis = new java.util.HashMap<>();
        List<Cycle> chosen = new ArrayList<>();
        int i = 0;
        while (i < list.size() && (complete || chosen.size() < nrings)) {
            int size = list.get(i).atoms.length;
            int j = i;
            while (j < list.size() && list.get(j).atoms.length == size) {
                j++;
            }
            Map<Integer, BitSet> smaller = new java.util.HashMap<>(basis);
            for (int k = i; k < j && (complete || chosen.size() < nrings); k++) {
                Cycle c = list.get(k);
                if (complete) {
                    if (independent(smaller, c.set)) {
                        chosen.add(c);
                        if (independent(basis, c.set)) {
                            addToBasis(basis, c.set);
                        }
                    }
                } else if (independent(basis, c.set)) {
                    addToBasis(basis, c.set);
                    chosen.add(c);
                }
            }
            i = j;
        }
        rings = new int[chosen.size()][];
        ringBonds = new int[chosen.size()][];
        for (int k = 0; k < chosen.size(); k++) {
            rings[k] = chosen.get(k).atoms;
            ringBonds[k] = chosen.get(k).bonds;
        }
    }

    private Cycle makeCycle(int r, int x, int y, int[] parent) {
        List<Integer> px = new ArrayList<>(), py = new ArrayList<>();
        for (int v = x; v != -1; v = parent[v]) {
            px.add(v);
        }
        for (int v = y; v != -1; v = parent[v]) {
            py.add(v);
        }
        // the two paths must meet only in r
        java.util.Set<Integer> sx = new java.util.HashSet<>(px);
        for (int k = 0; k < py.size() - 1; k++) {
            if (sx.contains(py.get(k))) {
                return null;
            }
        }
        int len = px.size() + py.size() - 1;
        if (len < 3) {
            return null;
        }
        int[] atoms = new int[len];
        int p = 0;
        for (int k = px.size() - 1; k >= 0; k--) {
            atoms[p++] = px.get(k);
        }
        for (int k = 0; k < py.size() - 1; k++) {
            atoms[p++] = py.get(k);
        }
        int[] bonds = new int[len];
        BitSet set = new BitSet();
        for (int k = 0; k < len; k++) {
            int b = mol.getBondIndex(atoms[k], atoms[(k + 1) % len]);
            if (b < 0) {
                return null;
            }
            bonds[k] = b;
            set.set(b);
        }
        return new Cycle(atoms, bonds, set);
    }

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

    private static BitSet reduce(Map<Integer, BitSet> basis, BitSet v) {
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
        long[] r = new long[mol.getBondCount() / 64 + 1];
        for (int[] rb : ringBonds) {
            for (int b : rb) {
                r[b / 64] |= 1L << (63 - (b % 64));
            }
        }
        return r;
    }
}
