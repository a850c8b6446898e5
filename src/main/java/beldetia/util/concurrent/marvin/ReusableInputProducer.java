package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

public class ReusableInputProducer implements InputProducer {
    
    private ArrayBlockingQueue inputQueue = null;
    
    public ReusableInputProducer(Object[] inputs) {
        // Capacity is ten times the initial inputs, so offers beyond that are dropped silently.
        inputQueue = new ArrayBlockingQueue(10 * inputs.length);
        for (int i = 0; i < inputs.length; i++) {
            inputQueue.offer(inputs[i]);
        }
    }
    
    public void reuse(Object input) {
        inputQueue.offer(input);
    }

    /**
     * Iteration never ends on its own; consumers must stop on their own.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        // allow infinite iteration
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // A new input is requested only when the queue is empty; otherwise queued inputs come
        // first.
        if (inputQueue.size() == 0) {
            Object input = createInput();
            if (input != null) {
                return input;
                }
            }
            // waits until an input is reused
        return inputQueue.take();
    }
    
    /**
     * returns a new input when the reusable input queue is empty
     * @return a new input, or null to wait for a reused one
     */
            protected Object createInput() {
                return null;
            }
        }
