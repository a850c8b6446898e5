package beldetia.calculations.clean;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * high level class for cleaning
 *
 *
 */
public class Cleaner {

    /**
     * Full optimization of the molecule
     * @param mg input molecule graph
     * @param dim 2,3
     * @param opts cleaning options
     * @param pmon progress monitor
     * @return true if success
     */
    public static boolean clean(MoleculeGraph mg, int dim, String opts, MProgressMonitor pmon) {
        // SelectionMolecule is tested before Molecule, so a selection is never cleaned as a plain
        // molecule.
        if (mg instanceof SelectionMolecule) {
            return cleanSelectionMol((SelectionMolecule) mg, dim, opts, pmon);

        } else if (mg instanceof Molecule) {
            return cleanMol((Molecule) mg, dim, opts, pmon);

        } else if (mg instanceof MoleculeGraph) {
            return cleanMolGraph(mg, dim, opts, pmon);
        }
        // Also reached when mg is null.
        return false;
    }

    /**
     * Full optimization, no progress feedback
     * @see #clean(beldetia.struc.MoleculeGraph, int, java.lang.String, beldetia.common.util.MProgressMonitor) 
     */
    public static boolean clean(MoleculeGraph mg, int dim, String opts) {
        return clean(mg, dim, opts, null);
    }

    /**
     * optimize mg just like the template
     * @param mg molecule to optimize
     * @param template template molecule
     * @param aamap atom map between the molecule and the template
     * @param opts options for the cleaning (like to respect parity etc)
     * @return true if success
     */
    public static boolean partialClean(MoleculeGraph mg, MoleculeGraph template, int[] aamap, String opts) {
        Clean2D clean2D = new Clean2D();
        // Clean2D signals success with return code 0.
        int r = clean2D.clean(mg, opts, template, aamap);
        if (r == 0) {
            return true;
        }
        return false;
    }

    /**
     * partially optimize a molecule, only the fixed atoms will be used as an initial structure,
     * only new atoms/bonds will be optimized.
     *
     * @param mg molecule to optimize
     * @param dim optimization dimension (2,3)
     * @param fixed the fixed atoms in the optimization, indexed from zero
     * @param opts cleaning options
     * @return true if success
     */
    public static boolean partialClean(MoleculeGraph mg, int dim, int[] fixed, String opts) {
        if (mg instanceof Molecule) {
            return partialCleanMol((Molecule) mg, dim, fixed, opts);
        } else if (mg instanceof MoleculeGraph) {
            return partialCleanMolGraph(mg, dim, fixed, opts);
        }
        return false;
    }

    /**
     * when using collections of molecules, we need to fix the coordinates of real
     * atoms compared to pseudo-atoms, and optimize the pseudos just like the reals
     *
     * @param m molecule to optimize
     * @param template template molecules
     * @param opts cleaning options
     * @return true if success
     */
    public static boolean partialClean(Molecule m, Molecule[] template, String opts) {
        // True only when Sgroups exist and the molecule is currently expanded. In that case it is
        // contracted for cleaning and restored in finally, even when an exception is thrown.
        boolean guiContracted = m.getSgroupCount() != 0 && !m.isGUIContracted();
        if (guiContracted) {
            m.setGUIContracted(true);
        }
        try {
            // Contracted groups are collected before cleaning; their inner atoms are laid out
            // separately afterwards.
            Sgroup[] sgroupsToClean = getContractedSgroups(m);
            Clean2D clean2D = new Clean2D();
            boolean success = clean2D.clean(m, opts, template) == 0;
            if (success) {
                postClean(m);
            }
            // Runs even if the main clean failed; only the main result is returned.
            cleanSgroups(sgroupsToClean, 2, opts);
            return success;

        } finally {
            if (guiContracted) {
                m.setGUIContracted(false);
            }
        }
    }

    /**
     * optimize a moleculeGraph
     * @return true if success
     */
    private static boolean cleanMolGraph(MoleculeGraph mg, int dim, String opts, MProgressMonitor pmon) {
        int r;
        // 2D works on any graph, but 3D needs a full Molecule. Any other dimension returns false,
        // and the dimension is set only on success.
        if (dim == 2) {
            {
                Clean2D clean2D = new Clean2D();
                r = clean2D.clean(mg, opts);
                if (r == 0) {
                    mg.setDim(dim);
                    return true;
                }
            }
        } else if (dim == 3 && (mg instanceof Molecule)) {
            Clean3D clean3D = new Clean3D();
            r = clean3D.optimization3D((Molecule) mg, opts, pmon);

            if (r != 0) {
                return false;
            }
            mg.setDim(dim);
            return true;
        }
        return false;
    }

    /**
     * optimize a molecule graph, fixed atoms are provided in an atom index array. (indexed from zero)
     * @param fixed fixed atoms
     * @return true if success
     */
    private static boolean partialCleanMolGraph(MoleculeGraph mg, int dim, int[] fixed, String opts) {
        int r;
        if (dim == 2) {
            Clean2D clean2D = new Clean2D();
            // The leading "f" option is put in front of the caller's options when fixed atoms are
            // used.
            r = clean2D.clean(mg, "f" + (opts == null ? "" : opts), fixed);
            if (r == 0) {
                mg.setDim(dim);
                return true;
            }
        }

        return false;
    }

    /**
     * optimize a molecule
     * @return true if success
     */
    private static boolean cleanMol(Molecule m, int dim, String opts, MProgressMonitor pmon) {
        boolean success;
        // optimize the mol in 3D
        if (dim == 3) {
            // 3D optimization needs every atom expanded, so contracted groups are expanded first.
            if (m.isGUIContracted()) {
                m.setGUIContracted(false);
            }
            // With "prehydrogenize", Sgroups are ungrouped so explicit hydrogens can be added
            // across them.
            if (opts != null && opts.contains("prehydrogenize")) {
                m.ungroupSgroup(1);
                m.ungroupSgroup(0);
            }
            success = cleanMolGraph(m, dim, opts, pmon);
            if (success) {
                postClean(m);
            }
            return success;

        } else { // 2D
            // Same contract and restore protocol as partialClean(Molecule, Molecule[], String).
            boolean guiContracted = m.getSgroupCount() != 0 && !m.isGUIContracted();
            if (guiContracted) {
                m.setGUIContracted(true);
            }
            try {
                Sgroup[] sgroupsToClean = getContractedSgroups(m);
                success = cleanMolGraph(m, dim, opts, null);
                if (success) {
                    postClean(m);
                }
                cleanSgroups(sgroupsToClean, dim, opts);
                return success;
            } finally {
                if (guiContracted) {
                    m.setGUIContracted(false);
                }
            }
        }

    }

    /**
     * clean superatom sgroups
     */
    private static void cleanSgroups(Sgroup[] sgroups, int dim, String opts) {
        SuperatomSgroup sg;
        int count;

        // A null array, returned when nothing is contracted, means nothing to clean.
        count = sgroups == null ? 0 : sgroups.length;
        MolAtom a, lig;
        MolBond b;

        for (int i = 0; i < count; i++) {
            if (sgroups[i] instanceof SuperatomSgroup) {
                sg = (SuperatomSgroup) sgroups[i];
                SelectionMolecule m = sg.getParentSgroupGraph();
                MolAtom[] attach = sg.getAttachAtoms();
                // temporary pseudo atoms mark the attachment points during cleaning
                for (int j = 0; j < attach.length; j++) {
                    a = attach[j];
                    // Atomic number 136 with alias "attach" marks a temporary pseudo atom at each
                    // attachment point, so the group is laid out with room for the outside bond.
                    MolAtom pseudo = new MolAtom(136);
                    pseudo.setAliasstr("attach");
                    b = new MolBond(a, pseudo);
                    m.add(pseudo);
                    sg.getParentMolecule().add(b);
                }
                cleanMolGraph(m, dim, opts, null);

                for (int j = 0; j < attach.length; j++) {
                    a = attach[j];
                    for (int k = 0; k < a.getBondCount(); k++) {
                        lig = a.getLigand(k);
                        // Compares by identity with the literal that was set above, so only these
                        // temporary pseudo atoms are removed. Each one's bond goes from the parent
                        // molecule and the atom from the Sgroup graph.
                        if (lig.getAtno() == 136 && lig.getAliasstr() == "attach") {
                            b = a.getBond(k);
                            sg.getParentMolecule().removeBond(b);
                            m.removeAtom(lig);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * optimize a molecule, using the original coordinates of the fixed atoms.
     * the atom indexes are the indexes of the original molecule.
     *
     * @param fixed fixed atoms from the original molecule
     * @return true if success
     */
    private static boolean partialCleanMol(Molecule m, int dim, int[] fixed, String opts) {
        // only 2 or 3 expected
        dim = dim & 3;
        boolean guiContracted = m.getSgroupCount() != 0 && !m.isGUIContracted();
        if (guiContracted) {
            // The atom order is captured before contracting, because the fixed indices refer to
            // the expanded molecule.
            MolAtom[] originalOrder = m.getAtomArray();
            m.setGUIContracted(true);

            // have to map the fixed atoms from the original molecule
            // to the current contracted molecule
            int count = fixed.length;
            int n = 0;
            int[] tmp = new int[count];

            // Fixed atoms hidden by contraction (indexOf < 0) are dropped. For example, fixed
            // {0,5,7} with atom 5 inside a superatom becomes two contracted indices.
            for (int i = 0; i < count; i++) {
                int fidx = fixed[i];
                MolAtom a = originalOrder[fidx];
                int contractedIdx = m.indexOf(a);
                if (contractedIdx >= 0) {
                    tmp[n++] = contractedIdx;
                }
            }

            fixed = new int[n];
            System.arraycopy(tmp, 0, fixed, 0, n);
        }
        try {


            return partialCleanMolGraph(m, dim, fixed, opts);
        } finally {
            if (guiContracted) {
                m.setGUIContracted(false);
            }
        }
    }

    /**
     * optimize a selection molecule
     * (the most usual usage is to optimize an added fragment, where the parent molecule provides the template)
     *
     * @return true if success
     */
    private static boolean cleanSelectionMol(SelectionMolecule sm, int dim, String opts, MProgressMonitor pmon) {
        // Keeps only the low two bits, so 2 and 3 pass through unchanged.
        dim = dim & 3;
        if (dim == 2) {
            boolean parentNull = false;
            int[] fixed = null;
            // Fuses the parent fragments of the selected atoms so the surrounding structure serves
            // as the fixed template.
            SelectionMolecule fusedmol = new SelectionMolecule();
            for (int i = sm.getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = sm.getAtom(i);
                if (a.getParent() == null) {
                    parentNull = true;
                    break;
                }
                fusedmol.fuse(a.getParent());
            }
            // If any atom has no parent, the selection is cleaned on its own with nothing fixed.
            if (parentNull) {
                fusedmol = sm;
            } else {
                // Every atom outside the selection is fixed; the array is sized to exactly that
                // count.
                fixed = new int[fusedmol.getAtomCount() - sm.getAtomCount()];

                int n = 0;
                for (int i = fusedmol.getAtomCount() - 1; i >= 0; i--) {
                    MolAtom a = fusedmol.getAtom(i);
                    if (!sm.contains(a)) {
                        fixed[n++] = i;
                    }
                }
            }

            for (int i = 0; i < fusedmol.getAtomCount(); i++) {
                MolAtom a = fusedmol.getAtom(i);
                // Stores local parity in the atom flags so the cleaning keeps the stereo layout.
                a.setFlags(fusedmol.getLocalParity(i));
            }
            // Adds "2" to the options.
            opts = opts == null ? "2" : opts + "2";
            return partialCleanMolGraph(fusedmol, 2, fixed, opts);
        } else {
            return cleanMolGraph(sm, dim, opts, pmon);
        }
    }

    /**
     * Returns contracted Expandable groups in reverse sorted order, or null when there are none.
     */
    private static Sgroup[] getContractedSgroups(Molecule m) {
        // collect the contracted Sgroups in reverse sorted order, they have to be cleaned

        Sgroup[] sgroups = m.getSortedSgroups();
        int l = sgroups.length;
        Sgroup[] contracted = new Sgroup[l];
        int n = 0;
        Sgroup sg;

        for (int i = sgroups.length - 1; i >= 0; i--) {
            sg = sgroups[i];
            if (sg instanceof Expandable) {
                Expandable x = (Expandable) sg;
                if (!x.isExpanded()) {
                    contracted[n++] = sg;
                }
            }
        }
        if (n > 0) {
            Sgroup[] tmp = new Sgroup[n];
            System.arraycopy(contracted, 0, tmp, 0, n);
            return tmp;
        }
        return null;
    }

    private static void contractExpandedSgroups(Molecule m) {
        Sgroup sg;
        for (int i = 0; i < m.getSgroupCount(); i++) {
            sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup supsg = (SuperatomSgroup) sg;
                // Only superatoms in expansion state 3 are contracted back after cleaning.
                if (supsg.getXState() == 3) {
                    supsg.contract(0);
                }
            }
        }
    }

    /**
     * Needs a "peptide" input format, over 3 atoms, all inner atoms being Sgroup atoms, a leading
     * H and a trailing O.
     */
    private static boolean isPeptideChain(Molecule m) {
        if (m.getInputFormat() == null) {
            return false;
        }
        boolean isPeptideChain = m.getInputFormat().indexOf("peptide") >= 0;
        if (isPeptideChain) {
            MolAtom node;
            int atomCount = m.getAtomCount();
            // Checking if each atom is an SgroupAtom, except the first and the last atoms
            for (int i = 1; i < atomCount - 1 && isPeptideChain; i++) {
                // searching for the first atom that doesnt belong to a superatom
                node = m.getAtom(i);
                isPeptideChain = node instanceof SgroupAtom;
            }
            if (atomCount > 3 && isPeptideChain) {
                // Check if ends with an oxygen
                MolAtom ending = m.getAtom(atomCount - 1);
                isPeptideChain = ((ending.getAtno() == 8));
                if (isPeptideChain) {
                    // Check if starts with a hydrogen
                    ending = m.getAtom(0);
                    isPeptideChain = ((ending.getAtno() == 1));
                }
            } else {
                isPeptideChain = false;
            }

        }
        return isPeptideChain;
    }

    /**
     * Lays superatoms in rows of 15, reversing direction on each row and moving down 1.5 per row.
     * Assumes every Sgroup is a SuperatomSgroup.
     */
    private static void makeBiopolymerSnake(Molecule mol) {
        // repositioning of the superatoms

        int chainCount = 0;
        double xShift = 0;
        double chainRightEndX = 0;
        boolean rightEndSet = false;
        double chainLeftEndX = 0;
        double yIncrement = 0;
        int MAX_CHAINLENGTH = 15;
        boolean left_to_right = true;
        int i;
        DPoint3 firstLoc = new DPoint3(), lastLoc = new DPoint3();
        int sGroupCount = mol.getSgroupCount();
        for (i = 0; i < sGroupCount; i++) {
            Sgroup sg = mol.getSgroup(i);
            SgroupAtom sga = ((SuperatomSgroup) sg).getSuperAtom();
            DPoint3 loc = sga.getLocation();
            if (i == 0) {
                chainLeftEndX = loc.x;
            } else if (!rightEndSet && chainCount == MAX_CHAINLENGTH - 1) {
                rightEndSet = true;
                chainRightEndX = loc.x;
            }

            // The step is the x distance between the first two superatoms, taken from their
            // original positions.
            if (i == 0) {
                xShift = loc.x;
            } else if (i == 1) {
                xShift -= loc.x;
            }

            loc.y -= yIncrement;

            if (left_to_right) {
                // xShift is first minus second, so a positive shift places later residues to the
                // left of the first.
                loc.x = chainLeftEndX - (xShift * chainCount);
            } else {
                loc.x = chainRightEndX + (xShift * chainCount);
            }

            boolean newChain = false;
            if (chainCount == MAX_CHAINLENGTH - 1) {
                left_to_right = !left_to_right;
                newChain = true;
                chainCount = 0;
                yIncrement += 1.5;
            }
            sga.setLocation(loc);
            if (i == 0) {
                firstLoc = loc;
            } else if (i == sGroupCount - 1) {
                lastLoc = loc;
            }
            if (!newChain) {
                chainCount++;
            }

        }
        // place the OH atom at the end
        // place the H atom at the start
        int atomCount = mol.getAtomCount();
        MolAtom endingOH = mol.getAtom(atomCount - 1);
        MolAtom endingH = mol.getAtom(0);

        // The terminal O goes one step past the last superatom, in the direction of its row.
        if (chainCount == 0) {
            if (left_to_right) {
                lastLoc.x += xShift;
            } else {
                lastLoc.x -= xShift;
            }
        } else {
            if (left_to_right) {
                lastLoc.x -= xShift;
            } else {
                lastLoc.x += xShift;
            }
        }
        // Copied so moving the H does not also move the first superatom.
        DPoint3 hLoc = new DPoint3(firstLoc); // copy constructor
        hLoc.x += xShift;
        endingOH.setLocation(lastLoc);
        endingH.setLocation(hLoc);

        // Check if the atoms are in a mirrored order
        if (firstLoc.x - hLoc.x < 0) {
            MolAtom node;
            // Flip X around zero
            for (i = 0; i < atomCount; i++) {
                node = mol.getAtom(i);
                DPoint3 location = node.getLocation();
                location.x = -(location.x);
                node.setLocation(location);
            }
        }
    }

    /**
     * Re-contracts groups that were expanded for cleaning, then applies layout fixes by type:
     * peptide snake layout, or recomputing the reaction arrow.
     */
    private static void postClean(Molecule m) {
        contractExpandedSgroups(m);
        if (m instanceof RgMolecule) {
            Molecule root = ((RgMolecule) m).getRoot();
            if (isPeptideChain(root)) {
                makeBiopolymerSnake(root);
            } else if (root instanceof RxnMolecule) {
                postClean(root);
            }
        } else if (m instanceof RxnMolecule) {
            // the layout puts the components in a grid; they go in a row, the products past the arrow
            RxnMolecule r = (RxnMolecule) m;
            java.util.List<MoleculeGraph> row = new java.util.ArrayList<MoleculeGraph>(java.util.Arrays.asList(r.getReactants()));
            row.addAll(java.util.Arrays.asList(r.getAgents()));
            row.addAll(java.util.Arrays.asList(r.getProducts()));
            beldetia.marvin.util.CleanUtil.arrangeMolecules(row.toArray(new MoleculeGraph[0]), 2, -1);
            // the gaps also hold the labels beside them and the plus sign: 1.5 more per gap, 3 more past the arrow
            for (int j = 1; j < row.size(); j++) {
                MoleculeGraph p = row.get(j);
                double dx = 1.5 * j + (j < row.size() - r.getProductCount() ? 0 : 3);
                for (int i = 0; i < p.getAtomCount(); i++) {
                    p.getAtom(i).setX(p.getAtom(i).getX() + dx);
                }
            }
            r.recalcReactionArrow();
        } else if (isPeptideChain(m)) {
            makeBiopolymerSnake(m);
        }
    }
}
