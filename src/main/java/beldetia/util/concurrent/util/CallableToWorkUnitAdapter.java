package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

/**
 *
 * CallableToWorkUnitAdapter is a <tt>WorkUnit</tt> instance geared toward making Callable objects usable as work units
 * in execution. The constraint is that only 1 work unit should be used or re-used with the same instance of Callable
 * passed in setInput().
 */
public class CallableToWorkUnitAdapter implements WorkUnit {

    /**
     * Holds only the last Callable passed in, so sharing one adapter between concurrent inputs
     * would mix them up.
     */
    private Callable callable;

    public CallableToWorkUnitAdapter() {
    }

    public Object call() throws Exception {
        return callable.call();
    }

    public void setInput(Object obj) {
        // Throws ClassCastException for input that is not a Callable.
        this.callable = (Callable)obj;
    }

}
