package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ExecutionException;

/**
 * There might be a continuous stream of work units for the ExecutionService, so we need to cache & reuse them.
 * This input adapter does that. The <tt>PoolingInpAcceptorWorkUnit</tt> retrieves work units from its cache
 * when needed.
 */
public class PooledWorkUnitInputAdapter implements InputProducer {
    private InputProducer inputProducer;
    private WorkUnitPool cache;
    private Class workUnitClass;

    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory workUnitFactory) throws Exception {
        // With the default pool, pooled instances are never discarded, so the pool grows to the
        // peak number of concurrent work units.
        this(inputProducer, workUnitFactory, new PoolingInpAcceptorWorkUnit.SimplePool());
    }

    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory workUnitFactory, WorkUnitPool cache) throws Exception {
        this.inputProducer = inputProducer;
        this.cache = cache;
        cache.setWorkUnitFactory(workUnitFactory);

        // One instance is created eagerly to learn the concrete work unit class and is pooled so
        // it is not wasted. A failing factory makes construction fail.
        WorkUnit wu = workUnitFactory.createWorkUnit();
        workUnitClass = wu.getClass();
        cache.put(wu);//put there a test instance
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // A new lightweight wrapper is made per input; the real work unit is taken from the shared
        // pool only when the wrapper is processed.
        WorkUnit workUnit = new PoolingInpAcceptorWorkUnit(cache, workUnitClass);
        workUnit.setInput(inputProducer.getNext());
        return workUnit;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }
}
