package beldetia.util.concurrent;

import beldetia.util.concurrent.util.ConcurrentIterator;

/**
 * The <code>InputProducer</code> interface enables objects to iterate over input values
 * in a concurrent way.
 *
 * @param <V> type of the input values
 */
public interface InputProducer<V> extends ConcurrentIterator<V> {

}
