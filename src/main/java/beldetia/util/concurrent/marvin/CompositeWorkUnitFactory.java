/*
 * Builds composite work units that hold one new unit from each wrapped factory, in factory order.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

public class CompositeWorkUnitFactory implements WorkUnitFactory {

    private WorkUnitFactory[] factories = null;

    public CompositeWorkUnitFactory(WorkUnitFactory[] factories) {
        this.factories = factories;
    }

    public WorkUnit createWorkUnit() throws Exception {
        WorkUnit[] workUnits = new WorkUnit[factories.length];

        for (int i = 0; i < factories.length; i++) {
            // If any factory throws, creation stops and the units already built are dropped.
            workUnits[i] = factories[i].createWorkUnit();
        }
        return new CompositeWorkUnit(workUnits);
    }
}
