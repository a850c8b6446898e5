package beldetia.marvin.modules.win;

import java.io.IOException;

/**
 * Thrown when a native library is used on a platform it does not support.
 */
public class UnsupportedPlatformException extends IOException {
    /**
     * An IOException, so callers that handle I/O failures catch it as well.
     */
    public UnsupportedPlatformException(String msg) {
        super(msg);
    }
}
