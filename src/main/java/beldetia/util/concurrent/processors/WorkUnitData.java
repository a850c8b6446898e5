/*
 * Carries one input through a work unit together with its outcome, with the VOID sentinel meaning
 * "not yet set". Input and result can each be set once, and a result and an error exclude each
 * other. getResult throws ExecutionException for an error and IllegalStateException when neither
 * has been set. POISONOUS_INPUT marks the end of input, and UNKNOWN_INPUT fills the input when the
 * producer failed.
 */
package beldetia.util.concurrent.processors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class WorkUnitData {
    public static final WorkUnitData VOID = new WorkUnitData(null);
    /**
     * Compared by reference in isPoisoned.
     */
    public static final Object POISONOUS_INPUT = "POISONOUS_INPUT";
    public static final Object UNKNOWN_INPUT = "UNKNOWN_INPUT";
    protected Object input = VOID;
    protected Object result = VOID;
    protected Throwable error;

    public WorkUnitData() {
    }

    public WorkUnitData(Object input) {
        this.input = input;
    }

    protected Object getInput() throws InterruptedException {
        return input;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isPoisoned() throws InterruptedException {
        return getInput() == POISONOUS_INPUT;
    }

    public boolean isInterrupted() {
        return getError() instanceof CancellationException;
    }

    /**
     * Records cancellation as the error and sets the thread's interrupt flag again, so callers
     * further up still see the interrupt; it throws IllegalStateException if a result is already
     * set.
     */
    public void setInterrupted() {
        setError(new CancellationException());
        Thread.currentThread().interrupt();
    }

    /**
     * An error may be set more than once, with the new one replacing the old, but never after a
     * result or as null.
     */
    public void setError(Throwable error) {
        if (error == null)
            throw new NullPointerException();
        if (result != VOID)
            throw new IllegalStateException("Result already set");
        this.error = error;
    }

    public Object getResult() throws InterruptedException, ExecutionException {
        if (error != null)
            throw new ExecutionException(error);
        if (result == VOID)
            throw new IllegalStateException("Neither result, nor error");
        return result;
    }

    public void setResult(Object result) {
        if (this.result != VOID)
            throw new IllegalStateException("Result already set");
        if (error != null)
            throw new IllegalStateException("Error already set to " + error);
        this.result = result;
    }

    public void setInput(Object input) {
        if (this.input != VOID)
            throw new IllegalStateException("Input already set");
        this.input = input;
    }
}
