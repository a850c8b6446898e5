/*
 * Describes the first attribute difference between two S-groups, or returns null when none is
 * found. diff settles identity, null and class mismatches, then compareKind routes the pair either
 * to a superatom or repeating-unit differ's compareAttributes, when this differ and the S-groups
 * are of that kind, or to the base check of shared attributes.
 */
package beldetia.core.util.differ;

import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Compares the attributes every S-group has: type, subscript, superscript, connectivity and the
 * atoms (by their indexes in their own molecules). Subclasses add the attributes of their kind.
 */
public class BasicSgroupDiffer implements SgroupDiffer {

    public String diff(Sgroup sgroup1, Sgroup sgroup2) {
        // The same reference, including two nulls, counts as equal.
        if (sgroup1 == sgroup2) {
            return null;
        }
        if (sgroup1 == null || sgroup2 == null) {
            return DifferUtils.getAttributeDifferenceString("S-group", sgroup1 == null ? "null" : "not null",
                                                            sgroup2 == null ? "null" : "not null");
        }
        // Differing classes end here, so when reached from diff the second S-group can be cast to
        // the first one's type.
        if (sgroup1.getClass() != sgroup2.getClass()) {
            return DifferUtils.getAttributeDifferenceString("S-group class", sgroup1.getClass().getName(),
                                                            sgroup2.getClass().getName());
        }
        return compareKind(sgroup1, sgroup2);
    }

    /** Runs the comparison of this differ's kind when the S-groups are of that kind. */
    String compareKind(Sgroup s1, Sgroup s2) {
        // Both this differ's type and the S-group's kind must match; otherwise only the shared
        // attributes are compared.
        if (this instanceof SuperatomSgroupDiffer && s1 instanceof SuperatomSgroup) {
            return ((SuperatomSgroupDiffer) this).compareAttributes((SuperatomSgroup) s1, (SuperatomSgroup) s2);
        }
        if (this instanceof RepeatingUnitSgroupDiffer && s1 instanceof RepeatingUnitSgroup) {
            return ((RepeatingUnitSgroupDiffer) this).compareAttributes((RepeatingUnitSgroup) s1,
                                                                       (RepeatingUnitSgroup) s2);
        }
        return compareAttributes(s1, s2);
    }

    String compareAttributes(Sgroup s1, Sgroup s2) {
        // Checks run in order and the first difference is returned: type, subscript, superscript,
        // connectivity, then the atom arrays.
        if (s1.getType() != s2.getType()) {
            return DifferUtils.getAttributeDifferenceString("S-group type", s1.getType(), s2.getType());
        }
        if (!DifferUtils.equal(s1.getSubscript(), s2.getSubscript())) {
            return DifferUtils.getAttributeDifferenceString("S-group subscript", s1.getSubscript(), s2.getSubscript());
        }
        if (!DifferUtils.equal(s1.getSuperscript(), s2.getSuperscript())) {
            return DifferUtils.getAttributeDifferenceString("S-group superscript", s1.getSuperscript(),
                                                            s2.getSuperscript());
        }
        if (!DifferUtils.equal(s1.getConnectivity(), s2.getConnectivity())) {
            return DifferUtils.getAttributeDifferenceString("S-group connectivity", s1.getConnectivity(),
                                                            s2.getConnectivity());
        }
        return SgroupAtomBondDiffer.compareAtomArrays(s1.getAtomArray(), s2.getAtomArray(), "S-group atoms");
    }

    public boolean equals(Sgroup sgroup1, Sgroup sgroup2) {
        // Equality is the absence of a difference, so it follows every rule of diff.
        return diff(sgroup1, sgroup2) == null;
    }
}
