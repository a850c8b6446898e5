package beldetia.marvin.alignment;

/**
 * Thrown when an alignment cannot be made (no licence, too few matched atoms).
 */
public class AlignmentException extends Exception {

    /**
     * Also used for cancellation and for too few molecules; the message is shown as is.
     */
    public AlignmentException(String message) {
        super(message);
    }
}
