package beldetia.marvin.modules.win;

import beldetia.marvin.modules.NativeLibrary;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.modules.win.emf.WinEMFExporter;
import beldetia.marvin.modules.win.ole.NullOLEDocument;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.modules.win.ole.WinOLEDocument;
import beldetia.marvin.modules.win.registry.NullRegistryUtil;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.modules.win.registry.WinRegistryUtil;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

/**
 * The Jacob COM bridge library (Windows only). On other platforms it is not supported and
 * the null implementations of the OLE document and registry are given.
 */
public class Jacob extends NativeLibrary {
    private static final String LIB_DIR = "lib/win";
    private static Jacob instance;

    private Jacob() {
        super("jacob-1.14.3-%arch%.dll", "jacob-%arch%.jar", DotfileUtil.getDotFile(LIB_DIR));
        // Jacob reads jacob.dll.path when it loads its native library, so the path is set before
        // any COM object is created. It is skipped if loading failed or dllPath is null.
        if (!isInitFailed && dllPath != null) {
            System.setProperty("jacob.dll.path", dllPath);
        }
    }

    /**
     * Synchronized, so concurrent first callers still run the library setup only once.
     */
    public static synchronized Jacob getInstance() {
        if (instance == null) {
            instance = new Jacob();
        }
        return instance;
    }

    @Override
    protected boolean isPreferredOS() {
        return Environment.MSWINDOWS;
    }

    @Override
    protected void initializationFailed() {
        // After this, isSupported is false and every factory below gives the non-Windows variant.
        isInitFailed = true;
    }

    /** Whether the library is loaded on this platform. */
    public boolean isSupported() {
        return !isInitFailed;
    }

    public OLEDocument getOLEDocument() {
        return isSupported() ? new WinOLEDocument() : new NullOLEDocument();
    }

    public RegistryUtil getRegistryUtil() {
        return isSupported() ? new WinRegistryUtil() : new NullRegistryUtil();
    }

    /** The EMF exporter, or null if not supported. */
    public EMFExporter getEMFExporter() {
        // Unlike the OLE and registry getters, there is no null object here, so callers must check
        // for null.
        return isSupported() ? new WinEMFExporter() : null;
    }

    public OLELibInfo getOLELibInfo() {
        // A new instance is made on each call, and each holds its own COM object until it is
        // released.
        return new OLELibInfo(isSupported());
    }
}
