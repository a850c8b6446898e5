/*
 * Pairs a name, used as the registry key, with a reported concurrency degree and the
 * ExecutorService that runs the type's tasks. WorkUnitManager reads a degree of -1 as one per
 * processor.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ExecutorService;

class WorkUnitType {
    private String name;
    private int concurrencyDegree;
    private ExecutorService executorService;

    public void setName(String name) {
        this.name = name;
    }

    public void setConcurrencyDegree(int concurrencyDegree) {
        this.concurrencyDegree = concurrencyDegree;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * No-argument form for setter-based construction; the fields stay null or zero until set.
     */
    public WorkUnitType() {

    }

    public WorkUnitType(String name, int concurrencyDegree, ExecutorService executorService) {
        this.name = name;
        this.concurrencyDegree = concurrencyDegree;
        this.executorService = executorService;
    }

    public String getName() {
        return name;
    }

    public int getConcurrencyDegree() {
        return concurrencyDegree;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Equality rests on the name alone, matching how WorkUnitManager keys its types by name.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof WorkUnitType) {
            WorkUnitType otherWorkUnitType = (WorkUnitType) other;

            return otherWorkUnitType.getName().equals(this.name);
        }

        return false;
    }
}
