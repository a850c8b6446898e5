package beldetia.core.util.differ;

import beldetia.struc.Sgroup;

/**
 * Interface for classes which can compare two S-groups.
 */
public interface SgroupDiffer {

    /**
     * If the two specified S-groups have differences, this method will return a string representation of those
     * differences, otherwise it returns {@code null}.
     *
     * @param sgroup1 one of the S-groups to be compared
     * @param sgroup2 one of the S-groups to be compared
     * @return {@code null} if the two S-groups are the same, otherwise a string representation of the differences
     */
    String diff(Sgroup sgroup1, Sgroup sgroup2);

    /**
     * Checks if the specified S-groups are equal.
     *
     * @param sgroup1 one of the S-groups to compare
     * @param sgroup2 one of the S-groups to compare
     * @return {@code true} if the two S-groups are the same, otherwise {@code false}
     */
    boolean equals(Sgroup sgroup1, Sgroup sgroup2);
}
