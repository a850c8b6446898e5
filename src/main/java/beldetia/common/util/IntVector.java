/*
 * Implements an int list on an array that grows on demand, with size marking the used prefix.
 * Every add path first calls ensure, which grows the array to at least the needed length. get and
 * set test only the upper bound against size. clear just resets size, leaving the old values in
 * the array, and clone copies through toArray.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of ints.
 */
public class IntVector implements java.io.Serializable, Cloneable {
    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        // A capacity of zero or below still yields a one-element array.
        data = new int[Math.max(capacity, 1)];
    }

    public IntVector(int[] a) {
        data = Arrays.copyOf(a, Math.max(a.length, 1));
        size = a.length;
    }

    private void ensure(int n) {
        if (n > data.length) {
            // A full array of 10 that needs 11 grows to 20; adding 25 elements to 10 grows it to
            // 35.
            data = Arrays.copyOf(data, Math.max(n, data.length * 2));
        }
    }

    public void add(int v) {
        ensure(size + 1);
        data[size++] = v;
    }

    public void add(int index, int v) {
        ensure(size + 1);
        // This shifts the elements from index to size-1 one place right. An index equal to size
        // appends; an index above size makes arraycopy throw.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = v;
        size++;
    }

    public void addAll(IntVector v) {
        ensure(size + v.size);
        System.arraycopy(v.data, 0, data, size, v.size);
        size += v.size;
    }

    public int get(int i) {
        // Only indices at or past size are rejected here; a negative index fails on the array
        // access itself.
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public void set(int i, int v) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        data[i] = v;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    public int indexOf(int v) {
        for (int i = 0; i < size; i++) {
            if (data[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    /** Removes the element at the given index and returns it. */
    public int remove(int index) {
        int v = get(index);
        // Shifts the elements after index one place left, over the removed one.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return v;
    }

    public int removeLast() {
        return data[--size];
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public Object clone() {
        // The clone is built from toArray, so it has its own array, sized to its element count (at
        // least 1).
        return new IntVector(toArray());
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
