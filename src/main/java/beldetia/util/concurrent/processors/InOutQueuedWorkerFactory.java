/*
 * Worker factory that holds the input producer and output queue shared by every worker it creates,
 * and gives each new worker a fresh work unit from the work unit factory. Subclasses choose the
 * worker type through the three-argument createWorker.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerFactory;

import java.util.concurrent.BlockingQueue;

public abstract class InOutQueuedWorkerFactory extends WorkerFactory {
    private InputProducer inputProducer;
    private BlockingQueue<WorkUnitData> outputQueue;

    public InputProducer getInputProducer() {
        return inputProducer;
    }

    public void setInputProducer(InputProducer inputProducer) {
        this.inputProducer = inputProducer;
    }

    public BlockingQueue<WorkUnitData> getOutputQueue() {
        return outputQueue;
    }

    public void setOutputQueue(BlockingQueue<WorkUnitData> outputQueue) {
        this.outputQueue = outputQueue;
    }

    /**
     * Reads the producer and the queue at call time, so both setters must run before the first
     * worker is made; an exception from the work unit factory propagates to the caller.
     */
    @Override
    public Worker createWorker() throws Exception {
        return createWorker(getInputProducer(), getWorkUnitFactory().createWorkUnit(), getOutputQueue());
    }

    public abstract Worker createWorker(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue);
}
