package beldetia.calculations.hydrogenize;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.MultipleSgroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class for hydrogenating molecular graphs.
 * It adds H's and lone pairs to the given atoms, or to
 * all atoms of the molecule graph if the atom arg is null.
 */
public class Hydrogenize implements StereoConstants {

    /**
     * Saves the current abbreviation state of the molecule and sets
     * contraction state to false.
     * @return the old abbreviation state of the molecule.
    */
    private static boolean saveStateAndExpand(MoleculeGraph m) {

        Molecule molc = Hydrogenize.getMolecule(m);
        boolean oldState = false;
        // A graph with no Molecule behind it has no contraction state, so false is returned and
        // nothing is restored later.
        if (molc != null) {
            oldState = molc.isGUIContracted();
            molc.setGUIContracted(false);
        }
        return oldState;
    }

    /**
     * Restores the saved abbreviation state of the molecule.
     */
    private static void recoverState(MoleculeGraph m, boolean oldState) {
        Molecule molc = Hydrogenize.getMolecule(m);
        if (molc != null) {
            molc.setGUIContracted(oldState);
        }
    }

    /**
     * Add H atoms to the given atoms in a 2D or 3D molecule graph.
     * @param m the molecule.
     * @param atoms the atom array
    */
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        return addHAtoms(m, atoms, 33);
    }

    /**
     * Add H atoms to all atoms in a 2D or 3D molecule graph.
     * @param m the molecule.
    */
    public static boolean addHAtoms(MoleculeGraph m) {
        return addHAtoms(m, null, 33);
    }

    /**
     * Add H atoms to the given atoms or all atoms in a molecule graph.
     * A 2D molecule graph having nonzero z coordinates is turned to 3D.
     *
     * @param m the molecule
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer flags; the value 1 skips the partial clean
     *  after the addition on 2D structures
     */
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        // An empty array means nothing to do and returns false, while null means all atoms.
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        // The contraction state is restored in the finally block, so it is reset even when
        // addition throws.
        boolean oldState = Hydrogenize.saveStateAndExpand(m);
        try {
            boolean partialCleanNeed = true;

            // The 2D path with parity restoration is taken only when all z coordinates are zero.
            // If any z is nonzero, updateDimension switches the graph to 3D and addTo is used
            // directly, as it is for 0D and 3D graphs.
            if (m.getDim() == 2 && !updateDimension(m)) {
                // Only the exact value 1 skips the partial clean, so the default flags value 33
                // keeps it.
                if (flags == 1) {
                    partialCleanNeed = false;
                }
                return addHTo(m, atoms, partialCleanNeed);
            }
            addTo(m, atoms, 1);
            return true;
            
        } finally {
            Hydrogenize.recoverState(m, oldState);
        }
    }

    /**
     * Removes all implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule graph object.
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     *  <li> <code>MoleculeGraph.RETAIN_POLYMER_END_H</code> : do not implicitize Sgroup end points
     *  <li> <code>MoleculeGraph.RETAIN_ABBREV_H</code> : do not implicitize abbreviation cut points
     * </ul>
     * @return <code>true</code> if the molecule already contained no
     * H atoms or hydrogens were removed
    */
    public static boolean removeHAtoms(MoleculeGraph m, int flags) {
        return removeHAtoms(m, null, flags, true);
    }

    /**
     * Removes all implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule graph object.
     * @return <code>true</code> if the molecule already contained no
     * H atoms or hydrogens were removed
    */
    public static boolean removeHAtoms(MoleculeGraph m) {
        return removeHAtoms(m, null, 33, true);
    }

    /**
     * Removes all implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule graph object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     *  <li> <code>MoleculeGraph.RETAIN_POLYMER_END_H</code> : do not implicitize Sgroup end points
     *  <li> <code>MoleculeGraph.RETAIN_ABBREV_H</code> : do not implicitize abbreviation cut points
     * </ul>
     * @return <code>true</code> if the molecule already contained no
     * H atoms or hydrogens were removed
    */
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms,
            int flags) {
        return removeHAtoms(m, atoms, flags, true);
    }

    /**
     * Removes all implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule graph object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     *  <li> <code>MoleculeGraph.RETAIN_POLYMER_END_H</code> : do not implicitize Sgroup end points
     *  <li> <code>MoleculeGraph.RETAIN_ABBREV_H</code> : do not implicitize abbreviation cut points
     * </ul>
     * @param throwExceptionOnInvalidAtom throw exception on invalid atoms in
     *        the given atom array.
     * @return <code>true</code> if the molecule already contained no
     * H atoms or hydrogens were removed
    */
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms,
            int flags, boolean throwExceptionOnInvalidAtom) {
        if (m instanceof RxnMolecule) {
            return removeHAtomsInRxnMolecule((RxnMolecule)m, atoms, flags, throwExceptionOnInvalidAtom);
        } else if (m instanceof RgMolecule) {
            return removeHAtomsInRgMolecule((RgMolecule)m, atoms, flags, throwExceptionOnInvalidAtom);
        } else if (m instanceof Molecule) {
            return removeHAtomsInMolecule((Molecule)m, atoms, flags, throwExceptionOnInvalidAtom);
        } else {
            return removeHAtomsInMoleculeGraph(m, atoms, flags, throwExceptionOnInvalidAtom);
        }
    }

    private static boolean removeHAtomsInMoleculeGraph(MoleculeGraph m, MolAtom[] atoms,
            int flags, boolean throwExceptionOnInvalidAtom) {
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        boolean oldState = Hydrogenize.saveStateAndExpand(m);
        try {
            return implicitizeHydrogens(m, atoms, flags, throwExceptionOnInvalidAtom);
        } finally {
            Hydrogenize.recoverState(m, oldState);
        }
    }

    /**
     * Removes implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     *  <li> <code>MoleculeGraph.RETAIN_POLYMER_END_H</code> : do not implicitize Sgroup end points
     *  <li> <code>MoleculeGraph.RETAIN_ABBREV_H</code> : do not implicitize abbreviation cut points
     * </ul>
     * @throws Runtime excetion if the molecule does not contain the atoms.
     */
    private static boolean removeHAtomsInMolecule(Molecule m, MolAtom[] atoms,
            int flags, boolean throwExceptionOnInvalidAtom) {

        BitSet h = null;
        // replacing end-point H's of polymers with atom #136
        if ((flags & 0x100) == 0) {
            h = Hydrogenize.convertPolymerEndHtoPseudo(m);
        }
        // replacing abbreviation cut points with atom #136
        if ((flags & 0x200) == 0) {
            if (h != null) {
                // Both conversions are merged into one bitset so all converted atoms are turned
                // back afterwards.
                h.or(Hydrogenize.convertAbrevHToPseudo(m));
            } else {
                h = Hydrogenize.convertAbrevHToPseudo(m);
            }
        }

        // The converted atoms are collected before the removal shifts the indices.
        ArrayList<MolAtom> converted = new ArrayList<MolAtom>();
        if (h != null) {
            for (int j = h.nextSetBit(0); j >= 0; j = h.nextSetBit(j + 1)) {
                converted.add(m.getAtom(j));
            }
        }

        boolean success = removeHAtomsInMoleculeGraph(m, atoms, flags, throwExceptionOnInvalidAtom);

        // replacing back atom #136 to H
        if (h != null) {
            if ((flags & 0x100) == 0
              || (flags & 0x200) == 0) {
                // The atoms collected before the removal are turned back, so shifted indices
                // do not matter.
                for (MolAtom H : converted) {
                    H.setAtno(1);
                }
            }
        }
        return success;
    }

    /**
     * Removes implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the reaction molecule object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     * </ul>
     * @throws Runtime excetion if the molecule does not contain the atoms.
     */
    private static boolean removeHAtomsInRxnMolecule(RxnMolecule m, MolAtom[] atoms,
            int flags, boolean throwExceptionOnInvalidAtom) {
        boolean toReturn = true;
        // Because of the && short-circuit, once one component returns false the remaining
        // components are not processed at all.
        for (int i = 0; i < m.getReactantCount(); i++) {
            toReturn = toReturn && removeHAtoms(m.getReactant(i), atoms, flags,
              throwExceptionOnInvalidAtom);
        }
        for (int i = 0; i < m.getProductCount(); i++) {
            toReturn = toReturn && removeHAtoms(m.getProduct(i), atoms, flags,
              throwExceptionOnInvalidAtom);
        }
        for (int i = 0; i < m.getAgentCount(); i++) {
            toReturn = toReturn && removeHAtoms(m.getAgent(i), atoms, flags,
              throwExceptionOnInvalidAtom);
        }
        return toReturn;
    }

    /**
     * Removes implicitizable H atoms from the given molecule.
     * Stereo parities are recalculated.
     * @param m the molecule object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param flags integer bit-array that specifies the following:<ul>
     *  <li> <code>MoleculeGraph.PARITY_SKIP</code> : skip parity recalculation
     *  <li> <code>MoleculeGraph.PARITY_VALENCE</code> : increased valence may change parity
     *  <li> <code>MoleculeGraph.PARITY_USETH</code> : use tetrahedral parity on 2D structures
     * </ul>
     * @throws Runtime excetion if the molecule does not contain the atoms.
     */
    private static boolean removeHAtomsInRgMolecule(RgMolecule m, MolAtom[] atoms,
            int flags, boolean throwExceptionOnInvalidAtom) {
        boolean toReturn = true;
        // Membership is checked once against the whole R-group molecule. The root and every member
        // are then called with checking off, because each of them holds only part of the atoms.
        // This method always returns true.
        if (atoms != null) {
            for (int i = 0; i < atoms.length; i++) {
                if (m.indexOf(atoms[i]) == -1) {
                    // The message gives the position in the atom array, not an atom index.
                    throw new RuntimeException("Atom " + i +
                      " does not belong to molecule.");
                }
            }
        }
        removeHAtoms(m.getRoot(), atoms, flags, false);
        int n = m.getRgroupCount();
        for (int i = 0; i < n; i++) {
            int memberCount = m.getRgroupMemberCount(i);
            for (int j = 0; j < memberCount; j++) {
                removeHAtoms(m.getRgroupMember(i, j), atoms, flags, false);
            }
        }
        return toReturn;
    }

    /**
     * Add lone pairs to the given atoms in a molecule graph.
     * Lone pairs will be counted by the <LonePairCounter> for the central atoms.
     * @param m the molecule.
     * @param atoms the atom array
    */
    public static boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        boolean oldState = Hydrogenize.saveStateAndExpand(m);
        try {
            addTo(m, atoms, 130);
            return true;
        } finally {
            Hydrogenize.recoverState(m, oldState);
        }
    }

    /**
     * Removes all lone pairs from the given molecule.
     * @param m the molecule graph object.
     * @return <code>true</code>
    */
    public static boolean removeLonePairs(MoleculeGraph m) {
        boolean oldState = Hydrogenize.saveStateAndExpand(m);
        try {
            removeFrom(m, 130);
            return true;
        } finally {
            Hydrogenize.recoverState(m, oldState);
        }
    }

    /**
     * Updates the dimension of the molecule graph to 3 if the molecule
     * graph is 3D otherwise it has no effect on it.
     * @param molecule the molecular graph
     * @return <code>true</code> if molecule is 3D
     */
    private static boolean updateDimension(MoleculeGraph molecule) {
        MolAtom[] atoms = molecule.getAtomArray();

        for (MolAtom atom : atoms) {
            if (atom.getLocation().z != 0) {
                molecule.setDim(3);
                return true;
            }
        }
        return false;
    }

    /**
     * An atom not found in the union graph gets -1. A null array gives null.
     */
    private static int[] createAtomIndices(MoleculeGraph molg, MolAtom[] atoms) {
        if (atoms != null) {
            int[] indices = new int[atoms.length];
            MoleculeGraph umol = molg.getGraphUnion();
            for (int i = 0; i < atoms.length; i++) {
                indices[i] = umol.indexOf(atoms[i]);
            }
            return indices;
        }
        return null;
    }

    /**
     * Adds H atoms to a 2D molecule graph and restores the local parities.
     * If the parities cannot be restored, the added H atoms are removed.
     * @param mol the molecule graph object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param partialCleanNeed whether the added atoms are cleaned
     * @return <code>true</code> if successfull
     */
    private static boolean addHTo(MoleculeGraph mol, MolAtom[] atoms, boolean partialCleanNeed) {

        MoleculeGraph umol = mol.getGraphUnion();

        if (atoms == null) {
            atoms = umol.getAtomArray();
        }

        final int umolAtomCount = umol.getAtomCount();
        // Every atom that exists before the addition is passed as fixed. The partial clean then
        // places only the new atoms.
        int[] fixed = new int[umolAtomCount];
        int[] p = new int[umolAtomCount];

        for (int j = 0; j < umolAtomCount; j++) {
            fixed[j] = j;
            p[j] = umol.getLocalParity(j);
        }

        // New atoms are appended after index umolAtomCount - 1, so the parity array copied below
        // leaves 0 for each added H.
        ArrayList<MolAtom> hydrogens = addTo(umol, atoms, 1);

        // p does not include the new hydrogens, so let's create new parity array
        // sized for all atoms, the hydrogens getting 0
        int[] parities = new int[umol.getAtomCount()];
        System.arraycopy(p, 0, parities, 0, p.length);

        if (partialCleanNeed) {
            Cleaner.partialClean(umol, 2, fixed, "pf");
        }

        // 2D clean doesn't assign atom parities
        if (umol.getDim() < 3) {
            boolean success = true;
            if (mol.isOnlyFirstAtomInStereoCalculation()) {
                success = umol.setLocalParity(parities, true);
            } else {
                success = umol.setParity(parities, true);
            }

            // remove hydrogens from the structure if the parities could not be set
            if (!success && ((umolAtomCount + hydrogens.size()) == umol.getAtomCount())) {
                Molecule pmol = Hydrogenize.getMolecule(mol);
                for (int j = hydrogens.size() - 1; j >= 0; j--) {
                    MolAtom atom = hydrogens.get(j);
                    if (mol != null) {
                        Sgroup sg = pmol.findSmallestSgroupContaining(atom);
                        if (sg != null) {
                            if (sg.getType() == 1) {
                                ((MultipleSgroup)sg).removeRepeatingUnitAtom(atom);
                            }
                            Sgroup ps = sg;
                            while (ps != null) {
                                pmol.setSgroupParent(atom, ps, false);
                                ps = ps.getParentSgroup();
                            }
                        }
                        umol.removeAtom(atom, 3);
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Adds hydrogen or lone pair atoms.
     *
     * @param mol molecule graph object.
     * @param atoms the atom array, or <code>null</code> for all atoms
     * @param hatno atno of the atom added.
     */
    private static ArrayList<MolAtom> addTo(MoleculeGraph mol, MolAtom[] atoms, int hatno) {

        MoleculeGraph umol = mol.getGraphUnion();

        final ArrayList<MolAtom> list = new ArrayList<MolAtom>();

        int[] atomIndices = null; //indeces of atoms used to add lp
        if (atoms != null) {
            atomIndices = createAtomIndices(umol, atoms);
        } else {
            atoms = umol.getAtomArray();
            final int n = umol.getAtomCount();
            atomIndices = new int[n];
            for (int i = 0; i < n; i++) {
                atomIndices[i] = i;
            }
        }

        final int[][] ctab = umol.getCtab();
        final int dim = umol.getDim();

        int[] hcounts = new int[atoms.length];
        MHCoords3DProp h3coords = null;

        if (hatno == 1) {
            // H's to be added
            for (int i = 0; i < hcounts.length; i++) {
                hcounts[i] = (atoms[i]).getImplicitHcount();
                if (hcounts[i] == 0) {
                    // A zero implicit count is replaced by the free valence. For example, valence
                    // 4 and twicesumbonds 6 (three single bonds) gives 4 - 6 / 2 = 1 H.
                    hcounts[i] = (atoms[i]).getValenceProp() - ((atoms[i]).twicesumbonds(true, false)) / 2;
                }
            }
            if (dim == 3) {
                MPropertyContainer props = mol.properties();
                h3coords = (MHCoords3DProp)props.get("mrv_H_3d_coordinates");
                // Stored 3D H positions are used only while the property is still valid.
                if ((h3coords != null) && !props.isValid(h3coords)) {
                    h3coords = null;
                }
            }
        } else {
            // Lone pairs to be added
            int[] lpcounts = callLonePairCounter(umol);
            for (int i = 0; i < hcounts.length; i++) {
                hcounts[i] = (atomIndices[i] >= 0) ? lpcounts[atomIndices[i]] : 0;
            }
        }
        Map<MolAtom, DPoint3[]> h3coordmap = h3coords != null ? h3coords.getMap(umol) : null;

        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = atoms[i];
            if (isHAdditionPossible(a)) {
                int k = umol.indexOf(a);
                final int atno = a.getAtno();
                // An atom of the same kind as the one being added is skipped, so no H is put on H
                // and no lone pair on a lone pair.
                if (atno != hatno) {
                    list.addAll(addHToAtom(umol, ctab, k, hatno, hcounts[i], h3coordmap, dim));
                }
            }
        }
        return list;
    }

    private static ArrayList<MolAtom> addHToAtom(MoleculeGraph umol, int[][] ctab, int k, int hatno, int count,
            Map<MolAtom, DPoint3[]> h3coordmap, int dim) {
        final ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        MolAtom H;
        final MolAtom a = umol.getAtom(k);
        boolean two_or_three_dim = (dim == 2) || (dim == 3);

        a.valenceCheck();
        if (((hatno == 1) && (count > 0)) ||
                (hatno == 130)) {
            if (two_or_three_dim) {
                double hblen = umol.getDesiredLength(a.getAtno(), 1, 1);
                if (dim == 2) {
                    list.addAll(hydr2d(hatno, umol, a, count, hblen, ctab[k]));
                } else {
                    boolean restored = false;
                    if (h3coordmap != null) {
                        DPoint3[] p = (DPoint3[])h3coordmap.get(a);
                        // Saved positions are reused only when there are at least as many as H
                        // atoms to add. Otherwise the positions are generated from geometry.
                        if ((p != null) && (count <= p.length)) {
                            list.addAll(hydr3d(umol, a, p, count));
                            restored = true;
                        }
                    }
                    if (!restored) {
                        list.addAll(hydr3d(hatno, umol, a, count, hblen));
                    }
                }
            } else { // no 2D or 3D coordinates
                // Without 2D or 3D coordinates, the atoms are created without positions and only
                // bonded.
                for (int j = 0; j < count; j++) {
                    H = new MolAtom(hatno);
                    addH(a, H, umol);
                    list.add(H);
                }
            }
            // The implicit H count is cleared because those H atoms are now explicit.
            if (hatno == 1) {
                a.setImplicitHcount(0);
            }
            a.valenceCheck(); // calc valenceError; it can be invalid
            // if hydrogen addition caused valence error
        }
        return list;
    }

    /**
     * Calls the Lone pair counter to get the the number of lone pair(s)
     * for each atom.
     * @param mol MoleculeGraph object
     * @return int[] - returns lone pair counts for each atom
     */
    private static int[] callLonePairCounter(MoleculeGraph mol) {
        LonePairCounter mod = new LonePairCounter();
        int[] counts = mod.getLonePairCount(mol);
        return counts;
    }

    private static void addH(MolAtom a, MolAtom H, MoleculeGraph molg) {
        Molecule mol = getMolecule(molg, a);

        if (!isHAdditionPossible(a)) {
            return;
        }

        // In a selection graph, the H and its bond are added to the parent molecule too, so both
        // graphs contain them.
        molg.add(H);
        if (molg instanceof SelectionMolecule) { //update also parent mol
            MoleculeGraph pmol = a.getParent(); //molecule parent object
            if (pmol != molg) {
                pmol.add(H);
            }
        }

        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            if (sg != null) { //adding H to Sg atom
                if (sg.getType() == 1) { //multiple group
                    MultipleSgroup msg = (MultipleSgroup) sg;
                    //It is not a repeating unit atom
                    if (!msg.isRepeatingUnitAtom(a)) {
                        return;
                    } else {
                        // The new H joins the Sgroup containing its neighbour and every ancestor
                        // of that Sgroup. In a multiple group it also becomes a repeating-unit
                        // atom.
                        Sgroup ps = msg.getParentSgroup();
                        while (ps != null) {
                            mol.setSgroupParent(H, ps, true);
                            ps = ps.getParentSgroup();
                        }
                        msg.addRepeatingUnitAtom(H);
                    }
                } else { //other group type
                    Sgroup ps = sg;
                    while (ps != null) {
                        mol.setSgroupParent(H, ps, true);
                        ps = ps.getParentSgroup();
                    }
                }
            }
        }

        MolBond b = new MolBond(a, H);

        if (molg instanceof SelectionMolecule) { //update also parent mol
            MoleculeGraph pmol = a.getParent(); //molecule parent object
            if (pmol != molg) {
                pmol.add(b);
            }
        }
        molg.add(b);
    }

    private static boolean isHAdditionPossible(MolAtom a) {
        Molecule mol = null;

        //checking a whether belongs to the molecule or not
        if (!((a.getParent() != null) && a.getParent().isMolecule())) {
            return false;
        }

        mol = (Molecule) a.getParent();

        MultipleSgroup msg = null;

        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            if (sg != null && sg.getType() == 1) { //multiple group
                msg = (MultipleSgroup) sg;
                //It is not a repeating unit atom
                if (!msg.isRepeatingUnitAtom(a)) {
                    return false;
                }
            }

        }
        return true;
    }
    
    private static Molecule getMolecule(MoleculeGraph m) {
        if (m instanceof Molecule) {
            return (Molecule) m;
        } else {
            // For a graph that is not a Molecule, the parent of the first atom that has a Molecule
            // parent is returned.
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getParent() instanceof Molecule) {
                    return (Molecule) a.getParent();
                }
            }
            return null;
        }
    }
        
    private static Molecule getMolecule(MoleculeGraph m, MolAtom a) {
        if (m instanceof Molecule) {
            return (Molecule) m;
        } else if (a.getParent() instanceof Molecule) {
            return (Molecule) a.getParent();
        } else {
            return null;
        }
    }
    
    /**
     * Removes implicitizable H atoms, the neighbours are kept unchanged,
     * and restores the parities of the remaining atoms.
     * Returns <code>false</code> if the parities could not be set;
     * the removed atoms and bonds are then added back.
     */
    private static boolean implicitizeHydrogens(final MoleculeGraph mol, MolAtom[] atoms, int f, boolean check) {
        MoleculeGraph umol = mol.getGraphUnion();
        MolAtom[] allatoms = umol.getAtomArray();
        MPropertyContainer molprops = mol.properties();
        MolAtom a;

        Map<MolAtom, DPoint3[]> hcoord3dMap = null;
        MHCoords3DProp oldhcoord3dprop = (MHCoords3DProp)molprops.get("mrv_H_3d_coordinates");
        // Stored 3D H coordinates are extended only while the property is still valid. Otherwise a
        // new map is started.
        if ((oldhcoord3dprop != null) && molprops.isValid(oldhcoord3dprop)) {
            hcoord3dMap = oldhcoord3dprop.getMap(umol);
        }

        int[] parities = new int[allatoms.length];
        MolBond[] removedWedge = new MolBond[allatoms.length];
        MolAtom[] removedNode = new MolAtom[allatoms.length];

        MolBond hbond;
        MolBond bond;
        MolAtom h;
        int i, j, k, l;
        int stereoFlags;
        int removed;
        int removeFlags;
        int[][] ctab;
        int dim;
        MolBond otherSingleBond;
        MolBond cisTransBond;
        int x;
        MolBond b;
        MolAtom other;

        for(i = 0; i < allatoms.length; i++) {
            parities[i] = umol.getLocalParity(i);
        }
        removeFlags = -35;
        removed = 0;

        dim = mol.getDim();
        ctab = (dim == 2) ? umol.getCtab() : null;

        ArrayList<MolAtom> hcoords = (dim == 3) ? new ArrayList<MolAtom>() : null;

        // if atom array == null then we make the array to contain all atoms
        atoms = atoms != null ? atoms : allatoms;

        // These indices are taken before any removal and stay in the original numbering.
        // removedNode and the 2D connection table are addressed with them.
        int[] atomIndices = createAtomIndices(umol, atoms); //indeces of atoms used to delete H
        boolean[] isImplicitizableH = new boolean[atoms.length];

        for (j = atoms.length - 1; j >= 0; j--) {
            // Whether each atom can be implicitized is decided for all atoms before any removal,
            // so removals made in the loop below do not change which atoms qualify.
            isImplicitizableH[j] = (atoms[j]).isImplicitizableH(f);
        }

        BitSet removedHFrom_2D_TH = new BitSet(umol.getAtomCount());

        for (j = atoms.length - 1; j >= 0; j--) {
            if(atomIndices[j] == -1) {
                if (check) {
                    throw new RuntimeException("Atom " + j + " in atom array " +
                      "does not belong to molecule.");
                }
                continue;
            }
            h = atoms[j];
            if (isImplicitizableH[j]) {
                // Atoms are visited from the highest index down, so when every atom is processed,
                // removing atom j shifts only atoms already visited and j is still its current
                // index. For a caller-supplied subset the current index has to be looked up again.
                i = (atoms == allatoms) ? j : umol.indexOf(h);
                removedNode[atomIndices[j]] = h;
                if (h.getBondCount() == 0) {
                    removeAtom(umol, i, removeFlags);
                } else {
                    MolAtom heavy = h.getLigand(0);
                    if (dim == 2) {
                        if (isAllenicEndpoint(heavy)) {
                            hbond = h.getBond(0);
                            int bondFlag = hbond.getFlags();
                            if ((bondFlag & 0x30) != 0) {
                                otherSingleBond =
                                  getOtherSingleAllenicBond(heavy, hbond);

                                if ((otherSingleBond != null) &&
                                  ((otherSingleBond.getFlags() & 0x30) == 0)) {

                                    int flag = otherSingleBond.getFlags();
                                    // The stereo mark moves from the removed H bond to the
                                    // remaining single bond of the allenic end. Values 16 and 32
                                    // swap (16 becomes 32, 32 becomes 16), and 48 is copied
                                    // unchanged. This happens only when that other bond carries
                                    // none of these bits.
                                    if ((bondFlag & 0x30) == 16) {
                                        flag &= ~0x30; // remove previous stereo flags
                                        flag |= 0x20;   // set new stereo flags
                                    } else
                                    if ((bondFlag & 0x30) == 32) {
                                        flag &= ~0x30;
                                        flag |= 0x10;
                                    } else
                                    if ((bondFlag & 0x30) == 48) {
                                        flag |= 0x30;
                                    }

                                    otherSingleBond.setFlags(flag);
                                }
                            }
                        } else {
                            // The connection table was built before any removal, so entry 0 for
                            // the removed atom gives its neighbour in the original numbering (none
                            // in a selection that holds the H without its bond). Only these
                            // neighbours get their local parity restored below.
                            if (ctab[atomIndices[j]].length > 0) {
                                removedHFrom_2D_TH.set(ctab[atomIndices[j]][0]);
                            }
                        }
                    }

                    l = heavy.getValence();
                    bond = h.getBond(0); // removed H bond
                    removedWedge[i] = bond;
                    MolAtom ctAtom1 = null;
                    MolAtom ctAtom4 = null;
                    MolBond otherBond = null;
                    cisTransBond = null;
                    stereoFlags = 0;
                    if (dim == 0) {
                        if(heavy.getBondCount() == 3) {
                            for (k = 0; k < heavy.getBondCount() && otherBond == null; k++) {
                                b = heavy.getBond(k);
                                if (b != bond) { // get stereo flags from the other bonds
                                    // In 0D, stereo flags are taken from the first other bond
                                    // whose 0xc0 bits are set and whose other atom has at least
                                    // two bonds.
                                    stereoFlags = b.getFlags() & 0x1c0;
                                    x = stereoFlags & 0xc0;

                                    other = b.getOtherAtom(heavy);
                                    if (x != 0 && other.getBondCount() >= 2) {
                                        otherBond = b;
                                        ctAtom1 = b.getCTAtom1();
                                        ctAtom4 = b.getCTAtom4();
                                        // h---X-----a=b
                                        //      \    /
                                        //        c
                                        // X is now the cis-trans core atom

                                        if (ctAtom1 == h || ctAtom4 == h) {
                                            // swap cis trans flags to fake reversing (because of removal of h bond)
                                            stereoFlags ^= 0xc0;
                                            cisTransBond = otherBond;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When the removed bond has both 0x30 bits set and the neighbour has three
                    // bonds, the first other double bond is marked for a parity flip. This
                    // replaces any flags found in the 0D search above.
                    if ((bond.getFlags() & 0x30) == 48 &&
                        heavy.getBondCount() == 3) {
                        for (k = 0; k < heavy.getBondCount(); k++) {
                            b = heavy.getBond(k);
                            if (b != bond && b.getType() == 2) {
                                //flip cis-trans-parity
                                stereoFlags = 192;
                                cisTransBond = b;
                                break;
                            }
                        }
                    }

                    if (hcoords != null) { // store H coordinates for later re-use (3D)
                        hcoords.add(heavy);
                        hcoords.add(h);
                    }
                    int oldh = heavy.getImplicitHcount();
                    boolean oldvalerr = heavy.hasValenceError();
                    //removing h atom and all of its bonds to other atoms
                    removeAtom(umol, i, removeFlags);

                    // Each removed explicit H becomes one implicit H on its neighbour. The earlier
                    // valence-error flag is put back so the removal itself does not change it.
                    heavy.setImplicitHcount(oldh + 1);
                    heavy.setValenceError(oldvalerr);

                    // This runs after the H is gone, so the bond's cis-trans end atoms are read
                    // from the changed graph before the stereo flags are applied.
                    if (cisTransBond != null) {
                        cisTransBond.setStereo2Flags(cisTransBond.getCTAtom1(),
                          cisTransBond.getCTAtom4(), stereoFlags);
                    }

                    // A valence recomputed after removal may differ from the one saved before. In
                    // that case the saved value is written back, so the heavy atom keeps its
                    // valence.
                    if (!oldvalerr) {
                        heavy.valenceCheck();
                        if (heavy.getValence() != l) { //valence changed
                            heavy.setValenceProp(l); //set old valence
                        }
                    }
                }
                removed++;
            }
        }

        // restore the parities of the remaining atoms
        boolean ret = true;
        if (dim < 3) { // 2D/0D case
            boolean success = true;
            if (umol.isOnlyFirstAtomInStereoCalculation()) {
                // Only atoms that lost an H get a local parity. c counts surviving atoms and so
                // gives each atom's index after removal. For example, with five atoms where atom 1
                // was removed and atom 3 lost its H, atom 3 is now index 2, so idxes is {2}.
                int count = removedHFrom_2D_TH.cardinality();
                int[] p = new int[count];
                int[] idxes = new int[count];
                int n = 0;
                int c = 0;
                
                for (i = 0; i < allatoms.length; i++) {
                    if (removedNode[i] == null) {
                        if (removedHFrom_2D_TH.get(i)) {
                            idxes[n] = c;
                            // With bit 2 of f set, an atom left with fewer than three bonds gets
                            // parity 0 instead of its saved value.
                            if ((f & 2) != 0) {
                                a = umol.getAtom(c);
                                if (a.getBondCount() < 3) {
                                    parities[i] = 0;
                                }
                            }
                            p[n] = parities[i];
                            n++;
                        }
                        c++;
                    }
                }

                success = umol.setLocalParity(idxes, p, true);
            } else {

                // The saved parities are compacted into the post-removal numbering in their
                // original order. So p has exactly as many entries as umol now has atoms.
                int[] p = new int[allatoms.length - removed];
            
                int n = 0;
                for (i = 0; i < allatoms.length; i++) {
                    if (removedNode[i] == null) {
                        p[n++] = parities[i];
                    }
                }

                if ((f & 2) != 0) {
                    for(i = umol.getAtomCount() - 1; i >= 0; i--) {
                        a = umol.getAtom(i);
                        if (a.getBondCount() < 3) {
                            p[i] = 0;
                        }
                    }
                }

                success = umol.setParity(p, true);
            }

            // If the parities cannot be set, the removed atoms and their bonds are added back to
            // the graph and false is returned.
            if(!success) {
                for (i = 0; i < allatoms.length; i++) {
                    a = removedNode[i];
                    if (a != null) {
                        umol.add(removedNode[i]);
                    }
                    b = removedWedge[i];
                    if (b != null) {
                        umol.add(b);
                    }
                }
                ret = false;
            }
        }

        // hcoords holds pairs of (heavy atom, removed H), so it is read with a stride of 2. Points
        // are appended to any array already stored for the heavy atom. For example, an atom
        // holding [p1] that loses another H ends with [p1, p2]. addTo can later rebuild the H
        // atoms at these positions.
        if(hcoords != null && hcoords.size() != 0) {

            if (hcoord3dMap == null) {
                hcoord3dMap = new HashMap<MolAtom, DPoint3[]>();
            }

            for(i = 0; i < hcoords.size(); i += 2) {

                a = hcoords.get(i);
                h = hcoords.get(i + 1);

                Object o = hcoord3dMap.get(a);

                DPoint3[] harr;

                if (o == null) {
                    harr = new DPoint3[1];
                    harr[0] = h.getLocation();
                } else {
                    DPoint3[] harr0 = (DPoint3[])o;
                    harr = new DPoint3[harr0.length + 1];
                    System.arraycopy(harr0, 0, harr, 0, harr0.length);
                    harr[harr0.length] = h.getLocation();
                }

                hcoord3dMap.put(a, harr);
            }

            MHCoords3DProp hcoordsprop = new MHCoords3DProp(hcoord3dMap, umol);
            molprops.set("mrv_H_3d_coordinates", hcoordsprop);
        }

        return ret;
    }

    private static MolBond getOtherSingleAllenicBond(MolAtom a, MolBond bond) {
        MolBond otherBond = null;
        int doubleBondCount = 0;
        int singleBondCount = 0;
        int bondCount = a.getBondCount();
        MolBond b;

        for(int i = 0; i < bondCount; i++) {
            b = a.getBond(i);
            int bondType = b.getType();
            if (bondType == 2) {
                doubleBondCount++;
            } else if (bondType == 1) {
                singleBondCount++;
                if (b != bond) {
                    otherBond = b;
                }
            }
        }
        // The result is the last single bond other than the given one, and only for an atom with
        // one double bond, one or two single bonds, and fewer than four bonds. When the given bond
        // is the only single bond, the result is null.
        if (bondCount < 4 && doubleBondCount == 1 &&
          (singleBondCount == 1 || singleBondCount == 2)) {
            return otherBond;
        } // Allenic endpoint
        return null;
    }

    private static boolean isAllenicEndpoint(MolAtom a) {
        int doubleBondCount = 0;
        int singleBondCount = 0;
        int bondCount = a.getBondCount();
        MolBond b;

        for(int i = 0; i < bondCount; i++) {
            b = a.getBond(i);
            int bondType = b.getType();
            if (bondType == 2) {
                doubleBondCount++;
            } else if (bondType == 1) {
                singleBondCount++;
            }
        }
        if (bondCount < 4 && doubleBondCount == 1 &&
          (singleBondCount == 1 || singleBondCount == 2)) {
            return true;
        } // Allenic endpoint
        return false;
    }

    private static void removeAtom(MoleculeGraph mol, int id, int rmflags) {
        if (mol instanceof SelectionMolecule) {
            MolAtom a = mol.getAtom(id);
            MoleculeGraph pmol = a.getParent();
            // In a selection graph, the atom's bonds are removed from the selection first, last to
            // first so bond positions stay valid. The atom is then removed from the parent and
            // finally from the selection graph by index.
            for (int j = a.getBondCount() - 1; j >= 0; j--) {
                mol.removeBond(a.getBond(j));
            }
            pmol.removeAtom(a, rmflags);
        }
        mol.removeAtom(id, rmflags);
    }

    /**
     * Removes all atoms having the given atomic number (H atoms or
     * lone pairs) and restores the parities of the remaining atoms.
     */
    private static void removeFrom(MoleculeGraph mol, int hatno) {
        MoleculeGraph umol = mol.getGraphUnion();
        MolAtom[] atoms = umol.getAtomArray();
        MolAtom h;
        MolAtom a;
        MolBond b;
        
        int[] parities = new int[atoms.length];
        MolBond[] removedWedge = new MolBond[atoms.length];
        MolAtom[] removedNode = new MolAtom[atoms.length];

        for (int i = 0; i < atoms.length; i++) {
            parities[i] = umol.getParity(i);
        }
        int removed = 0;
        Vector<MolAtom> tocheck = null;

        // Atoms are visited from the highest index down, so removed atoms do not shift the ones
        // still to be visited.
        for (int j = atoms.length - 1; j >= 0; j--) {
            h = atoms[j];
            if (h.getAtno() == hatno) {
                for (int i = 0; i < h.getBondCount(); i++) {
                    a = h.getLigand(i);
                    // A neighbour shared by several removed atoms is queued once per bond.
                    // Neighbours are valence-checked only after all removals.
                    if (a.getAtno() != hatno) {
                        if (tocheck == null) {
                            tocheck = new Vector<MolAtom>(h.getBondCount());
                        }
                        tocheck.add(a);
                    }
                }
                removedNode[j] = h;
                if (h.getBondCount() > 0) {
                    a = h.getLigand(0);
                    int oldh = a.getImplicitHcount();
                    removeH(h, mol);
                    // Only removed H atoms add to the neighbour's implicit H count. Removed lone
                    // pairs do not.
                    if (hatno == 1) {
                        a.setImplicitHcount(oldh + 1);
                    }
                } else {
                    removeH(h, mol);
                }
                removed++;
            }
        }

        if (tocheck != null) {
            Iterator<MolAtom> it = tocheck.iterator();
            while(it.hasNext()) {
                (it.next()).valenceCheck();
            }
        }

        int n;
        int[] p = new int[atoms.length - removed];

        n = 0;
        for(int i = 0; i < atoms.length; i++) {
            if (removedNode[i] == null) {
                p[n++] = parities[i];
            }
        }

        // Parities are re-set only for graphs below 3D. If that fails, the removed atoms are added
        // back.
        if(umol.getDim() < 3 &&
          !umol.setParity(p)) {
            for(int i = 0; i < atoms.length; i++) {
                a = removedNode[i];
                if (a != null) {
                    umol.add(removedNode[i]);
                }
                b = removedWedge[i];
                if (b != null) {
                    umol.add(b);
                }
            }
        }
    }
                
    private static void removeH(MolAtom h, MoleculeGraph mol) {
        if (mol instanceof SelectionMolecule) {
            MoleculeGraph pmol = h.getParent();
            pmol.removeAtom(h);
        }
        mol.removeAtom(h);
    }

    /**
     * 2D case
     */
    private static ArrayList<MolAtom> hydr2d(int hatno, MoleculeGraph mol, MolAtom a,
            int hcount, double hblen, int[] ligands) {
        final ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        MolAtom H;
        MolBond b, hb = null;
        int s = 0;
        double phi0, dphi;
        double[] angles = AtomBranchCoords.branchAngles2d(a, hcount);
        double phi;
        double x, y, z;

        phi0 = angles[0];
        dphi = angles[1];
        // add hydrogens with equivalent distribution
        b = null;
        for(int k = 1; k <= hcount; k++) {
            // Angles start one step after phi0. For example, phi0 = 0 and a step of pi/2 for two H
            // gives pi/2 and pi.
            phi = phi0 + k * dphi;

            x = a.getX() + hblen * Math.cos(phi);
            y = a.getY() + hblen * Math.sin(phi);
            z = a.getZ();

            if (k == 1) {
                // The double bond's stereo value is read before the first H is attached, so it
                // reflects the bond as it was before addition.
                b = getDoubleBondTo(a);
                if (b != null && (mol.indexOf(b) >= 0)) { // the bond must belong to the graph
                    s = (mol.getStereo2(b, b.getCTAtom1(),
                        b.getCTAtom4()));
                }
            }

            H = new MolAtom(hatno, x, y, z);

            addH(a, H, mol);

            list.add(H);

            if (k == 1) {
                hb = H.getBond(0); //1st bond
            }
        }
        // The mark is set only when the double bond had no stereo value and can now be cis-trans.
        // It is placed on the bond of the first added H.
        if ((b != null) && (s == 0) &&
          ((mol.indexOf(b) >= 0) && mol.canBeCT(mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2())))) {
            // Hydrogen was inserted to the terminal of the possible CT
            hb.setFlags(48, 48);
        }
        return list;
    }

    /**
     * 3D case
     */
    static ArrayList<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom a,
            int hcount, double hblen) {
        final ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        DPoint3[] X;

        int nb = a.getBondCount();

        // The atom gets at most four neighbours in total. For example, three bonds and a requested
        // two H gives one H, and four or more bonds gives none.
        if (nb + hcount > 4) {
            // at most four neighbours
            hcount = 4 - nb;
        }
        if(hcount < 1) {
            return list;
        }

        // A single H on an atom with one bond is placed using positions computed as for three
        // branches, and only the first is used.
        X = AtomBranchCoords.branchCoords3d(a, (nb == 1 && hcount == 1) ? 3 : hcount, hblen);

        MolAtom H;
        for (int i = 0; i < hcount; i++) {
            H = new MolAtom(hatno, X[i].x, X[i].y, X[i].z);
            addH(a, H, mol);
            list.add(H);
        }

        return list;
    }

    private static ArrayList<MolAtom> hydr3d(MoleculeGraph mol, MolAtom a, DPoint3[] points,
            int hcount) {
        final ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for(int i = 0; i < hcount; i++) {

            DPoint3 p = points[i];
            MolAtom H = new MolAtom(1, p.x, p.y, p.z);

            addH(a, H, mol);

            list.add(H);
        }
        return list;
    }

    /**
     * Returns the first double bond of the atom, or null.
     */
    static MolBond getDoubleBondTo(MolAtom a) {
        int i;
        int l = a.getBondCount();

        MolBond b;
        for(i = 0; i < l; i++) {
            b = a.getBond(i);
            if (b.getType() == 2) {
                return b;
            }
        }
        return null;
    }

    /**
     * Sets pseudoatoms of abbreviation cut points from H atoms.
     * @return bitset of changed atoms; the indeces indicate that which atom
     * has been changed.
     */
    private static BitSet convertAbrevHToPseudo(Molecule m) {
        BitSet changed = new BitSet(m.getAtomCount());
        int sgroupCount = m.getSgroupCount();
        Sgroup sg;

        for (int i = 0; i < sgroupCount; i++) {
            sg = m.getSgroup(i);
            MolBond[] crossingBonds = sg.findCrossingBonds();
            for (MolBond mb : crossingBonds) {
                // For each bond crossing an Sgroup boundary, at most one end is converted. atom1
                // is checked first.
                if (mb.getAtom1().getAtno() == 1) {
                    changed.set(m.indexOf(mb.getAtom1()));
                    mb.getAtom1().setAtno(136);
                } else if (mb.getAtom2().getAtno() == 1) {
                    changed.set(m.indexOf(mb.getAtom2()));
                    mb.getAtom2().setAtno(136);
                }
            }
        }

        return changed;
    }

    /**
     * Sets pseudoatoms of terminal H atoms from H atoms.
     * @return bitset of changed atoms; the indeces indicate that which atom
     * has been changed.
     */
    private static BitSet convertPolymerEndHtoPseudo(Molecule m) {
        BitSet changed = new BitSet(m.getAtomCount());
        Sgroup sg;
        MolAtom a;
        MolAtom b;
        int k;

        int l = m.getSgroupCount();
        for(int i = 0; i < l; i++) {
            sg = m.getSgroup(i);
            // Sgroups of type 0 and 10 are skipped. For the others, an H neighbour outside the
            // Sgroup is converted.
            if (sg.getType() == 0 ||
              sg.getType() == 10) {
                continue;
            }
            for(int j = sg.getAtomCount() - 1; j >= 0; j--) {
                a = sg.getAtom(j);
                for(k = a.getBondCount() - 1; k >= 0; k--) {
                    b = a.getLigand(k);
                    if (b.getAtno() == 1 && sg.indexOf(b) < 0) {
                        //b is H, but does not belong to sgroup atoms
                        b.setAtno(136);
                        changed.set(m.indexOf(b));
                    }
                }
            }
        }
        return changed;
    }
}
