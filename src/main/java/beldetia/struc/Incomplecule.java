package beldetia.struc;

/**
 * A structure that only tells its size.
 */
public interface Incomplecule {
    /**
     * Only the sizes are available through this interface, not the atoms or bonds.
     */
    int getAtomCount();

    int getBondCount();
}
