package beldetia.util;

/**
 * representing an answered query for ring membership in the molecule, with the possible values of IN_RING/NOT_RING/AMBIGUOUS
 * An answer to a query being AMBIGUOUS means that for an atom/bond, different parent walks lead to different ring memberships.
 */
public enum RingMembership {
    
    IN_RING,
    NOT_RING,
    /**
     * Set while walks are still being gathered, and when both ring and nonring walks remain after
     * merging.
     */
    AMBIGUOUS;
    
}
