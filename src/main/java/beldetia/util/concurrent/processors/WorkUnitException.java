/*
 * Checked exception that workers store in a WorkUnitData to wrap any throwable raised while a work
 * unit runs.
 */
package beldetia.util.concurrent.processors;

public class WorkUnitException extends Exception {
    public WorkUnitException() {
    }

    public WorkUnitException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkUnitException(String message) {
        super(message);
    }

    public WorkUnitException(Throwable cause) {
        super(cause);
    }
}
