package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Implementation of the {@link beldetia.util.MolFilter} interface that filters molecules based on
 * multiple criteria.
 *
 *
 */
public class MultipleMolFilter implements MolFilter {

    private MolFilter[] filters = null;

    public MultipleMolFilter(MolFilter[] filters) {
        // The array is not copied. A null array makes accept throw, and an empty array accepts
        // every molecule.
        this.filters = filters;
    } // MultipleMolFilter


    /**
     * Returns true if all associated {@link beldetia.util.MolFilter} instances accept the molecule.
     *
     * @param mol
     *            molecule to be tested.
     * @return true if all associated {@link beldetia.util.MolFilter} instances accept the molecule.
     */
    public boolean accept(Molecule mol) {
        // Stops at the first rejecting filter, so later filters are not called for that molecule.
        for (     MolFilter filter: filters) {
            if (!filter.accept(mol)) {
                return false;
            }
        } // for each filter

        return true;
    } // accept

} // MultipleMolFilter
