package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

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
            // Mixed-radix key. Charge is shifted by 32 into a field 64 wide, so -32..31 stay apart
            // from the other fields. Each value must fit its field width.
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
        beldetia.core.util.BondTable btab = (opts & 4) != 0 ? null : mol.getBondTable();
        int[][] btype = new int[n][];
        for (int i = 0; i < n; i++) {
            btype[i] = new int[ctab[i].length];
            for (int k = 0; k < ctab[i].length; k++) {
                // With option 4 every bond type is 0, so neighbours differ only by class.
                btype[i][k] = btab == null ? 0 : mol.getBond(btab.getBondIndex(i, ctab[i][k])).getType();
            }
        }
        cls = refine(ctab, btype, cls, count);
        // gi must hold at least n entries.
        System.arraycopy(cls, 0, gi, 0, n);
        return distinct(cls);
    }

    /**
     * Splits the classes by the sorted (class, bond type) pairs of the neighbours until the number
     * of classes stays the same; returns ranks 1..k.
     */
    private static int[] refine(int[][] ctab, int[][] btype, int[] cls, int count) {
        int n = cls.length;
        while (true) {
            long[][] sig = new long[n][];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[ctab[i].length + 1];
                for (int k = 0; k < ctab[i].length; k++) {
                    // Packs a neighbour as class * 16 + bond type. Bond types must stay within
                    // 0..15 to avoid mixing with the next class.
                    nb[k + 1] = (long) cls[ctab[i][k]] * 16 + (btype == null ? 0 : btype[i][k]);
                }
                // The neighbour part is sorted so the signature does not depend on ctab order.
                Arrays.sort(nb, 1, nb.length);
                // The own class comes first, so sorting keeps the old order: classes only split,
                // never merge.
                nb[0] = cls[i];
                sig[i] = nb;
            }
            Integer[] idx = new Integer[n];
            for (int i = 0; i < n; i++) {
                idx[i] = i;
            }
            final long[][] sg = sig;
            java.util.Comparator<Integer> cmp = (x, y) -> compare(sg[x], sg[y]);
            Arrays.sort(idx, cmp);
            int[] ncls = new int[n];
            int r = 0;
            for (int k = 0; k < n; k++) {
                if (k == 0 || cmp.compare(idx[k - 1], idx[k]) != 0) {
                    r++;
                }
                ncls[idx[k]] = r;
            }
            cls = ncls;
            // Stops when a round adds no class. Since classes only split, this takes at most n
            // rounds.
            if (r == count) {
                return cls;
            }
            count = r;
        }
    }

    private static int compare(long[] a, long[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        // A signature that is a prefix of the other sorts first.
        return a.length - b.length;
    }

    /**
     * Ranks (1..k) of the atoms from seed invariants; with refine, ranks are split further by
     * the sorted ranks of the neighbours until stable.
     */
    public static void makeRanks(int[][] ctab, long[] seeds, int[] ranks, boolean refine) {
        int[] cls = rank(seeds);
        if (refine) {
            cls = refine(ctab, null, cls, distinct(cls));
        }
        // ranks must hold at least seeds.length entries.
        System.arraycopy(cls, 0, ranks, 0, seeds.length);
    }

    /** Dense ranks 1..k of the keys. */
    private static int[] rank(long[] key) {
        int n = key.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (x, y) -> Long.compare(key[x], key[y]));
        int[] r = new int[n];
        int c = 0;
        for (int k = 0; k < n; k++) {
            // Equal keys share a rank: keys {5, 2, 5} give ranks {2, 1, 2}.
            if (k == 0 || key[idx[k]] != key[idx[k - 1]]) {
                c++;
            }
            r[idx[k]] = c;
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
