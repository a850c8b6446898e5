/*
 * Declares what an OLE document backend offers: a usability flag, clipboard read and write, and
 * setters for the MOL, MRV and EMF payloads.
 */
package beldetia.marvin.modules.win.ole;

/**
 * This interface adapts <code>MarvinOLE.Document</code> COM application methods.
 */
public interface OLEDocument 
{
    public boolean isUsable();
    public String  oleFromClipboard();
    public void    oleToClipboard();
    public void    setMOLData(String MolData);
    public void    setMrvData(String MrvData);
    public void    setEMFPictureStream(byte[] EMFStream);
    public void    setEMFDatas(String EMFDatas);
}
