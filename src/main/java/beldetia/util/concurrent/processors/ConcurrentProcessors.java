/*
 * Builds a ConcurrentProcessor for a chosen mode from an input producer and a work unit factory.
 * For the unordered and input-ordered modes it sets up an InOutQueuedWorkerFactory whose anonymous
 * subclass creates the matching worker type, gives that factory the producer and the work unit
 * factory, and wraps it in a WorkUnitProcessorBase. The single-threaded mode runs work units on
 * the caller's thread. The two-argument create supplies a factory that returns a new
 * CallableToWorkUnitAdapter on each call.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.UnorderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;

public final class ConcurrentProcessors {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ConcurrentProcessors() {
    }

    /**
     * Mode codes for create; createPooledWu accepts only the first two.
     */
    public static final int UNORDERED = 0;
    public static final int IN_INPUT_ORDER = 1;
    public static final int SINGLE_THREADED = 2;

    public static final ConcurrentProcessor create(int resultOrder, InputProducer callableProducer) {
        // Returns a fresh adapter on every call, and createWorker asks for one per worker, so
        // workers never share a work unit instance.
        WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
            @Override
            public WorkUnit createWorkUnit() throws Exception {
                return new CallableToWorkUnitAdapter();
            }
        };

        return create(resultOrder, callableProducer, workUnitFactory);
    }

    public static final ConcurrentProcessor create(int processorType, InputProducer workUnitInputProducer, WorkUnitFactory workUnitFactory) {
        ConcurrentProcessor wup = null;
        InOutQueuedWorkerFactory workerFactory;
        // Any value other than the three codes throws IllegalArgumentException; for example, 3
        // gives "Unknown processor type: 3".
        switch (processorType) {
            case UNORDERED:
                workerFactory = new InOutQueuedWorkerFactory() {
                    @Override
                    public Worker createWorker(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue) {
                        return new UnorderedWorkUnitProcessor(inputProducer, workUnit, outputQueue);
                    }
                };
                // The output queue is not set here; createWorker passes whatever queue
                // setOutputQueue has stored by the time a worker is made.
                workerFactory.setInputProducer(workUnitInputProducer);
                workerFactory.setWorkUnitFactory(workUnitFactory);
                wup = new WorkUnitProcessorBase(workerFactory);
                break;
            case IN_INPUT_ORDER:
                workerFactory = new InOutQueuedWorkerFactory() {
                    @Override
                    public Worker createWorker(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue) {
                        return new InputOrderedWorkUnitProcessor(inputProducer, workUnit, outputQueue);
                    }
                };
                workerFactory.setInputProducer(workUnitInputProducer);
                workerFactory.setWorkUnitFactory(workUnitFactory);
                wup = new WorkUnitProcessorBase(workerFactory);
                break;
            case SINGLE_THREADED:
                // Creates its single work unit at once, so a failing factory surfaces here as a
                // RuntimeException.
                wup = new SingleThreadedProcessor(workUnitInputProducer, workUnitFactory);
                break;
            default:
                throw new IllegalArgumentException("Unknown processor type: " + processorType);
        }

        return wup;
    }

    public static final ConcurrentProcessor createPooledWu(int resultOrder, InputProducer workUnitInputProducer, WorkUnitFactory workUnitFactory) throws Exception {
        ConcurrentProcessor wup = null;

        new PooledWorkUnitInputAdapter(workUnitInputProducer, workUnitFactory);
        // Only UNORDERED and IN_INPUT_ORDER are valid here; SINGLE_THREADED and any other value
        // throw IllegalArgumentException.
        switch (resultOrder) {
            case UNORDERED:
                wup = new UnorderedPooledWorkUnitProcessor();
                break;
            case IN_INPUT_ORDER:
                wup = new InputOrderedPooledWorkUnitProcessor();
                break;
            default:
                throw new IllegalArgumentException("Unknown result order:" + resultOrder);
        }

        return wup;
    }
}
