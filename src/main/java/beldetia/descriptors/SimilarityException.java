package beldetia.descriptors;

/**
 * Thrown when a similarity cannot be computed.
 */
public class SimilarityException extends Exception {

    /**
     * The message says why the similarity could not be computed.
     */
    public SimilarityException(String message) {
        super(message);
    }
}
