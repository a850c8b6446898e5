/*
 * Tests WorkerController running workers made by a WorkerFactory. Each worker's result is folded
 * into a running value by processWorkerResult, and call returns the final value. A factory failure
 * must come out of call as the same exception, and a worker cancelled before it runs must still
 * post itself to its completion queue.
 */
package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WorkerTest {

    /** Sums the results of its workers. */
    private static class SumController extends WorkerController<Integer, Integer> {
        /**
         * Hands n and the factory to WorkerController along with a fixed Timeout.
         */
        SumController(int n, WorkerFactory<Integer> f) {
            super(n, f, new Timeout(10000));
        }

        /**
         * previous is null for the first result, so the sum starts from 0; results 10, 20 and 30
         * give running sums of 10, 30 and 60.
         */
        protected Integer processWorkerResult(Integer r, Integer previous) {
            return (previous == null ? 0 : previous) + r;
        }
    }

    @Test
    public void controllerCollectsTheResultOfEveryWorker() throws Exception {
        final AtomicInteger created = new AtomicInteger();
        WorkerFactory<Integer> f = new WorkerFactory<Integer>() {
            public Worker<Integer> createWorker() {
                // The k-th worker created returns 10·k, so three workers sum to 60 whatever order
                // they finish in.
                final int k = created.incrementAndGet();
                return new Worker<Integer>() {
                    protected Integer work() {
                        return k * 10;
                    }
                };
            }
        };
        assertEquals(Integer.valueOf(60), new SumController(3, f).call());
        assertEquals(3, created.get());
    }

    @Test(timeout = 20000)
    public void controllerRethrowsAFactoryErrorInsteadOfWaitingForTheMissingWorkers() throws Exception {
        final AtomicInteger created = new AtomicInteger();
        WorkerFactory<Integer> f = new WorkerFactory<Integer>() {
            public Worker<Integer> createWorker() {
                if (created.incrementAndGet() == 2) {
                    throw new IllegalStateException("no more workers");
                }
                return new Worker<Integer>() {
                    protected Integer work() {
                        return 1;
                    }
                };
            }
        };
        try {
            new SumController(3, f).call();
            fail("the factory error was not reported");
        } catch (IllegalStateException e) {
            assertEquals("no more workers", e.getMessage());
        }
    }

    @Test
    public void cancelledWorkerStillReportsCompletion() {
        java.util.concurrent.BlockingQueue<java.util.concurrent.Future<String>> q =
            new java.util.concurrent.LinkedBlockingQueue<java.util.concurrent.Future<String>>();
        Worker<String> w = new Worker<String>() {
            protected String work() {
                return "x";
            }
        };
        // The worker is never run: cancelling it must still put the worker itself, as a Future, on
        // the queue and mark it cancelled.
        w.setCompletionQueue(q);
        w.cancel(true);
        assertTrue(q.peek() == w && w.isCancelled());
    }
}
