/*
 * Feeds Callables from an InputProducer to a thread pool with a bounded number in flight;
 * subclasses decide how a Callable is submitted and how results are taken back. start submits this
 * object to the WorkUnitManager executor, and its call loop acts as the reader thread: it takes
 * each Callable, acquires a semaphore permit, and submits it wrapped so that the permit is
 * released when it finishes. Unless the reader is interrupted, it finally submits a poison
 * Callable that signals the end of input to removeNext. cleanup cancels the reader, then calls the
 * subclass internalCleanup, and rethrows the reader's error, if any.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ConcurrentIterator processing WorkUnits with the ExecutorService
 * of {@link WorkUnitManager#getInstance()}.
 * <p>Subclasses implement <code>submit(Callable)</code> and {@link #removeNext()}.
 */
public abstract class PooledWorkUnitProcessorBase extends ConcurrentIteratorAdapter implements Callable,
        ConcurrentProcessor {
    private static final Logger logger = LogUtil.getLogger(PooledWorkUnitProcessorBase.class);
    private int customWorkerThreadCount;
    /**
     * Holds the reader Future, set in start and read in cleanup, possibly from another thread.
     */
    private AtomicReference myFuture = new AtomicReference();
    private InputProducer callableProducer;
    private Semaphore semaphore;


    public PooledWorkUnitProcessorBase() {
    }

    /**
     * Always rejects, because this class processes only Callables supplied through
     * setWorkUnitInputProducer.
     */
    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        throw new UnsupportedOperationException();
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        callableProducer = inputProducer;
    }

    public void setWorkerThreadCount(int workerThreadCount) {
        customWorkerThreadCount = workerThreadCount;
    }

    /**
     * Has no cancellation state: cancel does nothing and isCanceled always reports false.
     */
    public void cancel() {
    }

    public boolean isCanceled() {
        return false;
    }

    /**
     * Returns the ExecutorService for the given Callable. The
     * default implementation returns
     * {@link WorkUnitManager#getInstance()}, but it may be
     * overridden.
     * @param callable input: for which the {@link ExecutorService}
     *    should be returned
     */
    protected ExecutorService getExecutorService(Callable callable) {
        return WorkUnitManager.getInstance();
    }

    /** submits a Callable */
    protected abstract void submit(Callable callable) throws InterruptedException;

    public Object call() throws Exception {
        boolean cancelled = false;
        try {

            // Reading stops when the producer is exhausted or the reader thread is interrupted,
            // for example by cancel(true) in cleanup.
            while (callableProducer.hasNext() && !Thread.currentThread().isInterrupted()) {
                Callable callable = (Callable)callableProducer.getNext();

                // This could be done before the loop, however, it should be delayed until the first Callable arrives
                if (semaphore == null) {
                    // A count of 0 asks WorkUnitManager for a degree based on the first Callable;
                    // for example, a custom count of 4 gives 4 permits whatever the Callable.
                    int concurDegree = customWorkerThreadCount == 0 ?
                                       WorkUnitManager.getConcurrDegree(callable) : customWorkerThreadCount;
                    semaphore = new Semaphore(concurDegree);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(
                            callable.getClass().getName()
                                + " will be throttled at concurrency degree "
                                + concurDegree);
                    }

                }

                // Blocks once all permits are held by submitted Callables that have not yet
                // finished, which limits how many can be in flight.
                semaphore.acquire();
                submit(new SemaphoringCallable(callable));
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "ParallelWorkProcessorBase reader thread: interrupt status on leaving: "
                        + Thread.currentThread().isInterrupted());
            }

        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Cancelled -- no action", ex);
            }
            cancelled = true;
            // The finally block skips the poison value, as the consumer has already stopped.
            return null;

        } catch (Exception ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error while processing callable producer: ", ex);
            }
            // After a non-interrupt failure the exception is rethrown, but the finally block still
            // submits the poison so that the consumer is not left waiting.
            throw ex;
        } finally {
            // Signal the end of the input to removeNext()
            if (!cancelled) {
                // The poison is not wrapped in SemaphoringCallable, so it neither takes nor
                // returns a permit.
                submit(createPoisonousCallable());
            }
        }
        return null;
    }


    /**
     * Creates a "poisonous" Callable, that returns
     * <code>POISON</code>, which is
     * a flag for {@link #removeNext()} that there aren't
     * further Callables.
     */
    private Callable createPoisonousCallable() {
        Callable callable = new Callable() {
            public Object call() throws Exception {
                return POISON;
            }
        };
        return callable;
    }

    public void start() {
        ExecutorService es = WorkUnitManager.getInstance();

        // The executor runs call, which makes this object the reader task.
        myFuture.set(es.submit(this));
    }

    public void cleanup()
            throws InterruptedException,
            ExecutionException,
            TimeoutException {
        cleanup(Long.MAX_VALUE);
    }


    public void cleanup(long joinTimeout)
            throws InterruptedException,
            ExecutionException,
            TimeoutException {
        // One Timeout covers both the wait for the reader and internalCleanup.
        Timeout timeout = new Timeout(joinTimeout);
        Throwable error = null;
        try {
            // Cancel the reader task; if it can't be cancelled, wait for it
            Future future = (Future)myFuture.get();
            // cancel returns false when the reader has already finished; get then returns its
            // outcome, or its exception, within the remaining time.
            if (!future.cancel(true)) {
                future.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
        } catch (CancellationException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Task cancelled - no action", ex);
            }

        } catch (Throwable ex) {
            // save the error for later
            error = ex;
        }
        // internalCleanup runs even if the reader failed; its own error is only logged, so the
        // reader error takes precedence.
        try {
            internalCleanup(timeout);
        } catch (Throwable t) {
            // log both, throw only the first one
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", t);
            }
        }
        if (error != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", error);
            }
            if (error instanceof InterruptedException) {
                throw (InterruptedException)error;
            } else if (error instanceof ExecutionException) {
                throw (ExecutionException)error;
            } else if (error instanceof TimeoutException) {
                throw (TimeoutException)error;
            } else {
                // Throwables other than the declared checked types are wrapped in a
                // RuntimeException.
                throw new RuntimeException(error);
            }
        }
    }

    protected abstract void internalCleanup(Timeout timeout)
            throws InterruptedException, ExecutionException, TimeoutException;


    /** decorates Callable with concurrency control */
    private class SemaphoringCallable implements Callable {
        private Callable coreCallable;

        public SemaphoringCallable(Callable coreCallable) {
            this.coreCallable = coreCallable;
        }

        public Object call() throws Exception {
            try {
                return coreCallable.call();
            } finally {
                // The permit is released in finally, so a failing Callable still frees a slot for
                // the reader.
                semaphore.release();
            }
        }
    }

}
