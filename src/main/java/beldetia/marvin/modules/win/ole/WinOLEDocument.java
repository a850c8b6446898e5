/*
 * Talks to the MarvinOLE.Document COM server through Jacob. The setters only store payloads in
 * fields. oleToClipboard then creates a fresh dispatch, sends the EMF data (the byte stream if one
 * was set, otherwise the string), then the MOL and MRV data, and finally asks the server to copy
 * everything to the clipboard. oleFromClipboard creates its own dispatch and returns the server's
 * string, or null. Each call releases its COM objects before returning, and any Throwable sets the
 * usable flag to false for good.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * The methods of this class interact with the Marvin Ole Server via Jacob COM.
 */
public class WinOLEDocument implements OLEDocument 
{
    /**
     * progID and Jacob props.
     */
    private static final String  PROGID = "MarvinOLE.Document"; //NOI18N
    
    /**
     * Set to false only when a COM call throws; nothing sets it back, and neither clipboard method
     * checks it before trying.
     */
    private boolean usable = true;      // usability is OK
    private String  emfData = null;     // "oleToClipboard" with EMF data string
    /**
     * When non-null this wins over emfData, and only one of the two is sent to the server.
     */
    private byte[]  emfStream = null;   // "oleToClipboard" with EMF byte stream
    private String  mrvStr = null;      // "oleToClipboard" with .mrv
    private String  molStr = null;      // "oleToClipboard" with .mol
    
    public WinOLEDocument(){
        super();
    }
    
    @Override
    public boolean isUsable() {
        return this.usable;

    }
    
    @Override
    public String oleFromClipboard()
    {
        Variant     v = null;
        Dispatch  obj = null;
        String retval = null;
        try
        {
            // prepare
            obj = new Dispatch(PROGID); 
            
            // reading the retval from Ole Server
            v = Dispatch.call(obj, "oleFromClipboard");
            // An empty or null result gives null, the same value a failed call gives.
            if (v == null || v.isNull())
            {
                return retval;
            }
            
            // return value
            retval = v.getString();
        }
        catch (Throwable ex)
        {
            // Failure keeps retval at null and marks the object unusable; the finally block still
            // releases whatever was created.
            this.usable = false;
        }
        finally
        {
            // release
            if (v != null)
            {
                v.safeRelease();
                v = null;
            }
            if (obj != null)
            {
                obj.safeRelease();
                obj = null;
            }
        }
        
        // return
        return retval;
    }

    @Override
    public void oleToClipboard() 
    {
        Dispatch  obj = null;
        Variant     v = null;
        SafeArray ar  = null;

        try
        {
            // prepare
            obj = new Dispatch(PROGID); 
            
            // some properties
            if (this.emfStream != null)
            {
                // Builds a byte SafeArray exactly the stream's length (a 1024-byte stream gives
                // 1024 elements) and passes that array straight to setEMFPictureStream.
                ar = new SafeArray(Variant.VariantByte, this.emfStream.length);
                ar.fromByteArray(this.emfStream);
                v = new Variant();
                v.putSafeArray(ar);
                Dispatch.call(obj, "setEMFPictureStream", ar);
            }
            else
            {
                // With no stream set, the EMF string is sent instead, even when it is null.
                Dispatch.call(obj, "setEMFDatas", this.emfData);
            }
            Dispatch.call(obj, "setMOLData", this.molStr);
            Dispatch.call(obj, "setMrvData", this.mrvStr);
            
            // calling the main( exec) Ole Server function
            Dispatch.call(obj, "oleToClipboard");
        }
        catch (Throwable ex)
        {
            this.usable = false;
        }
        finally
        {
            // Releases the COM objects, then clears all four payloads whether the call worked or
            // threw, so the setters must be called again before each export.
            if (ar != null) {ar.safeRelease();}
            if ( v != null) { v.safeRelease();}
            if (obj != null)
            {
                obj.safeRelease();
                obj = null;
            }
            // clearing the input datas
            this.mrvStr = null;
            this.molStr = null;
            this.emfData = null;
            this.emfStream = null;
        }
    }
    
    @Override
    public void setEMFDatas(String EMFDatas) {
        this.emfData = EMFDatas;
    }

    @Override
    public void setEMFPictureStream(byte[] EMFStream) {
        this.emfStream = EMFStream;
    }
    
    @Override
    public void setMOLData(String MolData) {
        this.molStr = MolData;
    }

    @Override
    public void setMrvData(String MrvData) {
        this.mrvStr = MrvData;
    }
}
