/*
 * Static helpers that compare atoms, atom arrays and bond arrays of two S-groups by their
 * positions in their own parent molecule graphs rather than by object identity. Each returns a
 * difference string built by DifferUtils, or null when the two sides match. Array comparison first
 * settles the null and length cases, then converts each array into an index array with a fill
 * helper, and finally compares the two index arrays. The fill helper stops at the first null
 * element, parentless element or element missing from its parent. The atom and bond paths run in
 * parallel and differ only in element type.
 */
package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Arrays;

class SgroupAtomBondDiffer {

    /**
     * Both atoms must be non-null and have a parent; otherwise an illegal-argument difference is
     * reported. Two atoms at the same index, for example 4 and 4, match even when their parent
     * graphs are different objects.
     */
    protected static String compareAtoms(MolAtom atom1, MolAtom atom2, String atomName) {
        if (atom1 != null && atom2 != null) {
            if (atom1.getParent() != null && atom2.getParent() != null) {
                int i1 = atom1.getParent().indexOf(atom1);
                int i2 = atom2.getParent().indexOf(atom2);

                // An index of -1 means the atom is not found in its parent; it is reported with
                // the same text as a plain index mismatch.
                if (i1 == -1 || i2 == -1) {
                    return DifferUtils.getAttributeDifferenceString(atomName + " index in molecule graph (illegal argument)", i1, i2);
                } else if (i1 != i2) {
                    return DifferUtils.getAttributeDifferenceString(atomName + " index in molecule graph (illegal argument)", i1, i2);
                }
            } else {
                return DifferUtils.getAttributeDifferenceString(atomName + " parent molecule graph (illegal argument)", atom1.getParent(), atom2.getParent());
            }
        } else {
            return DifferUtils.getAttributeDifferenceString(atomName + " (illegal argument)", atom1, atom2);
        }
        return null;
    }

    /**
     * The caller must size atomIndexes to at least atoms.length. Elements are checked one by one,
     * so on failure the entries already written stay in place. The second value "unchecked" marks
     * that the other array has not been examined.
     */
    private static String fillAtomIndexes(int[] atomIndexes, MolAtom[] atoms, String atomArrayName) {
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            if (atom == null) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "] (illegal argument)",
                        "null", "unchecked");
            }
            if (atom.getParent() == null) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "]  parent molecule graph (illegal argument)",
                        "null", "unchecked");
            }
            if (atom.getParent().indexOf(atom) == -1) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "]  index in parent molecule graph (illegal argument)",
                        "-1", "unchecked");
            }
            atomIndexes[i] = atom.getParent().indexOf(atom);
        }
        return null;
    }

    protected static String compareAtomArrays(MolAtom[] atoms1, MolAtom[] atoms2, String atomArrayName) {
        if (atoms1 == null && atoms2 == null) {
            return null;
        } else if (atoms1 == null) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName, "null", "not null");
        } else if (atoms2 == null) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName, "not null", "null");
        } else if (atoms1.length != atoms2.length) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName + " length", atoms1.length, atoms2.length);
        }

        int[] atomIndexes1 = new int[atoms1.length];
        String difference = fillAtomIndexes(atomIndexes1, atoms1, atomArrayName);
        if (difference != null) {
            return difference;
        }

        // The second array is converted only after the first one is valid, so a fault in atoms1
        // hides any fault in atoms2.
        int[] atomIndexes2 = new int[atoms2.length];
        difference = fillAtomIndexes(atomIndexes2, atoms2, atomArrayName);
        if (difference != null) {
            return difference;
        }

        if (!ArrayTools.equalsArrays(atomIndexes1, atomIndexes2)) {
            // Both index lists are reported through Arrays.toString. For example, atoms at indices
            // 2 and 7 against atoms at 2 and 8 give "[2, 7]" and "[2, 8]".
            return DifferUtils.getAttributeDifferenceString(atomArrayName, Arrays.toString(atomIndexes1), Arrays.toString(atomIndexes2));
        }
        return null;
    }

    /**
     * Same contract as fillAtomIndexes, applied to bonds.
     */
    private static String fillBondIndexes(int[] bondIndexes, MolBond[] bonds, String bondArrayName) {
        for (int i = 0; i < bonds.length; i++) {
            MolBond bond = bonds[i];
            if (bond == null) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "] (illegal argument)",
                        "null", "unchecked");
            }
            if (bond.getParent() == null) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "]  parent molecule graph (illegal argument)",
                        "null", "unchecked");
            }
            if (bond.getParent().indexOf(bond) == -1) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "]  index in parent molecule graph (illegal argument)",
                        "-1", "unchecked");
            }
            bondIndexes[i] = bond.getParent().indexOf(bond);
        }
        return null;
    }

    /**
     * RepeatingUnitSgroupDiffer uses this for head and tail crossing bonds. Null on both sides
     * matches. Null on one side, a length mismatch or an invalid bond returns at once, before any
     * indexes are compared.
     */
    protected static String compareBondArrays(MolBond[] bonds1, MolBond[] bonds2, String bondArrayName) {
        if (bonds1 == null && bonds2 == null) {
            return null;
        } else if (bonds1 == null) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName, "null", "not null");
        } else if (bonds2 == null) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName, "not null", "null");
        } else if (bonds1.length != bonds2.length) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName + " length", bonds1.length, bonds2.length);
        }

        int[] bondIndexes1 = new int[bonds1.length];
        String difference = fillBondIndexes(bondIndexes1, bonds1, bondArrayName);
        if (difference != null) {
            return difference;
        }

        int[] bondIndexes2 = new int[bonds2.length];
        difference = fillBondIndexes(bondIndexes2, bonds2, bondArrayName);
        if (difference != null) {
            return difference;
        }

        if (!ArrayTools.equalsArrays(bondIndexes1, bondIndexes2)) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName,
                    Arrays.toString(bondIndexes1), Arrays.toString(bondIndexes2));
        }

        return null;
    }

}
