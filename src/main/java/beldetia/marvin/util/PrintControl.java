package beldetia.marvin.util;

/**
 * Printer front end for one content object. setContent rejects unsupported types with an unchecked
 * ClassCastException.
 */
public interface PrintControl {
    
    /***
     * Sets printer content.
     * @param content the object of the printed content
     * @throws ClassCastException if the type of the given "content" is not supported
     */
    public void setContent(Object content) throws ClassCastException;
    
    /***
     * Initializes printing settings (from the dialog box).
     * @throws CancelPrintException if 'Cancel' is clicked
     */
    public void initSettings(int type) throws CancelPrintException;
    
    
    /***
     * Prints the object
     */
    public void doPrint();
}
