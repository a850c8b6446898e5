package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ConcurrentProcessor that manages the execution of a big
 * number of Callables with a limited thread resources.
 * Results are returned in the order of completion.
 */
public class UnorderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {

    Logger logger = LogUtil.getLogger(UnorderedPooledWorkUnitProcessor.class);
    private volatile ExecutorCompletionService ecs;
    private final Object ecsLock = new Object();
    private ConcurrentLinkedQueue submittedList = new ConcurrentLinkedQueue();

    public UnorderedPooledWorkUnitProcessor() {
    }

    protected Object removeNext() throws InterruptedException, ExecutionException {
        // Returns futures in completion order, so results come back unordered relative to input.
        ExecutorCompletionService cs = ecs;
        if (cs == null) {
            synchronized (ecsLock) {
                while (ecs == null) {
                    ecsLock.wait();
                }
                cs = ecs;
            }
        }
        Future future = (Future)cs.take();
        Object obj = future.get(); // future.get() may throw ExecutionException
        // Done after get, so a failed future stays in the list and is later seen again by
        // internalCleanup, where cancel returns false.
        submittedList.remove(future);
        return obj;
    }

    protected void submit(Callable callable) throws InterruptedException {
        // The completion service is created lazily from the first Callable, since
        // getExecutorService may choose by Callable; later Callables reuse that executor.
        if (ecs == null) {
            ExecutorService es = getExecutorService(callable);
            synchronized (ecsLock) {
                ecs = new ExecutorCompletionService(es);
                ecsLock.notifyAll();
            }
        }

        Future future = ecs.submit(callable);
        submittedList.add(future);
    }

    /** Cancels the submitted tasks that are not finished yet. */
    public void internalCleanup(Timeout timeout)
            throws InterruptedException, ExecutionException, TimeoutException {

        int cancelCount = 0;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks BEGIN");
        }
        for (Iterator iterator = submittedList.iterator(); iterator.hasNext();) {
            Future future = (Future)iterator.next();
            if (future.cancel(true)) {
                cancelCount++;
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks: " + cancelCount + " task(s) cancelled");
        }
    }

    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        // ignored here; the super-class would throw UnsupportedOperationException
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        // delegates to super-class
        super.setWorkUnitInputProducer(inputProducer);
    }

    public void cancel() {
        // no-op, as in the super class
    }

    public boolean isCanceled() {
        // same as the super class
        return false;
    }

    // Not supported by this processor.
    public void setMaxOutputQueueSize(int size) {
        throw new UnsupportedOperationException();
    }
}
