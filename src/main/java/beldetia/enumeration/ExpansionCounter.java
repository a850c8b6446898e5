// Stand-in for the Markush library counter (see MarkushLibrary).
package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.math.BigInteger;

/**
 * Counts the structures of a Markush library (see MarkushLibrary). Needs the "Markush
 * Enumeration Plugin" licence.
 */
public class ExpansionCounter {

    static final String LICENSE = "Markush Enumeration Plugin";

    /** The count does not fit a long. */
    public static class ArithmeticOverflowException extends ExpansionException {
        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    /**
     * Never null, because the setter maps null to "".
     */
    private String licenseEnvironment = "";
    private MarkushLibrary library = null;

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(LICENSE, licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    /** Homology groups are not expanded by this stand-in, so the setting has no effect. */
    public void setEnumerateHomology(boolean b) {
    }

    /**
     * Null indexes select every R atom of the root.
     */
    public void setMolecule(Molecule mol, int[] indexes) {
        library = new MarkushLibrary(mol, indexes);
    }

    /** The count is exact. */
    public boolean isApproximateCount() {
        return false;
    }

    public long countExpansions() throws ExpansionException {
        BigInteger n = countExpansionsLarge();
        // A long holds at most 63 value bits, so a count of 2^63 or more throws instead of
        // wrapping.
        if (n.bitLength() > 63) {
            throw new ArithmeticOverflowException("The number of structures does not fit a long.");
        }
        return n.longValue();
    }

    public BigInteger countExpansionsLarge() throws ExpansionException {
        // The licence is checked before the molecule, so an unlicensed call throws
        // ExpansionException even when no molecule is set.
        if (!isLicensed()) {
            throw new ExpansionException(LicenseHandler.getInstance().getLicenseExceptionMessage(LICENSE));
        }
        if (library == null) {
            throw new IllegalArgumentException("No molecule set.");
        }
        return library.count();
    }

    /** The number of decimal digits of the count. */
    public int countExpansionsMagnitude() throws ExpansionException {
        // For example, a count of 1200 gives 4.
        return countExpansionsLarge().toString().length();
    }
}
