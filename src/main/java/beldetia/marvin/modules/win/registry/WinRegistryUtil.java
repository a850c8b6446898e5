/*
 * Reads and writes the Windows registry through a COM helper object. The object is built on top of
 * the NativeLibrary loader of the registry DLL. If creating the dispatch fails, the DLL is
 * registered silently with regsvr32 and creation is tried once more. Callers open a key, then get,
 * put or delete values on it, then close it. A usable flag starts true; it is cleared by the base
 * class's failure hook, by constructor failures or by a failing Close. Other errors are swallowed.
 * isHKCRAccessible chains these calls into a write, read and delete round trip.
 */
package beldetia.marvin.modules.win.registry;

import beldetia.marvin.modules.NativeLibrary;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;

public class WinRegistryUtil extends NativeLibrary implements RegistryUtil
{
    //--------------------------------------- Static fields
    /**
     * cache directory of the registry dll/jar files
     */
    private static final File DLLDIR = DotfileUtil.getDotFile("lib/registry"); //NOI18N

    /**
     * dll, jar names
     */
    private static final String LIBNAME = "registry_lib_%arch%.dll"; //NOI18N
    private static final String JARNAME = "registry/cxnregistry-%arch%.jar"; //NOI18N

    //--------------------------------------- Fields
    private boolean usable = true;
    
    private Dispatch winObject;

    //--------------------------------------- Constructor(s)
    public WinRegistryUtil()
    {
        // Passes the DLL name, the jar name and the cache directory to NativeLibrary; the dllPath
        // used for registration below comes from that base class.
        super(LIBNAME, JARNAME, DLLDIR);
        // Leaves winObject null; every method except deleteValue and deleteKey checks usable
        // first.
        if (!this.isUsable())
        {
            return;
        }

        // create Win object
        try
        {
            // The first attempt assumes the COM class is already registered.
            this.winObject = new Dispatch("CXNRegistryLib.RegistryHelper"); //NOI18N
        }
        catch (Throwable e)
        {
            // register the dll
            ProcessBuilder builder =
                    new ProcessBuilder("regsvr32", "/s", this.dllPath); //NOI18N
            try
            {
                // waitFor blocks until regsvr32 exits, so the retry below runs only after
                // registration has finished.
                Process p = builder.start();
                p.waitFor();

                // recreate winObject
                this.winObject = new Dispatch("CXNRegistryLib.RegistryHelper"); //NOI18N
            }
            catch (IOException e1)
            {
                this.usable = false;
            }
            catch (InterruptedException e1)
            {
                this.usable = false;
            }
            catch (Throwable e2)
            {
                // Any failure while registering or retrying leaves usable false and winObject
                // null.
                this.usable = false;
            }
        }
    }    // WinRegistryUtil()

    //--------------------------------------- Main method(s)
    @Override
    protected boolean isPreferredOS()
    {
        // The base class uses this to decide whether the library fits the running platform.
        return Environment.MSWINDOWS;
    }

    @Override
    protected void initializationFailed()
    {
        // Base class hook for failed native initialization; it disables every checked operation.
        this.usable = false;
    }    // initializationFailed()

    //--------------------------------------- Public method(s)

    public boolean isUsable()
    {
        return this.usable;
    }

    public void close()
    {
        if (!this.isUsable())
        {
            return;
        }
        
        try
        {
            // A failing Close, unlike get or put, makes the object unusable for all later calls.
            Dispatch.call(this.winObject, "Close"); //NOI18N
        }
        catch (Throwable e)
        {
            this.usable = false;
        }
    }

    public long getLongValue(String valueName, long defaultValue)
    {
        if (!this.isUsable())
        {
            // When unusable this returns 0, not defaultValue.
            return 0;
        }
        Variant v = null;
        long retval = defaultValue;
        // Exceptions are swallowed, so a failed call returns defaultValue and leaves usable
        // unchanged.
        try
        {
            // The default is also sent to the COM side. VariantLongInt and VariantInt results are
            // widened to long, so VariantInt 7 gives 7L; any other variant type keeps
            // defaultValue.
            v = Dispatch.call(this.winObject, "GetLongValue", valueName, defaultValue); //NOI18N
            if (v == null || v.isNull())
            {
                return retval;
            }
            if (v.getvt() == Variant.VariantLongInt)
            {
                retval = v.getLong();
            }
            else if (v.getvt() == Variant.VariantInt)
            {
                retval = v.getInt();
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            if (v != null)
            {
                v.safeRelease();
                v = null;
            }
        }
        return retval;
    }

    public long getLongValue(String valueName)
    {
        return getLongValue(valueName, 0);
    }

    public String getStringValue(String valueName, String defaultValue)
    {
        if (!this.isUsable())
        {
            // When unusable this returns "" rather than defaultValue.
            return "";
        }

        Variant v = null;
        String retval = defaultValue;
        
        try
        {
            v = Dispatch.call(this.winObject, "GetStringValue", valueName, defaultValue); //NOI18N
            if (v == null || v.isNull())
            {
                return retval;
            }
            // Any non-null variant is read as a string; a thrown error keeps defaultValue.
            retval = v.getString();
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            if (v != null)
            {
                v.safeRelease();
                v = null;
            }
        }
        return retval;
    }    // getStringValue(String, String)

    public String getStringValue(String valueName)
    {
        return this.getStringValue(valueName, "");  //NOI18N
    }

    public void open(int rootHKey, String subPath, boolean isWriteable)
    {
        if (!this.isUsable())
        {
            return;
        }
        
        try
        {
            // Sets the key that later get, put and deleteValue calls act on; errors are ignored
            // and usable stays true, so callers can't tell whether the key opened.
            Dispatch.call(this.winObject, "open", rootHKey, subPath, isWriteable); //NOI18N
        }
        catch (Throwable ex)
        {
        }
    }    // open(int, String, boolean)

    /**
     * @param valueName String
     * @param value long
     */
    public void putLongValue(String valueName, long value)
    {
        if (!this.isUsable())
        {
            return;
        }
        try
        {
            // Failures are ignored; no result or status comes back to the caller.
            Dispatch.call(this.winObject, "PutLongValue", valueName, value); //NOI18N
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * @param valueName String
     * @param value String
     */
    public void putStringValue(String valueName, String value)
    {
        if (!this.isUsable())
        {
            return;
        }
        try
        {
            Dispatch.call(this.winObject, "PutStringValue", valueName, value); //NOI18N
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * This is a simple Windows registry read/write test
     * for HKEY_CLASSES_ROOT branch.
     *
     * Path in test:
     * CLSID\{726054A0-3C26-45D1-AB4C-E6E70F1E81DE}
     *
     * @return boolean
     */
    public boolean isHKCRAccessible()
    {
        if (!this.isUsable())
        {
            return false;
        }
        
        // The test key is built from the constant CLSID, so it doesn't clash with real entries.
        String key = "CLSID\\" + UNIQ_ACCES_TESTER_CLSID;   //NOI18N
        // The key is deleted first, so a leftover test value from an earlier run can't give a
        // false true.
        boolean retval = false;

        // first clear
        this.deleteKey(CLASSES_ROOT, key);

        // write test
        this.open(CLASSES_ROOT, key, true);
        this.putLongValue("test", 1);   //NOI18N
        this.close();

        // read test
        this.open(CLASSES_ROOT, key, false);
        // Only an exact 1 counts. If the write was refused, getLongValue falls back to 0 and the
        // result is false.
        if (this.getLongValue("test") == 1) //NOI18N
        {
            retval = true;
        }
        this.close();

        // clear the garbage
        this.deleteKey(CLASSES_ROOT, key);

        // The key is removed again before returning, so the test leaves no entry behind.
        return retval;
    }    // isHKCRAccessible()

    /**
     * Erase the value
     * @param valueName String
     */
    public void deleteValue(String valueName)
    {
        try
        {
            // No usability check precedes this call; any exception is discarded.
            Dispatch.call(this.winObject, "deleteValue", valueName); //NOI18N
        }
        catch (Throwable ex)
        {
        }
    }    // deleteValue(String)

    /**
     * Remove the entire key
     * @param rootHKey int Windows handled HKEY (0x....)
     * @param subPath String concerned key
     */
    public void deleteKey(int rootHKey, String subPath)
    {
        try
        {
            // Works on its own root and path, not on the key from open. Errors are discarded,
            // which lets isHKCRAccessible delete a key that may not exist yet.
            Dispatch.call(this.winObject, "deleteKey", rootHKey, subPath); //NOI18N
        }
        catch (Throwable ex)
        {
        }
    }

}    /* WinRegistryUtil */
