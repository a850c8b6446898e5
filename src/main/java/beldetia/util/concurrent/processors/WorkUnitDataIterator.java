/*
 * Iterator base that reads WorkUnitData from the source given by removeNext and returns their
 * results until a poisoned entry appears. One entry is buffered in nextResult, with VOID meaning
 * empty, so repeated hasNext calls do not consume extra entries.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.ConcurrentIterator;
import beldetia.util.concurrent.util.LogUtil;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class WorkUnitDataIterator implements ConcurrentIterator {
    private static Logger logger = LogUtil.getLogger(WorkUnitDataIterator.class);
    private WorkUnitData nextResult = WorkUnitData.VOID;

    protected abstract WorkUnitData removeNext() throws InterruptedException, ExecutionException;

    public boolean hasNext() throws InterruptedException, ExecutionException {
        // An interrupted thread sees the iteration as finished; the interrupt flag is left set.
        if (Thread.currentThread().isInterrupted())
            return false;

        // Once the poison entry is buffered it stays there, so every later call returns false
        // without reading again.
        if (nextResult.isPoisoned())
            return false;

        if (nextResult == WorkUnitData.VOID)
            nextResult = removeNext();

        boolean poisoned = nextResult.isPoisoned();
        if (logger.isLoggable(Level.FINE)) {
            if (poisoned) {
                logger.fine("POISONED");
            }
        }
        return !poisoned;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext())
            throw new NoSuchElementException();
        // Clears the buffer before getResult, so an entry whose result throws ExecutionException
        // is still consumed.
        WorkUnitData currentResult = nextResult;
        nextResult = WorkUnitData.VOID;
        return currentResult.getResult();
    }
}
