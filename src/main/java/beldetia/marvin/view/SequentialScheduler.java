/*
 * Runs submitted Runnables one at a time on a single background thread, taking them in ascending
 * order of their priority value. One shared lock object guards the queue and the thread reference.
 * invokeLater adds a task and returns at once. invokeAndWait adds a task at priority 0, blocks on
 * the lock until it has run, and rethrows any failure wrapped in InvocationTargetException. The
 * worker is created when a task is added and none is running; once the queue is empty it sets both
 * the thread and the queue back to null, so the next submission starts a fresh worker.
 */
package beldetia.marvin.view;

import beldetia.license.LicenseThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SequentialScheduler implements TaskScheduler {

    /**
     * Null whenever no worker is running; tasks is likewise null between drains.
     */
    private Thread       taskThread     = null;
    private SortedSet<CmpRunnable> tasks =  null;
    private Object       lock           = new Object();
    private boolean      debug          = false;

    /**
     * The wrapper records completion and any thrown error so that waitFor and invokeAndWait can
     * learn the outcome.
     */
    private class CmpRunnable implements Runnable, Comparable {
        private Runnable  runnable;
        private int       priority;
        private String    description;
        private boolean   stopped;
        private Throwable throwable; // if the runnable left an exception

        public CmpRunnable(Runnable r, int p, String desc) {
            runnable = r;
            priority = p;
            description = desc;
            stopped = false;
            throwable = null;
        }

        /**
         * Catching everything keeps a failing task from ending the worker loop, and the error is
         * saved for invokeAndWait to rethrow.
         */
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                throwable = t;
            }

            synchronized (lock) {
                stopped = true;
                lock.notify();
            }
        }

        /**
         * A lower value sorts first and so runs first; for example, an invokeAndWait task at 0
         * runs before one at 5. Ties are broken by hashCode and never return 0 for distinct
         * objects, so the TreeSet keeps both tasks instead of dropping one as a duplicate.
         */
        public int compareTo(Object o) { // For priority-based scheduling
            CmpRunnable c = (CmpRunnable)o;

            if (c == this)
                return 0;

            if (priority < c.priority)
                return -1;
            if (priority > c.priority)
                return 1;

            if (hashCode() < c.hashCode())
                return -1;

            return 1;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public String toString() {
            // Produces text such as "task@1f[MAX,user task]", using the wrapped runnable's hash so
            // it matches the "...end task@" debug line.
            int h = runnable.hashCode();
            StringBuffer sb = new StringBuffer("task@");
            sb.append(Integer.toHexString(h));

            sb.append("[");
            if (priority == Integer.MAX_VALUE) {
                sb.append("MAX");
            } else {
                sb.append(priority);
            }
            if (description != null && description.length() != 0) {
                sb.append(",");
                sb.append(description);
            }
            sb.append(']');

            return sb.toString();
        }
    }

    public int getTaskCount() {
        // tasks is read once into a local, so the null test and size() see the same reference.
        Set<CmpRunnable> set = tasks; 
        return set != null ? set.size() : 0;
    }

    public boolean isTaskThread() {
        synchronized (lock) {
            Thread t = Thread.currentThread();
            return t == taskThread;
        }
    }

    public void invokeLater(Runnable task, int urgency) {
        invokeLater(task, urgency, "user task");
    }

    public void invokeLater(Runnable r, int priority, String desc) {
        synchronized (lock) {
            if (tasks == null) {
                tasks = new TreeSet<CmpRunnable>();
            }

            // Disallows same runnable to run twice or more consequently.
            if (isEnqueued(r)) {
                return;
            }

            tasks.add(new CmpRunnable(r, priority, desc));
            recreateTaskThreadIfNeeded();
        }
    }

    public void invokeAndWait(Runnable runnable)
            throws InterruptedException, InvocationTargetException {
        CmpRunnable task;

        synchronized (lock) {
            if (tasks == null) {
                tasks = new TreeSet<CmpRunnable>();
            }

            // Disallows same runnable to run twice or more consequently.
            if (isEnqueued(runnable)) {
                // Returns without waiting when the Runnable is already queued.
                return;
            }

            task = new CmpRunnable(runnable, 0, "urgent");
            tasks.add(task);
            recreateTaskThreadIfNeeded();

            // Called while holding the lock; lock.wait inside it releases the lock so the worker
            // can take tasks.
            waitFor(task);
        }

        // throwable is set before stopped, so it is final once the wait ends.
        if (task.throwable != null) {
            throw new InvocationTargetException(task.throwable);
        }
    }

    /**
     * Requires: caller thread obtains this.lock
     */
    private void recreateTaskThreadIfNeeded() {
        // Starts a worker only when none exists, then waits until the worker's first notify, so
        // the caller continues only once the worker is running.
        if (taskThread != null)
            return;  // OK, nothing to do

        taskThread = new LicenseThread() {
            public void run() {
                if (debug) {
                    System.err.println(SequentialScheduler.this.toString()+
                                       ": taskThread.run");
                }

                // The worker can only enter this block after the caller's wait has released the
                // lock, so this notify cannot come before that wait.
                synchronized (lock) {
                    lock.notify();  // wakes the thread waiting on lock
                }

                do {
                    CmpRunnable r;
                    // Pulls tasks through next() until the queue is empty; msg is rebuilt each
                    // round so debug output shows the current count.
                    for (String msg=SequentialScheduler.this.toString(); (r=next()) != null;
                            msg=SequentialScheduler.this.toString()) {
                        if (debug)
                            System.err.println(msg + ": " + r.toString());

                        // The task runs outside the lock, so other threads can enqueue work or
                        // wait while it runs.
                        r.run();

                        if (debug) {
                            String hexAddr = Integer.toHexString(r.runnable.hashCode());
                            System.err.println(msg + ": ...end task@" + hexAddr);
                        }

                        // Wakes a thread in waitFor so it rechecks its condition after each task.
                        synchronized (lock) {
                            lock.notify();  // wakes the thread waiting on lock
                        }
                    }

                    boolean again = false;
                    if (debug)
                        System.err.println(SequentialScheduler.this.toString() + ": no more tasks");

                    // Checking again under the lock catches tasks added after the last next(); the
                    // loop repeats for them instead of leaving them without a worker.
                    synchronized (lock) {
                        if (getTaskCount() == 0) {
                            taskThread = null;
                            tasks = null;
                        } else {
                            again = true;
                        }
                    }

                    if (!again)
                        break;
                } while (true);

                if (debug)
                    System.err.println(SequentialScheduler.this.toString() +
                                       ": taskThread.run ended");
            }
        };

        taskThread.start();
        try {
            lock.wait();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public Object getLock() {
        return lock;
    }

    public void setDebug(boolean v) {
        debug = v;
    }

    /**
     * Returns once the worker has drained the queue and set tasks to null.
     */
    public void waitForAll() throws InterruptedException {
        synchronized (lock) {
            waitFor(null);
        }
    }

    /**
     * Waits while a queue exists and either all tasks are awaited or the given task is still
     * queued or not finished. The 250 ms timeout forces a recheck even without a notify, and a
     * notify passes the wakeup on to one other thread waiting on the lock.
     */
    private void waitFor(CmpRunnable task) throws InterruptedException {            
        while (tasks != null && (task == null ||
                                 tasks.contains(task) || !task.stopped)) {
            lock.wait(250);
            if (tasks != null && (task == null ||
                                  tasks.contains(task) || !task.stopped)) {
                lock.notify();
            }
        }
    }

    /**
     * Matches by identity, not equals, against the Runnables currently queued.
     */
    public boolean isEnqueued(Runnable r) {
        SortedSet<CmpRunnable> set = tasks;
        if (set == null)
            return false;

        synchronized (lock) {
            for (Iterator<CmpRunnable> it=set.iterator(); it.hasNext();) {
                CmpRunnable t = it.next();
                if (t.getRunnable() == r) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes and returns the lowest-valued task, or null when the queue is empty; only the worker
     * calls it, and it does so while tasks is non-null.
     */
    private CmpRunnable next() {
        synchronized (lock) {
            if (tasks.size() != 0) {
                CmpRunnable r = (CmpRunnable)tasks.first();
                tasks.remove(r);
                return r;
            }
            return null;
        }
    }

    /**
     * Produces text such as "SequentialScheduler@1f[3]", where the bracketed number is the queued
     * task count.
     */
    public String toString() {
        int h = hashCode();
        StringBuffer sb = new StringBuffer("SequentialScheduler@");
        sb.append(Integer.toHexString(h));
        sb.append("[");
        sb.append(getTaskCount());
        sb.append("]");
        return sb.toString();
    }
}
