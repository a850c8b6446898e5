package beldetia.marvin.sketch.swing;

import java.util.LinkedList;

/**
 * Queue of module names to load in the background.
 */
public class Scheduler {

    private final LinkedList<String> queue = new LinkedList<String>();
    private final boolean unique;

    public Scheduler() {
        this(false);
    }

    /**
     * @param unique whether a name already queued is not queued again
     */
    public Scheduler(boolean unique) {
        this.unique = unique;
    }

    public synchronized void put(String name) {
        // In unique mode a name already queued is skipped. Null names are never queued.
        if (name != null && !(unique && queue.contains(name))) {
            queue.addLast(name);
        }
    }

    /**
     * Queues the name first.
     */
    public synchronized void putHigher(String name) {
        if (name != null) {
            // Removes one earlier occurrence, so the name is not loaded twice in unique mode.
            queue.remove(name);
            queue.addFirst(name);
        }
    }

    /**
     * The next name, or null when the queue is empty.
     */
    public synchronized String next() {
        // Synchronized so the loader thread and the queuing threads can share the queue.
        return queue.isEmpty() ? null : queue.removeFirst();
    }
}
