/*
 * Checked exception for a failed search, carrying a message, a cause or both; the cause-only form
 * takes its message from the cause.
 */
package beldetia.util.search;

/** A search failed. */
public class SearchException extends Exception {
    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
