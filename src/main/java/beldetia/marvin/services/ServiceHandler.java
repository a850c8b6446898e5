package beldetia.marvin.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handler objects of {@link ServiceDescriptor}s project a method to execute a remote/local service 
 * or any service call which is described by its corresponding descriptor. It is up to the 
 * developer to create handler objects and project their service execution methods with 
 * any chosen declaration and parameter listing. 
 * 
 * <p>Different service implementations have their specific returned object or exception 
 * definitions which put the service handler methods into a common form.</p>
 */
public abstract class ServiceHandler<DT extends ServiceDescriptor> {

	/**
	 * A set of argument values can be provided to the {@code callService} method which 
	 * will be forwarded to the service. By default the number of arguments provided to the 
	 * function should be equal to the number or arguments of the descriptor used.
	 * 
	 * @return the result of the executed service the service can be {@code null}
	 * 
	 * @throws ServiceException when the service for any reason could not return a server-side
	 * 	result.
	 */
	public abstract Object callService(DT descriptor, Object... arguments) throws ServiceException ;
	
	/**
	 * Executes an asynchronous webservice request with the specified arguments. If the caller 
	 * thread should wait for the result, but the execution must be executed on another thread,
	 * use a blocking queue synchronizer.
	 * 
	 * @param handler a handler for receiving the result on success or error on failure
	 * @param descriptor the descriptor of the service
	 * @param arguments the runtime arguments for invoking the function
	 * 
	 * @see #callService
	 * @see AsyncCallback 
	 */
	public <T> void callService(final DT descriptor, final AsyncCallback<T> handler, final Object... arguments) {
		// Each call creates its own single-thread executor, so concurrent asynchronous calls never
		// queue behind one another.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					// The cast to T is unchecked because of erasure, so a wrong result type
					// surfaces only where the handler uses the result.
					T result = (T)ServiceHandler.this.callService(descriptor, arguments);
					handler.onSuccess(result);
				} catch (ServiceException e) {
					handler.onFailure(e);
				} catch (RuntimeException e) {
					handler.onFailure(new ServiceException("Service call failed.", e));
				}
			}
		});
		// shutdown() lets the submitted task finish but accepts no more, so the worker thread ends
		// after the callback and is not left running.
		executor.shutdown();
	}
}
