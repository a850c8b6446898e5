package beldetia.core.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Computes tetrahedral and allene parities from 0D stored flags, 2D wedges or 3D coordinates. The
 * results are cached per molecule until setMolecule is called again.
 */
public final class Parity implements StereoConstants {
    private MoleculeGraph mol;
    private MoleculeGraph origmol;

    private int[] bondIndexToExpanded;
    private int[] atomIndexToExpanded;

    private long lastGrinvCC;
    private int[][] ctab;
    private BondTable btab;
    int[] stereoInfo;

    /**
     * Array specifying if a bond is part of a ring.
     */
    private boolean[] isRingBond;
    private int[] grinv;

    private int[] parity0D;

    private double[] xyz;

    private int[] hydrogenInfo;
    private boolean[] isLP;

    private int[] parity3D;

    /**
     * The aromatized molecule graph.
     */
    private MoleculeGraph arommol;

    /** Stores whether stereo information has been calculated. */
    private boolean stereocalculated;
    private boolean axchiralityCalculated;

    private int[] chirality;

    /** Holds number of rings where an atom is involved. */
    private int[] ringCount;

    private int[] atomInSmallestRing;

    private boolean useOnlyFirstAtom = true;


    /**
     * @param idx index of center atom
     * @return number of real ligands found at the chain ends, 0 if the chain is not usable
     */
    private static int getAllenicLigandsAndBondFlags(int idx, int[] ligIdxes, int[] cLigIdxes, int[][] ctab,
            MoleculeGraph m, int[] f, int[] o, boolean useOnlyFirstAtom) {
        int n = 0;
        int cn = 0;
        int realLigandCount = 0;
        int[] an = ctab[idx];
        int l = an.length;
        int depth = 0;
        for (int i = 0; i < l; i++) {
            // axial ligands
            int wedgeCount = 0;
            int storedWedgeFlag = 0;
            int lig = an[i];
            int from = idx;
            int d = 0;
            BitSet used = new BitSet();
            do {
                used.set(lig);
                int[] an_l = ctab[lig];
                MolAtom ligand = m.getAtom(lig);
                int an_ll = an_l.length;
                // chain atoms
                if ((an_ll == 2) && hasOnlyDoubleBond(ligand)) {
                    int next = getIndexNotTo(from, an_l);
                    from = lig;
                    lig = next;
                    d++;
                    // Returning to an atom already visited means the cumulated double bonds close
                    // a ring.
                    if (used.get(lig)) {
                        // ring of 'allenic' double bonds
                        return 0;
                    }
                } else {
                    // An end atom with four or more neighbours cannot carry the two axial ligands.
                    if (an_ll >= 4) {
                        return 0;
                    }
                    for (int j = 0; j < an_ll; j++) {
                        int index = an_l[j];
                        if (index != from) {
                            ligIdxes[n] = index;
                            // Hydrogens sort last. Those at the first chain end get MAX_VALUE and
                            // those at the second get MAX_VALUE−2, so hydrogens at different ends
                            // never compare equal.
                            o[n] = isHydrogen(m.getAtom(index)) ? (n < 2 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2)
                                    : index;
                            if (f != null) {
                                f[n] = getBondFlag(ligand.getBond(j), ligand, useOnlyFirstAtom);
                                if (f[n] != 0) {
                                    wedgeCount++;
                                    storedWedgeFlag = f[n];
                                }
                            }
                            realLigandCount++;
                            n++;
                            if (cLigIdxes != null) {
                                cLigIdxes[cn++] = lig;
                            }
                        }
                    }
                    if (an_ll == 2) {
                        // An implicit hydrogen at a chain end with two neighbours gets the index
                        // −prev−1. This is always negative, so it never equals an atom index; for
                        // example, prev 5 gives −6.
                        ligIdxes[n] = -ligIdxes[n - 1] - 1;
                        o[n] = (n < 2) ? Integer.MAX_VALUE : Integer.MAX_VALUE - 2;
                        n++;
                        if (cLigIdxes != null) {
                            cLigIdxes[cn++] = lig;
                        }
                    } else if (an_ll < 2) {
                        // no axial ligand(s)
                        return 0;
                    }
                    if (f != null && wedgeCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            if (f[n - 1 - j] == 0) {
                                // XOR with 0x30 swaps 16 and 32, so an unwedged partner at the
                                // same chain end gets the opposite direction of the single wedge
                                // found there.
                                f[n - 1 - j] = storedWedgeFlag ^ 0x30;
                            }
                        }
                    }
                    from = -1;
                }
            } while (from >= 0);
            // Every direction from the centre must reach its end atom after the same number of
            // chain steps d; otherwise the system is not used.
            if (i == 0) {
                depth = d;
            } else if (depth != d) {
                return 0;
            }
        }
        return realLigandCount;
    }


    private static boolean hasOnlyDoubleBond(MolAtom a) {
        int bc = a.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = a.getBond(i);
            if (b.getType() != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first neighbour other than idx, or −1 when every entry equals idx.
     */
    private static int getIndexNotTo(int idx, int[] an) {
        int l = an.length;
        for (int i = 0; i < l; i++) {
            if (an[i] != idx) {
                return an[i];
            }
        }
        return -1;
    }


    private static int stereoCalculationTH(MoleculeGraph m, int i0, int i1, int i2, int i3, int i4, int o1, int o2,
            int o3, int o4, int[] ringCount, boolean useOnlyFirstAtom) {
        MolAtom c = m.getAtom(i0);
        // With only three ligands, the centre atom itself serves as the reference point for the
        // vectors.
        MolAtom a_z = (i4 == -1) ? c : c.getLigand(3);
        MolAtom a1 = c.getLigand(0);
        MolAtom a2 = c.getLigand(1);
        MolAtom a3 = c.getLigand(2);

        double z_x = a_z.getX();
        double z_y = a_z.getY();
        double z_z = a_z.getZ();
        double a1_x = a1.getX();
        double a1_y = a1.getY();
        double a1_z = a1.getZ();
        double a2_x = a2.getX();
        double a2_y = a2.getY();
        double a2_z = a2.getZ();
        double a3_x = a3.getX();
        double a3_y = a3.getY();
        double a3_z = a3.getZ();
        int dim = m.getDim();
        int[] f = new int[4];

        for (int i = 0; i < 3; i++) {
            f[i] = getBondFlag(c.getBond(i), c, useOnlyFirstAtom);
        }
        if (i4 >= 0) {
            f[3] = getBondFlag(c.getBond(3), c, useOnlyFirstAtom);
        } else {
            f[3] = -1;
        }
        // In 2D, a bond flag of 48 on any ligand makes the parity undecidable at once.
        if (m.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (f[i] == 48) {
                    return 3;
                }
            }
        }
        return determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, f, a1_x, a1_y, a1_z, a2_x, a2_y, a2_z, a3_x,
                a3_y, a3_z, z_x, z_y, z_z, m, ringCount, 1);
    }


    private static int determinantToParity(int dim, int i0, int i1, int i2, int i3, int i4, int o1, int o2, int o3,
            int o4, int[] bf, double a1x, double a1y, double a1z, double a2x, double a2y, double a2z, double a3x,
            double a3y, double a3z, double zx, double zy, double zz, MoleculeGraph m, int[] ringCount, int paritytype) {
        MolAtom c = m.getAtom(i0);
        int unspec = c.getFlags() & 4;
        // vectors: z to a1, a2, a3
        double ax = a1x - zx;
        double ay = a1y - zy;
        double az = a1z - zz;
        double bx = a2x - zx;
        double by = a2y - zy;
        double bz = a2z - zz;
        double cx = a3x - zx;
        double cy = a3y - zy;
        double cz = a3z - zz;

        int ups = 0;
        int downs = 0;
        if (dim == 2) {
            zz = 0D;
            int f = bf[3];
            if (i4 >= 0 && f != 0) {
                if (f == 16) {
                    zz = 1D;
                    ups++;
                } else if (f == 32) {
                    zz = -1D;
                    downs++;
                } else if (f == 48) {
                    return 3;
                }
            }
            // Vectors are measured from the fourth ligand (or from the centre), so each ligand's z
            // is its own wedge offset minus that reference's z. For example, a wedge up on a1 with
            // the fourth ligand down gives az = 1 − (−1) = 2.
            az = -zz;
            f = bf[0];
            if (f != 0) {
                if (f == 16) {
                    az += 1D;
                    ups++;
                } else if (f == 32) {
                    az -= 1D;
                    downs++;
                } else if (f == 48) {
                    return 3;
                }
            }
            bz = -zz;
            f = bf[1];
            if (f != 0) {
                if (f == 16) {
                    bz += 1D;
                    ups++;
                } else if (f == 32) {
                    bz -= 1D;
                    downs++;
                } else if (f == 48) {
                    return 3;
                }
            }
            cz = -zz;
            f = bf[2];
            if (f != 0) {
                if (f == 16) {
                    cz += 1D;
                    ups++;
                } else if (f == 32) {
                    cz -= 1D;
                    downs++;
                } else if (f == 48) {
                    return 3;
                }
            }

            // With three ligands in 2D, two in-plane vectors can be parallel, which makes the
            // triple product vanish. Their z is then set to the negative of the third vector's z
            // so that the implied fourth position still gives a sign.
            if (paritytype == 1 && i4 < 0) {
                if ((cz != 0) && (ax * by == ay * bx) && (ax * bz == az * bx)) {
                    az = -cz;
                    bz = -cz;
                } else if ((bz != 0) && (ax * cy == ay * cx) && (ax * cz == az * cx)) {
                    az = -bz;
                    cz = -bz;
                } else if ((az != 0) && (bx * cy == by * cx) && (bx * cz == bz * cx)) {
                    bz = -az;
                    cz = -az;
                }
            }
            // Without any wedge, or with all four bonds wedged the same way, the drawing carries
            // no up/down information.
            if ((ups == 0) && (downs == 0)) {
                return 3;
            } else if (((ups == 4) || (downs == 4))) {
                return 3;
            }

            if (paritytype == 1) {
                if (i4 >= 0) {

                    // On four-ligand centres, mixed wedges that are not three of one kind are
                    // resolved by evaluating each wedge on its own. On three-ligand centres, any
                    // mix of up and down takes that path.
                    if ((((ups == 3) || (downs == 3)) || !((ups + downs) > 1))) {
                    } else {
                        return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y, a1z, a2x, a2y,
                                a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount);
                    }
                } else {
                    if ((ups != 0) && (downs != 0)) {
                        return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y, a1z, a2x, a2y,
                                a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount);
                    }
                }
            }
        }
        int rot = determinantToParity(ax, ay, az, bx, by, bz, cx, cy, cz, dim);
        if (rot == 3) {
            return 3;
        }
        int sign = MolAtom.paritySign(o1, o2, o3, o4);
        if (rot < 0) {
            sign = -sign;
        }
        // The rotation sense is combined with the permutation sign of the ligand order. Bit 4
        // (unspecified) is carried over from the atom's flags, and a zero sign gives 3.
        return sign > 0 ? 2 | unspec : sign < 0 ? 1 | unspec : 3;
    }


    /**
     * Computes the sense of rotation of the a, b, c vectors from their triple
     * product.
     *
     * @param ax x of a ligand
     * @param ay y of a ligand
     * @param az z of a ligand
     * @param bx x of b ligand
     * @param by y of b ligand
     * @param bz z of b ligand
     * @param cx x of c ligand
     * @param cy y of c ligand
     * @param cz z of c ligand
     * @param dim dimension of the coordinates
     * @return 1 or -1 for the sense of rotation, 3 if it cannot be decided
     */
    static int determinantToParity(double ax, double ay, double az, double bx, double by, double bz, double cx,
            double cy, double cz, int dim) {
        // relative to 0,0,0 -> | ayz byz cyz |
        //                      | azx bzx czx |
        //                      | axy bxy cxy |
        double ab_x = ay * bz - az * by;
        double ab_y = az * bx - ax * bz;
        double ab_z = ax * by - ay * bx;
        double ac_x = ay * cz - az * cy;
        double ac_y = az * cx - ax * cz;
        double ac_z = ax * cy - ay * cx;

        double a_sq = ax * ax + ay * ay + az * az;
        double b_sq = bx * bx + by * by + bz * bz;
        double c_sq = cx * cx + cy * cy + cz * cz;

        if (dim > 2) {
            double ab_sq = ab_x * ab_x + ab_y * ab_y + ab_z * ab_z;
            double ac_sq = ac_x * ac_x + ac_y * ac_y + ac_z * ac_z;

            double ab_l = Math.sqrt(ab_sq);
            double ac_l = Math.sqrt(ac_sq);

            double dx = ab_x / ab_l - ac_x / ac_l;
            double dy = ab_y / ab_l - ac_y / ac_l;
            double dz = ab_z / ab_l - ac_z / ac_l;

            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // These are the unit normals of a×b and a×c. A distance near 0 means they are
            // parallel, and one near 2 means antiparallel; either way b and c lie in one plane
            // with a. Taking the smaller of d and |d−2| covers both cases, so 1.95 becomes 0.05
            // and is undecidable.
            distance = distance < Math.abs(distance - 2D) ? distance : Math.abs(distance - 2D);
            if (distance < 0.1D) {
                return 3;
            }
        }
        double rot = ab_x * cx + ab_y * cy + ab_z * cz;

        // The triple product is compared with the product of the squared vector lengths, so the
        // test does not depend on scale: rot² < 1e-16·|a|²|b|²|c|² means |rot| < 1e-8·|a||b||c|.
        // For example, three unit vectors with rot below 1e-8 count as coplanar and give 3.
        if ((rot * rot) < (1e-16 * a_sq * b_sq * c_sq)) {
            return 3;
        }
        return (rot > 0D) ? 1 : -1;
    }

    private static int keepOneWedgeOnly(int dim, int i0, int i1, int i2, int i3, int i4, int o1, int o2, int o3, int o4,
            int[] f, double a1x, double a1y, double a1z, double a2x, double a2y, double a2z, double a3x, double a3y,
            double a3z, double zx, double zy, double zz, MoleculeGraph m, int[] ringCount) {
        int[] fn = new int[4];
        int[] p = new int[4];
        int n = 0;
        if (f[0] > 0) {
            fn[0] = f[0];
            fn[3] = 0;
            fn[2] = fn[3];
            fn[1] = fn[2];
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x,
                    a3y, a3z, zx, zy, zz, m, ringCount, 1);
        }
        if (f[1] > 0) {
            fn[1] = f[1];
            fn[3] = 0;
            fn[2] = fn[3];
            fn[0] = fn[2];
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x,
                    a3y, a3z, zx, zy, zz, m, ringCount, 1);
        }
        if (f[2] > 0) {
            fn[2] = f[2];
            fn[3] = 0;
            fn[1] = fn[3];
            fn[0] = fn[1];
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x,
                    a3y, a3z, zx, zy, zz, m, ringCount, 1);
        }
        if (f[3] > 0) {
            fn[3] = f[3];
            fn[2] = 0;
            fn[1] = fn[2];
            fn[0] = fn[1];
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x,
                    a3y, a3z, zx, zy, zz, m, ringCount, 1);
        }
        // Every single-wedge evaluation must agree, otherwise the result is 3. For an atom in more
        // than one ring, a second try drops the wedges that point to ring atoms. It is recomputed
        // only if that changes the flags.
        int parity = allEquals(p, n) ? p[0] : 3;
        if ((parity == 3) && (ringCount != null) && (ringCount[i0] > 1)) {
            fn[0] = ringCount[i1] > 0 ? 0 : f[0];
            fn[1] = ringCount[i2] > 0 ? 0 : f[1];
            fn[2] = ringCount[i3] > 0 ? 0 : f[2];
            fn[3] = ((i4 >= 0) && (ringCount[i4] > 0)) ? 0 : f[3];
            if ((fn[0] != f[0]) || (fn[1] != f[1]) || (fn[2] != f[2]) || (fn[3] != f[3])) {
                parity = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z,
                        a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1);
            } else {
                return parity;
            }
        }
        return parity;
    }


    /**
     * True when any two neighbours share a graph invariant; this is checked over three or four
     * neighbours.
     */
    static boolean hasEqualGriv(int[] an, int[] g) {
        int a = g[an[0]];
        int b = g[an[1]];
        int c = g[an[2]];
        if (an.length == 4) {
            int d = g[an[3]];
            if (a == d || b == d || c == d) {
                return true;
            }
        }
        return a == b || a == c || b == c;
    }

    static boolean isDegenerateRingatom(int[] an, int[] g) {
        int a = g[an[0]];
        int b = g[an[1]];
        int c = g[an[2]];
        if (an.length == 4) {
            int d = g[an[3]];
            // True when three of the four neighbours share one grinv, or, with three neighbours,
            // when all three are equal.
            if ((a == d && b == d) || (a == d && c == d) || (b == d && c == d)) {
                return true;
            }
        }
        return a == b && a == c;
    }

    private static int equalGrinvinRing(int i, int[] an, BondTable btab, int[] g, boolean[] inR) {
        int l = an.length;
        int equalR = 0;
        for (int j = 0; j < l; j++) {
            int idx1 = an[j];
            int bidx = btab.getBondIndex(i, idx1);
            int g1 = g[idx1];
            if (inR[bidx]) {
                for (int k = j + 1; k < l; k++) {
                    int idx2 = an[k];
                    int bidx2 = btab.getBondIndex(i, idx2);
                    if (inR[bidx2]) {
                        int g2 = g[idx2];
                        if (g1 == g2) {
                            equalR++;
                        }
                    }
                }
            } else {
                for (int k = j + 1; k < l; k++) {
                    int idx2 = an[k];
                    int bidx2 = btab.getBondIndex(i, idx2);
                    if (!inR[bidx2]) {
                        int g2 = g[idx2];
                        if (g1 == g2) {
                            return -1;
                        }
                    }
                }
            }
        }
        // Returns −1 when two non-ring neighbours share a grinv. Otherwise it returns the number
        // of equal-grinv pairs among the ring neighbours, plus one.
        return equalR + 1;
    }

    private void reset() {
        this.mol = null;
        this.xyz = null;
        this.grinv = null;
        this.stereoInfo = null;
        this.parity0D = null;
        this.parity3D = null;
        this.chirality = null;
        this.ctab = null;
        this.btab = null;
        this.stereocalculated = false;
        this.axchiralityCalculated = false;
        this.arommol = null;
        this.ringCount = null;
    }

    public void setMolecule(MoleculeGraph m) {
        // Clears all cached per-molecule arrays first, so nothing from the previous molecule
        // survives an early return.
        reset();
        m.valenceCheck();
        this.origmol = m;
        int dim = m.getDim();

        this.bondIndexToExpanded = new int[m.getBondCount()];
        this.atomIndexToExpanded = new int[m.getAtomCount()];
        // The fills map original bond and atom indices to the expanded graph; all later arrays are
        // sized by the expanded graph.
        this.mol = expandSgroup(m, bondIndexToExpanded, atomIndexToExpanded);
        int ac = mol.getAtomCount();
        int ec = mol.getBondCount();
        this.ctab = mol.getCtab();
        this.btab = mol.getBondTable();
        this.ringCount = new int[ac];
        this.isRingBond = new boolean[ec];
        this.atomInSmallestRing = new int[ac];
        this.hydrogenInfo = new int[ac];
        this.stereoInfo = new int[ac];

        int[] storedParity;
        // Molecules with fewer than four atoms skip all stereo analysis. Only parity0D is
        // allocated, and only in 0D, so grinv, xyz and parity3D stay null.
        if (ac < 4) {
            if (dim == 0) {
                this.parity0D = new int[ac];
            }
            this.lastGrinvCC = origmol.getGrinvCC();
            return;
        } else {
            storedParity = new int[ac];
            if (dim == 0) {
                for (int i = 0; i < ac; i++) {
                    // In 0D, the low three flag bits hold the stored parity. It is read here
                    // before the atoms are classified.
                    int p = mol.getAtom(i).getFlags() & 7;
                    storedParity[i] = p;
                }
                this.parity0D = new int[ac];
            }
        }
        int[] bondInSmallestRing = new int[ec];
        ArrayList<BitSet> atomIdxSet = new ArrayList<BitSet>();
        calculateRingCount(mol, this.ringCount, isRingBond, this.atomInSmallestRing, atomIdxSet);

        this.grinv = new int[ac];
        mol.getGrinv(grinv, 3);

        if (dim != 0) {
            this.isLP = new boolean[ac];
            // Three coordinates per atom: (ac<<1)+ac = 3·ac, so 5 atoms take 15 slots. Atom i
            // starts at offset 3·i.
            this.xyz = new double[(ac << 1) + ac];
            this.parity3D = new int[ac];
        }
        this.chirality = new int[ac];

        int[] allenicC = new int[ac];

        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            boolean canhTHpar = true;
            int[] an = ctab[i];
            int nLigands = an.length;
            int eH = 0;
            int dbC = 0;
            for (int j = 0; j < nLigands; j++) {
                MolAtom a = mol.getAtom(an[j]);
                if ((a.getAtno() == 1) && (a.getMassno() == 0)) {
                    eH++;
                }
                MolBond b = atom.getBond(j);
                if ((atno == 6) && (b.getType() == 2) && (a.getAtno() == 6)) {
                    dbC++;
                }
            }
            // A carbon with exactly two neighbours and two C=C double bonds is marked as an allene
            // centre instead of a tetrahedral one.
            if ((dbC == 2) && (nLigands == 2)) {
                allenicC[i] = 1;
            } else {
                int iH = atom.getImplicitHcount();
                // Three-coordinate S (16) or P (15) counts a lone pair as its fourth position.
                int lp = (((atno == 16) || (atno == 15)) && (an.length == 3)) ? 1 : 0;
                // A tetrahedral centre needs at most one hydrogen, exactly four positions in
                // total, and bonds that allow parity.
                canhTHpar = ((iH + eH < 2) && ((nLigands + iH + lp) == 4) && (bondConditionForParity(atom)));
                if (atno == 7) {
                    canhTHpar |= checkFixedN(atom, i, btab, ctab, ringCount, isRingBond, atomInSmallestRing,
                            bondInSmallestRing);
                }
                if (canhTHpar) {
                    stereoInfo[i] |= (canhTHpar) ? 9 : 0;
                    int ringc = ringCount[i];
                    if (ringc != 0) {
                        // ring atom
                        stereoInfo[i] |= 0x40;
                        // An atom in more than two rings with three equivalent neighbours is
                        // cleared completely and skipped.
                        if ((ringc > 2) && (isDegenerateRingatom(an, grinv))) {
                            stereoInfo[i] = 0;
                            continue;
                        }
                    }
                    if (hasEqualGriv(an, grinv)) {
                        stereoInfo[i] |= 0x10;
                    } else {
                        stereoInfo[i] |= 0x4;
                    }
                    if (dim == 0) {
                        int f = atom.getFlags() & 7;
                        if (f != 0) {
                            stereoInfo[i] |= 0x200;
                        }
                    } else if (dim == 2) {
                        // Either only wedges starting at this atom count, or any wedged bond does,
                        // depending on useOnlyFirstAtom.
                        if (useOnlyFirstAtom) {
                            if (hasWedge(atom)) {
                                stereoInfo[i] |= 0x220;
                            }
                        } else {
                            if (atom.hasWedgedBond()) {
                                stereoInfo[i] |= 0x220;
                            }
                        }
                    } else {
                        stereoInfo[i] |= 0x200;
                    }
                }
            }
        }
        // These passes run after every atom has its base flags, because they compare flags and
        // grinv across neighbours.
        setSpiroAtoms(stereoInfo, atomIdxSet);
        assignAlleneParity(ctab, stereoInfo, allenicC, grinv);
        checkTopographicTHAtoms(stereoInfo, grinv, ctab);
        checkTopographicRingAtoms(stereoInfo, grinv, ctab, btab, isRingBond);

        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            boolean canhTHpar = (stereoInfo[i] & 8) > 0 || (stereoInfo[i] & 0x800) > 0;
            boolean canhALpar = (stereoInfo[i] & 3) == 2;
            if (dim == 0) {
                int par = storedParity[i];
                // In 0D, an atom that cannot have parity gets 0; a possible centre without stored
                // parity gets 3.
                parity0D[i] = !canhTHpar && !canhALpar ? 0 : par == 0 ? 3 : par;
            } else {
                hydrogenInfo[i] |= isHydrogen(atom) ? 0x10000 : 0;
                isLP[i] = (atom.getAtno() == 130);
                if (!canhTHpar) {
                    // Wedge bit 0x20 is kept only on atoms that still qualify as tetrahedral
                    // centres after the passes above.
                    stereoInfo[i] &= ~0x20;
                }
                int offset = (i << 1) + i;
                xyz[offset] = atom.getX();
                xyz[offset + 1] = atom.getY();
                xyz[offset + 2] = atom.getZ();
            }
        }
        int p, pt;
        if (dim != 0) {
            boolean d3 = dim == 3;
            p = 0;
            for (int i = 0; i < ac; i++) {
                pt = stereoInfo[i] & 3;
                boolean canhTHpar = (stereoInfo[i] & 8) > 0 || (stereoInfo[i] & 0x800) > 0;
                if (pt == 1 && canhTHpar) {
                    // In 3D, every candidate centre is computed, and a result of 0 becomes 3. In
                    // 2D, only atoms with the wedge bit are computed; the others get 3.
                    parity3D[i] = d3 ? ((p = parity3D(i)) == 0 ? 3 : p) : ((stereoInfo[i] & 0x20) > 0 ? parity3D(i) : 3);
                } else if (pt == 2) {
                    parity3D[i] = (p = parity3D(i)) == 0 ? 3 : p;
                }
            }
        }
        // Records the original molecule's grinv change count, matching the early-return path.
        this.lastGrinvCC = origmol.getGrinvCC();
    }

    static void replaceDoubleBondsForTH(MoleculeGraph m) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int bc = a.getBondCount();
            if (bc == 4) {
                // Only atoms with exactly four bonds are changed; every multiple bond on them
                // becomes single.
                for (int j = bc - 1; j >= 0; j--) {
                    MolBond b = a.getBond(j);
                    if (b.getType() > 1) {
                        b.setType(1);
                    }
                }
            }
        }
    }

}
