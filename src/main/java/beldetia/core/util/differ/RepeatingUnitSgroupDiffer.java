package beldetia.core.util.differ;

import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Compares repeating-unit S-groups, adding flipped state, head crossing bonds and tail crossing
 * bonds to the basic S-group checks; each of the three can be switched off separately and all are
 * checked by default.
 */
public class RepeatingUnitSgroupDiffer extends BasicSgroupDiffer {
    private boolean ignoreFlipped = false;
    private boolean ignoreHeadCrossingBonds = false;
    private boolean ignoreTailCrossingBonds = false;

    protected String compareFlipped(RepeatingUnitSgroup sgroup1, RepeatingUnitSgroup sgroup2) {
        if (sgroup1.isFlipped() != sgroup2.isFlipped()) {
            return DifferUtils.getAttributeDifferenceString("data S-group flipped", sgroup1.isFlipped(), sgroup2.isFlipped());
        }
        return null;
    }

    /**
     * {@code RepeatingUnitSgroupDiffer} ignores the flipped state of sgroups if this parameter is {@code true}
     *
     * @param ignoreState {@code true} otherwise {@code false}
     */
    public void ignoreFlipped(boolean ignoreState) {
        ignoreFlipped = ignoreState;
    }

    /**
     * Bonds are matched by their index in their own parent graph, not by identity, so the two
     * S-groups may belong to different molecule objects.
     */
    protected String compareHeadCrossingBonds(RepeatingUnitSgroup sgroup1, RepeatingUnitSgroup sgroup2) {
        return SgroupAtomBondDiffer.compareBondArrays(sgroup1.getHeadCrossingBonds(),
                                                      sgroup2.getHeadCrossingBonds(), "repeating unit S-group head crossing bonds");
    }

    /**
     * {@code RepeatingUnitSgroupDiffer} ignores the head crossing bonds of sgroups if this parameter is {@code true}
     *
     * @param ignoreState {@code true} otherwise {@code false}
     */
    public void ignoreHeadCrossingBonds(boolean ignoreState) {
        ignoreHeadCrossingBonds = ignoreState;
    }

    protected String compareTailCrossingBonds(RepeatingUnitSgroup sgroup1, RepeatingUnitSgroup sgroup2) {
        return SgroupAtomBondDiffer.compareBondArrays(sgroup1.getTailCrossingBonds(),
                                                      sgroup2.getTailCrossingBonds(), "repeating unit S-group tail crossing bonds");
    }

    /**
     * {@code RepeatingUnitSgroupDiffer} ignores the tail crossing bonds of sgroups if this parameter is {@code true}
     *
     * @param ignoreState {@code true} otherwise {@code false}
     */
    public void ignoreTailCrossingBonds(boolean ignoreState) {
        ignoreTailCrossingBonds = ignoreState;
    }

    /**
     * Returns the first difference found, checked in order: basic attributes, flipped, head bonds,
     * tail bonds; null means no difference was found among the checks that are enabled.
     */
    String compareAttributes(RepeatingUnitSgroup sgroup1, RepeatingUnitSgroup sgroup2) {
        String difference = super.compareAttributes(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }

        if (!ignoreFlipped) {
            difference = compareFlipped(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreHeadCrossingBonds) {
            difference = compareHeadCrossingBonds(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreTailCrossingBonds) {
            difference = compareTailCrossingBonds(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }
}
