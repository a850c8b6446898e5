package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be carried out.
 */
public class SearchException extends Exception {

    /**
     * StandardizedMolSearch wraps this as the cause of beldetia.util.search.SearchException.
     */
    public SearchException(String message) {
        super(message);
    }
}
