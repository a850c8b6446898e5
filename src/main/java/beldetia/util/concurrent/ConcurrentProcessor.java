package beldetia.util.concurrent;

import beldetia.util.Cancelable;
import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * The <code>ConcurrentProcessor</code> interface enables objects to process input
 * concurrently using multiple worker threads and can deliver computed output as a
 * <code>ConcurrentIterator</code>.
 */
public interface ConcurrentProcessor extends ConcurrentIterator, Cancelable {

    /**
     * Sets the maximum size of the output queue.
     *
     * @param outputQueueSize the maximum number of items in the queue
     */
    public void setMaxOutputQueueSize(int outputQueueSize);

    /**
     * Starts the worker thread pool.
     * @throws ExecutionException if the worker thread pool could not be started
     */
    public void start() throws ExecutionException;

    /**
     * Waits for the running threads to finish their work and shutdowns them.
     *
     * @throws InterruptedException if thread execution has been interrupted
     * @throws ExecutionException if worker threads throw an ExecutionException
     */
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Waits for the running threads to finish their work and shutdowns them.
     * @param timeout Timeout in milliseconds. Value 0 means infinite timeout.
     * @throws InterruptedException if thread execution has been interrupted
     * @throws ExecutionException if worker thread(s) throw an ExecutionException
     * @throws TimeoutException if timeout expired
     */
    public void cleanup(long timeout) throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Sets the number of threads in the thread pool.
     * @param numberOfThreads the number of worker threads
     */
    public void setWorkerThreadCount(int numberOfThreads);

}
