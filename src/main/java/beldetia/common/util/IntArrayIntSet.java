package beldetia.common.util;

import java.util.Arrays;

/**
 * IntSet implementation based on int array and linear search
 * (binary search when the array is sorted and large enough)
 */
public class IntArrayIntSet implements IntSet
{
    /**
     * Below this size, linear search is used even when the data is sorted.
     */
    private static final int SEARCH_LIMIT = 8;

    private static final int INITIAL_CAPACITY = 10;

    private int capacity;

    private int[] data;

    private int size;

    /**
     * True only while the values were added in non-decreasing order, or after compact() sorted
     * them. Removal keeps order, so the flag stays valid.
     */
    private boolean sorted;

    public IntArrayIntSet()
    {
        this(INITIAL_CAPACITY);
    }

    /**
     * A zero capacity works because growth gives 0*3/2+1 = 1.
     */
    public IntArrayIntSet(int initialCapacity)
    {
        this.capacity = initialCapacity;
        this.data = new int[capacity];
        this.size = 0;
        this.sorted = false;
    }

    /**
     * Increase the capacity of this instance, if necessary, 
     * to ensure it can hold at least the number of elements
     * specified by the minimum capacity argument.
     *
     * @param capacity  the desired minimum capacity.
     */
    public void ensureCapacity(int capacity) 
    {
        if (this.capacity < capacity)
            ensureCapacityHelper(capacity);
    }
    
    private void 
    ensureCapacityHelper(int newCapacity)
    {
        assert size <= newCapacity;

        // An empty set just gets a fresh array, since there is nothing to copy.
        if (size > 0)
        {
            int[] newData = new int[newCapacity];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
            capacity = newCapacity;
        }
        else 
        {
            capacity = newCapacity;
            data = new int[capacity];
            sorted = false;
        }
    }
    
    public int size() 
    {
        return size;
    }

    /**
     * Duplicates are not checked, so adding a present value stores it again.
     */
    public void add(int value)
    {
        // first pre-grow the array if necessary
        if (capacity == size)
            ensureCapacityHelper(calculateNewCapacity(capacity));

        data[size++] = value;
        if (size == 1) 
            sorted = true;
        else if (data[size-2] > value) 
            sorted = false;
    }

    private int 
    calculateNewCapacity(int capacity)
    {
        // Capacity grows as 10, 16, 25, 38.
        return (capacity * 3) / 2 + 1;
    }
    
    public boolean contains(int value)
    {
        return indexOf(value) >= 0;
    }

    private int 
    indexOf(int value)
    {
        if (size < SEARCH_LIMIT || !sorted)
            return indexOfLinear(value);

        // With duplicates, any matching index may be returned. Callers only test the sign or
        // remove that one slot.
        return Arrays.binarySearch(data, 0, size, value);
    }
    
    private int 
    indexOfLinear(int value)
    {
        for (int i = 0; i < size; ++i)
            if (data[i] == value)
                return i;
        return -1;
    }
        
    public void remove(int value)
    {
        int pos = indexOf(value);

        if (pos >= 0) {
            if (pos + 1 < size)
                System.arraycopy(data, pos + 1, data, pos, size - pos - 1);
            // Capacity is never reduced here; compact() does that.
            --size;
        }
    }

    
    public void compact()
    {
        // first shrink array if necessary
        if (calculateNewCapacity(size) < capacity)
            ensureCapacityHelper(calculateNewCapacity(size));
        if (size >= SEARCH_LIMIT && !sorted) {
            // Sorting changes the order later returned by toArray().
            Arrays.sort(data, 0, size);
            sorted = true;
        }
    }

    public int[] toArray()
    {
        int[] elements = new int[size];
        System.arraycopy(data, 0, elements, 0, size);
        return elements;
    }
}
