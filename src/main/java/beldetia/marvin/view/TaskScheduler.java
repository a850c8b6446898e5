/*
 * Defines queued execution of Runnables: add one for later, run one and wait for it, or wait for
 * all queued work.
 */
package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

public interface TaskScheduler
{
	public void invokeLater(Runnable task, int priority);

	public void invokeAndWait(Runnable runnable)
		throws InterruptedException,InvocationTargetException;

	public void waitForAll() throws InterruptedException;
}
