/*
 * Reads version and build stamps once, in the static initializer, from two properties resources on
 * the classpath, and exposes them through public static fields, accessors and a command-line main.
 * The version resource is read first and the build-date resource second, each in its own try
 * block, so a failure in one leaves the other's values intact. Any value that cannot be read falls
 * back to "unknown", so the accessors never return null.
 */
package beldetia.marvin.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {

    private static final String build_date;
    private static final String buildTime;

    private static final String internalVersionId;

    /**
     * Set from the VERSION key at class load; it is public and not final, so other code can
     * reassign it later.
     */
    public static String MARVIN_VERSION;
    public static String MARVIN_MAJOR_VERSION;
    public static String MARVIN_REVISION_NUMBER;

    private static final String versionFileName =
        "/beldetia/marvin/version/version.properties";

    private static final String buildDateFileName =
        "/beldetia/marvin/version/build_date.properties";


    static {
        // Values are gathered in locals so each final field is assigned exactly once, after its
        // "unknown" fallback has been applied.
        String ver = null;
        String mver = null;
        String mveri = null; 
        String revision = null;
        InputStream is = null;
        try {
            is = VersionInfo.class.getResourceAsStream(versionFileName);
            Properties p = new Properties();
            p.load(is);
            ver = p.getProperty("VERSION");
            mver = p.getProperty("MAJOR_VERSION");
            mveri = p.getProperty("VERSION_INTERNAL");
            revision = p.getProperty("revision");
        } catch (Throwable thw) {
            ;
        } finally {
            // The stream is null when the resource was not found, so it is closed only when it was
            // actually opened.
            if (is != null) {
                try { is.close(); } catch (IOException ioex) {}
            }
        }
        if (ver == null)
            ver = "unknown";
        if (mver == null)
            mver = "unknown";
        if (mveri == null)
            mveri = "unknown";
        if (revision == null)
            revision = "unknown";

        MARVIN_VERSION = ver;
        MARVIN_MAJOR_VERSION = mver;
        internalVersionId = mveri;
        MARVIN_REVISION_NUMBER = revision;

    
        String bdate = null;
        String btime = null;
        is = null;
        try {
            is = VersionInfo.class.getResourceAsStream(buildDateFileName);
            Properties p = new Properties();
            p.load(is);
            bdate = p.getProperty("BUILD_DATE");
            btime = p.getProperty("BUILD_TIME");
        } catch (Throwable thw) {
            ;
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException ioex) {}
            }
        }
        if (bdate == null)
            bdate = "unknown";
        if (btime == null)
            btime = "unknown";
        
        build_date = bdate;
        buildTime = btime;
    }

    public static String buildDate() {
        return build_date;
    }

    public static String getInternalVersionId() {
        return internalVersionId;
    }
    
    /**
     * Joins date and time with a space, giving "unknown unknown" when the build-date resource is
     * absent.
     */
    public static String buildDateTime() {
        return buildDate() + " " + buildTime;
    }
    
    public static void main(String[] args) {
        // Only the first argument is checked: "-datetime" and "-rev" each print a single value,
        // and any other or no argument prints the full summary line.
        if (args.length >= 1) {
            if (args[0].equals("-datetime")) {
                System.out.println(buildDateTime());
                return;
            } else if (args[0].equals("-rev")) {
                System.out.println(MARVIN_REVISION_NUMBER);
                return;
            }
        }

        System.out.println("\nMarvin version: " + MARVIN_VERSION +
            " (build: " + buildDate() + ", revision: " +
            MARVIN_REVISION_NUMBER + ", internal id: "+ getInternalVersionId() + ")");
    }

    // minimum supported Java version is 1.5
    public static final boolean IS_SUPPORTED_JAVA = 
        System.getProperty("java.version").compareTo("1.5") >= 0 && (
            System.getProperty("java.vendor").equals(
                "Sun Microsystems Inc.") ||
            (System.getProperty("os.name").equals(
                "Mac OS X") && System.getProperty("java.vendor").equals(
                "Apple Computer, Inc.")));
}
