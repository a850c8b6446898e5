package beldetia.util;

/**
 * This exception is thrown by a <code>CommandParser</code> object when
 * command line arguments in an array are incorrect or meaningless.
 *
 * @see CommandParser
 */
public class ArgumentException extends Exception {
    /**
     * Creates an exception without a detail message; getMessage() returns null.
     */
    public ArgumentException() {
        super();
    }

    /**
     * Carries a message describing which argument was wrong.
     */
    public ArgumentException(String msg) {
        super(msg);
    }
}
