/*
 * Worker controller for the queued processors that discards per-worker results. Once the workers
 * have run, it puts a poison marker on the factory's output queue, so a reader of that queue can
 * tell that the stream has ended.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InOutQueuedWorkerController extends WorkerController<Object,Object> {
    public static final Logger logger = Logger.getLogger(InOutQueuedWorkerController.class.getName());

    public InOutQueuedWorkerController(int workerCount, WorkerFactory<Object> workerFactory, Timeout timeout) {
        super(workerCount, workerFactory, timeout);
    }

    /**
     * Always returns null, so the controller's combined result carries nothing; the output queue
     * carries the work data instead.
     */
    @Override
    protected Object processWorkerResult(Object workerResult, Object workerControllerResult) {
        return null;
    }

    /**
     * The finally block posts the poison marker even when super.call throws, so a reader blocked
     * on the queue still receives an end marker.
     */
    @Override
    public Object call() throws Exception {
        try {
            return super.call();
        } finally {
            poisonOutputQueue();
        }
    }

    /**
     * Retries put until it succeeds and remembers any interrupt, then restores the thread's
     * interrupt flag. An interrupt therefore never drops the marker, and the caller still sees it.
     * The cast requires workerFactory to be an InOutQueuedWorkerFactory.
     */
    public void poisonOutputQueue() {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    ((InOutQueuedWorkerFactory)workerFactory).getOutputQueue().put(new WorkUnitData(WorkUnitData.POISONOUS_INPUT));
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                    continue;
                }
            }
        } finally {
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Output queue poisoned...");
            
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
