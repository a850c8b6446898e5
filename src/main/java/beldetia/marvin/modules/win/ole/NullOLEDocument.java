package beldetia.marvin.modules.win.ole;

/**
 * This is a partial implementation of {@link OLEDocument} specifying useless
 * but always available actions.
 */
public class NullOLEDocument implements OLEDocument
{
    /**
     * Always false, so callers can tell this stand-alone object from a working COM document.
     */
    public boolean isUsable() {
        return false;
    }

    /**
     * Nothing is read; null matches what WinOLEDocument returns on failure.
     */
    public String oleFromClipboard() {
        return null;
    }

    public void oleToClipboard() {

    }

    public void setEMFDatas(String datas) {

    }

    public void setEMFPictureStream(byte[] steream) {

    }

    public void setMOLData(String molData) {

    }

    public void setMrvData(String mrvData) {

    }

}
