package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated.
 */
public class MDGeneratorException extends Exception {

    /**
     * The message says why the descriptor could not be generated.
     */
    public MDGeneratorException(String message) {
        super(message);
    }
}
