package beldetia.calculations;

/**
 * Thrown when a calculation cannot be carried out on its input.
 */
public class CalculationException extends Exception {

    /**
     * The message is the only detail carried; no cause is attached.
     */
    public CalculationException(String message) {
        super(message);
    }

}
