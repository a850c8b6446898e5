package beldetia.marvin.io.formats.cml;

import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the global GUI properties of an MRV header (the MHead element).
 */
public final class MrvHeadReader {
    private MrvHeadReader() {
    }

    /** The properties in the MarvinGUI element of the MHead element text. */
    public static MPropertyContainer read(String mhead) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] bytes = mhead.getBytes(StandardCharsets.UTF_8);
        b.write(bytes, 0, bytes.length);
        // The text is copied as UTF-8 bytes into a buffer that MHeader parses over its whole
        // length.
        return new MHeader(0, bytes.length, 0, 0, b).getPropertyContainer();
    }
}
