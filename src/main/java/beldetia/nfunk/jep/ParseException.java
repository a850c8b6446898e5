package beldetia.nfunk.jep;

/**
 * Thrown for an expression that cannot be parsed or evaluated.
 */
public class ParseException extends Exception {

    /**
     * Only a message is kept; there is no cause.
     */
    public ParseException(String message) {
        super(message);
    }
}
