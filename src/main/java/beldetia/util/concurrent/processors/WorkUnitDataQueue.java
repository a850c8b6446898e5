/*
 * Bounded FIFO of WorkUnitData guarded by its own monitor: put waits while the list is full and
 * take waits while it is empty. The cap is 100 entries per available processor, for example 800 on
 * an eight-processor machine.
 */
package beldetia.util.concurrent.processors;

import java.util.LinkedList;

class WorkUnitDataQueue {

    private int maxSize = Runtime.getRuntime().availableProcessors() * 100;
    private LinkedList list = new LinkedList();

    /**
     * Enqueues an empty placeholder and returns it, so its place in the queue is fixed before its
     * input is known; it blocks while the queue is full.
     */
    ScheduledWorkUnitData createScheduledWorkUnitData() throws InterruptedException {
        ScheduledWorkUnitData schedWuData = new ScheduledWorkUnitData();
        put(schedWuData);
        return schedWuData;
    }

    synchronized void put(WorkUnitData wudata) throws InterruptedException {
        while (list.size() >= maxSize) {
            wait();
        }

        try {
            list.add(wudata);
        } finally {
            notify();
        }
    }

    synchronized WorkUnitData take() throws InterruptedException {
        while (list.size() < 1) {
            wait();
        }

        try {
            return (WorkUnitData) list.removeFirst();
        } finally {
            notify();
        }
    }
}
