/*
 * Classifies the atoms and bonds of a graph as ring or chain, using its connection table. classify
 * marks every bond as a ring bond, runs a depth-first search from each unvisited atom, and unmarks
 * each bridge the search finds. An atom is a ring atom if any of its bonds stays marked.
 * isRingAtom and isRingBond only read these arrays, so classify must run first.
 */
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

/**
 * Ring membership of atoms and bonds: a bond is a ring bond if it is not a bridge of the graph
 * (found by depth-first search with low links), an atom if it has a ring bond.
 */
public class BondClassifier implements RingClassifier {
    private int[][] ctab;
    private boolean[][] ringBond;
    private boolean[] ringAtom;

    @Override
    public void classify(MoleculeGraph graph) {
        ctab = graph.getCtab();
        int n = ctab.length;
        ringBond = new boolean[n][];
        ringAtom = new boolean[n];
        for (int i = 0; i < n; i++) {
            ringBond[i] = new boolean[ctab[i].length];
            // Everything starts as ring; the search only clears bridges.
            java.util.Arrays.fill(ringBond[i], true);
        }
        int[] disc = new int[n];
        int[] low = new int[n];
        java.util.Arrays.fill(disc, -1);
        int[] time = {0};
        // Starting from every unvisited atom covers disconnected fragments too.
        for (int i = 0; i < n; i++) {
            if (disc[i] < 0) {
                dfs(i, -1, disc, low, time);
            }
        }
        for (int i = 0; i < n; i++) {
            for (boolean b : ringBond[i]) {
                ringAtom[i] |= b;
            }
        }
    }

    private void dfs(int u, int parent, int[] disc, int[] low, int[] time) {
        // low will hold the earliest discovery time reachable from u's subtree through at most one
        // back edge.
        disc[u] = low[u] = time[0]++;
        boolean skippedParent = false;
        for (int v : ctab[u]) {
            // Only the first entry of the parent is skipped. A second entry for the same neighbour
            // counts as a back edge, so both copies of that bond stay ring bonds.
            if (v == parent && !skippedParent) {
                skippedParent = true;
                continue;
            }
            if (disc[v] < 0) {
                dfs(v, u, disc, low, time);
                low[u] = Math.min(low[u], low[v]);
                // If v's subtree cannot reach u or an earlier atom except through this edge, the
                // edge is a bridge. In the chain 0-1-2 the discovery times are 0, 1, 2, and low[2]
                // = 2 > 1, so bond 1-2 is a chain bond.
                if (low[v] > disc[u]) {
                    mark(u, v);
                }
            } else {
                low[u] = Math.min(low[u], disc[v]);
            }
        }
    }

    /** Marks the bridge u-v as a chain bond. */
    private void mark(int u, int v) {
        for (int k = 0; k < ctab[u].length; k++) {
            if (ctab[u][k] == v) {
                ringBond[u][k] = false;
            }
        }
        for (int k = 0; k < ctab[v].length; k++) {
            if (ctab[v][k] == u) {
                ringBond[v][k] = false;
            }
        }
    }

    @Override
    public boolean isRingAtom(int i) {
        return ringAtom[i];
    }

    @Override
    public boolean isRingBond(int i, int j) {
        for (int k = 0; k < ctab[i].length; k++) {
            if (ctab[i][k] == j) {
                return ringBond[i][k];
            }
        }
        // The method returns false when j is not a neighbour of i.
        return false;
    }
}
