package beldetia.util;

/** Base of helpers that store the error of their "no exception" methods instead of throwing it. */
public class ErrorHandler {
    /** The error of the last failed call, null if none. */
    protected Throwable exception;

    /**
     * Subclasses set the field and this only reads it; a later success does not clear it.
     */
    public Throwable getException() {
        return exception;
    }
}
