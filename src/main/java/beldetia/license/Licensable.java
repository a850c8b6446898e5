package beldetia.license;

/**
 * The classes which are license aware must implement this interface.
 */
public interface Licensable
{
    /**
     * Returns true if the software component is licensed.
     */

    boolean isLicensed();
    
    /**
     * Set the license environment before using any methods of this class.
     */
    void setLicenseEnvironment(String environment);
}
