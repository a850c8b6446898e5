package beldetia.marvin.util;

/**
 * The general error display.
 */

public interface ErrorDisplay {
    
    /**
     * Display an error message.
     * @param msg the message to display.
     * @param thr the cause of the error.
     */
    void error(String msg, Throwable thr);
    
    /**
     * Display an error message. The message is automatically generated from the error.
     * @param thw the cause of the error.
     */
    void error(Throwable thw);
    
    /**
     * Display a warning message.
     * @param title the title of the warning message.
     * @param msg the warning message.
     */
    void warning(String title, String msg);
    
    /**
     * Display an error caused by a security restriction.
     * @param sex the security exception.
     * @param title the title of the message.
     */
    void firewallError(SecurityException sex, String title);
}
