package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutor which will block if no thread is available. Useful so that the thread pool does not accept more than the specified numner of work.
 *
 * */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Holds maximumPoolSize permits, one per running or queued task, so callers of execute wait
     * instead of piling up work.
     */
    private final Semaphore semaphore;

    /**
     * The same as in the ThreadPoolExecutor, with a fair semaphore limiting the running tasks to maximumPoolSize.
     */
    public BlockingThreadPoolExecutor(
                    int corePoolSize,
                    int maximumPoolSize,
                    long keepAliveTime,
                    TimeUnit unit,
                    BlockingQueue workQueue, 
                    ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, new ThreadPoolExecutor.AbortPolicy()); //No block policy is needed, because the
        //semaphore is used to first allow execution.
        semaphore = new Semaphore(maximumPoolSize, true);
    }

    /**
     * Constructs a thread pool with a fair semaphore.
     *
     * @param poolSize
     * @param threadFactory
     */
    public BlockingThreadPoolExecutor(int poolSize, ThreadFactory threadFactory) {
        // Core and maximum sizes are equal, so the pool keeps a fixed size and the unbounded queue
        // never triggers AbortPolicy.
        this(poolSize, poolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
    }

    public BlockingThreadPoolExecutor(int corePoolSize, int maxPoolSize) {
        this(corePoolSize, maxPoolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory());
    }

    public BlockingThreadPoolExecutor(int poolSize) {
        this(poolSize, poolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory());
    }

    @Override
    public void execute(Runnable command){
            // Block until a thread is available
            try {
                // An interrupt skips the wait, and the task is still handed on without a permit,
                // with the interrupt flag restored for the caller.
                semaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.execute(command);
    }

    /**
     * Runs after each task, including failed ones, so every permit taken in execute is returned.
     */
    @Override
    protected void afterExecute(Runnable command, Throwable t) {
        // Allow thread to be reused
        semaphore.release();
    }
}
