/*
 * Runs WorkUnit-based processing behind the ConcurrentProcessor interface: a worker controller fed
 * by the worker factory runs on the shared WorkUnitManager executor, and its workers take input
 * from the factory's InputProducer and put results into a bounded output queue. start must run
 * before everything else, because it wraps the producer in a synchronized proxy, creates the
 * output queue, hands both to the factory and submits the controller. removeNext takes results off
 * that queue and, once it falls below four fifths of capacity, notifies on the proxy's monitor,
 * which is also notified when the input runs out. cleanup cancels the controller, drains the
 * remaining results and rethrows the first error that is not a cancellation.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basis for variants of the concurrent processing engine based on
 * WorkUnits.
 */
class WorkUnitProcessorBase
        extends WorkUnitDataIterator
        implements ConcurrentProcessor {

    /**
     * Default cleanup timeout in millisecs
     */
    public static final long DEFAULT_CLEANUP_TIMEOUT = 60 * 1000l;

    /** Logger object */
    private static final Logger logger =
        Logger.getLogger(WorkUnitProcessorBase.class.getName());
    /**
     * Gates the notify in removeNext; because it is a constant true, that notify depends only on
     * the queue fill level.
     */
    public static final boolean workerWaitsForRoomInOutputQueue = true;

    private int customWorkerThreadCount;
    private InputProducer origInputProducer;
    /**
     * The same as origInputProducer, except that every method is
     * synchronized.
     */
    protected InputProducer synchedInputProducer;

    protected InOutQueuedWorkerFactory workerFactory;

    /**
     * Zero means "not set": start then replaces it with availableProcessors() * 100, and
     * setMaxOutputQueueSize accepts a value only while it is still zero.
     */
    private int maxOutputQueueSize = 0;

    /** Contains WorkUnitData objects produced by WorkUnits */
    protected LinkedBlockingQueue<WorkUnitData> outputQueue;

    /** Future related with the whole processing operation */
    protected Future<String> workerControllerTask;

    /**
     * Filled only while FINE logging is enabled, one sample for each result taken in removeNext.
     */
    public DebugStat stat = new DebugStat();

    public WorkUnitProcessorBase(
            InOutQueuedWorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
        // Can't wrap here; inputProducers may not be set
    }

    public void setWorkerThreadCount(int workerThreadCount) {
        this.customWorkerThreadCount = workerThreadCount;
    }

    public void start()
            throws ExecutionException {

        // The proxy must be in the factory before the controller is built, so the factory hands
        // out the synchronized producer rather than the original.
        wrapInputProducer();

        if (maxOutputQueueSize == 0) {
            // For example, 8 available processors give a capacity of 800 results.
            maxOutputQueueSize =  Runtime.getRuntime().availableProcessors() * 100;
        }

        outputQueue =
                new LinkedBlockingQueue<WorkUnitData>(maxOutputQueueSize);
        workerFactory.setOutputQueue(outputQueue);


        WorkerController workerController = new InOutQueuedWorkerController(
                customWorkerThreadCount,
                workerFactory,
                new Timeout(DEFAULT_CLEANUP_TIMEOUT));

        ExecutorService es = WorkUnitManager.getInstance();

        // The returned Future is the handle that cancel, isCanceled and cleanup act on, so calling
        // those before start finds it null.
        workerControllerTask = es.submit(workerController);
    }

    /**
     * Wraps the InputProducer so that every call is synchronized and
     * waiting threads are notified when the input runs out.
     */
    private void wrapInputProducer() {
        // The original is kept so that the proxy can delegate to it.
        origInputProducer = workerFactory.getInputProducer();

        // Wrapping only to notify the waiting producer thread
        synchedInputProducer = new InputProducer() {
            // Both methods synchronize on the proxy instance, so calls to the producer are
            // serialized and share the monitor that removeNext notifies.
            public synchronized Object getNext()
                    throws InterruptedException, ExecutionException {
                return origInputProducer.getNext();
            }
            public synchronized boolean hasNext()
                    throws InterruptedException, ExecutionException {
                boolean hasNext = origInputProducer.hasNext();
                if (!hasNext) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("InputProducer proxy: Notifying all");
                    }
                    // When the input is exhausted, every thread waiting on the proxy monitor is
                    // woken, not just one.
                    notifyAll();
                }
                return hasNext;
            }

        };
        workerFactory.setInputProducer(synchedInputProducer);

    }



    protected WorkUnitData removeNext()
            throws InterruptedException,
            ExecutionException {

        // Blocks until a worker has put a result.
        Object next = outputQueue.take();
        // With a capacity of 800, the threshold is 800 * 4 / 5 = 640, so a waiting thread is woken
        // only once at most 639 results are left after the take.
        if (outputQueue.size() < maxOutputQueueSize * 4 / 5
                && workerWaitsForRoomInOutputQueue) {
            synchronized (synchedInputProducer) {
                // The output queue has room again: wake a thread
                // waiting on the input producer.
                synchedInputProducer.notify();
            }
        }


        if (logger.isLoggable(Level.FINE)) {
            stat.stat();
        }

        return (WorkUnitData) next;
    }


    public void cleanup()
            throws InterruptedException,
            ExecutionException,
            TimeoutException {
        // Long.MAX_VALUE means the cleanup has no practical time limit.
        cleanup(Long.MAX_VALUE);
    }

    public void cleanup(long joinTimeout)
            throws InterruptedException,
            ExecutionException,
            TimeoutException {

        new Timeout(joinTimeout);
        // error that occurred while unblocking
        Throwable error = null;

        // Cancels first so that the controller stops, then consumes whatever is still produced so
        // that the bounded output queue does not stay full.
        cancel();

        while (hasNext()) {
            try {
                getNext();
            } catch (Throwable throwable) {
                Throwable handled = handleCleanupError(throwable);
                // Only the first error that survives handleCleanupError is kept; later ones are
                // still logged at FINE by that method.
                if (error == null) {
                    error = handled;
                }
            }
        }

        if (error == null) {
            try {
                // Runs only if draining produced no error; after the cancel above, get normally
                // throws a CancellationException, which handleCleanupError clears to null.
                workerControllerTask.get();
            } catch (Throwable throwable) {
                error = handleCleanupError(throwable);
            }
        }

        if (error != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error", error);
            }
            // Checked types that cleanup declares are rethrown as they are; any other Throwable is
            // wrapped in an ExecutionException.
            if (error instanceof InterruptedException) {
                throw (InterruptedException)error;
            } else if (error instanceof ExecutionException) {
                throw (ExecutionException)error;
            } else if (error instanceof TimeoutException) {
                throw (TimeoutException)error;
            } else {
                throw new ExecutionException(error);
            }
        }

    }


    /**
     * If <code>throwable</code> is InterruptedException then a Thread.interrupt()
     * is done and <code>throwable</code> is cleared;
     * in case of a normal cancellation <code>throwable</code> is also cleared.
     *
     * @param throwable input: occurred throwable object
     * @return if <code>throwable</code> cannot be cleared then it is returned;
     *   otherwise returns null
     */
    private Throwable handleCleanupError(Throwable throwable) {
        Throwable error = null;
        if (throwable instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        } else if (!(throwable instanceof CancellationException)) {
            if (throwable instanceof ExecutionException) {
                // An ExecutionException whose cause is a CancellationException also counts as a
                // normal cancellation and is cleared.
                if (!(throwable.getCause() instanceof CancellationException)) {
                    error = throwable;
                }
            } else {
                error = throwable;
            }
        }
        if ((error != null) && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Error while \"unblocking\" results", error);
        }
        return error;
    }

    public void setMaxOutputQueueSize(int size) {
        // The size can be set only once, and only before start, because start fills in the
        // default.
        if (this.maxOutputQueueSize != 0) {
            throw new IllegalStateException(
                    "maxOutputQueueSize already set to " + this.maxOutputQueueSize);
        }
        this.maxOutputQueueSize = size;
    }

    public void cancel() {
        // Passing true interrupts the controller thread if it is running.
        workerControllerTask.cancel(true);
    }

    public boolean isCanceled() {
        return workerControllerTask.isCancelled();
    }


    /**
     * Tracks the minimum, maximum and integer average of the output queue size over windows of
     * samples.
     */
    private class DebugStat {
        private int sampleSize = 0;
        private int oqSizeMin = Integer.MAX_VALUE;
        private int oqSizeMax = 0;
        private int oqSizeTotal = 0;
        public void stat() {
            sampleSize++;
            int oqSize = outputQueue.size();
            oqSizeMin = Math.min(oqSizeMin, oqSize);
            oqSizeMax = Math.max(oqSizeMax, oqSize);
            oqSizeTotal += oqSize;
            // Every 10000 samples the statistics are logged at FINE and reset; for example, a
            // total of 3000000 gives an average of 300.
            if ((sampleSize % 10000) == 0) {
                logger.fine(
                        "oqSizeMin=" + oqSizeMin +
                        ", oqSizeMax=" + oqSizeMax +
                        ", oqSizeAvg=" + (oqSizeTotal / sampleSize));
                sampleSize = 0;
                oqSizeMin = Integer.MAX_VALUE;
                oqSizeMax = 0;
                sampleSize = 0;
                oqSizeTotal = 0;
            }
        }
    }
}
