package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Version information of the registered OLE server library, read through COM (Windows only).
 * Holding an instance keeps the library loaded until {@link #release()}.
 */
public class OLELibInfo {
    private static final String PROGID = "MarvinOLE.LibInfo";
    private Dispatch obj;

    public OLELibInfo(boolean supported) {
        if (supported) {
            try {
                // Throwable is caught because creating the COM object can fail with errors as well
                // as exceptions. The instance then reports "0.0".
                obj = new Dispatch(PROGID);
            } catch (Throwable t) {
                obj = null;
            }
        }
    }

    public boolean isUsable() {
        return obj != null;
    }

    /** The version as "major.minor", "0.0" if unknown. */
    public String getVersion() {
        if (obj == null) {
            return "0.0";
        }
        try {
            Variant v = Dispatch.get(obj, "Version");
            // A null or empty Variant also reads as "0.0".
            return v == null || v.isNull() ? "0.0" : v.getString();
        } catch (Throwable t) {
            return "0.0";
        }
    }

    public void release() {
        if (obj != null) {
            obj.safeRelease();
            // Cleared, so a second release does nothing.
            obj = null;
        }
    }
}
