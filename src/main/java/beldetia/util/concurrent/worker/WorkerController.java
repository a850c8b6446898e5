package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralizes the process of starting a number of {@link Worker} instances, and joining them.
 * The derived classes only provide worker creation data, while all thread-related functionality is incapsulated in this class.
 * 
 * The results of the workers are reduced into a grand result by {@link #processWorkerResult(Object, Object)}.
 *
 * @param <R> the result type
 * @param <G> the grand result type (an aggregation&flatmapping of results). 
 * It is suggested to use immutable objects for better thread traceability.
 */
public abstract class WorkerController<G, R> implements Callable<G> {

    private static final Logger logger = Logger.getLogger(WorkerController.class.getName());
    
    protected int workerCount;
    /**
     * Every worker shares this one queue; each finished worker's future is taken from it once in
     * joinWorkers.
     */
    private BlockingQueue<Future<R>> completionQueue = new LinkedBlockingQueue<Future<R>>();
    private boolean canceled;
    private Throwable error;
    /**
     * Holds every created worker so cancel() can reach them all; Vector gives per-call locking for
     * adds made under the controller's lock.
     */
    private Vector<Worker<R>> workers = new Vector<Worker<R>>(200);
    protected WorkerFactory<R> workerFactory;
    protected Timeout timeout;
    private G grandResult;
    
    /**
     * Constructs the controller. The worker factory must be set.
     * @param workerCount number of workers to instantiate. If zero, the concurrency degree of the work unit is used.
     * @param timeout timeout
     */
    public WorkerController(int workerCount, Timeout timeout) {
        this.workerCount = workerCount;
        this.timeout = timeout;
    }

    public WorkerController(int workerCount, WorkerFactory<R> workerFactory, Timeout timeout) {
        this.workerCount = workerCount;
        this.workerFactory = workerFactory;
        this.timeout = timeout;
    }

    /**
     * Starts the workers and blocks until they finish or time out.
     * Single usage is recommended.
     */
    @Override
    public G call() throws Exception {
        startWorkers();
        joinWorkers(timeout);
        return getResult();
    }
    
    /**
     * 
     * The default implementation simply returns the grand result accumulated from the workers.
     * Override this method where a different result is needed.  
     * 
     * @return the grand result
     */
    protected G getResult() {
		return this.grandResult;
	}

    /**
     * Starts all workers.
     *
     * This involves a number of aspects, related to other components of the
     * system (WorkUnitManager etc).
     */
    protected void startWorkers() {
        if(logger.isLoggable(Level.FINEST)) { logger.finest("Starting workers..."); }
        try {
            // The first worker is created alone so the work unit manager can read its concurrency
            // degree when workerCount is zero.
            Worker<R> worker = createWorker();
            if (worker == null) { // null if already cancelled
                return;
            }
            // Zero means "use the work unit's degree"; after this, workerCount is the number of
            // futures joinWorkers waits for.
            if (workerCount == 0) {
                workerCount = WorkUnitManager.getConcurrDegree(worker);
            }
            for (int i = 1; i < workerCount; i++) {//starting from 1 because we have already created a worker above
                createWorker();
            }
            // Submission starts only after all workers exist, so a cancel during creation stops
            // the loop before any worker runs.
            for (int i = 0; i < workers.size(); i++) {
                WorkUnitManager.getInstance().submit(workers.get(i));
                if(logger.isLoggable(Level.FINEST)){ logger.finest("Worker started."); }
            }
        } catch (Throwable up) {
            if(logger.isLoggable(Level.SEVERE)){ logger.log(Level.SEVERE, "An error occurred during start"+ up); }
            // The error is recorded before cancel, so joinWorkers rethrows it after the remaining
            // takes.
            setError(up);
			cancel();
            // Only the workers that were actually created can ever reach the completion queue.
            workerCount = workers.size();
        }
    }

    public Throwable getError() {
        return error;
    }

    // Only the first error is kept
    protected void setError(Throwable up) {
        if (this.error == null) {
            this.error = up;
        }
    }

    /**
     * Instantiates a worker and sets its completion queue.
     *
     * @return the new worker, or null if already cancelled
     * @throws Exception
     */
    protected synchronized Worker<R> createWorker() throws Exception {
        // Returning null here lets startWorkers stop quietly when cancel already ran.
        if (canceled) {
            return null;
        }
        Worker<R> worker = workerFactory.createWorker();
        worker.setCompletionQueue(completionQueue);
        workers.add(worker);
        if(logger.isLoggable(Level.FINEST)){ logger.finest("Worker created."); }
        return worker;
    }

    /**
     * Blocks until all the workers join, collects the results,
     * and performs any exception handling tasks.
     *
     * @param timeout the timeout value context
     */
    protected void joinWorkers(Timeout timeout) throws Exception {
        // The completion queue is taken from as many times as many workers were started.
        for (int ix = 0; ix < workerCount; ix++) {
            try {
                // Thread.interrupted clears the flag, so the blocking take below is not cut short
                // again by the same interrupt.
                if(Thread.interrupted()){ cancel(); }
                if(logger.isLoggable(Level.FINEST)) { logger.finest("Taking from completion queue..."); }
                // Blocks until any worker completes; the order follows completion, not submission.
                Future<R> f = completionQueue.take();
                if(logger.isLoggable(Level.FINER)){ logger.finer("Taken from completion queue"); }

                // With workerCount results, processWorkerResult runs once per successful worker,
                // and grandResult starts as null for the first call.
                grandResult = this.processWorkerResult(
                		f.get(timeout.getTimeout(), TimeUnit.MILLISECONDS),
                		grandResult);
                
                if(logger.isLoggable(Level.FINER)){ logger.finer("Got result"); }
                
            } catch (InterruptedException interruptedException) {
                if(logger.isLoggable(Level.FINER)){ logger.log(Level.FINER, "interruptedException", interruptedException); }
                cancel();
            } catch (CancellationException cancellationException) { //can happen if the future is cancelled
                if(logger.isLoggable(Level.FINER)){ logger.log(Level.FINER, "cancellationException", cancellationException); }
            } catch (TimeoutException timeoutException) {
                if(logger.isLoggable(Level.FINER)){ logger.log(Level.FINER, "timeoutException", timeoutException); }
            } catch (Throwable t) {//catch other Throwables, e.g. parameter problems occured within the thread 
                if(logger.isLoggable(Level.SEVERE)){ logger.log(Level.SEVERE, "Error in worker", t); }
                cancel();
                setError(t);
            }
        }
        // Only the first error survives; checked exceptions pass through unchanged and others are
        // wrapped in RuntimeException.
        Throwable t = getError();
        if (t != null) {
            if(t instanceof Exception) {
                throw (Exception)t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    protected abstract G processWorkerResult(R workerResult, G previousGrandResult);


    /**
     * Cancels the worker threads.
     */
    public synchronized void cancel() {

    	if(logger.isLoggable(Level.FINEST)){ logger.finest("cancel BEGINS"); }
    	
        if (canceled) { //dublicated cancellation, no need to re-cancel the workers
            if(logger.isLoggable(Level.FINEST)){ logger.finest("Already cancelled"); }
            return;
        }
        // Set before the loop so later createWorker calls return null even while cancellation is
        // still under way.
        canceled = true;
        int cancelCount = 0;
        for (Iterator<Worker<R>> iter = workers.iterator(); iter.hasNext();) {
            try {
				Future<?> future = iter.next();
                if(logger.isLoggable(Level.FINEST)) { logger.finest("About to cancel..."); }
                // Each worker is used as a Future; true counts only workers that were not yet
                // done.
                if (future.cancel(true)) {//also interrupts the thread while cancelling
                    cancelCount++;
                }
            } catch (Throwable t) {
                if(logger.isLoggable(Level.SEVERE)){ logger.log(Level.SEVERE, "Error while canceling long running work units." + t); }
            }
        }
        if(logger.isLoggable(Level.FINE)){ logger.fine("cancelWorkers: " + cancelCount + " worker(s) cancelled"); }
    }
    
    /**
     * Returns true if this controller has been cancelled
     * 
     * @return whether cancelled
     */
    public synchronized boolean isCanceled() {
		return this.canceled;
	}

	public void setWorkerFactory(WorkerFactory<R> workerFactory) {
        this.workerFactory = workerFactory;
    }

}
