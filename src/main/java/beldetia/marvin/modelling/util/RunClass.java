package beldetia.marvin.modelling.util;

import java.util.concurrent.Callable;

/**
 * Runs a Callable on a thread; an exception of the call is printed.
 */
public class RunClass implements Runnable {

    private final Callable callable;

    public RunClass(Callable callable) {
        this.callable = callable;
    }

    public void run() {
        try {
            // The result is discarded. An exception only prints its stack trace and ends the run.
            callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
