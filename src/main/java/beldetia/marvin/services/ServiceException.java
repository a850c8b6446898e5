package beldetia.marvin.services;

/**
 * A service could not be called or gave no result.
 */
public class ServiceException extends Exception {

    /**
     * Kept fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        // The message becomes the cause's toString.
        super(cause);
    }
}
