package beldetia.enumeration;

/**
 * Thrown when a Markush structure cannot be expanded or counted (or there is no licence).
 */
public class ExpansionException extends Exception {

    /**
     * The message says why expansion or counting failed.
     */
    public ExpansionException(String message) {
        super(message);
    }
}
