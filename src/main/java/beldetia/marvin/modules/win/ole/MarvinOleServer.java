package beldetia.marvin.modules.win.ole;

import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;

public class MarvinOleServer 
{
    // HKEY_CLASSES_ROOT
    private static final int OLESERVER_REGROOT = RegistryUtil.CLASSES_ROOT;
    /**
     * Trailing backslash makes the registry's default value of this key hold the CLSID.
     */
    private static final String OLESERVER_CLID = "MarvinOLE.Document\\CLSID\\";
    
    /**
     * Marker caching a failed lookup so the registry is read only once per JVM, even when the key
     * is missing.
     */
    private static final String INVALID_VALUE = "invalid_value";
    private static String MarvinDocClsid = null;

    /**
     * Retrieve the CLSID of 'MarvinOLE.Document', the COM document server.
     * Cache the value cause this information normally unaltered during 
     * the JVM execution.
     * @return valid CLSID or null.
     */
    public static String getMarvinDocClsid()
    {
        RegistryUtil util;
        StringBuilder sbuf;
        String output;
        
        // The cache is static and unsynchronized; two threads may both read the registry, with the
        // same result.
        if (MarvinDocClsid == null)     // Windows registry MUST be tested at least one time
        {
            // it's a simple Windows registry request
            util = Jacob.getInstance().getRegistryUtil();
            util.open(OLESERVER_REGROOT, OLESERVER_CLID, false);
            output = util.getStringValue("");
            util.close();

            // process the output value
            sbuf = new StringBuilder(output);
            // An empty value, as NullRegistryUtil always returns, is cached as invalid and
            // reported as null.
            if (sbuf.length() != 0)
            {
                // Strips the braces, e.g. "{ABC-1}" becomes "ABC-1"; assumes the value is braced.
                sbuf.deleteCharAt(sbuf.length()-1); // "}"
                sbuf.deleteCharAt(0);               // "{"
                MarvinDocClsid = sbuf.toString();
            }
            else
            {
                MarvinDocClsid = INVALID_VALUE;
            }
        }
        
        // return
        if (MarvinDocClsid.equals(INVALID_VALUE))
        {
            return null;
        }
        else
        {
            return MarvinDocClsid;
        }
    }
}
