package beldetia.marvin.plugin;

/**
 * Thrown by calculator plugins on bad input, bad parameters, a missing licence or a failed
 * calculation.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        // A null cause gives a null message; otherwise the message is taken from the cause.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
