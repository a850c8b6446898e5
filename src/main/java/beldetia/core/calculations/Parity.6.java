package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

/**
 * <p>
 * Translate <i>graphical stereo informations</i> to <i>parity numbers</i>.<br>
 *
 * The translation is based on studying of vicinity graphs of stereocenters:
 *
 * <ol>
 *    <li> digraph generation (using the upwards and downwards directed wedgy bonds)</li>
 *    <li> digraph topology comparison (comparing the vertices of the graphs)</li>
 *    <li> parity determination (reducing the digraph into a T or F)</li>
 *    <li> settings of these parity informations (sets the parity numbers)</li>
 * </ol>
 */
public final class Parity implements StereoConstants
{
    private int[][] ctab = null; // stereo center -> ligands
    private BondTable btab = null; // bond table of the molecule

    int[] stereoInfo = null;
    private boolean[] isRingBond = null;

    private int[] ez = null; // ez parities

    private int[] atomInSmallestRing = null;
    private boolean hasContractedGroup = false;

    /**
      * Replaces the vertices of the given index with phantom vertices.
      */
    static void replaceIdxWithPhantom(DiGraphElement g, int idx) {
        if (g == null) return;
        if (g.getIdx() == idx) {
            g.setToPhantom();
        }
        else {
            DiGraphElement[] branches = g.getBranches();
            if(branches==null) return;
            for (int j=branches.length-1; j>=0; j--) {
                replaceIdxWithPhantom(branches[j], idx);
            }
        }
    }

    /**
      * @return generate the DiGraph recursively from a stereocenter
      */
    static boolean recurseDigraphGeneration(DiGraphElement g,
                                      int level, int[] f,
                                      MoleculeGraph m, int[][] ctab,
                                      BitSet used,
                                      int[] ch, int[] ez,
                                      int type, int[] hinfo) {
        boolean digraphGenerated = false;
        DiGraphElement[] branches = g.getBranches();
        if (branches!=null) {
             for (int i=0; i<branches.length; i++) {
                DiGraphElement gl = branches[i];
                int idx = gl.getIdx();
                if(idx>=0) {
                    digraphGenerated |=
                        generateDigraph(gl, level-1, idx, f[i],
                                m, ctab, used, ch, ez, g.getIdx(), hinfo, type);
                }
            }
        }
        return digraphGenerated;
    }

    /**
      * @return compare all digraphs, the second, third and fourth vertex rules are used
      */
    static boolean digraphTopoComparison(DiGraphElement g, int depth, boolean[] psa) {

        for (int subrule=3; subrule<6; subrule++){
            if (subrule == 3) {
                boolean ready = false;
                int level = 1;
                while(!ready && level < depth) {
                    ready = compareLevel(g, level++, null, 1);
                }
                if(ready) return true;
            }
            else if (compareDigraphBranches(subrule, g, depth, psa)) return true;
        }
        return false;
    }

    /**
      * @return compare the first 4 branches of the digraph
      */
    static boolean compareDigraphBranches(int subrule, DiGraphElement g,
                                           int depth, boolean[] psa) {
        boolean moreStep = true;
        int level = 1;
        do {
            moreStep = !compareUntilLevel(subrule, g, level, psa);
            level++;
        } while(moreStep && level<depth);
        return !moreStep;
    }

    /**
      * @return see the name, used in CIP perception
      */
    static boolean compareUntilLevel(int subrule, DiGraphElement g,
                                      int l, boolean[] psa) {
        if (subrule == 4) {
            return compareRule4(g, l);
        }
        else if (subrule == 5) {
            boolean success = compareRule5(g, l);
            if (success) psa[0] = true; // 1st cond for pseudo
            return success;
        }
        return false;
    }

    /**
      * @return see the name, used in CIP perception
      */
    static boolean compareRule4(DiGraphElement g, int l) {
        int[] x = new int[l];
        DiGraphElement[] an = g.getBranches();
        int anl = an.length;
        int[] w = new int[anl];
        // Order 1 gives 3000 and order 4 gives 0; branches already ranked last get weight 0 and
        // are skipped below.
        for (int i=0; i<anl; i++) w[i] = (4 - an[i].getOrder())*1000;
        int[] step = new int[4]; // l,i,stepx,resultLevel
        for (int i=1; i<l; i++) { // from the second level (!)
            int stepLevel = 0;
            do {
                // step[2] collects the deepest level reached by isLike over all branches in this
                // pass, starting from the smallest int so any result replaces it.
                step[2] = Integer.MIN_VALUE;
                for (int j=0; j<anl; j++) {
                    x[0] = j;
                    // ligands higher ordered than 1 are dropped:
                    if (w[j] > 0) {
                        step[0] = l;
                        step[1] = i;
                        int likeness = isLike(g, x, step);
                        if (likeness >= 0) w[j] += likeness;
                    }
                }
                stepLevel = step[2];
                // Advancing x at the deepest reported level walks the next sibling there, and
                // resetting the lower positions restarts them; the loop ends once no branch
                // reports a level above 1.
                if (stepLevel > 1) x[stepLevel-1]++;
                for (int k=stepLevel; k<l; k++) x[k] = 0;
            } while (stepLevel > 1);
            sort(w, an); // sort root
            replaceNumbers(w);
            for (int j=0; j<an.length; j++) {
                an[j].setOrder(w[j]);
                // after level++ compare ligands higher ordered than 1
                // remember ligands that are dropped,
                // as their order is negative if step < 2
                w[j] = (4 - an[j].getOrder())*1000;
            }
            g.setBranches(an);
            // Stops at the first level where every branch ranks differently.
            if (allDifferentIn(w)) return true;
        }
        return false;
    }

    /**
      * @return see the name, used in CIP perception
      */
    static boolean compareRule5(DiGraphElement g, int l) {
        return compareLevel(g, l, null, 3);
    }

    // x[] contains the order values of the parent nodes of ligands which
    // are equal (up to a certain parenthood level given by limit)
    static int isLike(DiGraphElement g, int[] x, int[] s) {
        int l1 = s[0];
        int l2 = s[1];
        int t1 = getTopologyAtLevel(g, x, l1, 0);
        int t2 = getTopologyAtLevel(g, x, l2, 0);
        // A negative topology means the path ran past the branches at depth -t1; the deepest such
        // depth is kept in s[2] for the caller.
        if (t1 < 0) {
            s[2] = (-t1 > s[2]) ? -t1 : s[2];
        }
        else s[2] = l1;
        if (t1 < 0 || t2 < 0) return -1; // ligand is dropped
        else if (t1 == 0 || t2 == 0) return 0;
        // 2 for the same topology bits at both levels, 1 for different, 0 when either side has
        // none set.
        return (t1 == t2) ? 2 : 1;
    }

    static int getTopologyAtLevel(DiGraphElement g, int[] x, int d, int i) {
        DiGraphElement[] an = g.getBranches();
        // Returns the depth as a negative value when the path index x[i] runs past the branches,
        // so callers can tell "exhausted at depth i" from a real topology.
        if (an == null || x[i] > an.length-1) return -i;
        // Only the 0x18 topology bits are compared at the deepest level.
        if (d == 1) return an[x[i]].getTopology() & 0x18;
        int w = getTopologyAtLevel(an[x[i]], x, d-1, i+1);
        if (w<0 && x[i] > an.length-1) return -i;
        return w;
    }

    // type 1-TIMEST(4), 2-WEIGHT, 3-TERMINAL
    static boolean compareLevel(DiGraphElement g, int l, int[] aarray, int type) {
        DiGraphElement[] an = g.getBranches();
        if (an == null) return true;
        if (l == 1) {
            int[] w = new int[an.length];
            for (int i=0; i<an.length; i++) {
                // tetra when initializing or TIMEST
                w[i] = (type != 2) ? (4 - an[i].getOrder())*256
                                   : an[i].getWeight(); // already weighted
                if (type == 1) w[i] += an[i].getTopology() & 0x1c0;
                else if (type == 3) w[i] += an[i].getTopology() & 0x18;
            }
            // The aarray variant moves the caller's array together with the branches so their
            // positions stay paired.
            if (aarray == null) sort(w, an);
            else sort(w, an, aarray);
            replaceNumbers(w);
            for (int i=0; i<an.length; i++) an[i].setOrder(w[i]);
            return allDifferentIn(w);
        }
        else {
            // Deeper levels are ranked first, bottom-up, so the weights read below see settled
            // orders.
            for (int i=0; i<an.length; i++) compareLevel(an[i], l-1, null, type);
        }
        // else go further to l-1
        boolean alldiff = false;
        boolean more = true;
        int[] w = new int[an.length];
        int[][] x = new int[w.length][];
        for (int i=0; i<x.length; i++) x[i] = new int[l-1];
        do {
            for (int i=0; i<an.length; i++) {
                w[i] = getWeight(an[i], x[i], l-1, type);
            }
            // Every branch exhausted at the same depth: nothing more can separate them.
            if (allEqual(-(l-1), w)) more = false; // finished
            else if (allNegative(w)) {
                int d = getNegMax(w);
                int depth = -d;
                // Only branches that ran out deepest advance one step at that depth; others keep
                // their path.
                if (depth < l-1) { // reduce tree at 1 lower level (i.e. do not sort to the end)
                    for (int i=0; i<x.length; i++) {
                        if (w[i] == d) {
                            x[i][depth]++;
                            for (int j=0; j<depth; j++) x[i][j] = 0;
                        }
                    }
                }
                else more = false; // level is too low to use
            }
            else {
                for (int i=0; i<x.length; i++)
                    if (w[i] >= 0) x[i][0]++;
            }
            alldiff = order(w, an, x);
        } while (more && !alldiff);
        return alldiff;
    }

    static int getWeight(DiGraphElement g, int[] x, int d, int type) {
        DiGraphElement[] an = g.getBranches();
        // Same negative-depth convention as getTopologyAtLevel, indexed from the end of x.
        if (an == null || x[d-1] > an.length-1) return -d;
        if (d == 1) {
            int w = 0;
            // tetra when initializing or TIMEST
            w = (type != 2) ? (4 - an[x[d-1]].getOrder())*256
                                    : an[x[d-1]].getWeight(); // already weighted
            if (type == 1) w += an[x[d-1]].getTopology() & 0x1c0;
            else if (type == 3) w += an[x[d-1]].getTopology() & 0x18;
            return w;
        }
        int w = getWeight(an[x[d-1]], x, d-1, type);
        if (w<0 && x[d-1] > an.length-1) return -d;
        return w;
    }

    // returns true if all weights differ after ordering
    static boolean order(int[] w, DiGraphElement[] an, int[][] x) {
        // Nothing is left to compare when every branch is exhausted, so the ranking is kept and no
        // distinction is reported.
        if (allNegative(w)) return false;
        int o_max = 5;
        int w_max = getMax(w) + o_max;
        for (int i=0; i<w.length; i++) {
            // Negative weights mark exhausted branches and count as zero so they cannot push a
            // branch above one that still has atoms.
            if (w[i] < 0) w[i] = 0;
            // Scaling the old order by w_max keeps the previous ranking dominant and lets the new
            // weight only break ties; o_max 5 stays above any order from 1 to 4. Example: w {3,1},
            // orders {1,1}, w_max 8 gives {35,33}.
            w[i] += w_max*(o_max - an[i].getOrder()); // leaves weight order
        }
        sort(w, an, x);
        replaceNumbers(w);
        for (int i=0; i<w.length; i++) an[i].setOrder(w[i]);
        return allDifferentIn(w);
    }

    /**
      * Resets the indexes of previously visited atoms.
      */
    static void resetAtomsAtAtoms(DiGraphElement g, int level, boolean spheric,
                                  BitSet used1, BitSet used2) {
        DiGraphElement[] branches = g.getBranches();
        if (branches==null) return;
        int l = branches.length;
        for (int i=0; i<l; i++) {
            DiGraphElement branch = branches[i];
            // branches with a unique order are released
            int o = branch.getOrder();
            boolean unique = true;
            int n = 0;
            for (int j=i+1; j<l; j++) {
                int on = branches[j].getOrder();
                if (on != o) break;
                n++;
                unique = false;
            }
            // Branches with a unique order free their atom indexes for reuse; tied runs are
            // skipped whole and keep theirs.
            if (unique) removeIdxes(branch, used1, used2);
            else i += n;
        }
        if (!spheric) {
            BitSet[] bottomIdxs = new BitSet[l];
            for (int i=0; i<l; i++) {
                DiGraphElement branch = branches[i];
                bottomIdxs[i] = getBottomIdxSet(branch, level);
            }
            for (int i=0; i<l; i++) {
                BitSet s1 = bottomIdxs[i];
                // An empty set would equal any other empty set and is ignored.
                if(s1 != null && s1.cardinality()>0) {
                    for (int j=i+1; j<l; j++) {
                        BitSet s2 = bottomIdxs[j];
                        // Two branches reaching the same set of atoms at the bottom level have
                        // their indexes cleared, so neither is expanded further.
                        if (s1.equals(s2)) {
                            removeIdxes(branches[i], null, null);
                            removeIdxes(branches[j], null, null);
                        }
                    }
                }
            }
        }
    }

    /** recursive */
    static void removeIdxes(DiGraphElement g, BitSet used1, BitSet used2) {
        DiGraphElement[] branches = g.getBranches();
        // -1 makes the loop skip childless nodes while the node's own index is still cleared.
        int l = (branches==null) ? -1 : branches.length;
        for (int i=0; i<l; i++) removeIdxes(branches[i], used1, used2);
        if(used1 != null) {
            int idx = g.getIdx();
            // Both sets are cleared together, so used2 must be non-null whenever used1 is.
            if(idx >= 0) {
                used1.clear(idx);
                used2.clear(idx);
            }
        }
        // -1 marks the node as no longer tied to an atom; recurseDigraphGeneration skips such
        // branches.
        g.setIdx(-1);
    }

    static BitSet getBottomIdxSet(DiGraphElement g, int level){
        BitSet s = new BitSet();
        setAtomIdxAtLevel(s, g, level-1);
        return s;
    }

    static void setAtomIdxAtLevel(BitSet s, DiGraphElement g, int level) {
        DiGraphElement[] branches = g.getBranches();
        if(branches == null) return;
        int l = branches.length;
        if(level == 1){
            for(int i=0; i<l; i++){
                DiGraphElement branch = branches[i];
                int idx = -1;
                if(branch != null && (idx = branch.getIdx()) >= 0){
                    s.set(idx);
                }
            }
        } else {
            for(int i=0; i<l; i++){
                DiGraphElement branch = branches[i];
                if(branch != null)
                setAtomIdxAtLevel(s, branch, level-1);
            }
        }
    }

    /**
      * @return number of implicit atoms on a given atom, counted from the
      *         bond orders of its bonds except the one to <b>c</b>
      */
    static int numberOfImplicitAtoms(MolAtom a, MolAtom c) {
        int n = 0;
        boolean calcAromBond = true;
        for (int i=0; i<a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom l = a.getLigand(i);
            if (l != c) {
                int t = b.getType();
                // Single bonds add nothing, double adds 1 and triple adds 2; other types add none.
                n += (t > 0 && t < 4) ? (t-1) : 0;
                // only the first aromatic bond adds one to the count
                if (t == 4 && calcAromBond) {
                    n++;
                    calcAromBond = false;
                }
            }
        }
        return n;
    }

    /* 
     * Replaces the elements in the specified array with the corresponding 
     * rank of the element in descending order.
     * 
     * Where x is {2,5,2,3,1}, rank becomes {3,1,3,2,5} 
    */
    static void replaceNumbers(int[] x) {
        int l = x.length;
        // tmp is a copy so the descending sort does not move the input positions that each rank is
        // written back into.
        int[] tmp = new int[l];
        for(int i=0; i<l; i++){
            // Adding the length first lifts every value above the largest rank (l), so a rank
            // written back in one pass cannot match a later original value; e.g. {2,5,2,3,1}
            // becomes {7,10,7,8,6} before ranking.
            x[i] += l; // increase for multi-different weight
            tmp[i] = x[i];
        }
        ArrayTools.sortDescending(tmp);
        // descending order (for "priority")
        int p = -1;
        for (int i=0; i<tmp.length; i++) {
            int a = tmp[i];
            
            // Equal values share the rank of their first position in descending order, and the
            // next distinct value skips the tied slots: {7,10,7,8,6} gives {3,1,3,2,5}.
            if (p != a) {
                // replace a certain value with (i+1) in all the other elements.
                for (int j=0; j<x.length; j++) {
                    if (x[j] == a) x[j] = i+1;
                }
            }
            p = a;

        }
    }  

    /**
      * <p> Custom sort algorithm. </p>
      * <p> The CIP number array is also sorted -- THAT's why we are here. </p>
      * <p> Insertion sort in descending order is used. </p>
      */
    static void sort (int[] a, Object[] b) {
        int n = a.length;
        for (int j=1; j<n; j++) {
            int x = a[j];
            Object y = b[j];
            int i = j-1;
            // Strict less-than keeps equal keys in their input order, so ties do not change the
            // paired array.
            while (i>=0 && a[i]<x ) { // ordered according to CIP, priority!
                a[i+1] = a[i];
                b[i+1] = b[i];
                i--;
            }
            a[i+1] = x;
            b[i+1] = y;
        }
    }

    /**
      * <p> Custom sort algorithm. </p>
      * <p> The width-array is also sorted -- THAT's why we are here. </p>
      * <p> Insertion sort in descending order is used. </p>
      */
    static void sort(int[] a, Object[] b, int[] c) {
        int n = a.length;
        for (int j=1; j<n; j++) {
            int x = a[j];
            Object y = b[j];
            int z = c[j];
            int i = j-1;
            while (i>=0 && a[i]<x ) {
                a[i+1] = a[i];
                b[i+1] = b[i];
                c[i+1] = c[i];
                i--;
            }
            a[i+1] = x;
            b[i+1] = y;
            c[i+1] = z;
        }
    }

    /**
      * <p> Custom sort algorithm. </p>
      * <p> The x-array is also sorted -- THAT's why we are here.
      *     Insertion sort in descending order is used. </p>
      */
    static void sort (int[] a, Object[] b, int[][] c) {
        int n = a.length;
        for (int j=1; j<n; j++) {
            int x = a[j];
            Object y = b[j];
            int[] z = c[j];
            int i = j-1;
            while (i>=0 && a[i]<x ) {
                a[i+1] = a[i];
                b[i+1] = b[i];
                c[i+1] = c[i];
                i--;
            }
            a[i+1] = x;
            b[i+1] = y;
            c[i+1] = z;
        }
    }

    // only after(!) sorting.
    static boolean allDifferentIn(int[] x) {
        // Returns true for an empty array since no pair can match.
        if (x==null) return false;
        for (int i=0; i<x.length; i++) {
            int a = x[i];
            for (int j=i+1; j<x.length; j++) {
                int b = x[j];
                if (a == b) return false;
            }
        }
        return true;
    }

    static int getNegMax(int[] x) {
        int max = Integer.MIN_VALUE;
        for (int i=0; i<x.length; i++) {
            int n = x[i];
            if (n < 0) {
                // Gives the negative value closest to zero, i.e. the shallowest exhausted depth;
                // MIN_VALUE when none is negative.
                if (n > max) max = x[i];
            }
        }
        return max;
    }

    static int getMax(int[] x) {
        int max = Integer.MIN_VALUE;
        for (int i=0; i<x.length; i++) {
            if (x[i] > max) max = x[i];
        }
        return max;
    }

    static int getMin(int[] x) {
        int min = Integer.MAX_VALUE;
        for (int i=0; i<x.length; i++) {
            if (x[i] < min) min = x[i];
        }
        return min;
    }

    static boolean allNegative(int[] x) {
        for (int i=0; i<x.length; i++) {
            if (x[i] >= 0) return false;
        }
        return true;
    }

    static boolean allEqual(int n, int[] x) {
        for (int i=0; i<x.length; i++) {
            if (x[i] != n) return false;
        }
        return true;
    }

    static boolean contains(MolBond[] pool, MolBond q) {
        for (int i=0; i<pool.length; i++) { if (pool[i] == q) return true; }
        return false;
    }

    static boolean contains(int[] pool, int q) {
        for (int i=0; i<pool.length; i++) { if (pool[i] == q) return true; }
        return false;
    }

    // query must be present more than once
    static boolean containsMoreTimes(int[] pool, int q) {
        int n = 0;
        for (int i=0; i<pool.length; i++) {
            if (pool[i] == q) {
                n++;
                if (n>1) return true;
            }
        }
        return false;
    }

    /**
      * @return <b>true</b> if no atom of the given array is a query atom in <b>m</b>
      */
    static boolean hasNoQuery(int[] ct, MoleculeGraph m) {
        for (int i=0; i<ct.length; i++) {
            MolAtom conn = m.getAtom(ct[i]);
            int atno = conn.getAtno();
            if (conn.isQuery() ||
                atno == 128 ||
                atno == 129 ||
                atno == 131 ||
                atno == 132 ||
                atno == 134) return false;
        }
        return true;
    }

    static int minimumOf(int[] x) {
        int min = Integer.MAX_VALUE;
        int at = -1;
        boolean more = false;
        for (int i=0; i<x.length; i++) {
            // A repeat of the current minimum flags a tie, but a later smaller value resets only
            // the position, not the flag.
            if (x[i] == min) more = true;
            else if (x[i] < min) {
                at = i;
                min = x[i];
            }
        }
        // -3 signals a tie for the minimum; -1 is returned for an empty array.
        return (more) ? -3 : at;
    }

    static void set(int i, int[] n) {
        if (i < 0) return;
        // Bits are packed high-bit first: index 0 is bit 31 of n[0], index 33 is bit 30 of n[1].
        n[i/32] |= 1<<(31-i%32); // setting
    }

    static boolean get(int n, int[] r) {
        return ((r[n/32] & 1<<(31-n%32) )!=0); // getting
    }

    /**
      * returns <b>true</b> if the atom has two double bonds
      * @param n index of the atom
      * @param ctab ctab[n] = list of the ligand atoms of n-th atom
      * @param btab btab[n] = list of the ligand bounds of n-th atom
      * @param m input molecule
      */
    static boolean hasTwoDoubleBond(int n, int[][] ctab, int[][] btab, MoleculeGraph m) {
        int db = 0;
        for (int i=0; i<ctab[n].length; i++) {
            int lig = ctab[n][i];
            // btab is indexed by the atom index of the ligand, not by its position in ctab[n].
            if (m.getBond(btab[n][lig]).getType() == 2) db++;
        }
        return (db == 2);
    }

    static void change(int[] x, int i, int j) {
        int l = x.length;
        // Out-of-range upper indexes are ignored; negative ones are not checked.
        if (i > l-1 || j > l-1) return;
        int t = x[i];
        x[i] = x[j];
        x[j] = t;
    }

    static void putToTheBottom(int[] pool, int x) {
        int l = pool.length;
        int[] temp = new int[l];
        // Element x moves to the last slot and the elements after it shift up by one, in place.
        temp[l-1] = pool[x];
        System.arraycopy(pool, 0, temp, 0, x);
        System.arraycopy(pool, x+1, temp, x, l-x-1);
        System.arraycopy(temp, 0, pool, 0, l);
    }

    static int[] putToTheTop(int[] pool, int x) {
        int l = pool.length;
        int[] temp = new int[l];
        // Unlike putToTheBottom this returns a new array and leaves pool unchanged.
        temp[0] = pool[x];
        System.arraycopy(pool, 0, temp, 1, x);
        System.arraycopy(pool, x+1, temp, x+1, l-x-1);
        return temp;
    }

    static MolBond[] putToTheTop(MolBond[] pool, int x) {
        MolBond[] temp = new MolBond[pool.length];
        temp[0] = pool[x];
        System.arraycopy(pool, 0, temp, 1, x);
        System.arraycopy(pool, x+1, temp, x+1, pool.length-x-1);
        return temp;
    }

    /**
      * @return index of the first largest element of the array, or -1 if none is positive
      */
    static int findMaxNu(int[] pool) {
        // Starting at -1 means a pool of only negatives returns -1, while a zero still counts.
        int max = -1;
        int maxNu = -1;
        for (int i=0; i<pool.length; i++) {
            if (pool[i] > max) {
                max = pool[i];
                maxNu = i;
            }
        }
        return maxNu;
    }

    static void swapBond(MolAtom a, MolBond b, int bidx, boolean[] swap) {
        // The bond is reversed only when a is not already its first atom, so afterwards a is
        // always atom1.
        if (a != b.getAtom1()) {
            b.swap();
            // swap[bidx] is toggled per reversal, so two reversals restore it.
            if(swap != null) swap[bidx] = !swap[bidx];
            // the wedge direction flips with the bond
            int f = b.getFlags() & 0x30;
            // Flags 16 and 32 are swapped within mask 48 so the wedge keeps its meaning from the
            // new first atom.
            if (f == 16) b.setFlags(32, 48);
            else if (f == 32) b.setFlags(16, 48);
        }
    }

        void openSgroups(MoleculeGraph m) {
            if (m instanceof Molecule) {
                // The earlier contraction state is remembered so closeSgroups can restore it.
                hasContractedGroup = ((Molecule)m).isGUIContracted();
                if (!hasContractedGroup) ((Molecule)m).setGUIContracted(true);
                if(hasContractedGroup || ((Molecule)m).isGUIContracted()) {
                    ((Molecule)m).setGUIContracted(false, 16);
                }
            }
        }

        void closeSgroups(MoleculeGraph m) {
            // Runs only if openSgroups found groups contracted; the flag is cleared so a second
            // call does nothing.
            if (hasContractedGroup) {
                ((Molecule)m).setGUIContracted(true);
                hasContractedGroup = false;
            }
        }

        /**
          * @return the first stereobond that should be in up or down handle position
          * @param m input molecule
          * @param idx index of a stereocenter
          * @param ctab ligands of atoms of index idx
          * @param stereoInfo stereo flags of the atoms
          * @param isRingBond in case of bond is a part of a ring []-array
          */
        static MolBond locateFirstBondForParitySettings(MoleculeGraph m, int idx, int[][] ctab,
                               int[] stereoInfo, boolean[] isRingBond, boolean[] isBridgeAtom,
                               int[] atomInSmallestRing, int[] p,
                               boolean useActualWedges, BitSet usedBonds) {

            MolAtom a = m.getAtom(idx);

            int[] ligands = ctab[idx];
            int nw = 0; // number of wedges
            for (int i=0; i<ligands.length; i++) {
                MolBond b = a.getBond(i);
                if ((b.getFlags() & 0x30) != 0) {
                    // With actual wedges only those starting at this atom count as handles on it.
                    if (!useActualWedges || b.getAtom1() == a) {
                        nw++;
                    }
                }
            }
            // A center with other than four ligands cannot take more than one wedge, so none is
            // chosen.
            if (ligands.length != 4 && nw > 1) return null; // tetrahedral stereo

            if (nw >= 1) { // there is wedge: use it as handle
                // do not take implicit hydrogen atom as preceeding bond
                for (int i=0; i<ligands.length; i++) {
                    int l = ligands[i];
                    MolBond b = a.getBond(i);
                    // Bit 1 of stereoInfo marks a terminal hydrogen, which never becomes the
                    // handle.
                    if ((stereoInfo[l] & 1) == 0) { //  ligand is not terminal H
                        if ((b.getFlags() & 0x30) != 0) { // and this bond is handled
                            // The wedge flag is cleared before returning, so each call consumes
                            // one handle and the next call finds the remaining ones.
                            b.setFlags(0, 48); // put it normal (not handled)
                            return b; // this is the only reason is returning this MolBond
                        }
                    }
                }
                return null; // just if undetected wedge found
            }
            else {
                return locateBondAccordingToPriority(m, null, a, idx, ctab, stereoInfo,
                                                     isRingBond, isBridgeAtom, atomInSmallestRing, p, usedBonds);
            }
        }

        /////////////////////////////////////////////////////////////

        /**
          * @return the next stereobond that should be in up or down handle
          *         position from m, idx and previous MolBond <b>ex</b>
          */
        static MolBond locateNextBondForParitySettings(MoleculeGraph m, MolBond ex, int idx,
                           int[][] ctab, int[] stereoInfo, boolean[] isRingBond,
                           boolean[] isBridgeAtom, int[] atomInSmallestRing,
                           int[] p, BitSet usedBonds) {

            MolAtom a = m.getAtom(idx);
            int[] ligands = ctab[idx];
            for (int i=0; i<ligands.length; i++) {
                int l = ligands[i];
                MolBond b = a.getBond(i);
                // The previous handle is excluded even though its flag was already cleared by the
                // earlier call.
                if (b != ex) { // exclude previous
                    if ((stereoInfo[l] & 1) == 0) { // exclude implicit hydrogen
                        if ((b.getFlags() & 0x30) != 0) { // if this bond is handled
                            b.setFlags(0, 48); // put it normal (not handled)
                            return b; // this is the only reason is returning this MolBond
                        }
                    }
                }
            }
            return locateBondAccordingToPriority(m, ex, a, idx, ctab, stereoInfo, isRingBond, isBridgeAtom, atomInSmallestRing, p, usedBonds);
        }

        /**
          * finding bond adjacent to an atom according to priority:
          * <ol>
          * <li>first terminal atoms (except for implicit hydrogen)</li>
          * <li>starting bond of a ring</li>
          * <li>a bond where bigger atomic numbered atom is at </li>
          * </ol>
          */
        static MolBond locateBondAccordingToPriority(MoleculeGraph m, MolBond ex, MolAtom a, int idx,
                                                     int[][] ctab, int[] pt,
                                                     boolean[] isRingBond, boolean[] isBridgeAtom, int[] atomInSmallestRing,
                                                     int[] p, BitSet usedBonds) {
            MolBond b = null;
            // 1. next is PRIORITY-1, i.e. subgraph shorter than the incomings on 1 vertex
            b = locateBondToTerminal(m, ex, a, ctab[idx], pt);
            // The first rule that finds a bond wins; later rules run only when earlier ones return
            // null.
            if(b != null) return b;

            // 2. next is PRIORITY-2, i.e. starting bond of a ring
            b = locateBondBasedOnAtno(m, a, idx, ctab[idx], pt, isRingBond, true, p, usedBonds);
            if (b != null) return b;

            // after a previous handle only the first two priorities are used
            if(ex != null) return null;

            // 3. next is PRIORITY-2.1, i.e. starting bond of a bridge
            b = locateBridgeBond(m, a, ctab[idx], pt, isBridgeAtom);
            if (b != null) return b;

            // 4. next is PRIORITY-2.2 undecides (not bridge) starting bond of a ring
            b = locateSmallestRingBond(m, a, ctab[idx], pt, atomInSmallestRing);
            if(b != null) return b;


            // 5. next is PRIORITY-3(.1), i.e. higher atomic number ligand
            b = locateBondBasedOnAtno(m, a, idx, ctab[idx], pt, isRingBond, false, p, usedBonds);
            return b;
        }

}
