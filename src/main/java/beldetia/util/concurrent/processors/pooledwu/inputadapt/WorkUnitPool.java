/*
 * Declares a pool that lends work units out through get and takes them back through put; the
 * factory is set before get is used.
 */
package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.Iterator;

public interface WorkUnitPool {
    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory);
    public WorkUnit get() throws Exception;
    public void put(WorkUnit wu) throws Exception;
    public int size();
    public Iterator iterator();
}
