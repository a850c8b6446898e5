/*
 * ConcurrentProcessor that does all its work on the calling thread: each getNext pulls one input
 * from the producer, runs the single work unit on it and returns the result. Without worker
 * threads or queues, start, both cleanup methods and setMaxOutputQueueSize do nothing, and
 * setWorkerThreadCount throws UnsupportedOperationException.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

class SingleThreadedProcessor implements ConcurrentProcessor {
    private InputProducer inputProducer;
    private WorkUnit workUnit;
    /**
     * Written by cancel and read by isCanceled; volatile so a cancel from another thread is seen.
     */
    private volatile boolean canceled;

    /**
     * The work unit is created once and reused for every input; a factory exception is rethrown
     * unchecked.
     */
    public SingleThreadedProcessor(InputProducer workUnitInputProducer, WorkUnitFactory workUnitFactory) {
        this.inputProducer = workUnitInputProducer;
        try {
            this.workUnit = workUnitFactory.createWorkUnit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void cancelAndCleanup(long timeout) throws InterruptedException, ExecutionException, TimeoutException {

    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void start() throws ExecutionException {
        // ignore
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext())
            throw new NoSuchElementException();
        
        // Input is drawn only after hasNext returned true, so results follow producer order; any
        // Exception from the work unit, including InterruptedException, comes back wrapped in
        // ExecutionException.
        workUnit.setInput(inputProducer.getNext());
        try {
            return workUnit.call();
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }

    public void cleanup(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {

    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
    }

    public void setWorkerThreadCount(int workerThreadCount) {
        throw new UnsupportedOperationException();
    }

    public void setMaxOutputQueueSize(int size) {
        // ignore
    }
}
