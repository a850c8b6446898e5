/*
 * Appends byte ranges to a buffer that starts at 64 bytes. size counts the bytes in use, and
 * toArray returns a copy trimmed to that size.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of bytes.
 */
public class ByteVector implements java.io.Serializable {
    private byte[] data = new byte[64];
    private int size;

    public void addElements(byte[] b) {
        addElements(b, 0, b.length);
    }

    public void addElements(byte[] b, int off, int len) {
        if (size + len > data.length) {
            // The buffer grows to the larger of the needed size and double the old capacity: 60
            // used plus 10 new gives 128, while 60 plus 200 gives 260.
            data = Arrays.copyOf(data, Math.max(size + len, data.length * 2));
        }
        System.arraycopy(b, off, data, size, len);
        size += len;
    }

    public int size() {
        return size;
    }

    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
