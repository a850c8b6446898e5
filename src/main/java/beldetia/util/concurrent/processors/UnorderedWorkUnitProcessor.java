/*
 * Worker that takes one input at a time from the shared producer, runs its work unit on it and
 * puts the finished WorkUnitData on the output queue, so results appear in completion order rather
 * than input order. Inputs are drawn under the producer's monitor, and processing runs outside it.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

final class UnorderedWorkUnitProcessor<V> extends WorkUnitWorker<V> {
    private final static Logger logger = Logger.getLogger(UnorderedWorkUnitProcessor.class.getName());

    public UnorderedWorkUnitProcessor(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue) {
        super(inputProducer, workUnit, outputQueue);
    }

    public boolean processInput() throws Exception {
        WorkUnitData workUnitInput = getNextInput();

        // The finally block enqueues the data on every path, producer errors and the poison marker
        // included, so each worker that runs out of input also enqueues a poison marker.
        try {
            // A producer error, even an interruption, does not stop this worker.
            if (workUnitInput.error != null)
                return true;
            if (workUnitInput.isPoisoned())
                return false;

            process(workUnitInput);
        } finally {
            try {
                // If the put is interrupted, the data is not enqueued and only the interrupt flag
                // is restored.
                outputQueue.put(workUnitInput);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return true;
    }

    /**
     * Calls hasNext and getNext under one lock, so two workers cannot both pass hasNext for the
     * same last element; an empty producer yields the poison input.
     */
    protected WorkUnitData getNextInput() {
        Object input = WorkUnitData.POISONOUS_INPUT;
        WorkUnitData wuData = new WorkUnitData();
        try {
            synchronized (inputProducer) {
                if (inputProducer.hasNext())
                    input = inputProducer.getNext();
            }
            wuData.setInput(input);
        } catch (InterruptedException e) {
            wuData.setInterrupted();
        } catch (Throwable throwable) {
            wuData.setInput(WorkUnitData.UNKNOWN_INPUT);
            wuData.setError(new InputProducerException(throwable));
        }

        return wuData;
    }

    /**
     * Sets either a result or an error, never both; an InterruptedException becomes a
     * CancellationException without logging.
     */
    protected void process(WorkUnitData input) {
        try {
            workUnit.setInput(input.getInput());
            input.setResult(workUnit.call());
        } catch (InterruptedException interruptedException) {
            input.setInterrupted();
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Error", throwable);
            }
            input.setError(new WorkUnitException(throwable));
        }
    }
}
