/*
 * Threads that record, at construction, the handler's current call stack followed by the creating
 * LicenseThread's stack, so nested threads carry their creator's entries.
 */
package beldetia.license;

import java.util.Vector;

public class LicenseThread extends Thread {

    private Vector<String> callStack = new Vector<String>();

    public LicenseThread() {
	this(null);
    }

    public LicenseThread(Runnable target) {
	super(target);
	callStack.addAll(LicenseHandler.getInstance().getCurrentCallStack());
	// Skipped when the creating thread is an ordinary Thread, which has no stack to pass on.
	if (Thread.currentThread() instanceof LicenseThread) { //should inherit parent's stack
	    callStack.addAll(((LicenseThread) Thread.currentThread()).getCallStack());
	}
    }

    Vector<String> getCallStack() {
	return callStack;
    }
}
