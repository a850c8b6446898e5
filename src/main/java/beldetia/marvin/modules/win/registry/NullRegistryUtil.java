/*
 * Implements RegistryUtil without touching the registry. Open, close, writes and deletes do
 * nothing. Reads return the given default, or 0 and "" when there is none. Both isUsable and
 * isHKCRAccessible report false.
 */
package beldetia.marvin.modules.win.registry;

/**
 * This is a partial implementation of {@link RegistryUtil} specifying useless
 * but always available actions.
 */
public class NullRegistryUtil implements RegistryUtil
{
    public void close() {
    
    }

    public void deleteKey(int rootHKey, String valueName) {
    
    }

    public void deleteValue(String valueName) {
    
    }

    public long getLongValue(String valueName, long defaultValue) {
        return defaultValue;
    }

    public long getLongValue(String valueName) {
        return 0;
    }

    public String getStringValue(String valueName, String defaultValue) {
        return defaultValue;
    }

    /**
     * MarvinOleServer.getMarvinDocClsid treats this empty result as meaning there is no CLSID.
     */
    public String getStringValue(String valueName) {
        return "";
    }

    public boolean isHKCRAccessible() {
        return false;
    }

    public boolean isUsable() {
        return false;
    }

    public void open(int rootHKey, String subPath, boolean writePermission) {
    
    }

    public void putLongValue(String valueName, long value) {
    
    }

    public void putStringValue(String valueName, String value) {
    
    }

}
