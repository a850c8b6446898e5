/*
 * An IOException for failed molecule export; the cause-only constructor copies the cause's
 * message, so a null cause throws NullPointerException.
 */
package beldetia.marvin.io;

import java.io.IOException;

/**
 * Exception signalling a failure during molecule export.
 */
public class MolExportException extends IOException {
    public MolExportException(String s) {
        super(s);
    }

    public MolExportException(String s, Throwable cause) {
        super(s, cause);
    }

    public MolExportException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
