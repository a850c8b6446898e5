/*
 * Runs several work units as one unit. Each unit gets the same input, then call runs them in turn
 * on the calling thread.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits = null;

    public CompositeWorkUnit() {

    }

    public CompositeWorkUnit(WorkUnit[] workUnits) {
        setWorkUnits(workUnits);
    }

    public void setWorkUnits(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    public void setInput(Object input) throws ExecutionException {
        for (int i = 0; i < workUnits.length; i++) {
            workUnits[i].setInput(input);
        }
    }

    public Object call() throws Exception {
        // Slot i holds the result of unit i.
        Object[] results = new Object[workUnits.length];
        for (int i = 0; i < workUnits.length; i++) {
            // An exception from any unit ends call, so the later units do not run.
            results[i] = workUnits[i].call();
        }
        return results;
    }
}
