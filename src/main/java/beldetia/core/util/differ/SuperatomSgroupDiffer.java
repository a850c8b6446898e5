/*
 * Compares two superatom S-groups and returns the first difference as text, or null when they
 * match. It checks the expansion state first, then the attributes that BasicSgroupDiffer checks,
 * and then, unless ignoreAttachAtoms switched it off, the attach atoms. The expansion check must
 * come first, because compareAttachAtoms throws when one group is expanded and the other is not.
 */
package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Arrays;

public class SuperatomSgroupDiffer extends BasicSgroupDiffer {

    // ------------------- Fields ------------------------
    private boolean ignoreAttachAtoms = false;

    // ------------------- Compare methods -------------------

    /**
     * Compares the expansion state of the superatom sgroups.
     */
    protected String compareExpansionState(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        if (sgroup1.isExpanded() != sgroup2.isExpanded()) {
            return DifferUtils.getAttributeDifferenceString("superatom S-group expansion state",
                                                            sgroup1.isExpanded(), sgroup2.isExpanded());
        }
        return null;
    }

    /**
     * Compares the attach atoms. Returns null if both sgroup is expanded.
     */
    protected String compareAttachAtoms(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        // Attach atoms are only compared when both groups are collapsed.
        if (sgroup1.isExpanded() && sgroup2.isExpanded()) {
            return null;
        } else if (!sgroup1.isExpanded() && !sgroup2.isExpanded()) {
            MolAtom[] attach1 = sgroup1.getAttachAtoms();
            MolAtom[] attach2 = sgroup2.getAttachAtoms();
            // This check only runs when assertions are enabled.
            assert(attach1 != null && attach2 != null);

            // firstly compare the lengths
            if (attach1.length != attach2.length) {
                return DifferUtils.getAttributeDifferenceString("superatom S-group attach atoms length",
                                                                attach1.length, attach2.length);
            }
            // then their indices within the sgroups
            int[] atomIndexes1 = new int[attach1.length];
            int[] atomIndexes2 = new int[attach2.length];
            for (int i = 0; i < attach1.length; i++) {
                // Attach atoms are compared by their position within their own S-group, not by
                // identity, and in order. For example, [0, 3] against [0, 3] is equal even for
                // different atom objects, while [3, 0] differs.
                atomIndexes1[i] = sgroup1.indexOf(attach1[i]);
                atomIndexes2[i] = sgroup2.indexOf(attach2[i]);
            }
            if (!ArrayTools.equalsArrays(atomIndexes1, atomIndexes2)) {
                return DifferUtils.getAttributeDifferenceString("superatom S-group attach atoms",
                                                            Arrays.toString(atomIndexes1),
                                                            Arrays.toString(atomIndexes2));
            }
            return null;
        }
        // Reached only for mixed states, which compareAttributes rules out by checking expansion
        // state first.
        throw new RuntimeException("Superatom S-groups are in different expansion state which must have been recognized earlier.");
    }


    /**
     * Check if the diff should ignore the attach atoms in case of collapsed superatoms
     */
    public void ignoreAttachAtoms(boolean ignoreState) {
        // Passing true makes compareAttributes skip the attach atom comparison entirely.
        this.ignoreAttachAtoms = ignoreState;
    }


    /*
     * Compares the superatom sgroup attributes.
     */
    String compareAttributes(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        String difference = compareExpansionState(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }

        // Runs the attribute checks from BasicSgroupDiffer after the expansion check and before
        // the attach atoms, and stops at the first difference.
        difference = super.compareAttributes(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }

        if (!ignoreAttachAtoms) {
            difference = compareAttachAtoms(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }

}
