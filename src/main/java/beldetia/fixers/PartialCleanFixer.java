/*
 * Recomputes 2D coordinates only for the reported atoms and the end atoms of the reported bonds,
 * holding every other atom in place by passing its index to Cleaner.partialClean as fixed.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

/**
 * Calculates new 2D coordinates for the reported atoms (and the atoms of the reported bonds),
 * keeping the other atoms where they are.
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH,
        StructureCheckerErrorType.OVERLAPPING_ATOMS, StructureCheckerErrorType.OVERLAPPING_BONDS})
public class PartialCleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        Set<MolAtom> moved = new HashSet<MolAtom>(result.getAtoms());
        for (MolBond b : result.getBonds()) {
            moved.add(b.getAtom1());
            moved.add(b.getAtom2());
        }
        // The set drops duplicates, so an atom reported both directly and through a bond counts
        // once; e.g. 10 atoms with 3 moved leave 7 fixed slots.
        int[] fixed = new int[mol.getAtomCount() - moved.size()];
        int k = 0;
        // The k bound stops the scan once every fixed slot is filled.
        for (int i = 0; i < mol.getAtomCount() && k < fixed.length; i++) {
            if (!moved.contains(mol.getAtom(i))) {
                fixed[k++] = i;
            }
        }
        return Cleaner.partialClean(mol, 2, fixed, null);
    }
}
