/*
 * Re-exports the version strings, the supported-Java flag and the build date of
 * beldetia.marvin.version.VersionInfo under this package, and prints the version and build date
 * when run.
 */
package beldetia.marvin;

/**
 * Exposes the version values of beldetia.marvin.version.VersionInfo under this package.
 */
public class VersionInfo {

    /**
     * The string fields are copied once when this class initializes, so reassigning them here does
     * not change the source class.
     */
    public static String MARVIN_VERSION = beldetia.marvin.version.VersionInfo.MARVIN_VERSION;
    
    public static String MARVIN_MAJOR_VERSION = beldetia.marvin.version.VersionInfo.MARVIN_MAJOR_VERSION;

    public static final boolean IS_SUPPORTED_JAVA = beldetia.marvin.version.VersionInfo.IS_SUPPORTED_JAVA;

    public static String buildDate() {
        return beldetia.marvin.version.VersionInfo.buildDate();
    }

    public static void main(final String[] args) {
        System.out.println("\nMarvin version: " + MARVIN_VERSION + " (build: " + buildDate() + ")");
    }
}
