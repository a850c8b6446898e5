package beldetia.marvin.modules.win.registry;

/**
 * This interface provides functions for querying and modifying the
 * Windows registry.
 */
public interface RegistryUtil
{
    /**
     * Predefined Windows registry root key handles.
     */
    final static int CLASSES_ROOT   = 0x80000000;
    /**
     * Values match the Windows HKEY_* handles; 0x80000004 is left out.
     */
    final static int CURRENT_USER   = 0x80000001;
    final static int LOCAL_MACHINE  = 0x80000002;
    final static int USERS          = 0x80000003;
    final static int CURRENT_CONFIG = 0x80000005;

    /**
     * COM/OLE uniqueness is resolved with handmade CLSID.
     */
    final static String UNIQ_ACCES_TESTER_CLSID = "{726054A0-3C26-45D1-AB4C-E6E70F1E81DE}";

    /**
     * @return <code>true</code> if this object is usable for communication.
     */
    public boolean isUsable();

    /**
     * @param parentHKey    0x...
     * @param subpath       some String
     * @param isWriteable   true|false
     */
    public void open(int parentHKey, String subpath, boolean isWriteable);

    /**
     * Close the opened key.
     */
    public void close();

    /**
     * This is a simple Windows registry read/write test
     * for HKEY_CLASSES_ROOT branch.
     * @return <code>true</code> if read/write work properly on HKEY_CLASSES_ROOT.
     */
    public boolean isHKCRAccessible();

    /**
     * The one-argument forms are shorthand for a default of "" or 0.
     */
    public String getStringValue(String valueName, String defaultValue);
    public String getStringValue(String valueName);

    public void putStringValue(String valueName, String value);

    public long getLongValue(String valueName, long defaultValue);
    public long getLongValue(String valueName);

    public void putLongValue(String valueName, long value);

    /**
     * Erase the value
     * @param valueName String
     */
    public void deleteValue(String valueName);

    /**
     * Remove the entire key
     * @param parentHKey int Windows handled HKEY (0x....)
     * @param subKey String concerned key 
     */
    public void deleteKey(int parentHKey, String subKey);

}    /* RegistryUtil */
