/*
 * Checked exception that workers store in a WorkUnitData to wrap a failure thrown while drawing
 * input from the producer.
 */
package beldetia.util.concurrent.processors;

public class InputProducerException extends Exception {
    public InputProducerException() {
    }

    public InputProducerException(String message, Throwable cause) {
        super(message, cause);
    }

    public InputProducerException(String message) {
        super(message);
    }

    public InputProducerException(Throwable cause) {
        super(cause);
    }
}
