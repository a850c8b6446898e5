package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Utility class for logging via {@link java.util.logging}.
 */
@SuppressWarnings("rawtypes")
public class LoggingUtil {

    /**
     * @param clazz owner class
     * @return a logger bearing the name of the class given. Can modify the properties
     *         manually, or can import them from either the dotfile or from the file
     *         given by the System property.
     * @see Logger#getLogger(String)
     */
    public static Logger getLogger(Class clazz) {
        initLogging();
        return Logger.getLogger(clazz.getName());
    }

    /**
     * Read and written only inside the synchronized initLogging().
     */
    private static boolean initialized = false;

    /**
     * Initializes the java.util.logging configuration once.
     */
    private static synchronized void initLogging() {
        if (initialized) {
            return;
        }

        // If java.util.logging.config.file is not set (aka. no config file is loaded in yet)
        // in that case only use beldetia logging config file.
        if (System.getProperty("java.util.logging.config.file") == null && System.getProperty("java.util.logging.config.class") == null) {
            File beldetiaLoggingProperties = DotfileUtil.getDotFile("logging.properties");
            if (beldetiaLoggingProperties.exists()) {
                try {
                    InputStream in = new FileInputStream(beldetiaLoggingProperties);
                    LogManager.getLogManager().readConfiguration(in);
                } catch (IOException e) {
                    System.err.println("Error initializing logging properties: ");
                    e.printStackTrace();
                }
            }
        }

        // Set even when reading fails, so loading is never retried.
        initialized = true;
    }

}
