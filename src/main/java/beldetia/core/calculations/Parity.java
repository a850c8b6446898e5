/*
 * Derives tetrahedral and allene parities, CIP-style chirality and double-bond cis/trans values
 * for a molecule, and writes requested parities back as 0D atom flags or 2D wedge bonds.
 * setMolecule must run first: it works on an S-group-expanded copy when one is needed, fills ring
 * data, graph invariants and the per-atom stereoInfo bit flags, and caches parities read from
 * flags or computed from coordinates and wedges. The setters group parity atoms into connected
 * clusters, choose candidate single bonds by priority and step their wedge states with
 * backtracking until local parities match, then copy results back through index maps. Chirality is
 * computed lazily from ranked digraphs on an aromatized clone.
 */
package beldetia.core.calculations;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;
import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.common.util.ArrayTools;
import beldetia.struc.DPoint3;
import java.util.Arrays;
import java.util.ArrayList;
import beldetia.struc.SelectionMolecule;

/**
 * Calculates atom parities of a molecule and sets them either as atom flags
 * (0D) or as wedge bonds (2D).
 */
public final class Parity implements StereoConstants {

    /**
     * Atom numbers of list, not-list, any, hetero and R-group query atoms; checkLigandAndBonds and
     * hasNoQuery test the same literal values, so such a ligand keeps its double bond from getting
     * a cis/trans value.
     */
    static final int ATOM_LIST = 128;
    static final int ATOM_NOTLIST = 129;
    static final int ATOM_ANY = 131;
    static final int ATOM_HETERO = 132;
    static final int ATOM_RGROUP = 134;

    /**
     * Equals 128 | 256, the two allene chirality bits: getAlleneLikeChirality stores it for an
     * undecided allene, and calculateAlleneChiralityFromOrder XORs with it to exchange 128 and
     * 256.
     */
    static final int CHIRALITY_MP = 384;

    /**
     * Values of the 0x30 wedge field of the bond flags: 16 up, 32 down, 48 either, 0 plain. The
     * code below mostly uses these literals directly, and 48 also serves as the mask argument of
     * setFlags.
     */
    static final int BOND_UP = 16;
    static final int BOND_DOWN = 32;
    static final int BOND_EITHER = 48;
    static final int BOND_ANY = 0;
    static final int STEREO1_MASK = 16 + 32;

    static final int STEP_LIMIT = 1000000;

    /**
     * LP is the atom number of a lone-pair pseudo atom. When ligands are ordered for a parity,
     * explicit hydrogens get Integer.MAX_VALUE and lone pairs MAX_VALUE - 1, so both rank after
     * every real atom index; MAX_VALUE - 2 marks hydrogens on the far end of an allene in
     * getAllenicLigandsAndBondFlags.
     */
    static final int LP = 130;
    static final int H_ORDER = 2147483647; // Integer.MAX_VALUE
    static final int LP_ORDER = 2147483646; // Integer.MAX_VALUE - 1
    static final int ALLENIC_IMPL_H2 = 2147483645; // Integer.MAX_VALUE - 2
    /**
     * The rearrange helpers give bonds that do not qualify the key 0x7fff0000 + bond position,
     * which sorts them after every qualifying key while their positions stay readable in the low
     * 16 bits.
     */
    static final int UPPERMASK = 0x7FFF0000;

    /**
     * Matches the relative tolerance in determinantToParity: a triple product whose square is
     * below 1e-16 times the squared ligand lengths is treated as planar. The ring size 8 matches
     * the test in stereogenicCenterCalculation that keeps double bonds inside smaller rings out of
     * the cis/trans search.
     */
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

    // properties, calculated for the entire molecule
    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    /**
     * Snapshot of origmol.getGrinvCC() taken at the end of setMolecule and raised by one whenever
     * useOnlyFirstAtom switches the wedge mode.
     */
    private long lastGrinvCC = 0;

    /**
     * Built from mol in setMolecule. Throughout the class ctab[i][j] is paired with
     * atom.getBond(j) and getLigand(j), so the code relies on the ligand order of ctab matching
     * the bond order of the atom.
     */
    private int[][] ctab = null; // stereo center -> ligands
    private BondTable btab = null; // bond table of the molecule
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

    /**
     * isRingBond marks bonds of mol that lie on a CSSR ring; grinv holds graph invariants of mol
     * used to detect equal ligands; parity0D caches 0D parities, with 0 for no stereo and 3 for a
     * stereo atom whose parity is unspecified.
     */
    private boolean[] isRingBond = null;
    private int[] grinv = null;
    private int[] parity0D = null;

    /**
     * xyz stores the coordinates of atom i at 3*i, 3*i+1 and 3*i+2. hydrogenInfo packs, per atom,
     * the ISHYDROGEN bit for a hydrogen atom, the explicit hydrogen count in bits 8-15 and the
     * implicit count in the low byte.
     */
    private double[] xyz = null;
    private int[] hydrogenInfo = null;
    private static final int ISHYDROGEN = 0x1 << 16;
    private static final int HMASK = 0xFF;
    private static final int EXPLICITHOFFSET = 8;
    private static final int SPHERIC = 0x1;
    private static final int AUXINFO = 0x2;
    private static final int HYDROGEN_ORDER = 0x4;
    /**
     * isLP marks lone-pair atoms and parity3D caches the parity computed from coordinates and
     * wedges; both are allocated only for molecules with a non-zero dimension and at least four
     * atoms.
     */
    private boolean[] isLP = null;
    private int[] parity3D = null;

    // aromatic form of the mol for axial parity calculations
    private MoleculeGraph arommol = null;
    /**
     * stereocalculated guards the lazy chirality and cis/trans pass, axchiralityCalculated the
     * allene chirality pass; both setParity overloads clear them.
     */
    private boolean stereocalculated = false;

    private boolean axchiralityCalculated = false;
    /**
     * Per-atom chirality codes: 8 or 16 for a center (32 or 64 when decided as pseudo-asymmetric),
     * possibly with bit 4 of the parity kept, 3 when undecided, and 128, 256 or 384 for allene
     * atoms.
     */
    private int[] chirality = null;

    /**
     * Per bond of the aromatized working copy, the value getStereo2 returned for its two
     * best-ranked ligands; 0 where none was found.
     */
    private int[] ez = null; // ez parities
    /**
     * ringCount counts the CSSR rings through each atom; atomInSmallestRing holds the size of the
     * first CSSR ring listing the atom, 0 outside rings.
     */
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    /**
     * Set by openSgroups when the molecule reported contracted groups, so that closeSgroups knows
     * whether to contract them again.
     */
    private boolean hasContractedGroup = false;

    /**
     * When true, a wedge counts only for the atom at its narrow end (atom1 of the bond); when
     * false it counts for both atoms of the bond.
     */
    private boolean useOnlyFirstAtom = true;

    /**
     * Returns the counter captured by setMolecule plus the increments made by useOnlyFirstAtom.
     */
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
        // The cis/trans values are derived lazily on first use; bidx is a bond index of the
        // aromatized working copy, which can differ from the caller's indexes after S-group
        // expansion.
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
        // Ring counts are recomputed on each call because keepOneWedgeOnly consults them when
        // wedges on a fused ring center disagree.
        int dim = m.getDim();
        int[] ringCount = new int[m.getAtomCount()];
        calculateRingCount(m, ringCount, null, null, null);
        int p = 0;
        // In 0D and 1D the stored low three flag bits are returned unchanged; in 2D and 3D the
        // parity is computed from coordinates and wedges. A parityType other than 1 or 2 yields 0.
        if (parityType == 1) {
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
        // In 0D the low three atom flag bits are cleared; in 2D the whole wedge field, either
        // bonds included, is cleared on every bond. Other dimensions are left untouched.
        int dim = m.getDim();
        if (dim == 0) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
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
        // A temporary Parity runs the full setMolecule analysis. For fewer than four atoms
        // setMolecule returns before setting any stereoInfo bit, so every entry comes out false.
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
        // CHIRALCENTER survives only on atoms that passed the ring and topographic checks in
        // setMolecule; molecules with fewer than four atoms give all false.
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

    /**
     * Only the flag and the counter change here; stereoInfo and parity3D keep what setMolecule
     * computed under the previous mode.
     */
    public void useOnlyFirstAtom(boolean f) {
        if (f != useOnlyFirstAtom) {
            useOnlyFirstAtom = f;
            lastGrinvCC++;
        }
    }


    /**
     * Checks whether the neighborhood of the atom (bond count, implicit and
     * explicit hydrogens, bond types) allows a tetrahedral parity.
     */
    public static boolean isTHParityLocalConditionFulfilled(MolAtom a) {
        // Atom number 1 is rejected outright; after that the bond count must be 3 or 4 and at most
        // one implicit hydrogen may be present.
        int atno = a.getAtno();
        if (atno == 1) {
            return false;
        }
        int ec = a.getBondCount();
        if (ec < 3 || ec > 4) {
            return false;
        }
        int impH = a.getImplicitHcount();
        if (impH > 1) {
            return false;
        }
        // A three-bond atom without implicit hydrogen passes only for atom number 16 or for atom
        // number 7 with twicesumbonds(true, false) equal to 6; other three-bond atoms need an
        // implicit hydrogen as fourth ligand.
        if (ec == 3 && impH == 0 && atno != 16
                && !(atno == 7 && a.twicesumbonds(true, false) == 6)) {
            return false;
        }
        int expH = 0;
        // For atom numbers 16 and 15 a double bond is tolerated once, and only to a ligand that
        // has a single bond or carries a charge; a double bond on any other center passes without
        // check, while any bond type above 2 rejects.
        boolean centerS = (atno == 16 || atno == 15);
        for (int j = 0, dbbc = 0; j < ec; j++) {
            MolAtom l = a.getLigand(j);
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                expH++;
            }
            MolBond b = a.getBond(j);
            int t = b.getType();
            if (t == 2) {
                if (centerS) {
                    dbbc++;
                    MolAtom n = a.getLigand(j);
                    if (dbbc > 1 || n.getBondCount() != 1
                            && n.getCharge() == 0) {
                        return false;
                    }
                }
            } else if (t > 2) {
                return false;
            }
        }
        // Implicit plus explicit hydrogens must not exceed one: one implicit H and one explicit H
        // of mass number 0 give 2 and fail, while a hydrogen with a mass number set is not
        // counted.
        if (impH + expH > 1) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether the atom can have a parity.
     */
    public boolean canHaveParity(int atomIndex) {
        // Fewer than four atoms never qualify; setMolecule skips the stereo analysis for them.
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
        // 0D reads parity0D; 2D and 3D read parity3D. Values are 1 or 2 for a defined parity
        // (possibly with bit 4 in 2D and 3D), 3 for a possible but undefined one and 0 where no
        // parity is possible.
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
        // Re-applies the cached parities as flags or wedges; in 3D nothing is written and false is
        // returned. Results are copied back whenever the working molecule is an expanded clone.
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            parity[i] = getParity(i);
        }
        int d = mol.getDim();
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
        // correctCanhaveparity runs before the length check but itself ignores arrays whose length
        // differs from stereoInfo; it sets the tetrahedral type bit on every atom with a non-zero
        // requested parity.
        correctCanhaveparity(stereoInfo, parity);
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        // Wedges or flags change below, so the lazy chirality results are marked stale.
        stereocalculated = false;
        axchiralityCalculated = false;
        if (mol.getDim() == 0) {
            return setParity0D(parity);
        } else if (mol.getDim() != 2) {
            return false; // only 0D and 2D molecules are processed
        }

        // bondSwap records which bonds had their atom order reversed so restoreWedges can undo it
        // and copyInfoToOriginal can mirror it on the original; bondFlags is the wedge snapshot
        // used to roll back on failure.
        boolean[] bondSwap = new boolean[mol.getBondCount()];
        int[] bondFlags = getBondFlags(mol);

        // An atom with more than one neighbour of non-zero parity is a bridge atom; bonds to such
        // atoms are preferred as wedge handles after terminal and chain ligands.
        boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);
        // With useActualWedges every atom is adjusted on its own while existing wedges are kept
        // where possible; the loop stops at the first atom that fails, and the cluster pass below
        // then starts from the state the loop left.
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
            // Without actual wedges all wedges are recomputed from scratch by setParity2D.
            return setParity2D(parity);
        }

        // Each cluster is a connected group of atoms with a defined parity (not 0 or 3); a wedge
        // chosen for one atom can change the local parity of a neighbour, so a cluster is solved
        // as a whole.
        Vector<int[]> chiralClusters = findChiralClusters(parity);

        for (int i = 0; i < chiralClusters.size(); i++) {

            int[] cluster = (int[]) chiralClusters.elementAt(i);

            // Clusters whose local parities already match are left untouched.
            if (isParityEqual(cluster, parity, mol))
            {
                continue;
            }

            // All wedge fields on bonds of the cluster atoms are cleared, including bonds shared
            // with atoms outside the cluster.
            clearWedges(mol, cluster);

            boolean[] twoWedge = new boolean[cluster.length];
            // Returns, per cluster atom, its candidate single bonds in priority order, each turned
            // so the cluster atom is atom1; twoWedge marks atoms that should also get a second
            // wedge.
            MolBond[][] bondArray = setupStereoBonds(
                cluster, isBridgeAtom, stereoInfo, ringCount, atomInSmallestRing,
                parity, bondSwap, twoWedge, mol, ctab, btab, useOnlyFirstAtom);

            // Backtracking over the wedge states of all candidate bonds, atom by atom. On failure
            // every bond of the molecule is restored from the snapshot, which also undoes clusters
            // solved earlier in this loop.
            if (!setStereoAtoms(bondArray, cluster, 0, parity, mol, stereoInfo)) {
                // parity cannot be set for any way
                // modifications on wedging by parity setting should be undone
                restoreWedges(mol, bondFlags, bondSwap);

                // restoreWedges has already reversed the swaps on mol, so the flags are copied
                // back without turning the original's bonds.
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            // now try to solve two wedge cases
            setupSecondWedge(twoWedge, bondArray, cluster, parity, bondSwap, mol);
        }

        // The accumulated swaps are applied to the original's bonds before their wedge flags are
        // copied.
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
        // idxes and p run in parallel: p[i] is the parity for atom idxes[i], or for atom i when
        // idxes is null.
        int ac = m.getAtomCount();
        int l = idxes == null ? ac : idxes.length;
        if (l != p.length) {
            return false;
        }

        int dim = m.getDim();
        if (dim == 0) {
            // Parities are written straight into the low three flag bits; 0D does no validation.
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
        // pt holds each atom's parity type, localp its current wedge-derived parity (0 without
        // parity type), and cp the desired parity of every atom: the current local parity
        // overridden by the request. When idxes is null cp becomes p itself.
        int[] pt = new int[ac];
        int[] cp = new int[ac];
        int[] localp = new int[ac];
        for (int i = ac - 1; i >= 0; i--) {
            pt[i] = m.getParityType(i);
            int lp = m.getLocalParity(i);
            cp[i] = lp;
            localp[i] = pt[i] != 0 ? lp : 0;
        }
        if (idxes != null) {
            for (int i = 0; i < l; i++) {
                int idx = idxes[i];
                cp[idx] = p[i];
            }
        } else {
            cp = p;
        }

        // sr receives the ring size per atom and rc the ring counts; both feed the bond-priority
        // rules.
        boolean[] isRingBond = new boolean[m.getBondCount()];
        int[] sr = new int[ac];

        int[] rc = new int[ac];
        calculateRingCount(m, rc, isRingBond, sr, null);

        // Bridge atoms are computed from the full desired array, so atoms outside idxes still
        // count.
        boolean[] isBridgeAtom = setBridgeAtoms(cp, m);
        int[][] ctab = m.getCtab();
        // Atoms are visited from the last index down; usedBonds stops one bond from being chosen
        // as handle for two atoms.
        if (useActualWedges) {
            BitSet usedBonds = new BitSet(m.getBondCount());
            for (int i = l - 1; i >= 0; i--) {
                int idx = idxes == null ? i : idxes[i];
                MolAtom a = m.getAtom(idx);
                int lp = localp[idx]; // current local parity
                int par = cp[idx]; // atom desired parity value

                // Only atoms whose desired parity differs from the current one are changed: with
                // no parity yet (lp 0) a handle bond is located, otherwise the existing wedge is
                // flipped by changeOneWedge.
                if (par != lp) {
                    MolBond b = null;
                    if (lp == 0) {
                        b = locateFirstBondForParitySettings(m, idx, ctab, pt, isRingBond, isBridgeAtom, sr, cp, useActualWedges, usedBonds);
                        if (b == null) {
                            success = false;
                            break;
                        }
                        usedBonds.set(m.indexOf(b));
                        // setWedgeLocal turns the bond so the atom is at its narrow end and steps
                        // its wedge until localParityTH reports par.
                        success = setWedgeLocal(b, par, lp, a, rc, m);
                    } else {
                        b = changeOneWedge(a, par, m, rc);
                        success = b != null;
                    }
                    if (b != null) {
                        MolBond b2 = null;
                        // Four-bond centers get a second wedge unless the target is 0 or 3; the
                        // second wedge's result does not affect success.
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
            // Every atom starts without wedges (lp 0) and gets its handle purely by the priority
            // rules, never from an existing wedge.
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
                // success reflects the first wedge only; the loop stops at the first atom whose
                // parity cannot be reached.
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
        // As a last resort all up/down wedges are cleared and the parities are set cluster by
        // cluster with backtracking.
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
        // 3 (either) is compared as 0 on both sides, so an atom meant to be unspecified that shows
        // no defined parity is left alone.
        MolAtom a = mol.getAtom(i);
        int[][] ctab = mol.getCtab();
        int p = parity[i];
        p = p == 3 ? 0 : p;
        int lp = mol.getLocalParity(i); // by actual wedging
        lp = lp == 3 ? 0 : lp;
        if (p != lp) {
            // flipWedges re-steps the atom's existing wedges but returns false, so execution
            // continues to locate a handle bond.
            if (useOnlyFirstAtom) {
                if (flipWedges(i, p, mol)) {
                    return true;
                }
            }
            // Returns an existing wedge of the atom, cleared, or the best bond by priority; in the
            // priority search usedBonds excludes bonds chosen by earlier atoms.
            MolBond b = locateFirstBondForParitySettings(mol, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                atomInSmallestRing, parity, useOnlyFirstAtom, usedBonds);
            // Without first-atom mode this per-atom route is not used: false makes setParity fall
            // back to the cluster pass.
            if (b == null || !useOnlyFirstAtom) {
                return false;
            }
            usedBonds.set(mol.indexOf(b));
            MolBond b2 = null;
            // The second handle is looked up before the first wedge is set, and only for four-bond
            // centers with a non-zero target.
            if (a.getBondCount() == 4 && p != 0) {
                b2 = locateNextBondForParitySettings(mol, b, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                    atomInSmallestRing, parity, usedBonds);
            }
            // setWedge turns the bond toward the atom, recording the swap, and steps until the
            // local parity matches; the second wedge starts one step in (wedgeStart), so it never
            // stays plain at the first test.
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
        // Collects the positions of bonds that start at the atom and are up or down, clearing each
        // one; either bonds and wedges starting at neighbours stay as they are.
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
        // Each cleared bond is stepped again from its first wedge state until the local parity
        // equals p; no swap array is needed because these bonds already start at the atom.
        for (int i = 0; i < n; i++) {
            MolBond b = a.getBond(wedges[i]);
            setWedge(idx, b, p, m, (boolean[]) null, true);
        }
        return false;
    }

    static boolean recursive2DLocalParitySet(
        MoleculeGraph m, int[] p, int[] pt, boolean[] ba, int[] rc) {

        // Unlike the cluster pass in setParity, this clears every non-either wedge of the molecule
        // before solving.
        resetUpDownFlags(m);

        int[][] ctab = m.getCtab();
        BondTable btab = m.getBondTable();

        int l = p.length;
        // stereoInf is a scratch array that only receives the HASWEDGE bits from setStereoAtoms;
        // pt serves as the stereo-flag array and rc as both ring count and ring size.
        int[] stereoInf = new int[l];
        boolean[] usedAtom = new boolean[l];
        for (int i = 0; i < l; i++) {
            int par = p[i];
            // Each atom with a defined parity that no earlier cluster absorbed seeds a new
            // cluster; a failure in any cluster returns false with earlier clusters left wedged.
            if (usedAtom[i] || par == 0 || par == 3) {
                continue;
            }
            int[] cluster = findChiralClusters(p, i, m, ctab);
            for (int j = 0; j < cluster.length; j++) {
                int k = cluster[j];
                usedAtom[k] = true;
            }

            boolean[] twoWedge = new boolean[cluster.length];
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
        // Any non-zero wedge field counts, either (48) included. Example: one up bond starting at
        // a and one down bond ending at a give 1 in first-atom mode and 2 otherwise.
        int n = 0;
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolBond b = a.getBond(i);
            int f = b.getFlags() & 0x30;
            if (f != 0) {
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
        // getWedge picks the bond with the highest position that starts at the atom and has a
        // wedge field.
        MolBond b = getWedge(a);
        if (b == null) {
            return null;
        }
        int f = b.getFlags() & 0x30;
        // An either bond is tried as up first and then as down; each result is checked with
        // localParityTH in first-atom mode.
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
            b.setFlags(48, 48);
            return b;
        } else {
            b.setFlags(f ^ 0x30, 48);
        }
        // If the changed wedge still does not give p, it stays changed and null is returned.
        int localp = localParityTH(m, a, rc, true);
        if (localp == p) {
            return b;
        }
        return null;
    }

    /**
     * Scans from the last bond down, so of several wedges starting at the atom the one with the
     * highest bond position is returned.
     */
    static MolBond getWedge(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolBond b = a.getBond(i);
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
        // The wedge field is cleared first, so p 0 just leaves the bond plain.
        b.setFlags(0, 48);
        if (p == 0) {
            return true;
        }
        if (p != 3) { // 3 means either
            boolean notsuccess = true;
            boolean step = true;
            // The bond is turned so the atom is atom1, because localParityTH runs in first-atom
            // mode and only sees wedges starting at their center.
            if (b.getAtom1() != a) {
                b.swap();
            }
            // The loop ends on a match or once stepWedge returns false; a 3 from localParityTH
            // counts as 0.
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
        // 3 is compared as 0 on both sides, so "either" and "no parity" are treated alike.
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
        // Clears the wedge field, either included, on every bond of each cluster atom, whichever
        // end the wedge starts at.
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
     * Every atom's low three flag bits are overwritten, including atoms that cannot have a parity.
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



    /**
     *  Set parity from an array containing parities for all atoms.
     *
     *  @param  parity     parity changes
     *
     *  @return was setting successful
     *
     */
    boolean setParity2D(int[] parity) {
        // Fewer than four atoms have no stereo data and are rejected like a wrong-length array.
        if(parity.length!=mol.getAtomCount() || mol.getAtomCount()<4){
            return false;
        }
        // A. reset canhaveparity based on current wedges
        correctCanhaveparity(stereoInfo,parity);

        // B. reset flags
        resetUpDownFlags(mol);

        // C. store wedged atoms as current canhaveparity
        for(int i=0;i<mol.getAtomCount();i++){
            // The reset left only either (48) bonds with a wedge field, so HASWEDGE now reflects
            // just those.
            if(mol.getAtom(i).hasWedgedBond()){
                stereoInfo[i]|=0x20;
            }else{
                stereoInfo[i]&=~0x20;
            }
        }

        // D. find clusters of atoms that are to be covarianced
        Vector<int[]> chiralClusters = findChiralClusters(parity);

        // E. set chirality
        boolean [] isBridgeAtom = setBridgeAtoms(parity,mol);

        // bondSwap collects atom-order reversals made while choosing handles; bondFlags is taken
        // after the reset, so a failure restores the reset state rather than the caller's wedges.
        boolean[] bondSwap = new boolean[mol.getBondCount()];
        int[] bondFlags=getBondFlags(mol);

        for(int i=0;i<chiralClusters.size();i++){
            int[] cluster = (int[])chiralClusters.elementAt(i);
            boolean[] twoWedge = new boolean[cluster.length];

            MolBond[][] bondArray =
                    setupStereoBonds(cluster,isBridgeAtom,stereoInfo,ringCount,atomInSmallestRing,
                                     parity, bondSwap, twoWedge,mol,ctab,btab,useOnlyFirstAtom);

            // Clusters are solved in the order findChiralClusters produced them; a failing cluster
            // rolls back all bonds to the snapshot.
            if( !setStereoAtoms(bondArray,cluster,0,parity,mol,stereoInfo)){
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }
            setupSecondWedge(twoWedge,bondArray,cluster,parity,bondSwap,mol);
        }

        // F. copy the results back to the original molecule
        copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);

        return true;
    }



    /**
     * Clears up and down on every bond but leaves either bonds (48) in place.
     */
    static void resetUpDownFlags(MoleculeGraph m){
        for(int i = m.getBondCount()-1; i >= 0; i--){
            MolBond b = m.getBond(i);
            if((b.getFlags()&0x30)!=48){
                b.setFlags(0,48);
            }
        }
    }

    /**
     * Same, restricted to bonds whose atom1 is one of the given atoms; wedges that merely end at
     * those atoms are kept.
     */
    static void resetUpDownFlags(int[] idxes, MoleculeGraph m){
        if(idxes==null){
            resetUpDownFlags(m);
            return;
        }
        BitSet ids = new BitSet();
        for(int i=0;i<idxes.length;i++){
            ids.set(idxes[i]);
        }
        for(int i = m.getBondCount()-1; i >= 0; i--){
            MolBond b = m.getBond(i);
            if(ids.get(m.indexOf(b.getAtom1())) && (b.getFlags()&0x30)!=48){
                b.setFlags(0,48);
            }
        }
    }


    public boolean setParity(int idxAtom, int val){

        // Molecules with fewer than four atoms have no stereo data and are refused.
        if (mol.getAtomCount()<4) {
            return false;
        }

        stereocalculated = false;
        axchiralityCalculated=false;


        // In 0D the flags are written directly and HASPARITYVALUE is set for any val, 0 included.
        if(mol.getDim()==0){
            MolAtom a = mol.getAtom(idxAtom);
            a.setFlags(val, 7);

            stereoInfo[idxAtom]|= 0x200;

            // treat all atoms as dirty
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
        }
        else if(mol.getDim()==2){
            //get current parity
            int c = getParity(idxAtom);
            // In 2D an unchanged value needs no work.
            if(c==val){
                return true;
            }
            // create parity array
            int[] parity = new int[mol.getAtomCount()];
            for(int i=0;i<mol.getAtomCount();i++){
                parity[i]=getParity(i);
            }
            parity[idxAtom]=val;
            //find the smallest connected cluster containing idxAtom
            int [] cluster = findChiralClusters(parity,idxAtom,mol, ctab);

            // reset all up down flags that can block a parity change
            for (int i=0;i<cluster.length;i++){
                MolAtom a = mol.getAtom(cluster[i]);
                for(int j=0;j<a.getBondCount();j++){
                    MolBond b = a.getBond(j);
                    // Bonds of cluster atoms lose up and down but keep either, including bonds to
                    // atoms outside the cluster.
                    if((b.getFlags()&0x30)!=48){
                        b.setFlags(0,48);
                    }
                }
                if(mol.getAtom(cluster[i]).hasWedgedBond()){
                    stereoInfo[cluster[i]]|=0x20;
                }else{
                    stereoInfo[cluster[i]]&=~0x20;
                }
            }

            // Bridge atoms, swap record and rollback snapshot are prepared as in setParity2D, but
            // only this one cluster is solved.
            boolean[] isBridgeAtom = setBridgeAtoms(parity,mol);
            boolean[] bondSwap = new boolean[mol.getBondCount()];
            int[] bondFlags=getBondFlags(mol);

            boolean[] twoWedge = new boolean[cluster.length];

            // rearrange bonds and set flags
            MolBond[][] bondArray =
                    setupStereoBonds(cluster,isBridgeAtom,stereoInfo,ringCount,atomInSmallestRing,
                                     parity, bondSwap, twoWedge,mol,ctab,btab,useOnlyFirstAtom);

            if( !setStereoAtoms(bondArray,cluster,0,parity,mol,stereoInfo)){
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }

            // we look for a place where two up or down bonds might be placed
            setupSecondWedge(twoWedge,bondArray,cluster,parity,bondSwap,mol);

            //restore canhaveparity
            for (int i=0;i<cluster.length;i++){
                int lp=mol.getLocalParity(cluster[i]);
                stereoInfo[cluster[i]]&=~0x200;
                if(lp==1 || lp==2){
                    stereoInfo[cluster[i]]|=0x200;
                }
            }

            // copy the results back to the original molecule
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
        }
        return true;
    }


    /**
     *  Find smallest group of atoms that should be covarianced.
     *
     */
    static int[] findChiralClusters(int[] parity, int idx, MoleculeGraph m, int[][] ctab){
        // chirc is -1 for atoms without a defined parity and otherwise the number of neighbours
        // with any non-zero parity (3 included); only non-negative entries can join a cluster.
        int[] chirc = new int[m.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            if(parity[i]>0 && parity[i]!=3) {
                // calculate connectivity of chiral atoms!
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
                chirc[i] = chiralConn;
            }else{
                chirc[i] = -1;
            }
        }

        // mark the start atom as already visited
        chirc[idx]=-1;

        int[] cluster = new int[1];
        cluster[0]=idx;

        // cluster.length is re-read on each pass, so atoms appended by findChiralAtoms are
        // expanded in turn, giving a breadth-first walk. Example: a chain 0-1-2 of defined
        // parities started at 1 yields {1, 0, 2}.
        for (int i=0;i<cluster.length;i++){
            cluster = findChiralAtoms(i,chirc,cluster, ctab);
        }
        return cluster;
    }

    /**
     *  Finds all connected chiral atoms
     *
     */
    Vector<int[]> findChiralClusters(int[] parity){
        Vector<int[]> r = new Vector<int[]>();
        int startatom;

        // Same chirc rule as the static overload; the chiral-neighbour count decides which atom
        // seeds each cluster.
        int[] chirc = new int[mol.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            if(parity[i]>0 && parity[i]!=3) {
                // calculate connectivity of chiral atoms!
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
               chirc[i] = chiralConn;
            }else{
                chirc[i] = -1;
            }
        }

        // findMaxNu returns the first atom with the highest count, so the most connected atom
        // seeds its cluster; the loop ends once every entry is -1. Example: chirc {-1, 2, 0, 2}
        // seeds from atom 1, and an isolated atom (0) still forms a one-atom cluster.
        while((startatom = findMaxNu(chirc))>-1)
        {
            chirc[startatom]=-1;
            int[] cluster = new int[1];
            cluster[0]=startatom;
            for (int i=0;i<cluster.length;i++){
                cluster =findChiralAtoms(i,chirc,cluster, ctab);
            }
            r.addElement(cluster);
        }
        return r;
    }

    /**
     *  Appends the not yet visited neighbours of the i-th cluster atom to the cluster
     *  and marks them as visited.
     */
    static int[] findChiralAtoms(int i, int[] chirc, int[] cluster, int[][] ctab) {
        // Two passes over the atom's ligands: the first counts unvisited candidates to size the
        // new array, the second appends them and marks them visited with -1. A new array is
        // returned, so callers must keep the result.
        int aNu = cluster[i];
        int plusAtom=0;
        for (int j=0;j<ctab[aNu].length;j++){
            int nextANu = ctab[aNu][j];
            if(chirc[nextANu]>-1){
                plusAtom++;
            }
        }
        int[] temp = new int[cluster.length+plusAtom];
        System.arraycopy(cluster,0,temp,0,cluster.length);
        int n=0;
        for (int j=0;j<ctab[aNu].length;j++){
            int nextANu = ctab[aNu][j];
            if(chirc[nextANu]>-1){
                chirc[nextANu]=-1;
                temp[cluster.length+n] = nextANu;
                n++;
            }
        }
        return temp;
    }

    /**
    * Counts for each atom the neighbours that have parity; an atom with more than one
    * such neighbour is marked as a bridge atom.
    *
    */
    static boolean[] setBridgeAtoms(int[] p, MoleculeGraph m){
    // Counts neighbours with any non-zero parity, 3 included. Example: an atom between two atoms
    // of parity 1 and 3 is a bridge atom; one next to a single parity atom is not.
    boolean[] ba = new boolean[m.getAtomCount()];

    int[][] ctab = m.getCtab();
    for(int i=0;i<m.getAtomCount();i++){
        int neighbourWithParity = 0;
        for (int j=0;j<ctab[i].length;j++){
            if(p[ctab[i][j]]>0){
                neighbourWithParity++;
            }
        }
        if(neighbourWithParity>1){
            ba[i] = true;
        }
    }
    return ba;
}

    /**
     *
     *  The aim is to provide an array of MolBonds that belongs to the current (i. th) chiral atom.
     *  - Only single bonds not yet used by another chiral atom are taken.
     *  - The order of the bonds is important, since this defines the rest parity.
     * @return the candidate bonds for each atom of the cluster
     */
    static MolBond[][] setupStereoBonds(final int[] c,
                                 final boolean[] isBridgeAtom,
                                 final int[] stereoInfo,
                                 final int[] ringCount, final int[] atomInSmallestRing,final int[] parity,
                                 final boolean[] swap, final boolean[] twoWedge,
                                 final MoleculeGraph m,
                                 final int[][] ctab,
                                 final BondTable btab,
                                 final boolean useF){
        // create output
        MolBond[][] bondArray = new MolBond[c.length][];

        // bonds already assigned to a chiral atom
        boolean[] usedbonds = new boolean[m.getBondCount()];

        // for each chiral atom
        for(int i=0;i<c.length;i++){
            // usedbonds is shared by all atoms of the cluster, so a bond taken by an earlier atom
            // is never stepped by a later one.
            int aNu = c[i];
            MolAtom a = m.getAtom(aNu);
            int[] ct = ctab[aNu];
            // an allene is wedged at its ends: the single bonds of the end atoms, from these,
            // first those to atoms without parity
            if (m.getParityType(aNu) == PARITY_ALLENE) {
                ArrayList<MolBond> ends = new ArrayList<MolBond>();
                for (int j = 0; j < ct.length; j++) {
                    MolAtom end = m.getAtom(ct[j]);
                    for (int l = 0; l < end.getBondCount(); l++) {
                        MolBond b = end.getBond(l);
                        int bNu = m.indexOf(b);
                        if (b.getType() == 1 && !usedbonds[bNu]) {
                            usedbonds[bNu] = true;
                            swapBond(end, b, bNu, swap);
                            ends.add(parity[m.indexOf(b.getAtom2())] == 0 ? 0 : ends.size(), b);
                        }
                    }
                }
                // The allene atom gets no twoWedge entry and skips the priority rearrangement
                // below.
                bondArray[i] = ends.toArray(new MolBond[0]);
                continue;
            }
            //get single bonds
            //--------------------
            int k = 0;

            // tmp collects positions j of single bonds not yet used; with useF false, bonds to
            // atoms whose requested parity is 3 are excluded. chainLigandNo counts ligands outside
            // rings whatever their bond type.
            int tmp[] = new int[a.getBondCount()];
            int chainLigandNo=0;
            for(int j=0;j<ct.length;j++){
                int a2 =ct[j];
                int bNu = btab.getBondIndex(aNu,a2);
                MolBond b =a.getBond(j);
                if(b.getType()==1 && !usedbonds[bNu] && (useF || parity[a2]!=3) ) {
                        tmp[k++]=j;
                        usedbonds[bNu]=true;
                }
                if(ringCount[a2]==0){
                    chainLigandNo++;
                }
            }
            int[] temp = new int[k];
            System.arraycopy(tmp,0,temp,0,k);

            //rearrange bonds
            //--------------------
            int n = 0;
            // 1. rearrange bonds to terminal
            n = rearrangeBondToTerminal(m,temp,n,a,ct,stereoInfo);

            // 2. By atno: priority order for ring and nonring members
            n = rearrangeBondBasedOnAtno(m,temp,n,a,ct,stereoInfo,ringCount,true,useF);
            // 3. Bridge atom
            n = rearrangeBridgeBond(m,temp,n,a,ct,stereoInfo,isBridgeAtom);
            // 4. Smallest ring atom
            n = rearrangeSmallestRingBond(m,temp,n,a,ct,stereoInfo,atomInSmallestRing);
            // 5. Check by atno: priority order for ring and nonring members
            n = rearrangeBondBasedOnAtno(m,temp,n,a,ct,stereoInfo,ringCount,false,useF);

            //reorder bonds
            //--------------------
            for(int j=0;j<k;j++){
                int lidx=temp[j];
                MolBond b = a.getBond(lidx);
                int a2 =ct[lidx];
                int bNu = btab.getBondIndex(aNu,a2);
                swapBond(a,b,bNu,swap);
            }

            // potBonds lists the candidates in final priority order; setStereoAtoms steps them as
            // a group.
            MolBond[] potBonds = new MolBond[k];
            for(int j=0;j<k;j++){
                potBonds[j]=a.getBond(temp[j]);
            }
            bondArray[i]=potBonds;
            // A second wedge is wanted for a defined-parity atom with four ligands of which at
            // least two lie outside rings.
            twoWedge[i] = (parity[aNu] != 3 && ct.length == 4 && chainLigandNo > 1);
        }
        return bondArray;
    }


    /**
     *  Steps for all combination of stereo active bond configurations
     *  @param i   is the actual index we look for
     *  @return true if parity is OK
     */
    static boolean setStereoAtoms(MolBond[][] bondarray,
                                    final int[] c,
                                    final int i,
                                    final int[] parity,
                                    final MoleculeGraph m,
                                    final int[] stereoInfo){
        // For atom i: while the local parities of atoms 0..i match, the method recurses to i+1;
        // when that recursion fails, or atom i's own check fails, MolBond.stepWedge(bonds) moves
        // to the next wedge combination of i's bonds. Because parityCheck re-tests atoms 0..i, a
        // combination that breaks an earlier atom is stepped past. With no combination left,
        // HASWEDGE is cleared and false makes the caller step its own bonds.
        MolBond[] bonds = bondarray[i];

        boolean OK = true;
        do{
             if (parityCheck(i,c,parity,m)){
                // perform the same for the next atom if any
                if(i+1<c.length){
                    OK=setStereoAtoms(bondarray,c,i+1,parity,m,stereoInfo);
                    // if parity is not OK then step it and continue the loop.
                    if(!OK){
                        if( !MolBond.stepWedge(bonds) ){
                            stereoInfo[c[i]]&=~0x20;
                            return false;
                        }else{
                            stereoInfo[c[i]]|=0x20;
                        }
                    }
                }
                // if this is the last
                if(OK){
                    return true;
                }
            }else{
                if(! MolBond.stepWedge(bonds)){
                    stereoInfo[c[i]]&=~0x20;
                    return  false;
                }else{
                    stereoInfo[c[i]]|=0x20;
                }
            }
        }while(true);
    }


    /**
     *  Two wedges are needed for 4 substituted chiral carbon atom
     */
    static boolean setupSecondWedge( boolean[] twoWedge,
                                            MolBond[][] bondarray,
                                            int[] c,
                                            int[] parity,
                                            boolean[] swap,
                                            MoleculeGraph m) {
        // Runs from the last cluster atom to the first. Only twoWedge atoms whose first candidate
        // has a wedge and second has none are touched: the second bond is turned toward the center
        // and stepped until parityCheck for atoms 0..i passes or its states run out. The callers
        // here ignore the result.
        boolean allSuccess =true;
        for(int i=c.length-1;i>=0;i--){
            if(twoWedge[i]){
                MolBond[] bonds = bondarray[i];
                if(bonds.length>1){
                    MolBond b0 = bonds[0];
                    MolBond b1 = bonds[1];
                    if((b0.getFlags()&0x30)!=0 &&
                        (b1.getFlags()&0x30)==0){
                        boolean parityOK=false;
                        boolean moreStep=false;
                        swapBond(m.getAtom(c[i]),b1,m.indexOf(b1),swap);
                        do{
                            moreStep = b1.stepWedge();
                            parityOK = parityCheck(i,c,parity,m);
                        }while(moreStep && !parityOK);
                        allSuccess&=parityOK;
                    }
                }
            }
        }
        return allSuccess;
    }


    /**
     *  Gives back calculated chirality for idxAtom
     */
    public int getChirality(int idxAtom){
        // Atoms with exactly two bonds take the allene route; others trigger the lazy stereo pass.
        if (mol.getAtomCount()<4) {
            return 0;
        }

        boolean isAllene=false;
        isAllene=mol.getAtom(idxAtom).getBondCount()==2;
        if(isAllene){
            return  getAlleneLikeChirality(idxAtom);
        }

        stereogenicCenterCalculation();

        // 0D and 3D return the stored chirality of chiral centers; in 2D a chiral center without
        // HASWEDGE reports 3.
        if (mol.getDim()!=2){
            return (stereoInfo[idxAtom] & 8 ) > 0 ? chirality[idxAtom]  : 0;
        }else{
            return (stereoInfo[idxAtom] & 8 ) > 0 ? (stereoInfo[idxAtom] & 0x20 ) > 0 ? chirality[idxAtom] : 3 : 0;
        }
    }


    /**
     * getChirality runs first and may trigger the lazy stereo pass.
     */
    public boolean setChirality(int idxAtom, int val){
        int c = getChirality(idxAtom);

        if (mol.getDim()>2){
            return false;
        }
        if(c==val){
            return true;
        }
        boolean success = false;

        // A val with exactly one of the bits 8 and 16 asks for a specific configuration; 0x18 and
        // values without those bits are passed on as a parity.
        if((val&0x18)!=0 && val!=0x18){ // a single chirality value is requested
            int p=getParity(idxAtom);
            // An atom with a configuration gets the opposite parity (p ^ 3 maps 1 to 2 and 2 to
            // 1); otherwise parity 1 is tried, then 2. setParity clears stereocalculated, so each
            // later getChirality recomputes.
            if((c&0x18)!=0){   // the atom already has a chirality: invert the parity
                success =setParity(idxAtom,p^3);
            }else{
                success =setParity(idxAtom,1);
                c= getChirality(idxAtom);
                if(c!= val){
                    success =setParity(idxAtom,2);
                }
            }
            // If the requested chirality was not reached the parity is removed and false returned.
            if(getChirality(idxAtom)!=val){
                setParity(idxAtom,0);
                success = false;
            }

        }else{
            success = setParity(idxAtom,val);   // set wedge if any
        }
        return success;
    }


    /**
     * Runs once until a setParity call clears stereocalculated.
     */
    private void stereogenicCenterCalculation(){
        if(stereocalculated){
            return;
        }
        // The analysis works on an aromatized clone with S-groups expanded, leaving the caller's
        // bond types alone.
        arommol = (MoleculeGraph)mol.clone();
        if(arommol instanceof Molecule){
            ((Molecule)arommol).expandSgroups();
        }
        arommol.aromatize();

        MoleculeGraph m = arommol;

        // On the clone every bond of a four-bond atom becomes single (aromatic included), so
        // bondConditionForParity no longer rejects those centers and their digraphs get no
        // duplicate atoms for multiple bonds.
        replaceDoubleBondsForTH(m);
        // fillHydrogenInfo ORs the explicit and implicit hydrogen counts into the array
        // setMolecule filled.
        fillHydrogenInfo(hydrogenInfo,m);

        int ac = m.getAtomCount();
        int bc = m.getBondCount();
        ez= new int[bc];
        int[] grinv0 = new int[ac];
        // grinv0 holds graph invariants of the clone; equal values among a center's ligands mean
        // the ligands are constitutionally alike.
        m.getGrinv(grinv0,9);

        IntVector tmp1 = new IntVector(ac);//for constitutional
        IntVector tmp2 = new IntVector(ac);//for actual (topographical)

        //>>1. find chiral atoms----------------------------------------------------------------------
        for (int i=0;i<ac;i++){
            // Chiral centers with all ligand invariants distinct are constitutional and can be
            // solved at once; any tie makes them topographical, to be decided from the stereo of
            // their surroundings.
            if((stereoInfo[i] & 8 ) >0 && bondConditionForParity(m.getAtom(i)) ){
                if(hasEqualGriv(ctab[i],grinv0)){
                    tmp2.add(i);
                }else{
                    tmp1.add(i);
                }
            }
        }
        int[] constitutionalTH = tmp1.toArray();
        int[] topographicalTH = tmp2.toArray();

        tmp1.clear();tmp2.clear();

        //>>2. find EZ bonds----------------------------------------------------------------------
        boolean[] grDiffer = new boolean[2];
        int[] sssrSize = m.getSmallestRingSizeForIdx();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);

            int t = b.getType();
            // Bond types 2, 4 and 7 are candidates.
            if (t == 2 || t == 4 || t == 7) {
                grDiffer[0] = false;
                grDiffer[1] = false;
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                int idx1 = m.indexOf(a1);
                int idx2 = m.indexOf(a2);

                //skip small ring
                int minRS1 = sssrSize[idx1];
                int minRS2 = sssrSize[idx2];

                // Both ends must have one or two further ligands and no multiple bond besides the
                // partner bond; the bond is skipped when both ends lie in rings smaller than eight
                // (e.g. two six-ring atoms), while one end outside rings or in a ring of eight or
                // more suffices.
                if (checkLigandAndBonds(a1, ctab[idx1], idx2, 0, grDiffer, grinv0, hydrogenInfo,  idx1) &&
                    checkLigandAndBonds(a2, ctab[idx2], idx1, 1, grDiffer, grinv0, hydrogenInfo,  idx2)
                   && (minRS1 == 0 || minRS1 >= 8 || minRS2 == 0 || minRS2 >= 8)
                   ) {
                    // Bonds whose ends both have different ligands are constitutional; the rest
                    // need topographical ranking.
                    if(grDiffer[0] && grDiffer[1]){
                        tmp1.add(i);
                    }else{
                        tmp2.add(i);
                    }
                }
            }
        }
        int[] constitutionalEZ = tmp1.toArray();
        int[] topographicalEZ = tmp2.toArray();

        //>>3. calculate configuration for constitutional chiral atoms and EZ bonds

        calculateTHChirality(m,constitutionalTH,ctab,stereoInfo,ringCount,useOnlyFirstAtom, chirality, //<<storage
                null, //<<ezAtoms
                hydrogenInfo);
        // ez_atoms copies each cis/trans value onto both atoms of its bond, so digraph vertices
        // can carry it.
        int[] ez_atoms = new int[ac];
        calculateEZ(m,constitutionalEZ,ctab,null, ez_atoms, ez,hydrogenInfo,stereoInfo);

        //>>4. calculate configuration for actual chiral atoms and EZ bonds
        boolean changed=false;
        // Topographical items are retried until a pass finds nothing new. calculateTHChirality
        // marks every center it visits with -1, while calculateEZ keeps bonds whose ligands it
        // could not rank, so those bonds get further chances once neighbouring centers are known.
        do{
            changed=false;

            if(calculateTHChirality(m,topographicalTH,ctab,stereoInfo,ringCount,useOnlyFirstAtom,
                                     chirality,ez_atoms,hydrogenInfo))
            {
                changed|=true;
            }

            if(calculateEZ(m,topographicalEZ,ctab,chirality,ez_atoms, ez,hydrogenInfo,stereoInfo))
            {
                changed|=true;
            }
        }while(changed);

        // closeSgroups contracts groups again only if openSgroups recorded that they were
        // contracted.
        closeSgroups(mol);
        stereocalculated=true;
    }

    /**
     * Each pending center is evaluated once and its entry set to -1; the result tells whether any
     * center got a definite configuration.
     */
    private static boolean calculateTHChirality(MoleculeGraph m, int[] idxes, int[][] ctab, int[] stereoInfo,
                                              int[] ringCount, boolean useOnlyFirstAtom, int[] chirality,
                                              int[] ez, int[] hinfo) {
        boolean success = false;
        boolean[] pseudo_asymm = new boolean[1];
        int dim =m.getDim();
        for(int i=0;i<idxes.length;i++){
            pseudo_asymm[0]=false;
            int idx = idxes[i];
            if(idx>=0){
                int[] an = ctab[idx];
                int c=0;
                // Centers with a ligand above atom number 109, such as query atoms, stay undecided
                // (3).
                if(!hasAmbiguousLigand(an, m)) {
                    int[] order = null;
                    // Without HASPARITYVALUE no order is computed, so calculateChiralirtyFromOrder
                    // gets null, returns 0, and the center is stored as 3.
                    if ((stereoInfo[idx] & 0x200) > 0) {
                        if (ez == null) { //constitutional first
                            order = orderCIPConstitutional(an, idx, m, hinfo);
                        } else {    //actualCIP
                            order = orderCIPTopographical(an, idx, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);
                        }
                    }
                    c = calculateChiralirtyFromOrder(order, dim, m, idx, an, ringCount, useOnlyFirstAtom, pseudo_asymm[0]);
                }
                // A 0 from the order calculation is stored as 3.
                chirality[idx]= c==0 ? 3 : c;
                success |= c!=0;
                idxes[i] = -1;
            }
        }
        return success;
    }

    /**
     * True when any listed atom has an atom number above 109.
     */
    private static boolean hasAmbiguousLigand(int[] idxes, MoleculeGraph m) {
        for(int idx:idxes){
            MolAtom a = m.getAtom(idx);
            if(a.getAtno()>109){
                return true;
            }
        }
        return false;
    }


    /**
     * For each pending double bond the best-ranked ligand on each end is found; getStereo2 gives
     * the relation of those two, which is stored on the bond and on both atoms. Bonds whose
     * ligands cannot be ranked stay pending.
     */
    private static boolean calculateEZ(MoleculeGraph m, int[] idxes, final int[][] ctab, final int[] chirality, int[] ezAtoms, int[] ezBonds, int[] hinfo, int[] stereoInfo) {
        boolean success = false;

        for(int i=0;i<idxes.length;i++){
            int idx = idxes[i];
            if(idx >=0){
                MolBond b = m.getBond(idx);
                MolAtom a2=b.getAtom1();
                int i2 = m.indexOf(a2);
                MolAtom a3=b.getAtom2();
                int i3 = m.indexOf(a3);
                MolAtom a1 = getCTLigand(i2,ctab[i2],i3,m,chirality,ezAtoms,hinfo,stereoInfo);//a1
                if(a1!=null){
                    MolAtom a4= getCTLigand(i3,ctab[i3],i2,m,chirality,ezAtoms,hinfo,stereoInfo);//a4
                    if(a4!=null){
                        int ct = m.getStereo2(b,a1,a4);
                        ezBonds[idx]=ct;
                        ezAtoms[i2]= ct;
                        ezAtoms[i3]= ct;

                        success |=ct!=0;
                        idxes[i]=-1;

                    }
                }
            }
        }
        return success;
    }

    /**
     * In 2D an unwedged atom gets no order and hence 0; other dimensions always compute an order.
     * Atoms without a parity type return 0 at once.
     */
    static int getLocalChirality(MoleculeGraph m, int idx, int[] calculatedChirality, int[] ez, int[] ringCount, boolean useOnlyFirstAtom, boolean topographical, int[] hinfo) {
        int ptype = m.getParityType(idx);
        if(ptype==0){
            return 0;
        }
        MolAtom atom = m.getAtom(idx);
        int dim=m.getDim();
        int []an = m.getCtab()[idx];
        int [] order = null;
        if((dim==2 && atom.hasWedgedBond()) || dim!=2){
            if(topographical){  //topographical
                order = orderCIPTopographical(an, idx, m, calculatedChirality, ez, null,hinfo,null);
            }else{              //constitutional
                order = orderCIPConstitutional(an,idx,m,hinfo);
            }
        }
        return calculateChiralirtyFromOrder(order,dim,m,idx,an,ringCount,useOnlyFirstAtom,false);
    }

    /**
     * All allene atoms are evaluated on the first call; the cache lasts until a setParity call
     * clears axchiralityCalculated.
     */
    private int getAlleneLikeChirality(int idxAtom) {
        int ptype = mol.getParityType(idxAtom);

        if (ptype != 2)
            return 0;

        if (!axchiralityCalculated) {
            // A new aromatized clone is made only when the stereo pass did not leave one, opening
            // contracted groups first.
            if (arommol == null) {
                openSgroups(mol);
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
                    int ch = (p == 1) ? 128 : (p == 2) ? 256 : p;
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
        ch = (sign_c == 0) ? 0 : (sign_c == sign_p) ? (ch ^ 384) : ch; // swap the 128 and 256 bits on equal signs

        return ch;
    }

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

    static boolean checkLigandAndBonds(MolAtom a, int[] an, final int oidx, final int v, boolean[] grinvDiffer,
                                       int[] grinv, int[] hinfo, final int c) {
        int l = an.length;
        if (l < 2 || l > 3)
            return false;

        int expH = (hinfo[c] >> 8) & 0xff;
        if (l == 2) {
            if (expH > 0)
                return false;
            grinvDiffer[v] = true;
        }

        int[] g = new int[2];
        int n = 0;
        int numberOfDoubleBonds = 0;
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            int idx = an[i];
            if (idx == oidx || t >= MolBond.DOUBLE && t != MolBond.AROMATIC) {
                numberOfDoubleBonds++;
            } else {
                if (l > 2) {
                    MolAtom al = a.getLigand(i);
                    int atno = al.getAtno();
                    if (al.isQuery() || atno == 128 || atno == 129 || atno == 131 || atno == 132 || atno == 134)
                        return false;
                }
                g[n++] = grinv[idx];
            }
        }
        if (numberOfDoubleBonds > 1)
            return false;

        grinvDiffer[v] |= g[0] != g[1];
        return true;
    }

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
        if (chirality == null)
            order = orderCIPConstitutional(anr, i1, m, hinfo);
        else
            order = orderCIPTopographical(anr, i1, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);

        if (order == null || allEquals(order, 2))
            return null;

        return m.getAtom(anr[minimumOf(order)]);
    }

    static int calculateChiralirtyFromOrder(int[] o, final int dim, MoleculeGraph m, final int idx, final int[] an, final int[] ringCount, boolean useOnlyFirstAtom, boolean psa) {
        if (allDifferentIn(o)) {
            int p = 0;
            if (dim < 2) {
                int[] ans = new int[an.length];
                for (int i = 0; i < an.length; i++) {
                    MolAtom a = m.getAtom(an[i]);
                    ans[i] = (isHydrogen(a)) ? Integer.MAX_VALUE : a.getAtno() == 130 ? (Integer.MAX_VALUE - 1) : an[i];
                }
                ArrayTools.sortDescending(ans, o);
                MolAtom a = m.getAtom(idx);
                p = a.getFlags() & 7;
                int o4 = (an.length != 4) ? -1 : o[3];
                int sign = MolAtom.paritySign(o[0], o[1], o[2], o4);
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
                    o4 = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE; // trigonal chirality
                }
                p = stereoCalculationTH(m, idx, an[0], an[1], an[2], i4, o[0], o[1], o[2], o4, ringCount, useOnlyFirstAtom);
            }
            int c = p & 3;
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

        if (n > 1) {
            if (!checkLocalALCondition(an, m, o))
                return 0;

            rearrangeAlleneLigands(an, an_c, o, f);

            if (m.getDim() == 2) {
                for (int i = 0; i < 4; i++) {
                    if (f[i] == 48) //cis | trans case
                        return 3;
                }
            }

            MolAtom a_z = c;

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

            return (p == 3) ? 0 : p;
        }
        return 0;
    }

    private static boolean twoImplicitHcaseCoordinateCalc(MoleculeGraph m, final int idxAtom, final int[] f, final int[] o, int[] an, final int[] an_c, final int dim, double[][] refFrame_coords) {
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

        if ((o[2] == Integer.MAX_VALUE - 2) ^ (an[2] == (-an[0] - 1))) {
            int refIdx = 0;
            refFrame_coords[2][0] = refFrame_coords[refIdx][0];
            refFrame_coords[2][1] = refFrame_coords[refIdx][1];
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
            if (i == 2) sideH = 0;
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

            o1 = (hydrogenInfo[an[0]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[0]] ? (Integer.MAX_VALUE - 1) : an[0];
            o2 = (hydrogenInfo[an[1]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[1]] ? (Integer.MAX_VALUE - 1) : an[1];
            o3 = (hydrogenInfo[an[2]] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[an[2]] ? (Integer.MAX_VALUE - 1) : an[2];

            if (l == 4) {
                t = an[3];
                f[3] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, t)), c, useOnlyFirstAtom);
                o4 = (hydrogenInfo[t] & 0x10000) != 0 ? Integer.MAX_VALUE : isLP[t] ? (Integer.MAX_VALUE - 1) : t;
                base = (t << 1) + t;
            } else if (l == 3) {
                MolAtom a = mol.getAtom(idxAtom);
                o4 = isSulfoxideType(a) ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE; // trigonal chirality
                base = (idxAtom << 1) + idxAtom;
            } else
                return 0;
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

        double t = -(x1_x0.x * x2_x1.x + x1_x0.y * x2_x1.y + x1_x0.z * x2_x1.z) / (x2_x1.x * x2_x1.x + x2_x1.y * x2_x1.y + x2_x1.z * x2_x1.z);

        DPoint3 q = new DPoint3(t * x2_x1.x, t * x2_x1.y, t * x2_x1.z);
        q.add(x1);

        DPoint3 x0q = new DPoint3(q);
        x0q.subtract(x0);

        DPoint3 p = new DPoint3(q);
        p.add(x0q);

        return p;
    }

    private static int getBondFlag(MolBond b, MolAtom c, boolean useOnlyFirstAtom) {
        int f = b.getStereo1(c);
        if (useOnlyFirstAtom && b.getAtom1() != c)
            f = 0;
        return f;
    }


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
                    if (used.get(lig)) {
                        // ring of 'allenic' double bonds
                        return 0;
                    }
                } else {
                    if (an_ll >= 4) {
                        return 0;
                    }
                    for (int j = 0; j < an_ll; j++) {
                        int index = an_l[j];
                        if (index != from) {
                            ligIdxes[n] = index;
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
                                f[n - 1 - j] = storedWedgeFlag ^ 0x30;
                            }
                        }
                    }
                    from = -1;
                }
            } while (from >= 0);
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
            if ((ups == 0) && (downs == 0)) {
                return 3;
            } else if (((ups == 4) || (downs == 4))) {
                return 3;
            }

            if (paritytype == 1) {
                if (i4 >= 0) {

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
            distance = distance < Math.abs(distance - 2D) ? distance : Math.abs(distance - 2D);
            if (distance < 0.1D) {
                return 3;
            }
        }
        double rot = ab_x * cx + ab_y * cy + ab_z * cz;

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
        reset();
        m.valenceCheck();
        this.origmol = m;
        int dim = m.getDim();

        this.bondIndexToExpanded = new int[m.getBondCount()];
        this.atomIndexToExpanded = new int[m.getAtomCount()];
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
            if ((dbC == 2) && (nLigands == 2)) {
                allenicC[i] = 1;
            } else {
                int iH = atom.getImplicitHcount();
                int lp = (((atno == 16) || (atno == 15)) && (an.length == 3)) ? 1 : 0;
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
                parity0D[i] = !canhTHpar && !canhALpar ? 0 : par == 0 ? 3 : par;
            } else {
                hydrogenInfo[i] |= isHydrogen(atom) ? 0x10000 : 0;
                isLP[i] = (atom.getAtno() == 130);
                if (!canhTHpar) {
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
                    parity3D[i] = d3 ? ((p = parity3D(i)) == 0 ? 3 : p) : ((stereoInfo[i] & 0x20) > 0 ? parity3D(i) : 3);
                } else if (pt == 2) {
                    parity3D[i] = (p = parity3D(i)) == 0 ? 3 : p;
                }
            }
        }
        this.lastGrinvCC = origmol.getGrinvCC();
    }

    static void replaceDoubleBondsForTH(MoleculeGraph m) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int bc = a.getBondCount();
            if (bc == 4) {
                for (int j = bc - 1; j >= 0; j--) {
                    MolBond b = a.getBond(j);
                    if (b.getType() > 1) {
                        b.setType(1);
                    }
                }
            }
        }
    }

	


	private static void checkTopographicTHAtoms(int[] si, int[] grinv, int[][] ctab){
		int ac = si.length;
		int[] caninv = new int[ac];
		int[] idxes = new int[ac];

		boolean loop = false;
		do{
			loop = false;
			for (int i = 0; i < ac; i++){
				idxes[i] = i;
				caninv[i] = grinv[i]*ac;
			}

			ArrayTools.sortDescending(caninv, idxes);

			// i is advanced by the inner loop past the current equivalence class
			for (int i = 0; i < ac; ){
				int idx = idxes[i];
				int n = 1;
				int g1 = caninv[i];
				int info = si[idx];
				boolean stereo = (info & 0x08) > 0 && 
					(info & 0x200) == 0;


				for (i = i + 1; i < ac && stereo &&
					g1 == caninv[i]; i++){
					caninv[i] += n++;
				}
			}
			long[] ci = new long[ac];
			for (int i = 0; i < ac; i++){
				ci[idxes[i]] = caninv[i];
			}
			
			GraphInvariants.makeRanks(ctab, ci, caninv, true);

			for (int i = 0; i < ac; i++){
				boolean canbech = (si[i] & 0x08) > 0;
				if (canbech) {
					int[] an = ctab[i];
					if (hasEqualGriv(an, caninv)){
						si[i] &= (~0x08);
						loop = true;
					}
				}
			}
		} while (loop);
	}


	private static void checkTopographicRingAtoms(int[] si, int[] grinv, int[][] ctab, BondTable btab, boolean[] rb){
		int ac = si.length;
		for (int i = 0; i < ac; i++){
			int info = si[i];
			if ((info & 0x40) != 0){
				if ((info & 0x01) != 0){
					if ((info & 0x08) == 0){
						int eqgrr= equalGrinvinRing(i, ctab[i], btab, grinv, rb);
						if (eqgrr == 2){
							si[i] |= (0x80 | 0x08); 
						}
					}
				}
			}
		}

		for (int i = 0; i < ac; i++){
			int info = si[i];

			if ((info & 0x40) != 0 &&
				(info & 0x80) != 0 &&
					(info & 0x100) == 0){
				hasFacingChiralNode(i, ctab, btab, grinv, rb, si);
			}
			si[i] &= ~(0x100);
		}

	}


	private static boolean hasFacingChiralNode(int idx, int[][] ctab, BondTable btab, int[] grinv, boolean[] rb, int[] si){

		int ac = ctab.length;
		BitSet used = new BitSet(ac);
		BitSet start = new BitSet(ac);
		BitSet spiro = null;
		if ((si[idx] & 0x200) > 0){
			spiro = new BitSet(ac);
		}
		int[] next = new int[ac];

		//find non-unique branches
		int[] an = ctab[idx];
		for (int i = 0; i < an.length; i++){
			int lidx = an[i];
			if (!isUnique(i, an, grinv))
				start.set(lidx);
		}

		used.set(idx);

		boolean chiralFacingnode = false;
		do {

			chiralFacingnode = stepBranch(start, used, spiro, next,
				ctab, btab, rb, si);
		} while (!chiralFacingnode && start.cardinality() > 0);

		if (!chiralFacingnode){
			si[idx] &= ~(0x08);
		}
		else if (spiro != null){
			for (int i = spiro.nextSetBit(0); i >= 0; i = spiro.nextSetBit(i+1)){
				si[i] |= 0x800;
			}
		}


		return chiralFacingnode;
	}

	private static boolean stepBranch(BitSet start, BitSet used, BitSet spiro, int[] next, int[][] ctab,
		 BondTable btab, boolean[] rb, int[] si){


		boolean hasChiralFacingNode = false;
		for (int i = start.nextSetBit(0); i >= 0; i = start.nextSetBit(i+1)){
			 
			int[] an = ctab[i];
			int l = an.length;
			for (int j = 0; j < l; j++){
				int idx = an[j];
				if (!used.get(idx)){
					int bidx = btab.getBondIndex(i, idx);
					if (rb[bidx]){
						next[idx]++;
					}
					if (spiro != null && (si[idx] & 0x400) > 0){
						spiro.set(idx);
					}
				}
			}
		}
		start.clear();

		for (int i = 0, l = next.length; i < l; i++){
			int pathCount = next[i];
			if (pathCount > 0){
				if ((si[i] & 0x08) != 0){
					if (pathCount == 2){
						hasChiralFacingNode = true;
						si[i] |= 0x100;

						if (spiro != null && (si[i] & 0x200) == 0){
							spiro.clear();
						}
					}
					else if (pathCount > 2){
						si[i] &= ~(0x08);
						si[i] |= 0x100;
					}
				}

				used.set(i);
				start.set(i);
				next[i] = 0;
			}

		}

		return hasChiralFacingNode;
	}

	static void setSpiroAtoms(int[] si, ArrayList<BitSet> ais){
		BitSet t = new BitSet(si.length);
		
		for (int i = 0, sssrCount = ais.size(); i < sssrCount; i++){
			BitSet s1 = ais.get(i);
			for (int j = i + 1; j < sssrCount; j++){
				t.clear();
				BitSet s2 = ais.get(j);
				t.or(s2);
				t.and(s1);
				if (t.cardinality() == 1){
					int idx = t.nextSetBit(0);

					si[idx] |= 0x400;
				}
			}
		}
	}




	static boolean isUnique(int x, int[] an, int[] grinv){
		boolean unique = true;
		for (int i = 0, l = an.length; i < l; i++){
			if (i != x){
				int idx = an[i];
				int gidx = grinv[idx];
				int gx = grinv[an[x]];

				if (gx == gidx){
					unique = false;
					break;
				}
			}
		}
		return unique;
	}

	private static void assignAlleneParity(int[][] ctab, int[] stereoInfo, int[] allenicC, int[] grinv){
		int ac = ctab.length;
		boolean changed = false;
		int level = 1;
		BitSet prevSet = null;
		BitSet currSet = null;

		do{
			changed = false;
 			prevSet = currSet;
			currSet = new BitSet();
			for (int i = 0; i < ac; i++){
				if (allenicC[i] >= level){
					int[] an = ctab[i];
					int n = 0;
					for (int j = 0; j < an.length && n < 2; j++){
						int lig = an[j];

						if (allenicC[lig] >= level){
							n++;
						}
					}
					if (n == 2){
						allenicC[i]++;
						changed = true;
						currSet.set(i);
					}
				}
			}

			level++;
		} while (changed && (prevSet == null || !currSet.equals(prevSet)));

		//set parity bits for the central atoms of the allene chains
		for (int i = 0; i < ac; i++){
			int alc = allenicC[i];
			if (ctab[i].length == 2 && alc > 0){
				boolean setP = true;
				int[] an = ctab[i];
				for (int j = 0; j < an.length; j++){
					int lig = an[j];
					if (allenicC[lig] >= alc){
						setP = false;
						break;
					}
				}
				if (setP){
					stereoInfo[i] |= 0x02;
				}
			}
		}

		//check that the chain ends have different ligands
		for (int i = 0; i < ac; i++){
			if ((stereoInfo[i] & 0x02) > 0){
				int alc = allenicC[i];
				int[] an = ctab[i];
				for (int k = 0; k < 2; k++){
					int lig = an[k];
					int from = i;
					int[] an_l = ctab[lig];
					int l = an_l.length;

					for (int j = 0; j < alc - 1; j++){
						an_l = ctab[lig];
						if (l != 2){
							stereoInfo[i] &= ~(0x02);
							break;
						}

						if (an_l[0] == from){
							from = lig;
							lig = an_l[1];
						}
						else{
							from = lig;
							lig = an_l[0];
						}
					}

					int[] grinvs = new int[l];
					for (int m = 0; m < l; m++){
						grinvs[m] = grinv[an_l[m]];
					}
					if (!allDifferentIn(grinvs)){
						stereoInfo[i] &= ~(0x02);
							break;
					}
					if ((stereoInfo[i] & 0x03) == 0) break;
				}
			}
		}
	}

	
  private static MoleculeGraph expandSgroup(MoleculeGraph m, int[] bondIndexToExpanded, int[] atomIndexToExpanded){

    int dim = m.getDim(); 
		MoleculeGraph mol = null;
		
    if (dim != 0 &&  m instanceof Molecule && ((Molecule)m).isExpandable(0)){
      Molecule molecule = (Molecule)m;
      Molecule expandedMol = (Molecule)molecule.clone();
			SelectionMolecule origMol = new SelectionMolecule();
			expandedMol.clonelesscopy(origMol);
      expandedMol.setGUIContracted(false);

      createConversionIndexes(origMol, expandedMol, bondIndexToExpanded, atomIndexToExpanded);
			mol = expandedMol;

    } else {

			mol = m;
		}

		return mol;
  }


	static void createConversionIndexes(SelectionMolecule m, Molecule me,
		int[] bondIndex, int[] atomIndex) {
		int ac = m.getAtomCount();
		for (int i = 0; i < ac; i++) {
			MolAtom a = m.getAtom(i);
			atomIndex[i] = me.indexOf(a);
		}
		int ec = m.getBondCount();
		for (int i = 0; i < ec; i++) {
			MolBond b = m.getBond(i);
			bondIndex[i] = me.indexOf(b);
		}
	}

  static void copyInfoToOriginal(MoleculeGraph from, MoleculeGraph to, int[] aidx, int[] bidx, boolean[] swap){ 


    if (from == to) return;

    int dim = from.getDim();
    if (dim == 0){
      for (int i = to.getAtomCount() - 1; i >= 0; i--){
        MolAtom t = to.getAtom(i);
        MolAtom f = from.getAtom(aidx[i]);
        t.setFlags(f.getFlags(), 0x07);
      }
      to.incGrinvCCOnly();
    }
    else if (dim == 2){
      for (int i = to.getBondCount() - 1; i >= 0; i--){
        if (bidx[i] >= 0){
          MolBond t = to.getBond(i);
          MolBond f = from.getBond(bidx[i]);

          if (swap != null && swap[bidx[i]]){
            t.swap();
          }
          t.setFlags(f.getFlags(), 0x30);
        }
      }
    }
  }



	private static boolean parityCheck(int n, int[] c, int[] parity, MoleculeGraph m){
		for (int i = 0; i <= n; i++){
			int p = parity[c[i]];
			p = p == 3 ? 0 : p;

			int lp = m.getLocalParity(c[i]);
			lp = lp == 3 ? 0 : lp;
			if (p != lp){
        return false;
      }
    }
		return true;
	}


	static int[] orderCIPConstitutional(int[] an, int c, MoleculeGraph m, 
		int[] hinfo){

		int[][] ctab = m.getCtab();

		boolean ready = false;
		boolean leavesGenerated = true;
		BitSet used = new BitSet(m.getAtomCount());

		int level = 1;

		DiGraphElement graph = new DiGraphElement(m.getAtom(c),c);
		

		while (!ready && (leavesGenerated
			= generateDigraph(graph, level, c, -1, m, ctab, used, null, null, c, hinfo, 0))){
			if (level == 1){ //keep only the branches of the given ligands
				removeBranch(graph, an);
			}
			ready = compareLevel(graph, level, null, 2);
			if (!ready && level > 1){
				resetAtomsAtAtoms(graph, level, false, null, null);
			}
			level++;
		}

		if (!leavesGenerated) return null;
 
		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			MolAtom a = m.getAtom(an[i]);
			order[i] = graph.getBranch(a).getOrder();
		}
		return order;
	}

	static void removeBranch(DiGraphElement g, int[] an){
		DiGraphElement[] branches = g.getBranches();
		int n = 0;
		if (branches != null){
			int l = branches.length;
			for (int i = 0; i < l; i++){
				if (branches[i] != null){
					if (branches[i].getIdx() >= 0 &&
						!contains(an, branches[i].getIdx())){
						branches[i] = null;
					}
					else {
						n++;
					}
				}
			}

			DiGraphElement[] br = new DiGraphElement[n];
			n = 0;
			for (int i = 0; i < l; i++){
				if (branches[i] != null){
					br[n++] = branches[i];
				}
			}

			g.setBranches(br);
		}

	}


	static int[] orderCIPConstitutionalAL(int[] an, int[] c, MoleculeGraph m, int cc, 
		int[] hinfo){


		int[][] ctab = m.getCtab();

		int level = 1;

		boolean ready = false;

		BitSet used = new BitSet(m.getAtomCount());
 
		DiGraphElement graph = new DiGraphElement(m.getAtom(cc),cc);
		
		DiGraphElement[] branch = new DiGraphElement[an.length];

		for (int i = 0; i < an.length; i++){
			int idx = an[i];
			if (idx >= 0){
				MolAtom a = m.getAtom(idx);
				branch[i] = new DiGraphElement(a, idx, 0, 0, null);
				used.set(idx);
			}
      else {
        branch[i] = new DiGraphElement(1);
      }

			used.set(c[i]);
		}

		graph.setBranches(branch);

		ready = compareLevel(graph, level, c, 2);
		level++;
		if (!ready){
			resetAtomsAtAtoms(graph, level, false, null, null);
		}
		while (!ready && recurseDigraphGeneration(graph, level, c, m, ctab, used, null, null, 0, hinfo)){

			ready = compareLevel(graph, level, null, 2);

			if (!ready && level > 1){
				resetAtomsAtAtoms(graph, level, false, null, null);
			}
			level++;
		}

		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			int idx = an[i];
			if (idx >= 0){
				MolAtom a = m.getAtom(an[i]);
				order[i] = graph.getBranch(a).getOrder();
			}
			else {
				order[i] = 4;
			}
		}
		return order;
	}

	static int[] orderCIPTopographical(int[] an, int c, MoleculeGraph m, 
		int[] chirality, int[] ez, boolean[] psa, int[] hinfo, int[] stereoInfo){ 

		int type = 3;
		
		int[][] ctab = m.getCtab();

		int level = 1;



		BitSet usedPL = new BitSet(m.getAtomCount());
		BitSet usedAL = new BitSet(m.getAtomCount());

		int[] fan = ctab[c];
		for (int i = 0; i < fan.length; i++){
			if (!contains(an, fan[i])){
				usedPL.set(fan[i]);
				usedAL.set(fan[i]);
			}
		}

		DiGraphElement graph = new DiGraphElement(m.getAtom(c),c);
		
		while (generateDigraph(graph, level, c, -1, m, ctab, usedPL, usedAL, chirality, ez, c, 
			hinfo, type, stereoInfo)){
			compareLevel(graph, level, null, 2);
			if (level > 1){
				resetAtomsAtAtoms(graph, level, true, usedPL, usedAL);
			}
			resetGraph(graph, level, m);

			level++;
		}

		digraphTopoComparison(graph, level, psa);

		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			MolAtom a = m.getAtom(an[i]);
			order[i] = (graph.getBranch(a)).getOrder();
		}

		return order;
	}

	private static void resetGraph(DiGraphElement g, int level, MoleculeGraph m){

		int[] count = new int[m.getAtomCount()]; 

		setCountAtLevel(g, count, level - 1);

		ArrayList<DiGraphElement> commonIndexes = new ArrayList<DiGraphElement>();
		addCommonElements(g, count, commonIndexes);

		int size = commonIndexes.size();

		for (int i = 0; i < size; i++){
			DiGraphElement e = commonIndexes.get(i);
			DiGraphElement[] b = e.getBranches();
			if (b != null){
				for (int j = 0, l = b.length; j < l; j++){
					if (b[j] != null)
						b[j].setIdx(-1);
				}
			}
		}
	}

	private static void setCountAtLevel(DiGraphElement g, int[] c, int level){
		DiGraphElement[] b = g.getBranches();
		if (b != null){
			for (int i = 0, l = b.length; i < l; i++){
				if (b[i] != null){
					if (level == 1){
						int idx = b[i].getIdx();
						if (idx >= 0){
							c[idx]++; 
						}
					}
					else {
						setCountAtLevel(b[i], c, level - 1);
					}
				}
			}
		}
	}

	private static void addCommonElements(DiGraphElement g, int[] c, ArrayList<DiGraphElement> cI){

		DiGraphElement[] b = g.getBranches();
		if (b != null){
			for (int i = 0, l = b.length; i < l; i++){
				if (b[i] != null){
					int idx = b[i].getIdx();
					if (idx >= 0){
						if (c[idx] > 1){
							cI.add(b[i]);
						}
						else {
							addCommonElements(b[i], c, cI);
						}
					}
				}
			}
		}
	}


	private static boolean generateDigraph(DiGraphElement g, int level, int c, int f, MoleculeGraph m,
			int[][] ctab, BitSet used, int[] chirality, int[] ez, int cc, int[] hydrogenInfo, int type){
		return generateDigraph(g, level, c, f, m, ctab, used, null, chirality, ez, cc, hydrogenInfo, type, null);
	}

	private static boolean generateDigraph(DiGraphElement g, int level, int c, int f, MoleculeGraph m,
			int[][] ctab, BitSet usedPL, BitSet usedAL, int[] chirality, int[] ez, int cc, int[] hydrogenInfo, int type, 
			int[] stereoInfo){ 

		boolean digraphGenerated = false;
		boolean newElementCollision = false;

		usedPL.set(c);

		if (usedAL != null)
			usedAL.set(c);

		MolAtom a = m.getAtom(c);
		
		int ll = a.getBondCount();
		
		
		if (level == 1){
			int bl = ll;

			if (f != -1) bl--;	

			int impH = hydrogenInfo[c] & 0xFF;
			bl += impH;

			if ((type & 1) == 0 && c != cc){
				bl += numberOfImplicitAtoms(a, m.getAtom(cc));
			}


			if (bl == 0){		
				if ((type & 1) == 0){
					usedPL.clear(c);  
				}
				return false;
			}

			DiGraphElement[] branch = new DiGraphElement[bl];
		
			int n = 0;
			int[] an = ctab[c];

			for (int i = 0; i < ll; i++){
				int idx = an[i]; 
				
				MolAtom l = m.getAtom(idx);

				if (idx != f){
					int chi = 0;
					if (chirality != null){
						chi = chirality[idx];
					}
					int ezi = 0;
					if (ez != null){
						ezi = ez[idx];
					}


					if (!usedPL.get(idx)){
						chi &= 0x18;
						chi = (stereoInfo != null && ((stereoInfo[idx] & 0x04) == 0)) ? chi : 0;
						if (chi == 0 && (type & 2) != 0){
							int aux = generateAuxStereo(idx, l, g, cc, chirality, ez, m, hydrogenInfo);
							chi = aux;
						}
						branch[n++] = new DiGraphElement(l, idx, chi, ezi, g);

						if (usedAL != null){
							if (usedAL.get(idx))
								newElementCollision = true;

							usedAL.set(idx);
						}
					}
					else { 
						branch[n++] = new DiGraphElement(l, -1, chi, ezi, true);
						
					}
				}
			}

			if (c != cc && (type & 1) == 0){
				int aromAtno = 0;
				int aromBondCount = 0;
				for (int i = 0; i < ll; i++){
					int l_idx = an[i];
					if (l_idx != cc || l_idx != f){
						MolAtom l = m.getAtom(l_idx);
						MolBond b = a.getBond(i);
						int btype = b.getType();
						if (btype == 3){
							branch[n++] = new DiGraphElement(l, -1, true);
							branch[n++] = new DiGraphElement(l, -1, true);		
						}
						else if (btype == 2){
							branch[n++] = new DiGraphElement(l, -1, true);
						}
						else if (btype == 4){
							aromAtno += l.getAtno();
							aromBondCount++;
						}
					}
				}

				if (aromAtno != 0)
					branch[n++] = new DiGraphElement(aromAtno*10000/aromBondCount);
			}

			for (int i = 0; i < impH; i++){
				branch[n++] = new DiGraphElement(10000);
			}

			g.setBranches(branch);
			digraphGenerated = true;
		}
		else {
			DiGraphElement[] branches = g.getBranches();
			int pidx = g.getIdx();
			if (branches != null){
				for (int i = 0; i < branches.length; i++){
					DiGraphElement gl = branches[i];
					int idx = gl.getIdx();
					if (idx >= 0){
						digraphGenerated |= generateDigraph(gl, level - 1, idx, pidx, 
							m, ctab, usedPL, usedAL, chirality, ez, cc, hydrogenInfo, type, stereoInfo);
					}
				}
			}
		}

		if ((type & 1) == 0){
			usedPL.clear(c);
		}
		
		return digraphGenerated && !newElementCollision; 
	}

  static int generateAuxStereo(int idx, MolAtom c, DiGraphElement g, int cc, int[] chirality, int[] ez, MoleculeGraph m, int[] hinfo){
    int lp = m.getLocalParity(idx);

    if (lp == 0 || lp == 3) return 0;

    int[][] ctab = m.getCtab();
    BitSet used = new BitSet(m.getAtomCount());
    
    DiGraphElement graph = new DiGraphElement(c, idx);

    for (int level = 1; level < 10 && generateDigraph(graph, level, idx, -1, m, ctab, used, chirality, ez, idx, hinfo, 0); level++){
      DiGraphElement[] branches = graph.getBranches();
      int brIdx = g.getIdx();

			if (brIdx < 0) return 0;
      for (int i = branches.length - 1; i >= 0; i--){
				DiGraphElement branch = branches[i];
				if (brIdx != branch.getIdx()){
					replaceIdxWithPhantom(branch, cc);
        }
      }
			
      compareLevel(graph, level, null, 2);
      if (level > 1){
        resetAtomsAtAtoms(graph, level, false, null, null);
      }
    }

    int[] an = ctab[idx];
    int[] order = new int[an.length];
    
    for (int i = 0; i < an.length; i++){
      MolAtom a = m.getAtom(an[i]);
      order[i] = graph.getBranch(a).getOrder();
    }

		int s =  calculateChiralirtyFromOrder(order, m.getDim(), m, idx, an, null, true, false);

		return s;

  }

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
        for (int i=0; i<anl; i++) w[i] = (4 - an[i].getOrder())*1000;
        int[] step = new int[4]; // l,i,stepx,resultLevel
        for (int i=1; i<l; i++) { // from the second level (!)
            int stepLevel = 0;
            do {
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
        if (t1 < 0) {
            s[2] = (-t1 > s[2]) ? -t1 : s[2];
        }
        else s[2] = l1;
        if (t1 < 0 || t2 < 0) return -1; // ligand is dropped
        else if (t1 == 0 || t2 == 0) return 0;
        return (t1 == t2) ? 2 : 1;
    }

    static int getTopologyAtLevel(DiGraphElement g, int[] x, int d, int i) {
        DiGraphElement[] an = g.getBranches();
        if (an == null || x[i] > an.length-1) return -i;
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
            if (aarray == null) sort(w, an);
            else sort(w, an, aarray);
            replaceNumbers(w);
            for (int i=0; i<an.length; i++) an[i].setOrder(w[i]);
            return allDifferentIn(w);
        }
        else {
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
            if (allEqual(-(l-1), w)) more = false; // finished
            else if (allNegative(w)) {
                int d = getNegMax(w);
                int depth = -d;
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
        if (allNegative(w)) return false;
        int o_max = 5;
        int w_max = getMax(w) + o_max;
        for (int i=0; i<w.length; i++) {
            if (w[i] < 0) w[i] = 0;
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
                if(s1 != null && s1.cardinality()>0) {
                    for (int j=i+1; j<l; j++) {
                        BitSet s2 = bottomIdxs[j];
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
        int l = (branches==null) ? -1 : branches.length;
        for (int i=0; i<l; i++) removeIdxes(branches[i], used1, used2);
        if(used1 != null) {
            int idx = g.getIdx();
            if(idx >= 0) {
                used1.clear(idx);
                used2.clear(idx);
            }
        }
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
        int[] tmp = new int[l];
        for(int i=0; i<l; i++){
            x[i] += l; // increase for multi-different weight
            tmp[i] = x[i];
        }
        ArrayTools.sortDescending(tmp);
        // descending order (for "priority")
        int p = -1;
        for (int i=0; i<tmp.length; i++) {
            int a = tmp[i];
            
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
            if (x[i] == min) more = true;
            else if (x[i] < min) {
                at = i;
                min = x[i];
            }
        }
        return (more) ? -3 : at;
    }

    static void set(int i, int[] n) {
        if (i < 0) return;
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
            if (m.getBond(btab[n][lig]).getType() == 2) db++;
        }
        return (db == 2);
    }

    static void change(int[] x, int i, int j) {
        int l = x.length;
        if (i > l-1 || j > l-1) return;
        int t = x[i];
        x[i] = x[j];
        x[j] = t;
    }

    static void putToTheBottom(int[] pool, int x) {
        int l = pool.length;
        int[] temp = new int[l];
        temp[l-1] = pool[x];
        System.arraycopy(pool, 0, temp, 0, x);
        System.arraycopy(pool, x+1, temp, x, l-x-1);
        System.arraycopy(temp, 0, pool, 0, l);
    }

    static int[] putToTheTop(int[] pool, int x) {
        int l = pool.length;
        int[] temp = new int[l];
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
        if (a != b.getAtom1()) {
            b.swap();
            if(swap != null) swap[bidx] = !swap[bidx];
            // the wedge direction flips with the bond
            int f = b.getFlags() & 0x30;
            if (f == 16) b.setFlags(32, 48);
            else if (f == 32) b.setFlags(16, 48);
        }
    }

        void openSgroups(MoleculeGraph m) {
            if (m instanceof Molecule) {
                hasContractedGroup = ((Molecule)m).isGUIContracted();
                if (!hasContractedGroup) ((Molecule)m).setGUIContracted(true);
                if(hasContractedGroup || ((Molecule)m).isGUIContracted()) {
                    ((Molecule)m).setGUIContracted(false, 16);
                }
            }
        }

        void closeSgroups(MoleculeGraph m) {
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
                    if (!useActualWedges || b.getAtom1() == a) {
                        nw++;
                    }
                }
            }
            if (ligands.length != 4 && nw > 1) return null; // tetrahedral stereo

            if (nw >= 1) { // there is wedge: use it as handle
                // do not take implicit hydrogen atom as preceeding bond
                for (int i=0; i<ligands.length; i++) {
                    int l = ligands[i];
                    MolBond b = a.getBond(i);
                    if ((stereoInfo[l] & 1) == 0) { //  ligand is not terminal H
                        if ((b.getFlags() & 0x30) != 0) { // and this bond is handled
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
                    order[i-n] = 0x10000+bno;
                    changed++;
                }
                else {
                    if ((pt[idx] & 1) == 0 && seemsTerminal(lig)) {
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

    static boolean setWedge(int idx, MolBond b, int p, MoleculeGraph m, boolean[] swap, boolean wedgeStart) {
        MolAtom a = m.getAtom(idx);
        p = p == 3 ? 0 : p;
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

    static boolean isHydrogen(MolAtom atom){
        int atno = atom.getAtno();
        return (atno == 1 && atom.getMassno() == 0);
    }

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

    static boolean allEquals(int[] x, int n) {
        int v = x[0];
        for (int i = 1; i < n; i++)
            if (v != x[i])
                return false;
        return true;
    }

    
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

    
    static void restoreWedges(MoleculeGraph m, int[] wedge, boolean[] swap) {
        int l = wedge.length;
        for (int i = 0; i < l; i++) {
            MolBond b = m.getBond(i);
            if (swap[i]) b.swap();
            b.setFlags(wedge[i], 48);
        }
    } 

    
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
                    int nidx = r[(j+1)%l];
                    int bidx = btab.getBondIndex(idx, nidx);
                    isRingBond[bidx] = true;
                }
                if (atomInSmallestRing != null && ringCount[idx] == 0) {
                    atomInSmallestRing[idx] = l;
                }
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
