/*
 * Worker that keeps results in input order by reserving a slot on the output queue before it takes
 * an input. While holding the producer's monitor it enqueues an empty ScheduledWorkUnitData and
 * then draws the next input, so queue order matches the order in which inputs were drawn. The work
 * unit then runs outside the lock and fills the slot, and a reader calling getResult on it blocks
 * until it is filled. When the producer is exhausted, the slot gets the poison input and the
 * worker stops.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

final class InputOrderedWorkUnitProcessor<V> extends WorkUnitWorker<V> {
    private final static Logger logger = Logger.getLogger(InputOrderedWorkUnitProcessor.class.getName());

    public InputOrderedWorkUnitProcessor(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue) {
        super(inputProducer, workUnit, outputQueue);
    }

    @Override
    protected boolean processInput() throws Exception {
        WorkUnitData workUnitInput = getNextInput();

        // A producer failure already sits in the slot as its error, so the worker keeps going
        // unless that error is an interruption.
        if (workUnitInput.error != null)
            return !workUnitInput.isInterrupted();
        // Poison means the producer had nothing left; the slot carrying the marker stays wherever
        // it was queued.
        if (workUnitInput.isPoisoned())
            return false;

        process(workUnitInput);
        return true;
    }

    /**
     * Sets exactly one of result or error on the slot, which wakes a reader waiting in getResult;
     * an InterruptedException becomes a CancellationException and sets the interrupt flag again.
     */
    protected void process(WorkUnitData input) {
        try {
            workUnit.setInput(input.getInput());
            input.setResult(workUnit.call());
        } catch (InterruptedException interruptedException) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "interruptedException", interruptedException);
            }
            input.setInterrupted();
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "error", throwable);
            }
            input.setError(new WorkUnitException(throwable));
        }
    }

    /**
     * Inputs come only from the shared producer, so this always throws
     * UnsupportedOperationException.
     */
    public void setInput(Object input) {
        throw new UnsupportedOperationException();
    }

    protected WorkUnitData getNextInput() {
        return getNextInputWaitForOuputQueue();
    }

    /**
     * Uses a blocking put while holding the producer's monitor, so a full queue keeps every other
     * worker off the producer until space frees up.
     */
    protected WorkUnitData getNextInputImmediate() {
        Object input = WorkUnitData.POISONOUS_INPUT;
        ScheduledWorkUnitData scheduledWorkUnitData = new ScheduledWorkUnitData();

        try {
            synchronized (inputProducer) {
                outputQueue.put(scheduledWorkUnitData);
                if (inputProducer.hasNext())
                    input = inputProducer.getNext();
            }
            scheduledWorkUnitData.setInput(input);
        } catch (InterruptedException e) {
            scheduledWorkUnitData.setInterrupted();
        } catch (Throwable throwable) {
            scheduledWorkUnitData.setInput(WorkUnitData.UNKNOWN_INPUT);
            scheduledWorkUnitData.setError(new InputProducerException(throwable));
        }

        return scheduledWorkUnitData;
    }

    /**
     * Tries offer first. If the queue is full and input remains, it waits on the producer's
     * monitor, which releases it for other threads, and retries once woken. If the queue is full
     * and no input remains, it leaves without enqueuing the slot, and the slot gets the poison
     * input.
     */
    protected WorkUnitData getNextInputWaitForOuputQueue() {
        Object input = WorkUnitData.POISONOUS_INPUT;
        ScheduledWorkUnitData scheduledWorkUnitData = new ScheduledWorkUnitData();

        try {
            synchronized (inputProducer) {
                while (true)
                    if (!outputQueue.offer(scheduledWorkUnitData)) {
                        if (!inputProducer.hasNext())
                            break;
                        inputProducer.wait();
                    } else
                        break;

                if (inputProducer.hasNext())
                    input = inputProducer.getNext();
            }
            scheduledWorkUnitData.setInput(input);
        } catch (InterruptedException e) {
            scheduledWorkUnitData.setInterrupted();
        } catch (Throwable throwable) {
            scheduledWorkUnitData.setInput(WorkUnitData.UNKNOWN_INPUT);
            scheduledWorkUnitData.setError(new InputProducerException(throwable));
        }

        return scheduledWorkUnitData;
    }
}
