package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The <code>WorkUnit</code> interface represents one job that a worker thread performs
 * in a concurrent processor. The worker thread separates input and output to make
 * possible processing one input more than once.
 */
public interface WorkUnit extends Callable {

    /**
     * Sets the input to be processed.
     * 
     * @param input the input to be processed
     * 
     * @throws ExecutionException if input is not set correctly
     */
    void setInput(Object input) throws ExecutionException;
}
