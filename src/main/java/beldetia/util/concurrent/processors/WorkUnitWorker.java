package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Implements Worker interface for WorkUnit processing. All WorkUnit
 * processing Worker implementations should extend this class.
 *
 * @see WorkUnit
 */
public abstract class WorkUnitWorker<V> extends Worker<V> {

    /**
     * Shared by all workers so that each work() call gets a distinct number in its thread name.
     */
    private static final AtomicInteger workerCount = new AtomicInteger();

    /** Internal reference to the WorkUnit that should be processed */
    protected WorkUnit workUnit;

    /** Internal reference to the InputProducer */
    protected InputProducer inputProducer;

    /** Internal reference to the output queue where processed data is written */
    protected BlockingQueue<WorkUnitData> outputQueue;

    private int processedCount; // just for debugging

    /**
     * Constructs work unit processor with a WorkUnit, a producer of input
     * data and an output queue
     * @param workUnit the WorkUnit that should be processed
     * @param inputProducer producer of WorkUnitTasks to be executed
     * @param outputQueue the output of processed data will be written to
     * this queue
     */
    protected WorkUnitWorker(
            InputProducer inputProducer,
            WorkUnit workUnit,
            BlockingQueue<WorkUnitData> outputQueue) {
        this.workUnit = workUnit;
        this.inputProducer = inputProducer;
        this.outputQueue = outputQueue;
    }


    /**
     * The abstract base-class implementation calls the implementation specific
     * <code>processInput()</code> until cancellation occurs or
     * <code>processInput</code> returns false.
     * @return null, since the <code>processInput()</code> implementation writes
     *         the output to the output queue
     * @throws Exception calling <code>inputProducer.next()</code> or writing
     *         result to the output queue can throw an exception
     */
    protected V work()
            throws Exception {

        // Rename the thread while working; the original name is restored finally
        String origThreadName = Thread.currentThread().getName();
        // The id is taken inside the try so the name is restored even if renaming fails.
        try {
            int id = workerCount.getAndIncrement();
            Thread.currentThread().setName(
                    this.getClass().getName() + "#" + id +
                    "[" + workUnit.getClass().getName() + "]");

            // Kept separate so subclasses can change the loop without losing the thread renaming.
            return work0();
        } finally {
            Thread.currentThread().setName(origThreadName);
        }
    }

    protected V work0()
            throws Exception {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting work...");
        }
        for (;;) {
            // Checked before each input so an interrupt or cancel ends the loop between items
            // instead of during one.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            if (isCancelled()) {
                break;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processed: " + processedCount);
            }
            // A false return ends the worker; per the processInput contract this means no more
            // input or the worker is no longer used.
            if (!processInput()) {
                break;
            }
            processedCount++;
        }
        return null;
    }

    /**
     * Method implemented in an actual worker. The caller
     * {@link #work()} calls this until the method returns false.
     *
     * <code>outputData</code> must be written by the actual
     * implementation of <code>processInput()</code>, this is
     * <b>not done</b> by the base class.
     *
     * <p>This method is repeatedly called by the abstract base
     * class until <code>false</code> is returned.
     *
     * @return true if a result has been produced, false if this
     *         worker is no more used or <code>inputProducer.hasNext()</code>
     *         was <code>false</code>, so no more input are available
     * @throws Exception the error occurred calling <code>inputProducer.next()</code>,
     *         <code>outputData.process()</code> or writing
               result to the output queue.
     */
    protected abstract boolean processInput() throws Exception;

}
