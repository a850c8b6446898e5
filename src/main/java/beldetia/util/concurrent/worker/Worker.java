package beldetia.util.concurrent.worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

/**
 * A cancellable task that runs work() once; when it is done (normally, with an error or
 * cancelled) it puts itself into its completion queue.
 */
public abstract class Worker<V> extends FutureTask<V> {
    protected static final Logger logger = Logger.getLogger(Worker.class.getName());

    private BlockingQueue<Future<V>> completionQueue;

    protected Worker() {
        this(new Body<V>());
    }

    private Worker(Body<V> body) {
        super(body);
        // super() must run first, so the body gets its worker only now; call() runs later, after
        // construction.
        body.worker = this;
    }

    /** The work of the task, run in the worker thread. */
    protected abstract V work() throws Exception;

    public void setCompletionQueue(BlockingQueue<Future<V>> q) {
        completionQueue = q;
    }

    /**
     * FutureTask calls this after success, failure or cancel; without a queue nothing is reported.
     */
    protected void done() {
        if (completionQueue != null) {
            // add throws when a bounded queue is full.
            completionQueue.add(this);
        }
    }

    private static final class Body<V> implements Callable<V> {
        Worker<V> worker;

        public V call() throws Exception {
            return worker.work();
        }
    }
}
