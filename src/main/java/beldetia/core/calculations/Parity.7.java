package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.BitSet;

public final class Parity implements StereoConstants {

    private MoleculeGraph mol = null;
    private int[][] ctab = null;
    int[] stereoInfo = null;
    private boolean[] isRingBond = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    /**
     * Moves single bonds to hydrogen, atno 130 or terminal-looking ligands without the pt bit 0 to
     * the front of the tail bidx[n..]. Returns n plus the number of preferred bonds.
     */
    static int rearrangeBondToTerminal(MoleculeGraph m, int[] bidx, int n, MolAtom a, int[] ct, int[] pt) {
        int l = bidx.length;
        int changed = 0;
        int[] order = new int[l-n];
        for (int i = n; i < l; i++) {
            int bno = bidx[i];
            MolAtom lig = a.getLigand(bno);
            MolBond b = a.getBond(bno);
            int t = b.getType();
            int atno = lig.getAtno();
            int idx = ct[bno];
            if (t == 1) {
                if (atno == 1 || atno == 130) {
                    // Key 0x10000 plus the bond number sorts before every heteroatom key, because
                    // those start at atno<<16 with atno at least 2.
                    order[i-n] = 0x10000+bno;
                    changed++;
                }
                else {
                    if ((pt[idx] & 1) == 0 && seemsTerminal(lig)) {
                        // Carbon is ranked as 109 so it sorts after every lighter heteroatom. For
                        // example, O gives key 8<<16, C gives 109<<16.
                        int o = atno == 6 ? 109 : atno; 
                        order[i-n] = (o<<16) + bno; 
                        changed++;
                    }
                    else order[i-n] = bno + 0x7fff0000;
                }
            }
            else order[i-n] = bno + 0x7fff0000;
        }
        if (changed > 0) 
            changeOrder(bidx, order);
        return n+changed;
    }

    // Sorts the priority keys, keeps their low 16 bits (the bond numbers) in ascending
    // key order and writes them to the end of idx.
    static void changeOrder(int[] idx, int[] order) {
        ArrayTools.sortDescending(order);
        int l = order.length;
        for (int i = 0; i < l; i++)
            order[i] = order[i] & 0xffff;
        for (int i = 0; i < l/2; i++) {
            int t = order[i];
            order[i] = order[l-1-i];
            order[l-1-i] = t;
        }
        int start = idx.length-l;
        System.arraycopy(order, 0, idx, start, l);
    }

    /**
     * Picks a single bond other than ex for a wedge. A bond to hydrogen or atno 130 is returned at
     * once. Otherwise the terminal-looking heteroatom with the lowest atno wins, then a
     * terminal-looking carbon. Returns null if none fits.
     */
    static MolBond locateBondToTerminal(MoleculeGraph m, MolBond ex, MolAtom a, int[] ct, int[] pt) {
        int minatno = 99999;
        int bid = -1;
        int bToC = -1;
        for (int i = 0; i < ct.length; i++) {
            MolAtom l = a.getLigand(i);
            MolBond b = a.getBond(i);
            int t = b.getType();
            int atno = l.getAtno();
            int idx = ct[i];
            if (b != ex) {
                if (t == 1) {
                    if (atno == 1 || atno == 130) 
                        return b;
                    else if (atno != 6) {
                        if ((pt[idx] & 1) == 0 && atno < minatno && seemsTerminal(l)) {
                            minatno = atno;
                            bid = i;
                        }
                    }
                    else if ((pt[idx] & 1) == 0 && seemsTerminal(l)) 
                        bToC = i;
                }     
            }
        }
        bid = bid != -1 ? bid : bToC;
        return bid != -1 ? a.getBond(bid) : null;
    }

    /**
     * Counts every non-hydrogen neighbour, including the atom this is called from. So "terminal"
     * means at most one heavy neighbour.
     */
    static boolean seemsTerminal(MolAtom a) { 
        int notHligand = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l.getAtno() != 1) notHligand++;
        }
        return notHligand < 2;
    }

    static boolean isTerminal(MolAtom a) {
        return a.getBondCount() == 1;
    }

    /**
     * With useF set, ligands carrying the pt bit 0 are accepted but get 109 added. This ranks them
     * after every free ligand of any element. With inchain set, ligands in a ring are skipped.
     */
    static int rearrangeBondBasedOnAtno(MoleculeGraph m, int[] bidx, int n, MolAtom a, int[] ct, int[] pt, int[] ringCount, boolean inchain, boolean useF) {
        int l = bidx.length;
        int changed = 0;
        int[] order = new int[l-n];
        for (int i = n; i < l; i++) {
            int bno = bidx[i];
            MolAtom lig = a.getLigand(bno);
            MolBond b = a.getBond(bno);
            int t = b.getType();
            int atno = lig.getAtno();
            int lidx = ct[bno];
            if (t == 1 && (useF || (pt[lidx] & 1) == 0) && (!inchain || (inchain && ringCount[lidx] == 0))) {
                int o = atno == 6 ? 109 : atno; 
                o += (pt[lidx] & 1) > 0 ? 109 : 0;
                order[i-n] = (o<<16) + bno;
                changed++;
            }
            else order[i-n] = bno + 0x7fff0000; 
        }
        if (changed > 0) 
            changeOrder(bidx, order);
        return n+changed;
    }
 
    static MolBond locateBondBasedOnAtno(MoleculeGraph m, MolAtom a, int idx, int[] ct, int[] pt, boolean[] isRingBond, boolean inchain, int[] p, BitSet usedBonds) {
        int minatno = 99999;
        // Slot pairs by ligand class: 0-1 for ligands without the pt bit 0, 2-3 for p equal to 0
        // or 3, 4-5 with wedgeFirst. Even slots hold the lightest non-carbon, odd slots hold the
        // others. The first non-negative slot is returned.
        int[] bid = new int[] {-1, -1, -1, -1, -1, -1};
        int n = 0;
        boolean wedgeFirst = m.isOnlyFirstAtomInStereoCalculation();
        for (int i = 0; i < ct.length; i++) {
            MolAtom l = a.getLigand(i);
            MolBond b = a.getBond(i);
            int bidx = m.indexOf(b);
            int t = b.getType();
            int atno = l.getAtno();
            int lidx = ct[i];
            if (t == 1 && !usedBonds.get(bidx) && (!inchain || (inchain && !isRingBond[bidx]))) {
                // n keeps its previous value when no branch applies, so such a bond is filed in
                // the class of the bond seen before it.
                if ((pt[lidx] & 1) == 0) n = 0;
                else if (p != null && (p[lidx] == 0 || p[lidx] == 3)) n = 2;
                else if (wedgeFirst) n = 4;
                if (atno != 6 && atno < minatno) {
                    minatno = atno;
                    bid[n] = i;
                }
                else bid[n+1] = i;
            }
        }
        int bidx = -1;
        for (int i = 0; i < 6 && bidx < 0; i++) bidx = bid[i];
        return bidx != -1 ? a.getBond(bidx) : null;
    }

    /**
     * Moves single bonds to bridge atoms without the pt bit 0 ahead of the rest of the tail,
     * keeping their bond-number order.
     */
    static int rearrangeBridgeBond(MoleculeGraph m, int[] bidx, int n, MolAtom a, int[] ct, int[] pt, boolean[] isBridgeAtom) {
        int l = bidx.length;
        int changed = 0;
        int[] order = new int[l-n];
        for (int i = n; i < l; i++) {
            int bno = bidx[i];
            int lidx = ct[bno];
            if ((pt[lidx] & 1) == 0 && isBridgeAtom[lidx]) {
                MolBond b = a.getBond(bno);
                int t = b.getType();
                if (t == 1) {
                    order[i-n] = 0x10000+bno;
                    changed++;
                }
                else order[i-n] = bno + 0x7fff0000; 
            }
            else order[i-n] = bno + 0x7fff0000; 
        }
        if (changed > 0) 
            changeOrder(bidx, order);     
        return n+changed;
    }

    static MolBond locateBridgeBond(MoleculeGraph m, MolAtom a, int[] ct, int[] pt, boolean[] isBridgeAtom) {
        for (int i = 0; i < ct.length; i++) {
            int idx = ct[i];
            if ((pt[idx] & 1) == 0 && isBridgeAtom[idx]) {
                MolBond b = a.getBond(i);
                int t = b.getType();
                if (t == 1) return b;
            }
        }
        return null;
    }

    /**
     * Ranks single bonds to ring ligands by rs value first, then by atno with carbon as 109. For
     * example, rs 1 and O give key (109+8)<<16, which sorts before rs 2.
     */
    static int rearrangeSmallestRingBond(MoleculeGraph m, int[] bidx, int n, MolAtom a, int[] ct, int[] pt, int[] rs) {
        int l = bidx.length;
        int changed = 0;
        int[] order = new int[l-n];
        for (int i = n; i < l; i++) {
            int bno = bidx[i];
            int idx = ct[bno];
            if ((pt[idx] & 1) == 0) {
                MolAtom lig = a.getLigand(bno);
                MolBond b = a.getBond(bno);
                int t = b.getType();
                int atno = lig.getAtno();
                if (t == 1) {
                    if (rs[idx] > 0) {
                        atno = atno == 6 ? 109 : atno; 
                        int o = rs[idx]*109 + atno;
                        order[i-n] = (o<<16) + bno; 
                        changed++;
                    }
                    else order[i-n] = bno + 0x7fff0000; 
                }
                else order[i-n] = bno + 0x7fff0000; 
            }
            else order[i-n] = bno + 0x7fff0000; 
        }
        if (changed > 0) 
            changeOrder(bidx, order);
        return n+changed;
    }

    /**
     * Returns the single bond to the ligand with the smallest rs value, preferring a non-carbon
     * ligand with the lowest atno. On a tie with carbon, the last carbon bond seen is kept as the
     * fallback.
     */
    static MolBond locateSmallestRingBond(MoleculeGraph m, MolAtom a, int[] ct, int[] pt, int[] rs) {
        int minrings = 99999;
        int bid = -1;
        int bToC = -1;
        int minatno = 99999;
        for (int i = 0; i < ct.length; i++) {
            int idx = ct[i];
            if ((pt[idx] & 1) == 0) {
                int atno = a.getLigand(i).getAtno();
                MolBond b = a.getBond(i);
                int t = b.getType();
                if (t == 1) {
                    if (rs[idx] < minrings) {
                        minrings = rs[idx];
                        if (atno != 6) {
                            minatno = atno;
                            bid = i;      
                        }
                        else bToC = i;
                    }
                    else if (rs[idx] == minrings) {
                        if (atno != 6 && atno < minatno) {
                            minatno = atno;
                            bid = i;                            
                        }
                        else bToC = i;
                    }
                }
            }
        }
        bid = bid != -1 ? bid : bToC;
        return bid != -1 ? a.getBond(bid) : null;
    }

    static boolean setWedge(int idx, MolBond b, int p, MoleculeGraph m, boolean[] swap) {
        return setWedge(idx, b, p, m, swap, false);
    }

    /**
     * Clears the wedge flags, then steps the wedge until the local parity equals p. Parity 3 is
     * treated as 0 on both sides. Returns false if stepWedge runs out before a match. With
     * wedgeStart, the first step happens before the first check.
     */
    static boolean setWedge(int idx, MolBond b, int p, MoleculeGraph m, boolean[] swap, boolean wedgeStart) {
        MolAtom a = m.getAtom(idx);
        p = p == 3 ? 0 : p;
        // Mask 48 is 0x30, the up/down wedge bits also read by getBondFlags and isUpDownBond.
        b.setFlags(0, 48);
        if (swap != null)
            swapBond(a, b, m.indexOf(b), swap);
        boolean step = wedgeStart ? b.stepWedge() : true;
        boolean notsuccess = true;
        int lp = m.getLocalParity(idx);
        lp = lp == 3 ? 0 : lp;
        while ((notsuccess = (p != lp)) && step) { 
            step = b.stepWedge();
            lp = m.getLocalParity(idx);
            lp = lp == 3 ? 0 : lp;
        }
        return !notsuccess;
    }

    static int indexOf(int x, int[] array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == x) return i;
        return -1;
    }

    /**
     * Packs per atom: 65536 marks an atom that is itself hydrogen, bits 8 and up hold the explicit
     * H neighbours, and the low bits hold the implicit count. ORs into existing values, so h
     * should start zeroed.
     */
    static void fillHydrogenInfo(int[] h, MoleculeGraph m) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            if (isHydrogen(a))
                h[i] = 65536; // 0x00010000
            else {
                h[i] |= getExplicitHcount(a) << 8;
                h[i] |= a.getImplicitHcount();
            }
        }
    }

    static int getExplicitHcount(MolAtom a) {
        int l = a.getBondCount();
        int n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom ligand = a.getLigand(i);
            if (isHydrogen(ligand)) n++;
        }
        return n;
    }

    /**
     * Only hydrogen with mass number 0 counts, so isotopic D or T stays a normal ligand.
     */
    static boolean isHydrogen(MolAtom atom){
        int atno = atom.getAtno();
        return (atno == 1 && atom.getMassno() == 0);
    }

    /**
     * A nitrogen with more than three neighbours is always fixed, and one in a three-membered ring
     * is too. A ring nitrogen with three neighbours is fixed only if every neighbour is joined by
     * a single ring bond, is not a bridgehead, and has a smallest ring of at most 12.
     */
    static boolean checkFixedN(MolAtom a, int idx, BondTable btab, int[][] ctab, int[] ringCount, boolean[] isRingBond, 
            int[] atomInSmallestRing, int[] bondInSmallestRing) {
        int[] an = ctab[idx];
        int[] bn = btab.getBondIndexesToAtom(idx);
        int anl = an.length;
        if (a.getAtno() == 7 && anl >= 3) {
            if (anl > 3) return true;
            else if (ringCount[idx] == 0) return false;
            else if (atomInSmallestRing[idx] == 3) return true;
            else {
                for (int i = 0; i < anl; i++) {
                    MolBond b = a.getBond(i); 
                    int t = b.getType();
                    int lidx = an[i];
                    if (!isRingBond[bn[lidx]] || t != 1 ||
                            bridgeHead(lidx, ctab[lidx], btab.getBondIndexesToAtom(lidx), isRingBond) || bondInSmallestRing[bn[lidx]] > 12) 
                        return false;
                }
            }
            return true;
        }
        return false;    
    }

    static boolean bridgeHead(int idx, int[] an, int[] bn, boolean[] isRingBond) {
        int anl = an.length;
        if (anl != 3) return false;
        int n = 0;
        for (int i = 0; i < anl; i++) {
            int lidx = an[i];
            if (isRingBond[bn[lidx]]) n++;
        }
        return n > 2;
    }

    /**
     * Double bonds are allowed only on S, P or N centres, at most two, and each must go to N, O, S
     * or P. Any triple or higher bond disqualifies the atom.
     */
    static boolean bondConditionForParity(MolAtom a) {
        int atno = a.getAtno();
        boolean centerS = atno == 16 || atno == 15 || atno == 7; 
        int l = a.getBondCount();
        int dbbc = 0;
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            if (t == 2) {
                dbbc++;
                if (!centerS) return false;
                MolAtom n = a.getLigand(i);
                int latno = n.getAtno();
                if (dbbc > 2 || ( latno != 7 && latno != 8 && latno != 16 && latno != 15)) return false;
            }
            else if (t > 2) return false;
        }        
        return true;
    }

    /**
     * S or P whose double-bonded partners all have exactly one bond, as in S=O. Triple or higher
     * bonds disqualify the atom.
     */
    static boolean isSulfoxideType(MolAtom a) { 
        int atno = a.getAtno();
        if (atno != 16 && atno != 15) return false;
        int l = a.getBondCount();
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            if (t == 2) {
                MolAtom n = a.getLigand(i);
                if (n.getBondCount() != 1)
                    return false;
            }        
            else if (t > 2) return false;
        }
        return true;
    }

    static boolean allValueEquals(int[] v, int x) {
        for (int i = 0; i < v.length; i++)
            if (v[i] != x) return false;
        return true;
    }

    /**
     * Compares only the first n entries. x must have at least one element.
     */
    static boolean allEquals(int[] x, int n) {
        int v = x[0];
        for (int i = 1; i < n; i++)
            if (v != x[i])
                return false;
        return true;
    }
    
    /**
     * Walks backwards through parity and sets bit 1 (PARITY_TETRAHEDRAL) for every atom with a
     * nonzero parity. Does nothing if the lengths differ.
     */
    static void correctCanhaveparity(int[] stereoInfo, int[] parity) {
        if (stereoInfo == null || stereoInfo.length != parity.length) return;
        for (int i = parity.length-1; i >= 0; i--) {
            if (parity[i] != 0) stereoInfo[i] |= 1;

        }
    }

    static int[] getBondFlags(MoleculeGraph m) {
        int[] flags = new int[m.getBondCount()];
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            flags[i] = b.getFlags() & 0x30;
        }
        return flags;
    }
    
    /**
     * Undoes earlier swaps before restoring the saved 0x30 flags, so each wedge points from its
     * original first atom.
     */
    static void restoreWedges(MoleculeGraph m, int[] wedge, boolean[] swap) {
        int l = wedge.length;
        for (int i = 0; i < l; i++) {
            MolBond b = m.getBond(i);
            if (swap[i]) b.swap();
            b.setFlags(wedge[i], 48);
        }
    } 
    
    /**
     * Fills per-atom ring membership counts and, optionally, ring bonds, the size of the first
     * ring seen for each atom, and ring atom sets. Returns the number of CSSR rings. ringCount
     * must start at zero, because a zero count is what marks the first ring for
     * atomInSmallestRing.
     */
    static int calculateRingCount(MoleculeGraph m, int[] ringCount, boolean[] isRingBond, int[] atomInSmallestRing, ArrayList<BitSet> aIdxSet) {
        BondTable btab = null;
        if (isRingBond != null) btab = m.getBondTable();
        int[][] cssr = m.getCSSR();
        int cssrl = cssr.length;
        for (int i = 0; i < cssrl; i++) {
            BitSet s = new BitSet(8);
            int[] r = cssr[i];
            int l = r.length;
            for (int j = 0; j < l; j++) {
                int idx = r[j];
                s.set(idx);
                if (isRingBond != null) {
                    // Ring atoms are consecutive, and the wrap from the last atom back to the
                    // first closes the ring bond.
                    int nidx = r[(j+1)%l];
                    int bidx = btab.getBondIndex(idx, nidx);
                    isRingBond[bidx] = true;
                }
                if (atomInSmallestRing != null && ringCount[idx] == 0) {
                    atomInSmallestRing[idx] = l;
                }
                // The same set is added once per ring atom, so aIdxSet holds l references to each
                // ring.
                if (aIdxSet != null)
                    aIdxSet.add(s);

                ringCount[idx]++;
            }
        }
        return cssrl;
    }
    
    static int getFirstNegIdx(int[] x) {
        for (int i = 0; i < x.length; i++)
            if (x[i] < 0) return i;
        return x.length;
    }
    
    static boolean isUpDownBond(MolBond b, MolAtom a) {
        if (b.getAtom1() != a) return false;
        int f = b.getFlags() & 0x30;
        if (f == 16) return true;
        if (f == 32) return true;
        return false;
    }

    /**
     * In 2D only, a carbon flagged 8 with no 0x20 and four ligands is treated as a Fischer cross:
     * two ligands share y and the other two share x within 0.077. One of its bonds then becomes a
     * wedge starting at that carbon. Returns true if any bond changed.
     */
    public static boolean convertFischerProjection(MoleculeGraph m) {        
        if (m.getDim() != 2) return false;
        double FISCHER_TRESH = 0.077;
        boolean converted = false;
        Parity p = new Parity();
        p.setMolecule(m);
        MoleculeGraph molecule = p.mol; 
        int[] stI = p.stereoInfo;
        int[][] ctab = p.ctab;
        int ac = molecule.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = molecule.getAtom(i);
            int[] an = ctab[i];
            if (a.getAtno() == 6 && (stI[i] & 8) > 0 && (stI[i] & 0x20) == 0 && an.length == 4) {
                MolAtom a1 = a.getLigand(0);
                MolAtom a2 = a.getLigand(1);
                MolAtom a3 = a.getLigand(2);
                MolAtom a4 = a.getLigand(3);
                double a1x = a1.getX();
                double a1y = a1.getY();
                double a2x = a2.getX();
                double a2y = a2.getY();
                double a3x = a3.getX();
                double a3y = a3.getY();
                double a4x = a4.getX();
                double a4y = a4.getY();
                MolBond b = null;
                if (Math.abs(a1y-a2y) < FISCHER_TRESH && Math.abs(a3x-a4x) < FISCHER_TRESH)
                    b = a.getBond(0);
                else if (Math.abs(a1y-a3y) < FISCHER_TRESH && Math.abs(a2x-a4x) < FISCHER_TRESH)
                    b = a.getBond(0);
                else if (Math.abs(a1y-a4y) < FISCHER_TRESH && Math.abs(a2x-a3x) < FISCHER_TRESH)
                    b = a.getBond(0);
                else if (Math.abs(a2y-a3y) < FISCHER_TRESH && Math.abs(a1x-a4x) < FISCHER_TRESH)
                    b = a.getBond(1);
                else if (Math.abs(a2y-a4y) < FISCHER_TRESH && Math.abs(a1x-a3x) < FISCHER_TRESH)
                    b = a.getBond(1);
                else if (Math.abs(a3y-a4y) < FISCHER_TRESH && Math.abs(a1x-a2x) < FISCHER_TRESH)
                    b = a.getBond(2);
                if (b != null) {
                    // The wedge flag applies from atom1, so the bond is flipped to start at the
                    // centre.
                    if (a != b.getAtom1()) b.swap();
                    b.setFlags(16, 48);
                    converted = true;
                }
            }
        }
        return converted;
    }
        
    static boolean hasWedge(MolAtom a) {
        int l = a.getBondCount();
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int f = b.getFlags() & 0x30;
            if ((f == 16 || f == 32) && b.getAtom1() == a)
                return true;
        }
        return false;
    }
    
    static String toString(boolean[] x) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length; i++) 
            if (x[i]) 
            sb.append(i + " ");
        
        return sb.toString();
    }
    
    static String toString(int[] x) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length; i++)
            sb.append(x[i] + " ");
        return sb.toString();
    }

    static String toString(long[] x) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length; i++)
            sb.append(x[i] + " ");
        return sb.toString();
    }

    static void print(int[] x) {
        for (int i = 0; i < x.length; i++)
            System.err.print(i + "-" + x[i] + " ");
        System.err.println();
    }

    static void printDiGraph(DiGraphElement p, int l, int l_max) {
        for (int j = 0; j < l; j++) System.err.print(" ");
        System.err.print(p.getIdx()+1 + " : " + p.getOrder() + " " + p.getWeight() + " \n");
        if (p.getBranches() == null || p.getBranches().length == 0) return;
        if (l < l_max) for (int i = 0; i < p.getBranches().length; i++) 
            printDiGraph(p.getBranch(i), l+1, l_max);
    }

    static void printorders(DiGraphElement[] ge) {
        for (int i = 0; i < ge.length; i++) 
            System.err.println("  idx " +(ge[i].getIdx()+1)+ ":" + ge[i].getOrder());
        System.err.println();
    }

    static void printIdxes(DiGraphElement[] ge) {
        for (int i = 0; i < ge.length; i++) 
            System.err.print(ge[i].getIdx()+1 + " ");
        System.err.println();
    }

    /**
     * Adds a pseudo atom per branch, aliased with the 1-based index, or "p" for a negative index,
     * and the weight divided by 100. The branch is then linked recursively under a0.
     */
    static void convertBranchesToAtoms(DiGraphElement p, MoleculeGraph m, MolAtom a0) {
        DiGraphElement[] an = p.getBranches();
        int l = an == null ? 0 : an.length;
        for (int i = 0; i < l; i++) {
            DiGraphElement ge = an[i];
            if (ge != null) {
                MolAtom a = new MolAtom(131);
                int idx = ge.getIdx();
                String idxs = idx >= 0 ? ""+(idx+1) : "p";
                int w = ge.getWeight()/100;
                a.setAliasstr(idxs + " " + w);
                m.add(a);
                MolBond b = new MolBond(a, a0);
                m.add(b);
                convertBranchesToAtoms(ge, m, a);
            }
        }
    }

    static String toStringHE(int l, int i, int h) {
        StringBuffer sb = new StringBuffer();
        sb.append("has element at level " + l + " " + ((h & 1) > 0) + "    at level " + i + " " + ((h & 2) > 0));
        return sb.toString();
    }
    
    static void printStereoInfo(int[] st) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < st.length; i++) {
            int s = st[i];
            sb.append(i + " ");
            sb.append(stereoInfoToString(s) + "\n");
        }
        System.err.println(sb.toString());
    }
    
    private static String stereoInfoToString(int s) {
        return new String(
                ((s & 1) > 0 ? "PARITY_TETRAHEDRAL "   : "") +
                ((s & 2) > 0 ? "PARITY_ALLENE " : "") +
                ((s & 4) > 0 ? "ASYMMETRIC " : "") + 
                ((s & 8) > 0 ? "CHIRALCENTER " : "") +
                ((s & 0x20) > 0 ? "HASWEDGE " : "") +
                ((s & 0x40) > 0 ? "RINGATOM " : "") +
                ((s & 0x80) > 0 ? "TWOEQGRINVINRING " : "")
                );
    }

}
