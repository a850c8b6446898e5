/*
 * An IOException subtype for export failures; the constructors that take a cause attach it with
 * initCause, and the cause-only one reuses the cause's message.
 */
package beldetia.marvin.util;

import java.io.IOException;

/**
 * Exception signalling a failure during molecule export.
 */
public class MolExportException extends IOException {
    public MolExportException(String s) {
        super(s);
    }

    public MolExportException(String s, Throwable cause) {
        super(s);
        this.initCause(cause);
    }

    public MolExportException(Throwable cause) {
        super(cause.getMessage());
        this.initCause(cause);
    }
}
