/*
 * Implements a long list that starts with capacity 10 and doubles when full (10, 20, 40). get
 * rejects indices at or past size, and toArray returns a trimmed copy.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of longs.
 */
public class LongVector implements java.io.Serializable {
    private long[] data = new long[10];
    private int size;

    public void add(long v) {
        if (size == data.length) {
            // Growth happens only when the array is exactly full, because each add stores a single
            // element.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    public long get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
