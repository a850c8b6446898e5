package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * AbstractWorkUnit is an abstract base for work units. It makes the 2 methods setInput() & call()
 * final
 */
public abstract class AbstractWorkUnit implements WorkUnit {

    private Object input;

    /**
     * Final so subclasses cannot change how input reaches process; the stored input is kept until
     * overwritten.
     */
    public final void setInput(Object obj) throws ExecutionException {
        this.input = obj;
    }

    public final Object call() throws Exception {
        return process(input);
    }

    public abstract Object process(Object input) throws Exception;
}
