package beldetia.marvin.sketch.swing;

/**
 * Thread that loads the classes of the queued modules, so they are ready when first used.
 */
public class ScheduledLoader extends Thread {

    private final long delay;
    private Scheduler scheduler;

    public ScheduledLoader() {
        this(0L, Thread.NORM_PRIORITY);
    }

    /**
     * @param delay milliseconds to wait before loading
     */
    public ScheduledLoader(long delay, int priority) {
        this.delay = delay;
        setPriority(priority);
        // A daemon thread, so background loading never keeps the application running.
        setDaemon(true);
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            String name;
            // Stops when interrupted, when no scheduler was set, or at the first empty queue.
            // Names queued after that are not loaded by this thread.
            while (!isInterrupted() && scheduler != null && (name = scheduler.next()) != null) {
                try {
                    // Loads and initialises the class, so its static initialisers run here instead
                    // of at first use.
                    Class.forName(name);
                } catch (Throwable e) {
                    // a module that is not there is simply not preloaded
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
