/*
 * Submits each Callable to the WorkUnitManager executor and keeps the returned Futures in a
 * bounded FIFO queue. removeNext takes the oldest Future and waits for it, so results come back in
 * submission order even when later tasks finish first. The bounded put in submit throttles the
 * reader thread once cpuCount * 100 Futures are pending. internalCleanup logs queue statistics and
 * cancels the Futures still queued.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pooled processor that returns the results in input order
 * by waiting on the Futures in the order they were submitted.
 */
public class InputOrderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {
    public static Logger logger = LogUtil.getLogger(InputOrderedPooledWorkUnitProcessor.class);

    private BlockingQueue waitingFuturesQueue;
    private long totalQueueSize;
    private long maxQueueSize;
    private long sampleSize;

    public InputOrderedPooledWorkUnitProcessor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // The capacity bounds the pending Futures; for example, 4 processors allow 400.
        this.waitingFuturesQueue = new LinkedBlockingQueue(cpuCount * 100);
    }

    protected void submit(Callable callable) throws InterruptedException {
        // put blocks while the queue is full, until removeNext takes a Future.
        waitingFuturesQueue.put(WorkUnitManager.getInstance().submit(callable));
    }

    protected Object removeNext() throws InterruptedException, ExecutionException {
        Future future = (Future)waitingFuturesQueue.take();
        // The size is sampled after the take, so it counts the Futures still waiting behind this
        // one.
        long queueSize = getQueueSize();
        maxQueueSize = Math.max(queueSize, maxQueueSize);
        totalQueueSize += queueSize;
        sampleSize++;
        // Blocks until this particular task finishes, and throws ExecutionException if the task
        // failed.
        return future.get();
    }

    /** Cancels the tasks still waiting in the futures queue. */
    public void internalCleanup(Timeout timeout)
            throws InterruptedException, ExecutionException, TimeoutException {

        int cancelCount = 0;
        if (logger.isLoggable(Level.FINE)) {
            // Guards against division by zero when removeNext was never called.
            long avgQueueSize = sampleSize == 0 ? 0 : totalQueueSize / sampleSize;
            logger.fine("waitingFuturesQueue: sampleSize=" + sampleSize + ", avgQueueSize=" + avgQueueSize
            + ", maxQueueSize=" + maxQueueSize);
        }
        for (Iterator iterator = waitingFuturesQueue.iterator(); iterator.hasNext();) {
            Future future = (Future)iterator.next();
            // cancel returns false for tasks that are already done, so only tasks actually stopped
            // are counted.
            if (future.cancel(true)) {
                cancelCount++;
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(cancelCount + " task(s) cancelled");
        }
    }

    /**
     * Returns the current size of the waiting queue.
     */
    private int getQueueSize() {
        return waitingFuturesQueue.size();
    }


    // Not supported by this processor.
    public void setMaxOutputQueueSize(int size) {
        throw new UnsupportedOperationException();
    }
}
