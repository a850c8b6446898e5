/*
 * Reads build version details once, at class load, from a properties resource on the classpath,
 * and exposes them through static fields and getInternalVersionId. Any read failure is swallowed,
 * so a missing key falls back to "unknown" and the table version falls back to 0. The main method
 * prints the results.
 */
package beldetia.jchem.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {

    public static String JCHEM_VERSION;

    public static String JCHEM_MAIN_VERSION;

    public static String JCHEM_REVISION_NUMBER;
    
    /**
     * Parsed from TABLE_VERSION; it is 0 when the key is absent or is not a decimal integer.
     */
    public static int JCHEM_TABLE_VERSION;

    private static final String versionFileName =
        "/beldetia/jchem/version/version.properties";
    

    private static final String internalVersionId;

    static {
        String ver = null;
        String mver = null;
        String revision = null;
	String tver = "0";
        String veri = null;

        InputStream is = null;

        // If the resource is absent, getResourceAsStream returns null and p.load throws, which the
        // catch below absorbs, leaving all values null.
        try {
            is = VersionInfo.class.getResourceAsStream(versionFileName);
            Properties p = new Properties();
            p.load(is);
            ver = p.getProperty("VERSION");
            mver = p.getProperty("MAJOR_VERSION");
            revision = p.getProperty("revision");
	    // Overwrites the "0" default with null when the key is missing, so the null check below is
	    // still needed.
	    tver = p.getProperty("TABLE_VERSION");
            veri = p.getProperty("VERSION_INTERNAL");
        } catch (Throwable thw) {
            ;
        } finally {
            if (is != null) {
                try {
                    is.close();   
                } catch (IOException ioex) {
                    ;
                }
            }
        }
        
        if (ver == null) {
            ver = "unknown";
        }
        if (mver == null) {
            mver = "unknown";
        }
        if (veri == null) {
            veri = "unknown";
        }
        if (revision == null) {
            revision = "unknown";
        }
	if (tver == null)
	    {
		tver = "0";
	    }

        JCHEM_VERSION = ver;
	JCHEM_MAIN_VERSION = mver;
        JCHEM_REVISION_NUMBER = revision;
        internalVersionId = veri;
	int tver_int = 0;
	try
	    {
		// For example, "3" gives 3, while "3a" or " 3" throws and yields 0, because parseInt does
		// not trim.
		tver_int = Integer.parseInt(tver);
	    }
	catch (NumberFormatException nfex)
	    {
		tver_int = 0;
	    }
	JCHEM_TABLE_VERSION = tver_int;
    }

    public static String getInternalVersionId() {
        return internalVersionId;    
    }


	public static void main(String[] args) {
		System.out.println("\nJChem version: "+JCHEM_VERSION
					+" (revision: " + JCHEM_REVISION_NUMBER+ " internal id:"
                    			+ getInternalVersionId()+")");
		System.out.println("Table version: " + JCHEM_TABLE_VERSION+"\t(for determining if recalculation is necessary)");
	}
}
