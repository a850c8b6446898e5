/*
 * Reports metal atoms sandwiched between five-membered rings, found two ways from the smallest set
 * of smallest rings. The first way takes all-carbon five-rings with an aromatic,
 * cyclopentadiene-like or all type-0 bond pattern. The second rebuilds five-atom outlines from
 * fused three-membered rings, such as those a metal bonded to each ring carbon forms. check1
 * gathers candidate metals by atomic number, collects both kinds of ring, prunes metals by their
 * neighbours, then builds the highlight lists. Rings are counted across the whole molecule, and a
 * result appears only when at least two are counted and a metal survives pruning.
 */
package beldetia.checkers;

import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This checker detects Metallocenes. However, it only detects metallocenes containing five long rings containing only carbon and having bond system that is aromatic, has double bonds or has no double bond, or rings cumulated by metal atoms. The algorithm never detects just one metallocene ring in one displayed item.
 *
 */
@CheckerInfo(name = "Metallocene Error Checker", localMenuName = "Metallocene", description = "Detects Metallocene", noErrorMessage = "No metallocene found", oneErrorMessage = "metallocene found", moreErrorMessage = "metallocenes found", severity = CheckerSeverity.ERROR)
public class MetalloceneErrorChecker
        extends AbstractStructureChecker {

    /** List of metallic atom numbers. */
    private static List<Integer> metallicAtomNumbers;

    static {
        // Eleven atomic numbers, matching the initial capacity; isMetal is the only reader.
        metallicAtomNumbers = new ArrayList<>(11);
        metallicAtomNumbers.add(22);
        metallicAtomNumbers.add(23);
        metallicAtomNumbers.add(24);
        metallicAtomNumbers.add(26);
        metallicAtomNumbers.add(27);
        metallicAtomNumbers.add(28);
        metallicAtomNumbers.add(30);
        metallicAtomNumbers.add(40);
        metallicAtomNumbers.add(42);
        metallicAtomNumbers.add(44);
        metallicAtomNumbers.add(74);
    }

    /**
     * Creates a new instance.
     */
    public MetalloceneErrorChecker() {
        // The base receives METALLOCENE, but check1 hands calcErrorType's choice to the result,
        // which may be METALLOCENE_AMBIGUOUS.
        super(StructureCheckerErrorType.METALLOCENE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Stays 0 unless some metal survives the pruning below, so rings without a remaining metal
        // lead to null.
        int ringErrorCount = 0;
        List<MolAtom> atoms;
        List<MolBond> bonds;

        // Candidates are chosen by atomic number alone; this list is pruned later and is also
        // handed to the result as the metals.
        List<MolAtom> metalAtoms = new ArrayList<>();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (isMetal(atom)) {
                metalAtoms.add(atom);
            }
        }

        // Without any candidate metal, the rings are never computed.
        if (metalAtoms.isEmpty()) {
            return null;
        }

        // fiveLongRingIndices holds SSSR positions of directly found rings for counting and
        // highlighting. fiveLongRings holds atom lists for display and later also receives the
        // rebuilt rings.
        List<List<MolAtom>> fiveLongRings = new ArrayList<>();
        List<Integer> fiveLongRingIndices = new ArrayList<>();

        // Gathers atoms of every accepted ring of both kinds; the metal pruning tests neighbours
        // against it.
        List<MolAtom> ringAtoms = new ArrayList<>();
        // Acts as a toggle set of three-ring bonds, so a bond seen an even number of times cancels
        // out.
        List<MolBond> mergedThreeRingBonds = new ArrayList<>();

        int[][] sssr = mol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            int[] currentRingIndices = sssr[i];
            if (currentRingIndices.length == 5) {
                // The carbon test runs first, so the bond pattern tests only ever see all-carbon
                // rings.
                if (!containsOnlyCarbon(currentRingIndices, mol)) {
                    continue;
                }
                // Accepted if aromatic per StructureCheckerHelper, if it has exactly two
                // non-adjacent double bonds, or if its first four bonds are all type 0.
                if (StructureCheckerHelper.isAromatic(currentRingIndices, mol) || isCyclopentadien(currentRingIndices, mol) || isAnyBondSystem(currentRingIndices, mol)) {
                    fiveLongRingIndices.add(i);

                    // for displaying purposes
                    List<MolAtom> atoms2 = new ArrayList<>();
                    int j = 0;
                    while (j < currentRingIndices.length) {
                        MolAtom atom = mol.getAtom(currentRingIndices[j]);
                        ringAtoms.add(atom);
                        atoms2.add(atom);

                        j++;
                    }
                    fiveLongRings.add(atoms2);
                }
            } else if (currentRingIndices.length == 3) {
                int j = 0;
                // Each of the three edges is toggled. Triangles M-C1-C2 and M-C2-C3 share M-C2,
                // which is added then removed, leaving the outline M-C1, C1-C2, C2-C3, C3-M.
                while (j < currentRingIndices.length) {
                    MolBond bond = mol.getAtom(currentRingIndices[j]).getBondTo(mol.getAtom(currentRingIndices[(j + 1) % currentRingIndices.length]));
                    if (mergedThreeRingBonds.contains(bond)) {
                        mergedThreeRingBonds.remove(bond);
                    } else {
                        mergedThreeRingBonds.add(bond);
                    }
                    j++;
                }
            }
        }

        List<MolAtom> mergedFiveLongRingAtoms = new ArrayList<>();
        List<MolBond> mergedFiveLongRingBonds = new ArrayList<>();
        int mergedFiveLongRingCount = 0;
        // Each pass starts from the first leftover bond and follows leftover bonds until it
        // returns to the start atom, finds no bond at the current end, or runs out of bonds. Every
        // bond it touches is consumed, whether or not it joins the chain.
        while (!mergedThreeRingBonds.isEmpty()) {
            MolBond bond = mergedThreeRingBonds.remove(0);
            List<MolBond> bondList = new ArrayList<>();
            bondList.add(bond);
            MolAtom startAtom = bond.getAtom1();
            MolAtom otherAtom = bond.getOtherAtom(startAtom);
            boolean ringFound = false;
            boolean hasNeighbour = true;
            while (!mergedThreeRingBonds.isEmpty() && !ringFound && hasNeighbour) {
                // Takes out the first remaining bond that touches the current end atom.
                bond = removeBondWithAtom(mergedThreeRingBonds, otherAtom);
                hasNeighbour = bond != null;
                if (hasNeighbour) {
                    // A bond touching a listed metal with four or more bonds is consumed but not
                    // followed. The end atom stays put, and the next iteration looks for another
                    // bond there, so for a metal with five ring bonds the walk can continue only
                    // through the carbons.
                    if ((!metalAtoms.contains(bond.getAtom1()) || bond.getAtom1().getBondCount() < 4) && (!metalAtoms.contains(bond.getAtom2()) || bond.getAtom2().getBondCount() < 4)) {
                        bondList.add(bond);
                        otherAtom = bond.getOtherAtom(otherAtom);
                        ringFound = startAtom.equals(otherAtom);
                    }
                }
            }

            // Only a closed chain of exactly five bonds counts; a closed three-bond or six-bond
            // outline is discarded, though its bonds stay consumed.
            if (ringFound && bondList.size() == 5) {
                mergedFiveLongRingCount++;
                List<MolAtom> fiveLongRing = new ArrayList<>(); // for display
                for (MolBond molBond : bondList) {
                    // Adds to the merged lists, ringAtoms and this ring's display list, skipping
                    // duplicates. A closed five-bond chain through distinct atoms meets each atom
                    // twice and leaves five atoms in the display list.
                    if (!mergedFiveLongRingBonds.contains(molBond)) {
                        mergedFiveLongRingBonds.add(molBond);
                    }
                    if (!mergedFiveLongRingAtoms.contains(molBond.getAtom1())) {
                        mergedFiveLongRingAtoms.add(molBond.getAtom1());
                    }
                    if (!mergedFiveLongRingAtoms.contains(molBond.getAtom2())) {
                        mergedFiveLongRingAtoms.add(molBond.getAtom2());
                    }

                    if (!ringAtoms.contains(molBond.getAtom1())) {
                        ringAtoms.add(molBond.getAtom1());
                    }
                    if (!ringAtoms.contains(molBond.getAtom2())) {
                        ringAtoms.add(molBond.getAtom2());
                    }

                    if (!fiveLongRing.contains(molBond.getAtom1())) {
                        fiveLongRing.add(molBond.getAtom1());
                    }
                    if (!fiveLongRing.contains(molBond.getAtom2())) {
                        fiveLongRing.add(molBond.getAtom2());
                    }
                }

                fiveLongRings.add(fiveLongRing); // For display
            }
        }

        // Splits each metal's neighbours into multicenter pseudo atoms outside rings, other atoms
        // outside rings, and ring atoms.
        Set<MolAtom> removableMetallicAtoms = new HashSet<>();
        for (MolAtom metalAtom : metalAtoms) {
            boolean hasMulticenterConnection = false, hasNonRingConnection = false, hasRingConnection = false;
            for (int i = 0; i < metalAtom.getBondCount(); i++) {
                MolAtom otherAtom = metalAtom.getBond(i).getOtherAtom(metalAtom);
                // 137: atomic number of multicenter pseudo atoms
                if (!ringAtoms.contains(otherAtom) && otherAtom.getAtno() == 137) {
                    hasMulticenterConnection = true;
                } else if (!ringAtoms.contains(otherAtom)) {
                    hasNonRingConnection = true;
                } else {
                    hasRingConnection = true;
                }
            }
            // A metal is removed if it has multicenter neighbours but no ring neighbour, if it
            // bonds both ring and non-ring atoms, or if it is itself a ring atom. One bonded to
            // five ring carbons plus one non-ring atom is removed. Metals with only non-ring
            // neighbours, or none at all, stay.
            if ((hasMulticenterConnection && !hasRingConnection) || (hasNonRingConnection && hasRingConnection)) {
                removableMetallicAtoms.add(metalAtom);
            } else if (ringAtoms.contains(metalAtom)) {
                removableMetallicAtoms.add(metalAtom);
            }
        }
        // From here metalAtoms holds only the survivors, which the result reports as metals.
        metalAtoms.removeAll(removableMetallicAtoms);

        atoms = new ArrayList<>();
        bonds = new ArrayList<>();

        // find errors -> add to the atoms
        for (MolAtom atom : metalAtoms) {
            if (!atoms.contains(atom)) {
                atoms.add(atom);
            }
            for (Integer idx : fiveLongRingIndices) {
                addAtoms(mol, sssr, atoms, idx);
                addBonds(mol, sssr, bonds, atom, idx);
            }
            // Rebuilt rings contribute only their metal bonds here; their atoms are appended after
            // the loop.
            for (MolAtom mergedAtom : mergedFiveLongRingAtoms) {
                MolBond bondTo = mergedAtom.getBondTo(atom);
                if (bondTo != null) {
                    bonds.add(bondTo);
                }
            }
        }

        // The count covers both ring kinds across the molecule. A sandwich with two accepted
        // five-rings and one surviving metal gives 2.
        if (!metalAtoms.isEmpty()) {
            atoms.addAll(mergedFiveLongRingAtoms);
            ringErrorCount = mergedFiveLongRingCount + fiveLongRingIndices.size();
        }

        // The type is computed before the threshold test below, but it is used only when a result
        // is built.
        StructureCheckerErrorType errorType = calcErrorType(ringErrorCount);
        // Fewer than two rings, including the 0 left when no metal survived, means there is
        // nothing to report.
        if (ringErrorCount < 2) {
            return null;
        }

        // The reported count is rings divided by two, truncated, so 2 or 3 rings give 1 and 4 give
        // 2.
        return new MetalloceneCheckerResult(
                this,
                atoms,
                bonds,
                errorType,
                mol,
                getErrorDescription(ringErrorCount / 2),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon(),
                fiveLongRings,
                metalAtoms);
    }

    /**
     * List.contains compares the boxed atomic number by equals, so the match is by value.
     */
    private static boolean isMetal(MolAtom atom) {
        return metallicAtomNumbers.contains(atom.getAtno());
    }

    /**
     * Finds the first bond whose ends include otherAtom by reference, removes it and returns it.
     * Returning right after the removal keeps the index loop undisturbed. Returns null when no
     * bond matches.
     */
    private static MolBond removeBondWithAtom(List<MolBond> bonds, MolAtom otherAtom) {
        for (int i = 0; i < bonds.size(); i++) {
            MolBond bond = bonds.get(i);
            if (bond.getAtom1() == otherAtom || bond.getAtom2() == otherAtom) {
                bonds.remove(bond);
                return bond;
            }
        }
        return null;
    }

    /**
     * Returns false at the first atom whose atomic number is not 6.
     */
    private static boolean containsOnlyCarbon(int[] currentRingIndices, Molecule mol) {
        for (int i = 0; i < currentRingIndices.length; i++) {
            if (mol.getAtom(currentRingIndices[i]).getAtno() != 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * The closing bond from the last atom back to the first is inspected too, and the carbon flag
     * keeps only the last atom's value.
     */
    private static boolean isCyclopentadien(int[] currentRingIndices, Molecule mol) {
        int doubleBondCount = 0;
        boolean containsOnlyCarbon = true;
        boolean twoNeighbourDoubleBond = false;
        boolean lastWasDouble = false;
        for (int i = 0; i < currentRingIndices.length; i++) {
            MolAtom atom = mol.getAtom(currentRingIndices[i]);
            containsOnlyCarbon = atom.getAtno() == 6;
            // Counts double bonds, and two consecutive double bonds set the adjacency flag.
            if (atom.getBondTo(mol.getAtom(currentRingIndices[(i + 1) % currentRingIndices.length])).getType() == MolBond.DOUBLE) {
                doubleBondCount++;
                if (lastWasDouble) {
                    twoNeighbourDoubleBond = true;
                }
                lastWasDouble = true;
            } else {
                lastWasDouble = false;
            }
        }
        // Joins the closing bond to the first bond. For pattern D,S,S,S,D the loop sees no
        // adjacent pair, but this test does and rejects the ring.
        if (lastWasDouble && mol.getAtom(currentRingIndices[0]).getBondTo(mol.getAtom(currentRingIndices[1])).getType() == MolBond.DOUBLE) {
            twoNeighbourDoubleBond = true;
        }
        // Only exactly two non-adjacent double bonds pass: D,S,D,S,S gives true, while D,D,S,S,S
        // gives false.
        return containsOnlyCarbon && doubleBondCount == 2 && !twoNeighbourDoubleBond;
    }

    /**
     * Type 0 is treated as the "any" bond; the closing bond is not inspected here.
     */
    private static boolean isAnyBondSystem(int[] currentRingIndices, Molecule mol) {
        for (int i = 0; i < currentRingIndices.length - 1; i++) {
            MolAtom atom = mol.getAtom(currentRingIndices[i]);
            // For a five-ring, bonds 0-1 through 3-4 are inspected, and the first bond with a
            // nonzero type rejects the ring.
            if (atom.getBondTo(mol.getAtom(currentRingIndices[i + 1])).getType() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exactly 2 rings maps to METALLOCENE; any other count maps to METALLOCENE_AMBIGUOUS, and in
     * practice that means 3 or more, since lower counts return null.
     */
    private static StructureCheckerErrorType calcErrorType(int ringErrorCount) {
        if (ringErrorCount == 2) {
            return StructureCheckerErrorType.METALLOCENE;
        } else {
            return StructureCheckerErrorType.METALLOCENE_AMBIGUOUS;
        }
    }

    /**
     * Adds the bond from each atom of the SSSR ring at idx to the metal, wherever such a bond
     * exists.
     */
    private static void addBonds(Molecule mol, int[][] sssr, List<MolBond> bonds, MolAtom atom, Integer idx) {
        int[] indices = sssr[idx];
        for (int i = 0; i < indices.length; i++) {
            MolBond bond = mol.getAtom(indices[i]).getBondTo(atom);
            if (bond != null) {
                bonds.add(bond);
            }
        }
    }

    /**
     * Appends each atom of the SSSR ring at idx, in ring order.
     */
    private static void addAtoms(Molecule mol, int[][] sssr, List<MolAtom> atoms, Integer idx) {
        for (int i = 0; i < sssr[idx].length; i++) {
            atoms.add(mol.getAtom(sssr[idx][i]));
        }
    }
}
