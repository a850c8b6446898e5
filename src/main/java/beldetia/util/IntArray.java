package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A container for integers.
 * The capacity of this container is increased automatically by creating new
 * int array blocks of a given size. The number of blocks is increased, the
 * existing blocks are not copied during size expansion.
 *
 * Instances of this class aim to imitate the behaviour of <code>java.util.Vector</code> and
 * <code>java.util.ArrayList</code> classes. This class is not a subtype of
 * <code>List</code> or <code>Vector</code>.
 *
 * @see java.util.Vector
 * @see java.util.ArrayList
 */
public final class IntArray implements Cloneable, Serializable {
    /** Container for integers.
     */
    private int[][] elementData;

    /** The number of blocks in use.
     */
    private int blockCount;

    /** The current capacity of this container.
     */
    private int currentCapacity;

    /** The first element of each block, set by sorting; null if not sorted.
     */
    private int[] firstElements;

    /** The number of real data points in this container.
     *  The invariant point is:
     *  0 &lt;= elementCount &lt;= elementData.length * blockSize
     */
    private int elementCount;

    /** The default size of one block.
     */
    public static final int DEFAULT_BLOCK_SIZE = 16384;

    /** The size of one block in integers.
     */
    private int blockSize = DEFAULT_BLOCK_SIZE;

    /**
     * Constructs an IntArray instance with no elements in it
     * and with size of one block is <code>DEFAULT_BLOCK_SIZE</code>.
     * @see #DEFAULT_BLOCK_SIZE
     * @see #IntArray(int)
     */
    public IntArray() {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Constructs an IntArray instance with no elements in it
     * with given block size.
     * @param blockSize the size of one block in integers.
     * @see #DEFAULT_BLOCK_SIZE
     * @see #IntArray()
     */
    public IntArray(int blockSize) {
        // Element i is stored at elementData[i / blockSize][i % blockSize]. With 16384 per block,
        // index 20000 is block 1, position 3616. blockSize must be positive, because zero makes
        // every access divide by zero.
        this.elementData = new int[0][];
        this.blockCount = 0;
        this.currentCapacity = 0;
        this.firstElements = null;
        this.elementCount = 0;
        this.blockSize = blockSize;
    }


    /**
     * Copies the elements of this container into an array of ints.
     * @param anArray the target array.
     */
    public void copyInto(int[] anArray)	{
        // anArray must be at least size() long. The loop copies from the last element down to
        // index 0.
        for (int i = elementCount; i-- > 0;)
            anArray[i] = elementData[i / blockSize][i % blockSize];
    }


    /**
     * Returns the elements of this container into an array of integers.
     * @return an int array which contains elements added to this container.
     */
    public int[] toArray()	{
        int[] anArray = new int[elementCount];
        copyInto(anArray);
        return anArray;
    }


    /**
     * Sets the size of this container.
     * The capacity of this container increases automatically, if it is necessary.
     * @param newSize - the new size of this container.
     */
    public void setSize(int newSize) {
        // Shrinking keeps the allocated blocks. Growing again exposes whatever values the reused
        // slots still hold.
        ensureCapacity(newSize);
        elementCount = newSize;
    }

    /**
     * Returns the capacity of this container.
     * @return the capacity of this container.
     */
    public int capacity() {
        return currentCapacity;
    }

    /**
     * Returns the number of elements in this container.
     * @return the number of elements in this container.
     */
    public int size()	{
        return elementCount;
    }

    /**
     * Tests if this container has no elements.
     * @return true if this container has no elements.
     */
    public boolean isEmpty() {
        return (elementCount == 0);
    }

    /**
     * Tests if value <code>elem</code> is a component of this container.
     * @param elem - a value on which test is performed.
     * @return true if <code>elem</code> is a component of this container.
     */
    public boolean contains(int elem) {
        return indexOf(elem, 0) >= 0;
    }

    /**
     * Returns the index of the first occurrence of <code>elem</code>.
     * @param elem value to be searched.
     * @return the index of the first occurrence, or -1 if not found.
     */
    public int indexOf(int elem) {
        return indexOf(elem, 0);
    }

    /**
     * Tests if value <code>num</code> is a component of this container.
     * If the number is in this container, it returns with the index of the
     * number in this container. It uses the binary search method, so the
     * container must have been sorted with {@link #sort()}.
     *
     * @param num - a value on which test is performed.
     * @return the index of value <code>num</code> in this container, or -1 if
     * this value is not in this container.
     * @throws IllegalStateException if the container is not sorted.
     */
    public int indexOfWithBinarySearch(int num) {
        if (firstElements == null) {
            throw new IllegalStateException("Cannot perform binary search on " +
                                            "a non-sorted array");
        }
        // An exact hit means num is the first element of that block. Otherwise the insertion point
        // minus one is the only block that can hold num. For firstElements {0, 100, 200} and num
        // 150, binarySearch returns -3, giving block 1. A num below every first element gives -1,
        // which means not found.
        int blockIndex = Arrays.binarySearch(firstElements, num);
        if (blockIndex < 0) {
            blockIndex = -blockIndex - 2;
            if (blockIndex < 0) {
                return -1;
            }
        }
        // the last block is only partially filled
        int high = blockIndex == firstElements.length - 1 ? (elementCount - 1) % blockSize
                                                : blockSize - 1;
        int pos = binarySearch(elementData[blockIndex], num, high);
        return pos < 0 ? -1 : blockIndex * blockSize + pos;
    }


    /**
     * Searches the specified array of ints for the specified value using the
     * binary search algorithm.  The array must be sorted prior to making this
     * call.  The high index is specified for more precise search.
     * If it is not sorted, the results are undefined.  If the array contains
     * multiple elements with the specified value, there is no guarantee which
     * one will be found.
     *
     * <code>java.util.Arrays.binarySearch</code> implementation does not allow
     * to specify the high index.
     *
     * @param a the array to be searched
     * @param key the value to be searched for
     * @param high inclusive high index
     * @return index of the search key, if it is contained in the array;
     *	    otherwise -1.
     */
    private static int binarySearch(int[] a, int key, int high) {
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >> 1;
            int midVal = a[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -1; // key not found.
    }


    /**
     * Returns the index of the first occurrence of <code>value</code> in this container.
     * @param value value to be searched.
     * @param index not used; the search always starts at the beginning.
     * @return the index of the first occurrence of the argument, or -1 if not found.
     */
    public int indexOf(int value, int index){
        // The index argument is ignored. The scan stops once p reaches elementCount, so stale
        // slots beyond size() never match.
        int p=0;
        for (int x=0;x<blockCount;x++) {
            int[] block = elementData[x];
            for (int y=0; y<blockSize;y++) {
                if (p>=elementCount)return -1;
                if (block[y]==value) {
                    return x*blockSize+y;
                }
                p++;
            }
        }
        return -1;
    }


    /**
     * Returns the last index of value <code>value</code> in this container.
     * @param value value which is to be searched in this container.
     * @return the last index of value <code>value</code>,
     *         -1 if this container does not contain <code>value</code>.
     */
    public int lastIndexOf(int value) {
        return lastIndexOf(value, elementCount - 1);
    }

    /**
     * Searches backwards for the specified value and returns its index.
     *
     * @param elem  the desired component.
     * @param index the index to start searching from.
     * @return  the highest index k such that k &lt;= index and elem == elementData[k],
     *          or -1 if there is no such value.
     */
    public int lastIndexOf(int elem, int index) {
        // index must be below size(). It is not checked here, and the scan reads every slot from
        // index down to 0.
        for (int i = index; i >= 0; i--) {
            if (elem == elementData[i/blockSize][i%blockSize]) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns the component at the specified <code>index</code> in this container.
     * @param index an index of element which is to be returned.
     * @return the component at the specified <code>index</code>.
     * @throws IndexOutOfBoundsException if index is invalid.
     */
    public int get(int index) {
        if (index < 0 || index >= elementCount) {
            throw new IndexOutOfBoundsException("Invalid index: "+ index +
                                          ". Element count: " + elementCount);
        }
        return elementData[index/blockSize][index%blockSize];
    }


    /**
     * Replaces the component of this container at a specified <code>index</code>
     * by a specified <code>value</code>.
     * @param index an index where the component is to be replaced.
     * @param value the new value of the component.
     * @throws ArrayIndexOutOfBoundsException if index is invalid.
     */
    public void set(int index, int value) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException("Invalid index: "+ index +
                                          ". Element count: " + elementCount);
        }
        setElement(index, value);
    }

    /**
     * Replaces the component of this container at a specified <code>index</code>
     * by a specified <code>value</code>, expanding the container if needed.
     * @param index an index where the component is to be replaced.
     * @param value the new value of the component.
     */
    public void setWithExpansion(int index, int value) {
        if (index < 0) {
            throw new ArrayIndexOutOfBoundsException("Negative index: " + index);
        }
        if (index >= elementCount) {
            setSize(index+1);
        }
        setElement(index, value);
    }

    private void setElement(int index, int value) {
        // Any write can break the sorted order. Clearing firstElements makes
        // indexOfWithBinarySearch throw until sort() is called again.
        firstElements = null;
        int block = index / blockSize;
        int pos = index % blockSize;
        elementData[block][pos] = value;
    }

    /**
     * Appends the specified <code>value</code> to the end of this container.
     * @param value value to be appended to this container.
     */
    public void add(int value) {
        ensureCapacity(elementCount + 1);
        elementData[elementCount/blockSize][elementCount%blockSize] = value;
        elementCount++;

        // An append can break the sorted order just like a write, so binary search is disabled.
        firstElements = null;
    }

    /**
     * Removes all of the elements in this container.
     * The container will be empty after this call returns.
     */
    public void clear() {
        // Only the count is reset. Blocks and capacity are kept for reuse, and old values stay in
        // storage.
        elementCount = 0;
    }


    /**
     * Adds all elements of container <code>other</code> to the end of this container.
     * @param other container whose elements are to be added.
     * @return true if the container changed, otherwise false.
     */
    public boolean addAll(IntArray other) {
        if (other == null || other.size() == 0) {
            return false;
        }
        // The count is read once, so addAll(this) copies only the original elements even though
        // elementCount grows in the loop. Capacity is ensured up front, so the blocks are
        // allocated once.
        int count = other.elementCount;
        ensureCapacity(elementCount + count);
        for (int i = 0; i < count; i++) {
            add(other.elementData[i/other.blockSize][i%other.blockSize]);
        }
        return true;
    }


    /**
     * Replaces all components of this container with a specified
     * <code>value</code>.
     * @param value a value to which each element of this container
     * will be set.
     */
    public void fill(int value) {
        for (int x=0; x<elementCount;x++) {
            elementData[x/blockSize][x%blockSize]=value;
        }
    }


    /**
     * Sorts all elements of the container into the ascending order
     * and prepares the container for {@link #indexOfWithBinarySearch(int)}.
     */
    public void sort() {
        // Containers with 0 or 1 elements skip sorting but still get firstElements, which enables
        // binary search. An empty container gets an empty array, and every search returns -1.
        if (elementCount > 1) {
            qsort(0, elementCount-1);
        }

        int usedBlocks = (elementCount + blockSize - 1) / blockSize;
        firstElements = new int[usedBlocks];
        for (int x = 0; x < usedBlocks; x++) {
            firstElements[x] = elementData[x][0];
        }
    }

    /**
     * Ensures the capacity of this container.
     * If it is necessary, the capacity of this container increases automatically.
     * @param minCapacity - the given capacity.
     */
    private void ensureCapacity(int minCapacity) {
        // blockCount is minCapacity divided by blockSize, rounded up. For blockSize 16384 and
        // minCapacity 16385 it is 2, giving capacity 32768. The outer array grows to blockCount *
        // 3 / 2 + 1 slots (4 here). Existing blocks are moved by reference, not copied element by
        // element.
        if (minCapacity <= currentCapacity) {
            return;
        }

        //elementData.length old block count
        int oldElementDataLength = elementData.length;
        blockCount = minCapacity / blockSize;
        if (minCapacity % blockSize > 0) {
            blockCount++;
        }
        if (blockCount > elementData.length) {
            int[][] newData = new int[(blockCount*3)/2 + 1][];
            System.arraycopy(elementData, 0, newData, 0, elementData.length);
            elementData = newData;
        }
        //create the new blocks
        for (int x = oldElementDataLength; x < elementData.length;x++) {
            elementData[x] = new int[blockSize];
        }

        currentCapacity = blockCount * blockSize;
    }

    /**
     * Sorts a range of components in this container into a ascending order.
     * @param left index of the first component to sort.
     * @param right index of the last component to sort.
     */
    private void qsort(int left, int right) {
        sort1(left, right - left + 1);
    }


    /**
     * Sorts the specified range of this container into ascending numerical
     * order.
     *
     * The sorting algorithm is a tuned quicksort, adapted from Jon L. Bentley
     * and M. Douglas McIlroy's "A Tuned Quicksort Algorithm", Software-Practice
     * and Experience, Vol. 23(11) P. 1249-1265 (November 1993).
     *
     * @param off the index of the first element to be sorted.
     * @param len the number of elements to be sorted.
     */
    private void sort1(int off, int len) {
        // Indices here are logical positions across blocks. A range inside a single block is
        // handed straight to Arrays.sort.
        final int hi = off + len - 1;
        int loBlock = off / blockSize;
        int hiBlock = hi / blockSize;

        // the range lies within one block
        if (loBlock == hiBlock) {
            int loPos = off % blockSize;
            int hiPos = hi % blockSize;
            int[] block = elementData[loBlock];
            Arrays.sort(block, loPos, hiPos + 1);
            return;
        }

        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i = off; i < len + off; i++) {
                for (int j = i; j > off && compare(j - 1, j); j--) {
                    swap(j, j - 1);
                }
            }
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {          // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = med3(l, l + s, l + 2 * s);
                m = med3(m - s, m, m + s);
                n = med3(n - 2 * s, n - s, n);
            }
            m = med3(l, m, n);       // Mid-size, med of 3
        }
        int v = elementData[m / blockSize][m % blockSize];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c) {
                int bValue = elementData[b / blockSize][b % blockSize];
                if (bValue > v) {
                    break;
                }
                if (bValue == v) {
                    swap(a++, b);
                }
                b++;
            }
            while (c >= b) {
                int cValue = elementData[c / blockSize][c % blockSize];
                if (cValue < v) {
                    break;
                }
                if (cValue == v) {
                    swap(c, d--);
                }
                c--;
            }
            if (b > c) {
                break;
            }
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int n = off + len;
        // Moves the two runs of values equal to v from the ends into the middle, between the
        // smaller and larger parts.
        int s = Math.min(a - off, b - a  );  vecswap(off, b - s, s);
        s = Math.min(d - c, n - d - 1);  vecswap(b,   n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1) {
            sort1(off, s);
        }
        if ((s = d - c) > 1) {
            sort1(n - s, s);
        }
    }

    /**
     * Returns the index of the median of the three indexed values.
     */
    private int med3(int a, int b, int c) {
        int aValue = elementData[a / blockSize][a % blockSize];
        int bValue = elementData[b / blockSize][b % blockSize];
        int cValue = elementData[c / blockSize][c % blockSize];
        return (aValue < bValue ?
            (bValue < cValue ? b : aValue < cValue ? c : a) :
            (bValue > cValue ? b : aValue > cValue ? c : a));
    }

    /**
     * Swaps x[a .. (a+n)-1] with x[b .. (b+n)-1].
     */
    private void vecswap(int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++) {
            swap(a, b);
        }
    }

    /**
     * True when the value at i1 is greater than the value at i2. Insertion sort swaps while this
     * holds.
     */
    private boolean compare(int i1, int i2) {
        return elementData[i1 / blockSize][i1 % blockSize] >
               elementData[i2 / blockSize][i2 % blockSize];
    }

    private void swap(int i1, int i2) {
        int[] block1 = elementData[i1 / blockSize];
        int offset1 = i1 % blockSize;
        int[] block2 = elementData[i2 / blockSize];
        int offset2 = i2 % blockSize;

        int tmp = block1[offset1];
        block1[offset1] = block2[offset2];
        block2[offset2] = tmp;
    }

    /**
     * for test only.
     */
    public static void main(String[] args) {
        // Self-check: 4,000,000 ascending values fill 245 default blocks. After sorting, each
        // value must be found at its own index.
        IntArray iv = new IntArray();
        int count = 4000000;
        for (int x = 0; x < count; x++) {
            iv.add(x);
        }
        System.err.println("---------");
        iv.sort();
        System.err.println("---------");

        for (int x = 0; x < count; x++) {
            if (iv.indexOfWithBinarySearch(x) != x) {
                System.err.println("Binary search error !!! "+ x);
                break;
            }
        }
    }
}
