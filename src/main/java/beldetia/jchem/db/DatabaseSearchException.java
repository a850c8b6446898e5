package beldetia.jchem.db;

/**
 * Thrown when a database search stops with an error.
 */
public class DatabaseSearchException extends Exception {

    /**
     * The cause is kept so the underlying error stays in the stack trace.
     */
    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
