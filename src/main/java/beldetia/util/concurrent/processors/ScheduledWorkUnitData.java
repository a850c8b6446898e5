/*
 * WorkUnitData placeholder that can be queued before its input and result exist; its getters block
 * until a setter fills the value. The no-argument constructor leaves the input as VOID, so
 * getInput waits for setInput. Each setter notifies one waiter under the object's monitor, and
 * getResult returns once either a result or an error is set.
 */
package beldetia.util.concurrent.processors;

import java.util.concurrent.ExecutionException;

class ScheduledWorkUnitData extends WorkUnitData {
    public ScheduledWorkUnitData() {
        super(WorkUnitData.VOID);
    }

    public ScheduledWorkUnitData(Object input) {
        super(input);
    }

    public synchronized Object getInput() throws InterruptedException {
        while (input == WorkUnitData.VOID) {
            wait();
        }
        return input;
    }

    public synchronized void setInput(Object input) {
        super.setInput(input);
        notify();
    }

    public synchronized void setResult(Object result) {
        super.setResult(result);
        notify();
    }

    public synchronized void setError(Throwable throwable) {
        super.setError(throwable);
        notify();
    }

    public synchronized Object getResult() throws InterruptedException, ExecutionException {
        while (result == WorkUnitData.VOID && error == null)
            wait();
        return super.getResult();
    }
}
