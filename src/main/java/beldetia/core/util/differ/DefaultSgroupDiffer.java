/*
 * Picks the differ by the kind of the first S-group only and returns its message, null meaning
 * equal; the second S-group is passed on as it is, and a null first S-group goes to the basic
 * differ.
 */
package beldetia.core.util.differ;

import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/** Compares S-groups with the differ of their kind (superatom, repeating unit, basic). */
public class DefaultSgroupDiffer implements SgroupDiffer {
    /**
     * One differ of each kind is made per instance and reused by every call.
     */
    private final BasicSgroupDiffer basic = new BasicSgroupDiffer();
    private final SuperatomSgroupDiffer superatom = new SuperatomSgroupDiffer();
    private final RepeatingUnitSgroupDiffer repeatingUnit = new RepeatingUnitSgroupDiffer();

    public String diff(Sgroup sgroup1, Sgroup sgroup2) {
        if (sgroup1 instanceof SuperatomSgroup) {
            return superatom.diff(sgroup1, sgroup2);
        } else if (sgroup1 instanceof RepeatingUnitSgroup) {
            return repeatingUnit.diff(sgroup1, sgroup2);
        }
        return basic.diff(sgroup1, sgroup2);
    }

    public boolean equals(Sgroup sgroup1, Sgroup sgroup2) {
        return diff(sgroup1, sgroup2) == null;
    }
}
