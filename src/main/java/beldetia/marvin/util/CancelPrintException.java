package beldetia.marvin.util;

/**
 * Empty exception to be thrown when printing is actively cancelled by the user.
 */
public class CancelPrintException extends Exception {
    /**
     * A checked exception used only to signal cancellation, so callers can tell it apart from real
     * print failures.
     */
    public CancelPrintException() {}
    public CancelPrintException(String msg) { super(msg); }
}
