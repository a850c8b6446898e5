package beldetia.util.concurrent.util;

import java.util.logging.Logger;

/**
 * Cannot be instantiated.
 */
public class LogUtil {  

    private LogUtil() {}

    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz.getName());
    }

    /**
     * Return the message of the innermost cause in a chain of errors.
     * This method should be called only when exception occurs.
     * @param tbl the error
     * @return the innermost error message, or null if the error has no cause.
     */
    public static String getInnermostMessage(Throwable tbl) {
        Throwable nextCause = tbl.getCause();
        Throwable cause = null;
        // Follows the chain to the end. A cyclic cause chain would loop forever.
        while (nextCause!=null) {
            cause = nextCause;
            nextCause = cause.getCause();
        }
        // Falls back to the class name when the innermost cause has no message. Returns null when
        // tbl has no cause at all.
        return cause==null ? null : cause.getMessage()==null?cause.getClass().getName():cause.getMessage();
    }
}
