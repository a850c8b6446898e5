package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.WorkUnitFactory;

/**
 * A worker creator object. To be extended and referenced by all classes which use this functionality.
 */
public abstract class WorkerFactory<R> {

    /**
     * Stored for subclasses to use when building workers; this class does not read it.
     */
    private WorkUnitFactory workUnitFactory;
    
    public WorkUnitFactory getWorkUnitFactory() {
        return this.workUnitFactory;
    }

    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        this.workUnitFactory = workUnitFactory;
    }


    /**
     * Creates a worker.
     * @return the new worker
     * @throws Exception
     */
    public abstract Worker<R> createWorker() throws Exception;
}
