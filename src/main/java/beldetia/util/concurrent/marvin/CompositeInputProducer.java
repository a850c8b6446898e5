/*
 * Merges several input producers into one whose items are arrays holding one item from each
 * producer. It reports more input only while every producer has more.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

public class CompositeInputProducer implements InputProducer {

    /**
     * Stays null until set; hasNext and getNext need it set first.
     */
    protected InputProducer[] inputProducers = null;

    public CompositeInputProducer() {

    }

    public CompositeInputProducer(InputProducer[] inputProducers) {
        setInputProducers(inputProducers);
    }

    public void setInputProducers(InputProducer[] inputProducers) {
        this.inputProducers = inputProducers;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        for (int i = 0; i < inputProducers.length; i++) {
            if (!inputProducers[i].hasNext()) {

                // Stops at the first producer without input, so later producers are not asked.
                return false;
            }
        }
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // Slot i holds the item from producer i.
        Object[] inputs = new Object[inputProducers.length];
        for (int i = 0; i < inputProducers.length; i++) {
            inputs[i] = inputProducers[i].getNext();
        }
        return inputs;
    }
}
