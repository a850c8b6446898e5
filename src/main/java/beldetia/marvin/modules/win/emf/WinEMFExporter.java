package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Windows implemention of {@link EMFExporter} interface
 * <br>
 * It interacts with Windows COM application using Jacob.
 * <br>
 */
public class WinEMFExporter implements EMFExporter {

    /**
     * Jacob dispatch constructor name
     */
    private final static String PROGID = 
            "CXNEmfExporter.EmfExporter"; //NOI18N
    
    /**
     * {@link #isUsable()}
     */
    private boolean usable = true;

    /**
     * Jacob creates this dispatch
     */
    private Dispatch obj = null;

    /**
     * Export format
     */
    private String fmt = null;

    /**
     * Mol string without this you can't export
     */
    private String mol = null;

    /**
     * xml string which contains export params (Bounding_box)
     */
    private String param = null;

    /**
     * @see {@link EMFExporter#exportToEMFBinary()}
     */
    public byte[] exportToEMFBinary(){
        // The dispatch is created lazily on first export; if creation fails, usable turns false
        // and every later call returns empty without touching COM.
        this.ensureDispatch();
        Variant v = null;
        if (this.isUsable())
        {
            try
            {
                this.prepareDispatch();
                v = Dispatch.call(this.obj, "exportToEMFBinary");
                // An absent result from the server gives an empty array, never null, so callers
                // can always take the length.
                if (v == null || v.isNull()) {
                    return new byte[0];
                }
                return v.toSafeArray().toByteArray();
            } catch (Throwable e)
            {
                // Any failure disables this exporter for good and drops the inputs, so a later
                // call cannot resend stale data.
                this.usable = false;
                this.param = null;
                this.mol = null;
                this.fmt = null;
            }
            finally
            {
                // The finally block runs after both returns above, so the result variant is
                // released even when its bytes were already copied.
                if (v != null)
                {
                    v.safeRelease();
                    v = null;
                }
            }
            
        }
        // Reached when the exporter is unusable or the call failed; callers get an empty array,
        // not null.
        return new byte[0];
    }

    /**
     * @see {@link EMFExporter#exportToFile(java.lang.String)}
     */
    public void exportToFile(String targetFileName) {
        this.ensureDispatch();
        if (this.isUsable())
        {
            try
            {
                this.prepareDispatch();
                // Unlike exportToEMFBinary, no result comes back, so failure shows only through
                // isUsable turning false.
                Dispatch.call(this.obj, "exportToFile", targetFileName);
            }
            catch (Throwable e)
            {
                this.usable = false;
                this.param = null;
                this.mol = null;
                this.fmt = null;
            }
        }
    }

    /**
     * @see {@link EMFExporter#isUsable()}
     */
    public boolean isUsable() {
        return this.usable;
    }

    /**
     * @see {@link EMFExporter#release()}
     */
    public void release() {
        // Safe to call twice; obj is nulled, so a later export builds a new dispatch if still
        // usable.
        if (this.obj != null) {
            this.obj.safeRelease();
            this.obj = null;
        }
    }

    /**
     * @see {@link EMFExporter#setFormat(java.lang.String)}
     */
    public void setFormat(String format) {
        this.fmt = format;
    }

    /**
     * @see {@link EMFExporter#setMolecule(java.lang.String)}
     */
    public void setMolecule(String molString) {
        this.mol = molString;
    }

    /**
     * @see {@link EMFExporter#setParams(java.lang.String)}
     */
    public void setParams(String params) {
        this.param = params;
    }

    /**
     * Creates Jacob dispatch
     */
    private void ensureDispatch() {
        if (obj == null && this.isUsable()){
            try
            {
                obj = new Dispatch(PROGID); //NOI18N
            } catch (Throwable e)
            {
                this.usable = false;
            }
        }
    }

    /**
     * Prepare for {@link #exportToEMFBinary()},
     * {@link #exportToFile(java.lang.String)} calls.
     */
    private void prepareDispatch(){
        // All three properties are sent on every call, even when null, so the server always sees
        // the latest setter values.
        if (this.isUsable()){
            Dispatch.put(this.obj, "format", this.fmt); //NOI18N
            Dispatch.put(this.obj, "molecule", this.mol); //NOI18N
            Dispatch.put(this.obj, "params", this.param); //NOI18N
        }
    }

}   /* WinEMFExporter */
