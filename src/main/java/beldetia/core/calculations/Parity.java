package beldetia.core.calculations;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;

/**
 * Calculates atom parities of a molecule and sets them either as atom flags
 * (0D) or as wedge bonds (2D).
 */
public final class Parity implements StereoConstants {

    static final int ATOM_LIST = 128;
    static final int ATOM_NOTLIST = 129;
    static final int ATOM_ANY = 131;
    static final int ATOM_HETERO = 132;
    static final int ATOM_RGROUP = 134;

    static final int CHIRALITY_MP = 384;

    static final int BOND_UP = 16;
    static final int BOND_DOWN = 32;
    static final int BOND_EITHER = 48;
    static final int BOND_ANY = 0;
    static final int STEREO1_MASK = 16 + 32;

    static final int STEP_LIMIT = 1000000;

    static final int LP = 130;
    static final int H_ORDER = 2147483647; // Integer.MAX_VALUE
    static final int LP_ORDER = 2147483646; // Integer.MAX_VALUE - 1
    static final int ALLENIC_IMPL_H2 = 2147483645; // Integer.MAX_VALUE - 2
    static final int UPPERMASK = 0x7FFF0000;

    static final double DET2_THRESHOLD = 1e-16;
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    static final int UNIQUE_MASK = 1;
    static final int CIB_MASK = 2;

    // constants for chirality flags
    static final int EZINFO = 1;
    static final int WEIGHT = 2;
    static final int RS = 3;

    static final int LIKE = 2;
    static final int UNLIKE = 1;

    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    private long lastGrinvCC = 0;
    private int[][] ctab = null;
    private BondTable btab = null;
    // per-atom bit flags describing the stereo properties of the atom
    int[] stereoInfo = null;
    static final int PARITY_TYPEMASK = 3; // 0x3;
    static final int ASYMMETRIC = 4; // 0x1 << 2;
    static final int CHIRALCENTER = 8; // 0x1 << 3;
    static final int EQGRINV = 16; // 0x1 << 4;
    static final int HASWEDGE = 32; // 0x1 << 5;
    static final int RINGATOM = 64; // 0x1 << 6;
    static final int TWOEQGRINVINRING = 128; // 0x1 << 7;
    static final int CHECKED = 256; // 0x1 << 8;
    static final int HASPARITYVALUE = 512; // 0x1 << 9;
    static final int SPIRO = 1024; // 0x1 << 10;
    static final int SPIROPARITY = 2048; // 0x1 << 11;

    private boolean[] isRingBond = null;
    private int[] grinv = null;
    private int[] parity0D = null;

    private double[] xyz = null;
    private int[] hydrogenInfo = null;
    private static final int ISHYDROGEN = 0x1 << 16;
    private static final int HMASK = 0xFF;
    private static final int EXPLICITHOFFSET = 8;
    private static final int SPHERIC = 0x1;
    private static final int AUXINFO = 0x2;
    private static final int HYDROGEN_ORDER = 0x4;
    private boolean[] isLP = null;
    private int[] parity3D = null;

    private MoleculeGraph arommol = null;
    private boolean stereocalculated = false;

    private boolean axchiralityCalculated = false;
    private int[] chirality = null;
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    private boolean hasContractedGroup = false;

    private boolean useOnlyFirstAtom = true;

    public long getGrinvCC() {
        return lastGrinvCC;
    }

    /**
     * Returns the cis/trans stereo value of a bond.
     *
     * @param bidx the bond index
     * @return the cis/trans stereo value of the bond
     */
    public int getCTStereoforBond(int bidx) {
        if (!stereocalculated) {
            stereogenicCenterCalculation();
        }
        return ez[bidx];
    }

    /**
     * Returns the local parity value of a given atom. In 0D and 1D the parity
     * is read from the atom flags, otherwise it is calculated from the wedges.
     *
     * @param m The molecule
     * @param atom The atom, whose parity to be calculated.
     * @param parityType 1 for tetrahedral parity, 2 for allene-like parity.
     * @param useOnlyFirstAtom forces to consider only the selected atom itself
     * for the calculation of parity.
     * @return The Local parity value of the given atom.
     */
    public static int getLocalParity(MoleculeGraph m, MolAtom atom, int parityType, boolean useOnlyFirstAtom) {
        int dim = m.getDim();
        int[] ringCount = new int[m.getAtomCount()];
        calculateRingCount(m, ringCount, null, null, null);
        int p = 0;
        if (parityType == 1) {
            // Below 2D the parity is read from the low three atom flag bits, and from 2D upward it
            // is computed from the geometry and wedges. Any parity type other than 1 or 2 gives 0.
            p = dim < 2 ? atom.getFlags() & 0x7 : localParityTH(m, atom, ringCount, useOnlyFirstAtom);
        } else if (parityType == 2) {
            p = dim < 2 ? atom.getFlags() & 0x7 : localParityAL(m, atom, ringCount, useOnlyFirstAtom);
        }
        return p;
    }

    /**
     * Clears the parity information from the molecule: the atom parity flags
     * in 0D, the wedges in 2D.
     *
     * @param m Modify this molecule.
     * @see #getLocalParity
     */
    public static void clearParityInfo(MoleculeGraph m) {
        int dim = m.getDim();
        if (dim == 0) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                // Clears only the three parity bits and keeps the other atom flags.
                a.setFlags(0, 7); // 0x7 === SET1_MASK | SET2_MASK;
            }
        } else if (dim == 2) {
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                b.setFlags(0, STEREO1_MASK); // 0x30
            }
        }
    }

    /**
     * Labels the asymmetric atoms of the molecule.
     *
     * @param m
     * @return An array marking the asymmetric atoms in the mol.
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph m) {
        Parity p = new Parity();
        p.setMolecule(m);
        int ac = m.getAtomCount();
        boolean[] aa = new boolean[ac];
        int[] si = p.stereoInfo;
        for (int i = 0; i < ac; i++) {
            if ((si[i] & ASYMMETRIC) > 0) {
                aa[i] = true;
            }
        }
        return aa;
    }

    /**
     * Labels the chiral center atoms of the molecule.
     *
     * @param m
     * @return An array marking the chiral center atoms in the mol.
     */
    public static boolean[] chiralAtoms(MoleculeGraph m) {
        int ac = m.getAtomCount();
        boolean[] cc = new boolean[ac];
        Parity p = new Parity();
        p.setMolecule(m);
        int[] si = p.stereoInfo;
        for (int i = 0; i < ac; i++) {
            if ((si[i] & CHIRALCENTER) > 0) {
                cc[i] = true;
            }
        }
        return cc;
    }

    public void useOnlyFirstAtom(boolean f) {
        // The change counter is raised only on a real change, so cached results keyed on
        // getGrinvCC are invalidated when the mode switches.
        if (f != useOnlyFirstAtom) {
            useOnlyFirstAtom = f;
            lastGrinvCC++;
        }
    }


    /**
     * Checks whether the neighborhood of the atom (bond count, implicit and
     * explicit hydrogens, bond types) allows a tetrahedral parity.
     */
    static boolean isTHParityLocalConditionFulfilled(MolAtom a) {
        int atno = a.getAtno();
        if (atno == 1) {
            return false;
        }
        int ec = a.getBondCount();
        // A tetrahedral center needs three or four bonds in total, and at most one hydrogen
        // counting implicit and explicit ones.
        if (ec < 3 || ec > 4) {
            return false;
        }
        int impH = a.getImplicitHcount();
        if (impH > 1) {
            return false;
        }
        // With three bonds and no implicit hydrogen, only sulfur, or nitrogen whose doubled
        // bond-order sum is 6, may still be a center; any other atom is rejected.
        if (ec == 3 && impH == 0 && atno != 16
                && !(atno == 7 && a.twicesumbonds(true, false) == 6)) {
            return false;
        }
        int expH = 0;
        boolean centerS = (atno == 16 || atno == 15);
        for (int j = 0, dbbc = 0; j < ec; j++) {
            MolAtom l = a.getLigand(j);
            // Only hydrogen with no set mass number counts as an explicit hydrogen here, so
            // isotopic hydrogens are treated as distinct ligands.
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                expH++;
            }
            MolBond b = a.getBond(j);
            int t = b.getType();
            if (t == 2) {
                if (centerS) {
                    dbbc++;
                    MolAtom n = a.getLigand(j);
                    // On S or P one double bond is allowed, to an atom that has only one bond or
                    // carries a charge. A second double bond rejects the center, and triple or
                    // higher bonds always reject it.
                    if (dbbc > 1 || n.getBondCount() != 1
                            && n.getCharge() == 0) {
                        return false;
                    }
                }
            } else if (t > 2) {
                return false;
            }
        }
        if (impH + expH > 1) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether the atom can have a parity.
     */
    public boolean canHaveParity(int atomIndex) {
        // Molecules with fewer than four atoms never report a possible parity.
        if (mol.getAtomCount() < 4) {
            return false;
        }
        return (stereoInfo[atomIndex] & PARITY_TYPEMASK) > 0;
    }

    /**
     * Returns the parity value of an atom. Returns 0 if the molecule has fewer
     * than 4 atoms.
     *
     * @param atomIndex the index of the atom to be calculated for.
     * @return the parity of the atom
     */
    public int getParity(int atomIndex) {
        if (mol.getAtomCount() < 4) {
            return 0;
        }
        if (mol.getDim() == 0) {
            return parity0D[atomIndex];
        }
        return parity3D[atomIndex];
    }

    /**
     * Sets the calculated parity values again on the actual mol.
     *
     * @return TRUE if the set up was successful.
     */
    public boolean resetParity() {
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            parity[i] = getParity(i);
        }
        int d = mol.getDim();
        // Parity can only be written back for 2D and 0D molecules. Any other dimension reports
        // failure, but data is still copied to the original when a separate working molecule is in
        // use.
        boolean success = d == 2 ? setParity2D(parity) : d == 0 ? setParity0D(parity) : false;
        if (mol != origmol) {
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        }
        return success;
    }

    /**
     * Sets the parity of the molecule. 0D molecules get atom parity flags, 2D
     * molecules get wedges. If the actual wedges are used and not every atom
     * can be set that way, the chiral clusters are wedged again one by one.
     * If a cluster cannot be set, the original wedges are restored.
     *
     * @param parity the parity.
     * @param useActualWedges start from the actual wedges of the molecule.
     * @return false if the parity array does not fit the molecule, the
     * molecule is neither 0D nor 2D, or no wedging gives the required parity.
     */
    public boolean setParity(int[] parity, boolean useActualWedges) {
        // Parity values are corrected against stereoInfo before the length check, so a parity
        // array of the wrong size reaches this call first.
        correctCanhaveparity(stereoInfo, parity);
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        // Forces the stereo and axial chirality data to be recalculated on the next query, because
        // the wedges or flags are about to change.
        stereocalculated = false;
        axchiralityCalculated = false;
        if (mol.getDim() == 0) {
            return setParity0D(parity);
        } else if (mol.getDim() != 2) {
            return false; // only 0D and 2D molecules are processed
        }

        boolean[] bondSwap = new boolean[mol.getBondCount()];
        int[] bondFlags = getBondFlags(mol);

        boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);
        // First tries to keep the existing wedges and adjust atom by atom. The loop stops at the
        // first atom that cannot be set that way, and processing then falls through to re-wedging
        // each chiral cluster.
        if (useActualWedges) {
            boolean allOK = true;
            BitSet usedBonds = new BitSet(mol.getBondCount());
            for (int i = 0; i < parity.length && allOK; i++) {
                allOK = setParityUsingActualWedges(i, mol, parity, stereoInfo, isRingBond, isBridgeAtom, atomInSmallestRing, bondSwap, ringCount, useOnlyFirstAtom, usedBonds);
            }
            if (allOK) {
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
                return true;
            }
        } else {
            return setParity2D(parity);
        }

        Vector<int[]> chiralClusters = findChiralClusters(parity);

        for (int i = 0; i < chiralClusters.size(); i++) {

            int[] cluster = (int[]) chiralClusters.elementAt(i);

            // Clusters whose actual wedging already gives the requested parities are left
            // unchanged.
            if (isParityEqual(cluster, parity, mol))
            {
                continue;
            }

            clearWedges(mol, cluster);

            boolean[] twoWedge = new boolean[cluster.length];
            MolBond[][] bondArray = setupStereoBonds(
                cluster, isBridgeAtom, stereoInfo, ringCount, atomInSmallestRing,
                parity, bondSwap, twoWedge, mol, ctab, btab, useOnlyFirstAtom);

            // Tries the wedge combinations of the whole cluster starting from its first atom. On
            // failure, every bond is restored to the flags saved before any change, so a failed
            // call leaves the drawing as it was.
            if (!setStereoAtoms(bondArray, cluster, 0, parity, mol, stereoInfo)) {
                // parity cannot be set for any way
                // modifications on wedging by parity setting should be undone
                restoreWedges(mol, bondFlags, bondSwap);

                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            // now try to solve two wedge cases
            setupSecondWedge(twoWedge, bondArray, cluster, parity, bondSwap, mol);
        }

        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
        return true;
    }

    /**
     * Sets local parity values. In 0D the atom flags are set, in 2D wedges are
     * placed (one, or two on atoms with four bonds). If this fails, the
     * parities are set again cluster by cluster.
     *
     * @param m input mol.
     * @param idxes the indexes of the atoms to operate on; idxes == null: every atom.
     * @param p atom parities.
     * @param useActualWedges start from the actual wedges of the molecule.
     * @return true if all atoms could be set successfully.
     */
    public static boolean setLocalParity(
        MoleculeGraph m, int[] idxes, int[] p, boolean useActualWedges) {
        int ac = m.getAtomCount();
        int l = idxes == null ? ac : idxes.length;
        if (l != p.length) {
            return false;
        }

        int dim = m.getDim();
        if (dim == 0) {
            for (int i = l - 1; i >= 0; i--) { // 0D parity is easy
                int idx = idxes == null ? i : idxes[i];
                MolAtom a = m.getAtom(idx);
                a.setFlags(p[i], 7); // 0x7 === SET1_MASK | SET2_MASK;
            }
            return true;
        } else if (dim != 2) {
            return false; // only 0D and 2D molecules are processed
        }

        // clear all: or clear for all atom in idxes
        if (allValueEquals(p, 0)) {
            resetUpDownFlags(idxes, m);
            return true;
        }

        boolean success = true;
        int[] pt = new int[ac];
        int[] cp = new int[ac];
        int[] localp = new int[ac];
        for (int i = ac - 1; i >= 0; i--) {
            pt[i] = m.getParityType(i);
            int lp = m.getLocalParity(i);
            cp[i] = lp;
            // Records the current local parity only for atoms that have a parity type, so other
            // atoms start from 0 and always look as if they need setting.
            localp[i] = pt[i] != 0 ? lp : 0;
        }
        if (idxes != null) {
            for (int i = 0; i < l; i++) {
                int idx = idxes[i];
                cp[idx] = p[i];
            }
        } else {
            // Without an index list, the caller's array is used directly as the desired parity of
            // every atom.
            cp = p;
        }

        boolean[] isRingBond = new boolean[m.getBondCount()];
        int[] sr = new int[ac];

        int[] rc = new int[ac];
        calculateRingCount(m, rc, isRingBond, sr, null);

        boolean[] isBridgeAtom = setBridgeAtoms(cp, m);
        int[][] ctab = m.getCtab();
        if (useActualWedges) {
            BitSet usedBonds = new BitSet(m.getBondCount());
            for (int i = l - 1; i >= 0; i--) {
                int idx = idxes == null ? i : idxes[i];
                MolAtom a = m.getAtom(idx);
                int lp = localp[idx]; // current local parity
                int par = cp[idx]; // atom desired parity value

                // A different current parity needs a new wedge when there is none (lp 0), or else
                // a change to the existing one. When the parity already matches, only a missing
                // second wedge is added.
                if (par != lp) {
                    MolBond b = null;
                    if (lp == 0) {
                        b = locateFirstBondForParitySettings(m, idx, ctab, pt, isRingBond, isBridgeAtom, sr, cp, useActualWedges, usedBonds);
                        if (b == null) {
                            success = false;
                            break;
                        }
                        usedBonds.set(m.indexOf(b));
                        success = setWedgeLocal(b, par, lp, a, rc, m);
                    } else {
                        b = changeOneWedge(a, par, m, rc);
                        success = b != null;
                    }
                    if (b != null) {
                        MolBond b2 = null;
                        // Parities 0 and 3 never get a second wedge. Only atoms with four bonds
                        // can carry two wedges.
                        if (a.getBondCount() == 4 && par != 0 && par != 3) {
                            // second wedge on an atom with four bonds
                            b2 = locateNextBondForParitySettings(m, b, idx, ctab, pt, isRingBond, isBridgeAtom, sr, null, usedBonds);
                        }
                        if (b2 != null) {
                            usedBonds.set(m.indexOf(b2));
                            setWedgeLocal(b2, par, lp, a, rc, m);
                        }
                    }
                }
                else if (par > 0 && par != 3 && numberOfWedgeSet(a, true) == 1) {
                    MolBond b = getWedge(a);
                    if (b != null) {
                        MolBond b2 = null;
                        if (a.getBondCount() == 4) {
                            b2 = locateNextBondForParitySettings(m, b, idx, ctab, pt, isRingBond, isBridgeAtom, sr, null, usedBonds);
                        }
                        if (b2 != null) {
                            usedBonds.set(m.indexOf(b2));
                            setWedgeLocal(b2, par, lp, a, rc, m);
                        }
                    }
                }
                if (!success) {
                    break;
                }
            }
        } else {
            // only the wedges of the given atoms are affected
            resetUpDownFlags(idxes, m);
            BitSet usedBonds = new BitSet(m.getBondCount());
            for (int i = l - 1; i >= 0; i--) {
                int idx = idxes == null ? i : idxes[i];
                MolAtom a = m.getAtom(idx);
                int lp = 0;
                int par = cp[idx];
                MolBond b = locateBondAccordingToPriority(m, null, a, idx, ctab, pt, isRingBond, isBridgeAtom, sr, null, usedBonds);
                if (b == null) {
                    success = false;
                    break;
                }

                usedBonds.set(m.indexOf(b));
                success = setWedgeLocal(b, par, lp, a, rc, m);

                if (b != null) {
                    MolBond b2 = null;
                    if (a.getBondCount() == 4 && par != 0 && par != 3) {
                        // second wedge on an atom with four bonds
                        b2 = locateNextBondForParitySettings(m, b, idx, ctab, pt, isRingBond, isBridgeAtom, sr, null, usedBonds);
                    }
                    if (b2 != null) {
                        usedBonds.set(m.indexOf(b2));
                        setWedgeLocal(b2, par, lp, a, rc, m);
                    }
                }
                if (!success) {
                    break;
                }
            }
        }
        // If the atom-by-atom pass fails, all up/down flags are cleared and the parities are set
        // again cluster by cluster.
        if (!success) {
            success = recursive2DLocalParitySet(m, cp, pt, isBridgeAtom, rc);
        }
        return success;
    }

    /**
     * Sets the parity of the given atom, starting from the actual wedges.
     */
    static boolean setParityUsingActualWedges(
        int i,
        MoleculeGraph mol,
        int[] parity, int[] stereoInfo, boolean[] isRingBond,
        boolean[] isBridgeAtom, int[] atomInSmallestRing,
        boolean[] bondSwap,
        int[] ringCount, boolean useOnlyFirstAtom, BitSet usedBonds) {
        MolAtom a = mol.getAtom(i);
        int[][] ctab = mol.getCtab();
        int p = parity[i];
        // Parity 3 ("either") is treated as 0 on both sides. An atom asked for "either" whose
        // wedges give no parity is therefore already satisfied.
        p = p == 3 ? 0 : p;
        int lp = mol.getLocalParity(i); // by actual wedging
        lp = lp == 3 ? 0 : lp;
        if (p != lp) {
            if (useOnlyFirstAtom) {
                if (flipWedges(i, p, mol)) {
                    return true;
                }
            }
            MolBond b = locateFirstBondForParitySettings(mol, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                atomInSmallestRing, parity, useOnlyFirstAtom, usedBonds);
            // When useOnlyFirstAtom is off, this atom cannot be re-wedged here, and false sends
            // the caller on to cluster-wise wedging.
            if (b == null || !useOnlyFirstAtom) {
                return false;
            }
            usedBonds.set(mol.indexOf(b));
            MolBond b2 = null;
            // An atom with four bonds may get a second wedge. It is searched for before the first
            // wedge is set, with the first bond already marked as used so the same bond is not
            // picked twice.
            if (a.getBondCount() == 4 && p != 0) {
                b2 = locateNextBondForParitySettings(mol, b, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                    atomInSmallestRing, parity, usedBonds);
            }
            if (!setWedge(i, b, p, mol, bondSwap)) {
                return false;
            }
            if (b2 != null) {
                usedBonds.set(mol.indexOf(b2));
                if (!setWedge(i, b2, p, mol, bondSwap, true)) {
                    return false;
                }
            }
        } else if (p > 0 && numberOfWedgeSet(a, useOnlyFirstAtom) == 1) {
            MolBond b = getWedge(a);
            if (b != null && useOnlyFirstAtom) {
                MolBond b2 = null;
                if (a.getBondCount() == 4) {
                    b2 = locateNextBondForParitySettings(mol, b, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                        atomInSmallestRing, parity, usedBonds);
                }
                if (b2 != null) {
                    usedBonds.set(mol.indexOf(b2));
                    setWedgeLocal(b2, p, lp, a, ringCount, mol);
                }
            }
        }
        return true;
    }

    /**
     * Clears the up-down bonds of a central atom and sets them again as
     * wedges for the given parity.
     *
     * @param idx the atom index
     * @param p the parity value
     * @param m the molecule
     * @return always false
     */
    static boolean flipWedges(int idx, int p, MoleculeGraph m) {
        // Stores the indexes of the up/down bonds before any are cleared, so the second loop can
        // re-wedge exactly the same bonds. The method always returns false, so callers continue
        // with the general bond search.
        MolAtom a = m.getAtom(idx);
        int n = 0;
        int bc = a.getBondCount();
        int[] tmp = new int[bc];
        for (int i = 0; i < bc; i++) {
            MolBond b = a.getBond(i);
            if (isUpDownBond(b, a)) {
                tmp[n] = i;
                b.setFlags(0, 48);
                n++;
            }
        }
        int[] wedges = new int[n];
        System.arraycopy(tmp, 0, wedges, 0, n);
        for (int i = 0; i < n; i++) {
            MolBond b = a.getBond(wedges[i]);
            setWedge(idx, b, p, m, (boolean[]) null, true);
        }
        return false;
    }

    static boolean recursive2DLocalParitySet(
        MoleculeGraph m, int[] p, int[] pt, boolean[] ba, int[] rc) {

        resetUpDownFlags(m);

        int[][] ctab = m.getCtab();
        BondTable btab = m.getBondTable();

        int l = p.length;
        int[] stereoInf = new int[l];
        boolean[] usedAtom = new boolean[l];
        for (int i = 0; i < l; i++) {
            int par = p[i];
            // Atoms already placed in an earlier cluster, and atoms asking for 0 or 3, do not
            // start a new cluster.
            if (usedAtom[i] || par == 0 || par == 3) {
                continue;
            }
            int[] cluster = findChiralClusters(p, i, m, ctab);
            for (int j = 0; j < cluster.length; j++) {
                int k = cluster[j];
                usedAtom[k] = true;
            }

            boolean[] twoWedge = new boolean[cluster.length];
            // The ring count array is passed twice, in both the ring count and the smallest-ring
            // positions, and no bond swap record is kept here.
            MolBond[][] bondArray = setupStereoBonds(
                cluster, ba, pt, rc, rc, p, null, twoWedge, m, ctab, btab, true);

            if (!setStereoAtoms(bondArray, cluster, 0, p, m, stereoInf)) {
                return false;
            }

            setupSecondWedge(twoWedge, bondArray, cluster, p, null, m);
        }
        return true;
    }

    /**
     * Number of wedges set to a atom. If useOnlyFirstAtom it counts the number
     * of wedges starting at the atom; else the number of wedges connected to the atom.
     */
    static int numberOfWedgeSet(MolAtom a, boolean useOnlyFirstAtom) {
        int n = 0;
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolBond b = a.getBond(i);
            int f = b.getFlags() & 0x30;
            if (f != 0) {
                // With useOnlyFirstAtom, only wedges starting at the atom are counted; otherwise
                // every stereo-flagged bond on the atom counts.
                if (useOnlyFirstAtom && b.getAtom1() == a) {
                    n++;
                } else if (!useOnlyFirstAtom) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Changes the first wedge starting at the atom so that the local parity
     * becomes the desired one.
     *
     * @param p desired parity.
     * @return the wedge changed or 'null' if the change does not give the
     * desired parity.
     */
    static MolBond changeOneWedge(MolAtom a, int p, MoleculeGraph m, int[] rc) {
        MolBond b = getWedge(a);
        if (b == null) {
            return null;
        }
        // A bond already marked "either" (48) is first tried as up. If that fails it is set to
        // down and checked once more by the common test below. For any other state, a requested
        // parity of 0 clears the bond, 3 marks it "either", and otherwise up and down are swapped
        // with an XOR on 0x30.
        int f = b.getFlags() & 0x30;
        if (f == 48) {
            b.setFlags(16, 48);
            int localp = localParityTH(m, a, rc, true);
            if (localp == p) {
                return b;
            }
            b.setFlags(32, 48);
        } else if (p == 0) {
            b.setFlags(0, 48);
        } else if (p == 3) {
            // Parity 3 is returned without checking, because "either" is accepted as is.
            b.setFlags(48, 48);
            return b;
        } else {
            b.setFlags(f ^ 0x30, 48);
        }
        int localp = localParityTH(m, a, rc, true);
        if (localp == p) {
            return b;
        }
        return null;
    }

    static MolBond getWedge(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolBond b = a.getBond(i);
            // Only wedges whose first atom is this atom count, since a wedge's stereo meaning
            // belongs to its narrow end.
            if (b.getAtom1() != a) {
                continue;
            }
            int f = b.getFlags() & 0x30;
            if (f != 0) {
                return b;
            }
        }
        return null;
    }

    /**
     * Sets the given bond so that the local parity of the given atom becomes
     * the desired one. Returns false if no wedge state gives that parity.
     *
     * @param m the mol;
     */
    static boolean setWedgeLocal(MolBond b, int p, int lp, MolAtom a, int[] rc, MoleculeGraph m) {
        // The bond is cleared first, so a parity of 0 leaves it plain. Otherwise the bond is
        // oriented to start at the given atom, because local parity is read only from wedges that
        // start there.
        b.setFlags(0, 48);
        if (p == 0) {
            return true;
        }
        // A parity of 3 is not searched for; the bond is simply marked as "either" (flags 48).
        if (p != 3) { // 3 means either
            boolean notsuccess = true;
            boolean step = true;
            if (b.getAtom1() != a) {
                b.swap();
            }
            // Steps through the wedge states one by one and recomputes the local parity after
            // each. The loop stops at the first state whose parity matches, or when stepWedge
            // reports no further state. A result of 3 counts as 0 in this comparison.
            do {
                step = b.stepWedge();
                lp = localParityTH(m, a, rc, true);
                lp = lp == 3 ? 0 : lp;
            } while ((notsuccess = (p != lp)) && step);
            if (notsuccess) {
                return false;
            }
        } else { // 3 - either
            b.setFlags(48, 48);
        }
        return true;
    }

    /**
     * True if every atom in the cluster has the given parity as local parity.
     */
    static boolean isParityEqual(int[] cluster, int[] parity, MoleculeGraph m) {
        for (int i = 0; i < cluster.length; i++) {
            int idx = cluster[i];
            int p = parity[idx];
            p = p == 3 ? 0 : p;
            int lp = m.getLocalParity(idx);
            lp = lp == 3 ? 0 : lp;
            if (p != lp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the wedges from a cluster of atoms.
     *
     * @param mol the mol.
     * @param cluster the desired atom set
     */
    static void clearWedges(MoleculeGraph mol, int[] cluster) {
        for (int j = 0; j < cluster.length; j++) {
            int idx = cluster[j];
            MolAtom a = mol.getAtom(idx);
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                b.setFlags(0, 48);
            }
        }
    }

    /**
     * Writes every atom's parity into the low three flag bits (mask 7) of the working molecule,
     * then copies the result to the original. Fails without touching anything when the array
     * length differs from the atom count.
     */
    boolean setParity0D(int[] parity) {
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            a.setFlags(parity[i], 7); // 0x7 === SET1_MASK | SET2_MASK;
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        return true;
    }

}
