package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Arrays;

public final class Parity implements StereoConstants {
    // properties, calculated for the entire molecule
    private MoleculeGraph mol = null;
    private int ctab[][] = null;
    private BondTable btab = null;
    int stereoInfo[] = null;
    private int grinv[] = null;
    private double xyz[] = null; // x, y, z triplets per atom
    private int hydrogenInfo[] = null;
    private boolean isLP[] = null;
    private int parity3D[] = null;

    // aromatic form of the mol for axial parity calculations
    private MoleculeGraph arommol = null;
    private boolean axchiralityCalculated = false;

    private int chirality[] = null;
    private int ez[] = null;
    private int ringCount[] = null;
    private boolean useOnlyFirstAtom = true;

    private int getAlleneLikeChirality(int idxAtom) {
        int ptype = mol.getParityType(idxAtom);

        if (ptype != 2)
            return 0;

        // Chirality is filled in for every axial atom in one pass, on the first call only; later
        // calls just read the cached chirality array.
        if (!axchiralityCalculated) {
            if (arommol == null) {
                openSgroups(mol);
                // The aromatic copy is taken after the S-groups are opened, so its atoms line up
                // by index with mol; the S-groups of mol are closed again once the pass is done.
                arommol = (MoleculeGraph) mol.clone();
                arommol.aromatize();
            }
            // hydrogen info of the aromatic mol
            fillHydrogenInfo(hydrogenInfo, arommol);
            int ac = mol.getAtomCount();
            for (int i = 0; i < ac; i++) {
                ptype = mol.getParityType(i);
                int p = mol.getLocalParity(i);
                if (ptype == 2 && p != 0) {
                    // Parity 1 maps to the 128 bit and parity 2 to the 256 bit; any other value
                    // passes through unchanged.
                    int ch = (p == 1) ? 128 : (p == 2) ? 256 : p;
                    // Either of the two low bits set means the parity is not a plain 1 or 2 here,
                    // so the atom gets both axial bits (384) and its order is not computed.
                    if ((ch & 3) != 0) {
                        ch = 384;
                    } else {
                        int[] lidxs = new int[4];
                        int[] clids = new int[4];
                        int[] o_p = new int[4];
                        int n = getAllenicLigandsAndBondFlags(i, lidxs, clids, ctab, arommol, null, o_p, useOnlyFirstAtom);
                        if (n == 0)
                            continue;
                        int[] o_c = orderCIPConstitutionalAL(lidxs, clids, arommol, idxAtom, hydrogenInfo);
                        for (int j = 0; j < 4; j++) {
                            int idx = lidxs[j];
                            // A negative ligand index marks an implicit hydrogen, and it keeps the
                            // order already set for it.
                            if (idx >= 0) // implicit hydrogens get order 4
                                o_c[j] = (hydrogenInfo[idx] & 0x10000) != 0 ? 4 : o_c[j];
                        }
                        ch = calculateAlleneChiralityFromOrder(o_c, o_p, ch);
                    }
                    chirality[i] = ch;
                }
            }

            closeSgroups(mol);
            arommol = null;
        }
        axchiralityCalculated = true;
        return chirality[idxAtom];
    }

    private static int calculateAlleneChiralityFromOrder(int[] o_c, int[] o_p, int ch) {
        fixAxialLigands(o_c);

        int sign_c = MolAtom.paritySign(o_c[0], o_c[1], o_c[2], o_c[3]);
        int sign_p = MolAtom.paritySign(o_p[0], o_p[1], o_p[2], o_p[3]);
        // A zero sign means two orders are equal, so the result is not chiral. Equal signs flip
        // the result: 128 becomes 256 and 256 becomes 128, since 384 is 128 | 256.
        ch = (sign_c == 0) ? 0 : (sign_c == sign_p) ? (ch ^ 384) : ch; // swap the 128 and 256 bits on equal signs

        return ch;
    }

    /**
     * Pairs the ligands (0,1) and (2,3), one pair for each end of the axis. The smallest order
     * becomes the lowest rank, its partner on the same end gets min+1, and the other end is
     * shifted above both. Example: {5,2,7,9} gives min 2 at index 1, partner index 0 becomes 3,
     * and indexes 2 and 3 become 10 and 12.
     */
    static void fixAxialLigands(int[] o) {
        int min_val = Integer.MAX_VALUE;
        int min_idx = -1;
        for (int j = 0; j < 4; j++) {
            int o_c = o[j];
            if (o_c < min_val) {
                min_val = o_c;
                min_idx = j;
            }
        }

        // These steps find the partner index within the same pair: 0 and 1 swap, 2 and 3 swap.
        int pair = min_idx % 2;
        pair ^= 1;
        pair = (min_idx / 2) * 2 + pair;

        o[pair] = min_val + 1;

        int n = min_val + 1;
        for (int j = 0; j < 4; j++) {
            if (j != min_idx && j != pair)
                o[j] += n;
        }
    }

    /**
     * Checks one end of a double bond for cis/trans. It needs two or three neighbours and at most
     * one double bond counted, including the bond towards oidx. It sets grinvDiffer[v] when the
     * two remaining ligands have different graph invariants.
     */
    static boolean checkLigandAndBonds(MolAtom a, int[] an, final int oidx, final int v, boolean[] grinvDiffer,
                                       int[] grinv, int[] hinfo, final int c) {
        int l = an.length;
        if (l < 2 || l > 3)
            return false;

        int expH = (hinfo[c] >> 8) & 0xff;
        if (l == 2) {
            // With only two explicit neighbours, any expected implicit hydrogen makes this end
            // unfit.
            if (expH > 0)
                return false;
            // With a single remaining ligand against an implicit nothing, the two sides always
            // count as different.
            grinvDiffer[v] = true;
        }

        int[] g = new int[2];
        int n = 0;
        int numberOfDoubleBonds = 0;
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            int idx = an[i];
            // The bond to the partner atom oidx is counted together with the real double bonds, so
            // any other double bond makes the count exceed one.
            if (idx == oidx || t >= MolBond.DOUBLE && t != MolBond.AROMATIC) {
                numberOfDoubleBonds++;
            } else {
                if (l > 2) {
                    MolAtom al = a.getLigand(i);
                    int atno = al.getAtno();
                    if (al.isQuery() || atno == 128 || atno == 129 || atno == 131 || atno == 132 || atno == 134)
                        return false;
                }
                // g has room for two values. With three ligands, one must be oidx or double
                // bonded, or the array index overflows.
                g[n++] = grinv[idx];
            }
        }
        if (numberOfDoubleBonds > 1)
            return false;

        grinvDiffer[v] |= g[0] != g[1];
        return true;
    }

    /**
     * Returns the ligand of i1 other than i2 that has the highest CIP priority. It returns null
     * when the two candidates cannot be ranked, that is when every order is 2 or no order comes
     * back.
     */
    static MolAtom getCTLigand(final int i1, int an[], final int i2, MoleculeGraph m, final int chirality[],
                               final int ez[], int[] hinfo, int[] stereoInfo) {
        if (an.length == 2) {
            int i = (an[0] == i2) ? an[1] : an[0];
            return m.getAtom(i);
        }
        boolean[] pseudo_asymm = new boolean[1];
        pseudo_asymm[0] = false;

        int[] anr = new int[2];
        int[] c = new int[2];
        int n = 0;
        for (int j = 0; j < 3; j++) {
            int lidx = an[j];
            if (lidx != i2) {
                c[n] = i1;
                anr[n++] = lidx;
            }
        }

        int[] order = null;
        // With no chirality array only constitution is used; otherwise stereo descriptors also
        // break ties.
        if (chirality == null)
            order = orderCIPConstitutional(anr, i1, m, hinfo);
        else
            order = orderCIPTopographical(anr, i1, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);

        if (order == null || allEquals(order, 2))
            return null;

        return m.getAtom(anr[minimumOf(order)]);
    }

    static int calculateChiralirtyFromOrder(int[] o, final int dim, MoleculeGraph m, final int idx, final int[] an, final int[] ringCount, boolean useOnlyFirstAtom, boolean psa) {
        // Parity is defined only when all ligand orders are distinct; otherwise the result is 0.
        if (allDifferentIn(o)) {
            int p = 0;
            if (dim < 2) {
                int[] ans = new int[an.length];
                for (int i = 0; i < an.length; i++) {
                    MolAtom a = m.getAtom(an[i]);
                    // Hydrogens sort as the largest value and atno 130 as the next largest, so
                    // after the descending sort they come first among the keys.
                    ans[i] = (isHydrogen(a)) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[i];
                }
                // Sorts o in the same permutation as the ranking keys, so the sign below compares
                // CIP order with the stored atom order.
                ArrayTools.sortDescending(ans, o);
                MolAtom a = m.getAtom(idx);
                p = a.getFlags() & 7;
                int o4 = (an.length != 4) ? -1 : o[3];
                int sign = MolAtom.paritySign(o[0], o[1], o[2], o4);
                // A negative sign swaps parity 1 and 2 (p ^ 3); a stored parity of 0 ends up as 3.
                p = (sign < 0) ? (p ^ 3) : p;
                p = (p == 0) ? 3 : p;
            } else {
                int i4, o4;
                if (an.length == 4) {
                    i4 = an[3];
                    o4 = o[3];
                } else {
                    MolAtom a = m.getAtom(idx);
                    i4 = -1;
                    // A three-coordinate centre gets a virtual fourth ligand. For sulfoxide-type
                    // atoms this is ranked just below a hydrogen.
                    o4 = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE; // trigonal chirality
                }
                p = stereoCalculationTH(m, idx, an[0], an[1], an[2], i4, o[0], o[1], o[2], o4, ringCount, useOnlyFirstAtom);
            }
            int c = p & 3;
            // Parity 1 maps to 8 and parity 2 to 16, or to 32 and 64 when the centre is
            // pseudo-asymmetric.
            c = (c == 1) ? (psa) ? 32 : 8 : (c == 2) ? (psa) ? 64 : 16 : c;
            c |= (p & 4); // keep bit 4 of the parity
            return c;
        }
        return 0;
    }

    static int localParityTH(MoleculeGraph m, MolAtom c, int[] ringCount, boolean useOnlyFirstAtom) {
        int idxatom = m.indexOf(c);
        int an[] = m.getCtab()[idxatom];
        int[] order = new int[4];
        int i4;
        if (an.length == 4) {
            MolAtom a = m.getAtom(an[3]);
            order[3] = isHydrogen(a) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[3];
            i4 = an[3];
        } else if (an.length == 3) {
            // The missing fourth ligand of a trigonal centre is ranked as hydrogen, or just below
            // it for sulfoxide type.
            order[3] = isSulfoxideType(c) ? (Integer.MAX_VALUE - 1) : Integer.MAX_VALUE;
            i4 = -1;
        } else
            return 0;

        explicitHorder(m, an, order);

        return stereoCalculationTH(m, idxatom, an[0], an[1], an[2], i4, order[0], order[1], order[2], order[3], ringCount, useOnlyFirstAtom);
    }

    private static void explicitHorder(MoleculeGraph m, int[] an, int[] order) {
        MolAtom a = m.getAtom(an[0]);
        order[0] = isHydrogen(a) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[0];
        a = m.getAtom(an[1]);
        order[1] = isHydrogen(a) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[1];
        a = m.getAtom(an[2]);
        order[2] = isHydrogen(a) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[2];
    }

    static int localParityAL(MoleculeGraph m, MolAtom c, int[] ringCount, boolean useOnlyFirstAtom) {
        final int idxAtom = m.indexOf(c);
        final int[][] ctab = m.getCtab();

        final int[] f = new int[4];
        Arrays.fill(f, 0);
        int[] o = new int[4];
        int[] an = new int[4]; // ligand atom indexes
        int[] an_c = new int[4]; // adjacent atom indexes
        int n = getAllenicLigandsAndBondFlags(idxAtom, an, an_c, ctab, m, f, o, useOnlyFirstAtom);

        // At least two explicit axial ligands are needed; otherwise there is no parity.
        if (n > 1) {
            if (!checkLocalALCondition(an, m, o))
                return 0;

            rearrangeAlleneLigands(an, an_c, o, f);

            // A bond flag of 48 (both cis and trans) makes the 2D parity undetermined, so 3 is
            // returned.
            if (m.getDim() == 2) {
                for (int i = 0; i < 4; i++) {
                    if (f[i] == 48) //cis | trans case
                        return 3;
                }
            }

            MolAtom a_z = c;

            // Indexes an[0] and an[1] are expected to be non-negative after the rearrangement; a1
            // and a2 are used below without a null check.
            MolAtom a1 = (an[0] >= 0) ? m.getAtom(an[0]) : null;
            MolAtom a2 = (an[1] >= 0) ? m.getAtom(an[1]) : null;
            MolAtom a3 = (an[2] >= 0) ? m.getAtom(an[2]) : null;

            double z_x = a_z.getX();
            double z_y = a_z.getY();
            double z_z = a_z.getZ();

            double refFrame_coords[][] = {
                    {a1.getX(), a1.getY(), a1.getZ()},
                    {a2.getX(), a2.getY(), a2.getZ()},
                    {a3 == null ? 0.0 : a3.getX(), a3 == null ? 0.0 : a3.getY(), a3 == null ? 0.0 : a3.getZ()}
            };
            int dim = m.getDim();
            if (n == 2) {
                boolean chp = twoImplicitHcaseCoordinateCalc(m, idxAtom, f, o, an, an_c, dim, refFrame_coords);
                if (!chp)
                    return 0;
            }

            if (dim == 2) {
                for (int i = 0; i < 4; i++) {
                    if (f[i] == 48) //cis | trans case
                        return 3;
                }
            }

            int p = determinantToParity(dim, idxAtom, an[0], an[1], an[2], an[3],
                    o[0], o[1], o[2], o[3],
                    f,
                    refFrame_coords[0][0], refFrame_coords[0][1], refFrame_coords[0][2],
                    refFrame_coords[1][0], refFrame_coords[1][1], refFrame_coords[1][2],
                    refFrame_coords[2][0], refFrame_coords[2][1], refFrame_coords[2][2],
                    z_x, z_y, z_z,
                    m, ringCount, 2);

            // An undetermined result of 3 is reported as 0 for axial centres.
            return (p == 3) ? 0 : p;
        }
        return 0;
    }

    private static boolean twoImplicitHcaseCoordinateCalc(MoleculeGraph m, final int idxAtom, final int[] f, final int[] o, int[] an, final int[] an_c, final int dim, double[][] refFrame_coords) {
        // In 2D one of the first two ligands must carry a wedge, or the position of the missing
        // third ligand cannot be inferred.
        if (dim == 2 && (f[0] == 0 && f[1] == 0)) // in 2D a wedge bond is needed
            return false;
        if (dim == 2) {
            double[] coords = getWedgedProjection(idxAtom, an, an_c, f, m);
            if (f[0] > 0) {
                refFrame_coords[0][0] = coords[0];
                refFrame_coords[0][1] = coords[1];
            } else if (f[1] > 0) {
                refFrame_coords[1][0] = coords[0];
                refFrame_coords[1][1] = coords[1];
            }
        }

        // This picks which explicit ligand the missing third ligand is mirrored from; the lone
        // hydrogen is placed opposite the ligand on the same end of the axis.
        if ((o[2] == Integer.MAX_VALUE - 2) ^ (an[2] == (-an[0] - 1))) {
            int refIdx = 0;
            refFrame_coords[2][0] = refFrame_coords[refIdx][0];
            refFrame_coords[2][1] = refFrame_coords[refIdx][1];
            // In 2D the copied point has z zeroed, so the reference frame depends on the wedge
            // flags in determinantToParity.
            refFrame_coords[2][2] = 0;

            if (dim == 3) {
                DPoint3 p = mirrorPointToLine(an[refIdx], idxAtom, an_c[refIdx], m);

                refFrame_coords[2][0] = p.x;
                refFrame_coords[2][1] = p.y;
                refFrame_coords[2][2] = p.z;
            }
        } else {
            int refIdx = 1;
            refFrame_coords[2][0] = refFrame_coords[refIdx][0];
            refFrame_coords[2][1] = refFrame_coords[refIdx][1];
            refFrame_coords[2][2] = 0;

            if (dim == 3) {
                DPoint3 p = mirrorPointToLine(an[refIdx], idxAtom, an_c[refIdx], m);

                refFrame_coords[2][0] = p.x;
                refFrame_coords[2][1] = p.y;
                refFrame_coords[2][2] = p.z;
            }
        }
        return true;
    }

    /**
     * Implicit ligands (negative indexes) are moved after the explicit ones, with all four arrays
     * permuted in step. A wedged fourth entry is then preferred over an implicit third.
     */
    static void rearrangeAlleneLigands(int[] an, int[] an_c, int[] o, int[] f) {
        // move entries with negative ligand indexes to the bottom
        for (int i = 0; i < 3; i++)
            if (an[i] < 0) {
                putToTheBottom(an, i);
                putToTheBottom(an_c, i);
                putToTheBottom(o, i);
                putToTheBottom(f, i);
            }
        if (an[2] < 0 && f[3] > 0) {
            change(an, 2, 3);
            change(an_c, 2, 3);
            change(o, 2, 3);
            change(f, 2, 3);
        }
    }

    /*
     * @return The projection of the one wedged ligand to line (direction: central to wedged ligand)
     */
    static double[] getWedgedProjection(final int idx, final int[] an, final int an_c[], final int f[], MoleculeGraph m) {
        int i;
        for (i = 0; i < 2; i++)
            if (f[i] > 0)
                break;
        MolAtom c = m.getAtom(idx);
        MolAtom e1 = m.getAtom(an_c[i]);
        MolAtom li = m.getAtom(an[i]);

        double cx = c.getX();
        double cy = c.getY();
        double cli[] = {li.getX() - cx, li.getY() - cy};
        double ce1[] = {e1.getX() - cx, e1.getY() - cy};
        // dot product of (li-c) and (e1-c)
        double len = cli[0] * ce1[0] + cli[1] * ce1[1];
        return new double[]{len * ce1[0] + cx, len * ce1[1] + cy};
    }

    /*
     * @return false if there are two H on one side of the axis, or if there are three H ligands
     */
    static boolean checkLocalALCondition(int[] an, MoleculeGraph m, int[] o) {
        int sideH = 0;
        int allH = 0;
        for (int i = 0; i < 4; i++) {
            // Entries 0–1 and 2–3 are the two ends of the axis, so the per-side hydrogen count is
            // reset at index 2.
            if (i == 2) sideH = 0;
            // Orders of MAX_VALUE-1 and above mark hydrogens and their substitutes.
            if (o[i] >= Integer.MAX_VALUE - 1) {
                sideH++;
                allH++;
            }
            if (sideH == 2 || allH == 3)
                return false;
        }

        return true;
    }

    private int parity3D(int idxAtom) {
        int paritytype = (stereoInfo[idxAtom] & 3);

        int[] an = null;
        int[] an_c = null;
        final int f[] = new int[4];
        Arrays.fill(f, 0);
        int o1 = -1;
        int o2 = -1;
        int o3 = -1;
        int o4 = -1;

        int base = -1;
        int t = -1;

        if (paritytype == 1) {
            an = ctab[idxAtom];
            int l = an.length;

            MolAtom c = mol.getAtom(idxAtom);
            f[0] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[0])), c, useOnlyFirstAtom);
            f[1] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[1])), c, useOnlyFirstAtom);
            f[2] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[2])), c, useOnlyFirstAtom);

            // Orders: explicit hydrogen (bit 0x10000) gets MAX_VALUE, a lone pair gets
            // MAX_VALUE-1, and any other atom gets its own index.
            o1 = (hydrogenInfo[an[0]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[0]] ? (Integer.MAX_VALUE - 1) : an[0];
            o2 = (hydrogenInfo[an[1]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[1]] ? (Integer.MAX_VALUE - 1) : an[1];
            o3 = (hydrogenInfo[an[2]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[2]] ? (Integer.MAX_VALUE - 1) : an[2];

            if (l == 4) {
                t = an[3];
                f[3] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, t)), c, useOnlyFirstAtom);
                o4 = (hydrogenInfo[t] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[t] ? (Integer.MAX_VALUE - 1) : t;
                // The offset into the flat xyz array is index*3. For atom 4 the offset is 12.
                base = (t << 1) + t;
            } else if (l == 3) {
                MolAtom a = mol.getAtom(idxAtom);
                o4 = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE; // trigonal chirality
                // Without a fourth ligand the centre atom's own coordinates stand in as the z
                // point.
                base = (idxAtom << 1) + idxAtom;
            } else
                return 0;
            // The copy is padded with -1, so stereoCalculation treats the missing fourth ligand as
            // absent.
            an = new int[4];
            Arrays.fill(an, -1);
            System.arraycopy(ctab[idxAtom], 0, an, 0, l);
        } else if (paritytype == 2) {
            int[] o = new int[4];
            an = new int[4]; // ligand atom indexes
            an_c = new int[4]; // adjacent atom indexes
            int n = getAllenicLigandsAndBondFlags(idxAtom, an, an_c, ctab, mol, f, o, useOnlyFirstAtom);

            if (n > 1) {
                rearrangeAlleneLigands(an, an_c, o, f);

                o1 = o[0];
                o2 = o[1];
                o3 = o[2];
                o4 = o[3];

                base = (idxAtom << 1) + idxAtom;
            } else
                return 0;
        }

        if (mol.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (f[i] == 48) //cis | trans case
                    return 3;
            }
        }

        return stereoCalculation(idxAtom, an, an_c, o1, o2, o3, o4, base, f, paritytype);
    }

    private int stereoCalculation(int idxAtom, int[] an, int[] an_c, int o1, int o2, int o3, int o4, int base,
                                  int bf[], int paritytype) {
        int dim = mol.getDim();

        int[] o = new int[]{o1, o2, o3, o4};

        double zx = xyz[base];
        double zy = xyz[base + 1];
        double zz = xyz[base + 2];

        // an[0] and an[1] must be real atom indexes here; only an[2] may be negative.
        base = (an[0] << 1) + an[0];

        double a1_x = xyz[base];
        double a1_y = xyz[base + 1];
        double a1_z = xyz[base + 2];

        base = (an[1] << 1) + an[1];

        double a2_x = xyz[base];
        double a2_y = xyz[base + 1];
        double a2_z = xyz[base + 2];

        double a3_x = 0.0d;
        double a3_y = 0.0d;
        double a3_z = 0.0d;

        double refFrame_coords[][] = {
                {a1_x, a1_y, a1_z},
                {a2_x, a2_y, a2_z},
                {a3_x, a3_y, a3_z}
        };

        if (an[2] >= 0) {
            base = (an[2] << 1) + an[2];
            refFrame_coords[2][0] = xyz[base];
            refFrame_coords[2][1] = xyz[base + 1];
            refFrame_coords[2][2] = xyz[base + 2];
        } else {
            boolean chp = twoImplicitHcaseCoordinateCalc(mol, idxAtom, bf, o, an, an_c, dim, refFrame_coords);
            if (!chp)
                return 0;
        }

        return determinantToParity(dim, idxAtom, an[0], an[1], an[2], an[3],
                o[0], o[1], o[2], o[3],
                bf,
                refFrame_coords[0][0], refFrame_coords[0][1], refFrame_coords[0][2],
                refFrame_coords[1][0], refFrame_coords[1][1], refFrame_coords[1][2],
                refFrame_coords[2][0], refFrame_coords[2][1], refFrame_coords[2][2],
                zx, zy, zz,
                mol, ringCount, paritytype);
    }

    public static DPoint3 mirrorPointToLine(int x, int p1, int p2, MoleculeGraph m)// mirror x on the line 1,2
    {
        // find the foot q of the perpendicular from x on the line 1,2,
        // then reflect x through q
        // t = -((x1-x0)*(x2-x1))/|x2-x1|^2
        // x0 -> x ; x1 -> p1, x2 -> p2
        DPoint3 x0 = m.getAtom(x).getLocation();

        DPoint3 x1 = m.getAtom(p1).getLocation();
        DPoint3 x2 = m.getAtom(p2).getLocation();

        DPoint3 x1_x0 = new DPoint3(x1);
        x1_x0.subtract(x0);

        DPoint3 x2_x1 = new DPoint3(x2);
        x2_x1.subtract(x1);

        // This t puts the foot q at x1 + t*(x2-x1). It is a division by zero when p1 and p2
        // coincide.
        double t = -(x1_x0.x * x2_x1.x + x1_x0.y * x2_x1.y + x1_x0.z * x2_x1.z) / (x2_x1.x * x2_x1.x + x2_x1.y * x2_x1.y + x2_x1.z * x2_x1.z);

        DPoint3 q = new DPoint3(t * x2_x1.x, t * x2_x1.y, t * x2_x1.z);
        q.add(x1);

        DPoint3 x0q = new DPoint3(q);
        x0q.subtract(x0);

        DPoint3 p = new DPoint3(q);
        // The result is p = 2q - x0, the reflection of x through the line.
        p.add(x0q);

        return p;
    }

    private static int getBondFlag(MolBond b, MolAtom c, boolean useOnlyFirstAtom) {
        int f = b.getStereo1(c);
        // With useOnlyFirstAtom, a wedge counts only from the bond's first atom.
        if (useOnlyFirstAtom && b.getAtom1() != c)
            f = 0;
        return f;
    }
}
