package beldetia.marvin.services;

/**
 * Callback interface for full asynchronous communications.<br>
 * Clients may implement this interface to provide custom handlers
 * for the completion of a web service request.
 */
public interface AsyncCallback<T> {
	
	/**
	 * It is an event handler for the success case of an asynchronous service request.
	 * 
	 * @param result the service's result
	 */
	public void onSuccess(T result);
	
	/**
	 * It is an event handler for the failure scenario of an asynchronous service request.
	 * 
	 * @param exception  details about the cause
	 */
	public void onFailure(ServiceException exception);
}
