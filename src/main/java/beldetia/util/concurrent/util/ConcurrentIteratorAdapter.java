package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * ConcurrentIteratorAdapter should be used only for adapting existing
 * implementation to ConcurrentIterator interface.
 *
 * <p>Note: According to the PUBLIC contract of the ConcurrentIterator
 * implementations close() has to be called when the iteration is finished
 * i.e. when hasNext() returns false.
 * </p>
 */
public abstract class ConcurrentIteratorAdapter implements ConcurrentIterator {

    private static final Object VOID = new Object();
    protected static final Object POISON = new Object();

    private Object nextResult = VOID;

    /**
     * Obtains next value, if any, or POISON if no more values expected.
     * Called by {@link #hasNext()}.
     * If the returned value is POISON, then subsequent call will never happen.
     */
    protected abstract Object removeNext()
            throws InterruptedException, ExecutionException;

    public boolean hasNext() throws InterruptedException, ExecutionException {
        if (nextResult==POISON) {
            return false;
        } else {
            if (nextResult == VOID) {
                // An interrupted thread ends the iteration quietly instead of blocking in
                // removeNext. The interrupt flag is left set.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                nextResult = removeNext();
            }
            // Once POISON is cached it is kept, so later hasNext calls return false without
            // calling removeNext again.
            return !(nextResult == POISON);
        }
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        } else {
            Object currentResult = nextResult;
            // Resetting to VOID makes the next hasNext fetch a fresh value.
            nextResult = VOID;
            return currentResult;
        }
    }

    /**
     * PUBLIC contract: close() has to be called when the iteration is
     * considered finished, i.e. when hasNext() returned false.
     */
    protected void close() {
        // Drops a value that was fetched but never read. A cached POISON is kept, so a
        // later hasNext still returns false without calling removeNext again.
        if (nextResult != POISON) {
            nextResult = VOID;
        }
    }

}
