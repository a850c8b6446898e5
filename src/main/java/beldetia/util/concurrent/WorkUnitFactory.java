package beldetia.util.concurrent;

/**
 * The <code>WorkUnitFactory</code> interface enables objects to create work
 * units for worker thread in a concurrent processor.
 */
public interface WorkUnitFactory {

    /**
     * Creates the work unit that performs the job on the input elements.
     * 
     * @return the created work unit
     * 
     * @throws Exception if the work unit could not be created or initialized
     */
    public WorkUnit createWorkUnit() throws Exception;

}
