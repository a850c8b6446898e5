package beldetia.struc;

/**
 * Cached search information of a structure: fragments and graph invariants.
 */
public interface Gearch {
    /** Number of fragments for the fragmentation type (0 basic, 1 keeping multicenters, 2 keeping Sgroups). */
    int fragCount(int fragmentationType);

    /** Fragment id of an atom. */
    int fragId(int fragmentationType, int atom);

    /** Graph invariants into gi; returns the number of different values. */
    int getGrinv(int[] gi, int graphInvControl);

    /**
     * Discards the cached graph invariants held for getGrinv.
     */
    void resetGrinv();
}
