package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Graph invariants (topological symmetry classes) by iterative refinement of atom classes with
 * the classes of the neighbours (Morgan-like). Option bits: 1 ignore charges, 2 ignore isotopes,
 * 4 ignore bond types, 0x20 ignore atom maps.
 */
public class GraphInvariants {

    /**
     * Calculates the invariants into gi (values 1..n, equal for symmetric atoms).
     *
     * @return the number of different invariants
     */
    public int calculate(MoleculeGraph mol, int[] gi, int opts) {
        int n = mol.getAtomCount();
        long[] key = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            long k = a.getAtno();
            k = k * 64 + ((opts & 1) != 0 ? 0 : a.getCharge() + 32);
            k = k * 512 + ((opts & 2) != 0 ? 0 : a.getMassno());
            k = k * 16 + a.getRadical();
            k = k * 16 + a.getBondCount();
            k = k * 16 + a.getImplicitHcount();
            k = k * 1024 + ((opts & 0x20) != 0 ? 0 : a.getAtomMap());
            key[i] = k;
        }
        int[] cls = rank(key);
        int count = distinct(cls);
        int[][] ctab = mol.getCtab();
        int[][] btab = (opts & 4) != 0 ? null : mol.getBtab();
        while (true) {
            String[] sig = new String[n];
            for (int i = 0; i < n; i++) {
                long[] nbr = new long[ctab[i].length];
                for (int k = 0; k < nbr.length; k++) {
                    int j = ctab[i][k];
                    int t = 0;
                    if (btab != null) {
                        MolBond b = mol.getBond(btab[i][j]);
                        t = b.getType();
                    }
                    nbr[k] = (long) cls[j] * 16 + t;
                }
                Arrays.sort(nbr);
                sig[i] = cls[i] + ":" + Arrays.toString(nbr);
            }
            int[] ncls = rankStrings(sig);
            int ncount = distinct(ncls);
            cls = ncls;
            if (ncount == count) {
                break;
            }
            count = ncount;
        }
        System.arraycopy(cls, 0, gi, 0, n);
        return count;
    }

    /**
     * Ranks (1..k) of the atoms from seed invariants; with refine, ranks are split further by
     * the sorted ranks of the neighbours until stable.
     */
    public static void makeRanks(int[][] ctab, long[] seeds, int[] ranks, boolean refine) {
        int n = seeds.length;
        int[] cls = rank(seeds);
        int count = distinct(cls);
        while (refine) {
            String[] sig = new String[n];
            for (int i = 0; i < n; i++) {
                int[] nb = new int[ctab[i].length];
                for (int k = 0; k < nb.length; k++) {
                    nb[k] = cls[ctab[i][k]];
                }
                Arrays.sort(nb);
                sig[i] = String.format("%09d", cls[i]) + Arrays.toString(nb);
            }
            int[] ncls = rankStrings(sig);
            int ncount = distinct(ncls);
            cls = ncls;
            if (ncount == count) {
                break;
            }
            count = ncount;
        }
        System.arraycopy(cls, 0, ranks, 0, n);
    }

    private static int[] rank(long[] key) {
        long[] s = key.clone();
        Arrays.sort(s);
        int[] r = new int[key.length];
        for (int i = 0; i < key.length; i++) {
            r[i] = distinctBefore(s, key[i]) + 1;
        }
        return r;
    }

    private static int distinctBefore(long[] sorted, long v) {
        int c = 0;
        for (int i = 0; i < sorted.length && sorted[i] < v; i++) {
            if (i == 0 || sorted[i] != sorted[i - 1]) {
                c++;
            }
        }
        return c;
    }

    private static int[] rankStrings(String[] sig) {
        String[] s = sig.clone();
        Arrays.sort(s);
        Map<String, Integer> m = new HashMap<>();
        for (String x : s) {
            if (!m.containsKey(x)) {
                m.put(x, m.size() + 1);
            }
        }
        int[] r = new int[sig.length];
        for (int i = 0; i < sig.length; i++) {
            r[i] = m.get(sig[i]);
        }
        return r;
    }

    private static int distinct(int[] a) {
        return (int) Arrays.stream(a).distinct().count();
    }

    /** Size of the smallest ring of each atom, 0 for chain atoms. */
    public static int[] generateSmallestRingToIdx(Molecule mol) {
        return mol.getSmallestRingSizeForIdx();
    }
}
