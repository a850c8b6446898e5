package beldetia.util;

/** 
 * Exception type used when an invalid boolean expression is encountered
 * in <code>BooleanParser</code> .
 * <p>
 * Applications should either catch or declare it; this class is a direct
 * subclass of <code>Exception</code> .
 *
 * @see BooleanParser
 */
public class BadExpressionException extends Exception {
    /**
     * Creates an exception without a detail message; BooleanParser throws it this way.
     */
    public BadExpressionException() {
        super();
    }

    /**
     * Carries a message describing the invalid expression.
     */
    public BadExpressionException(String msg) {
        super(msg);
    }
}
