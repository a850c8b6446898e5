package beldetia.marvin.uif.module;

/**
 * The GUI configuration cannot be read or is not valid.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the parser or I/O failure as the cause.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
