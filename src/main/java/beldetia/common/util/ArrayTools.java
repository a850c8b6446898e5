package beldetia.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Static helpers for primitive and object arrays: reuse-or-grow, search, sorting and merging.
 */
public final class ArrayTools {
	/***************************************************************************
	 *
	 * init methods: to fill up arrays of pre-allocated size
	 *
	 **************************************************************************/

	/**
	 * Re-initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>
	 *
	 * @param array an int array to be reinitialized
	 * @param length requested length
	 * @return if array is null or too short, a new <code>int[length]</code> array, it <code>array</code> otherwise
	 */
	public static int[] initArray(int[] array, int length) {
		// The array is reused whenever it is long enough, so its old contents are kept and are not
		// cleared.
		int[] newArray = array;
		if (newArray == null || newArray.length < length) {
			newArray = new int[length];
		}
		return newArray;
	}
	/**
	 * Re-initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>
	 *
	 * @param array a long array to be reinitialized
	 * @param length requested length
	 * @return if array is null or too short, a new <code>long[length]</code> array, it <code>array</code> otherwise
	 */
	public static long[] initArray(long[] array, int length) {
		long[] newArray = array;
		if (newArray == null || newArray.length < length) {
			newArray = new long[length];
		}
		return newArray;
	}

	/**
	 * Extend array to the specified size. If specified length is not bigger than the current array length,
	 * the original array is returned.
	 * A new bigger array otherwise. The content is copied into the new array.
	 *
	 * @param array a short array
	 * @param length new size
	 * @return a <code>short[]</code> of at least the specified size. The content is copied from <code>array</code>
	 */
	public static short[] extendArray(short[] array, int length) {
		short[] newArray = array;
		if (array == null || array.length < length) {
			// Ten spare slots are added so that repeated growth by one does not reallocate every
			// time. For example, a request for 5 yields length 15. The same applies to every
			// extendArray.
			newArray = new short[length + 10];
			if (null != array) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}
		return newArray;

	}
	/**
	 * Extend array to the specified size. If specified length is not bigger than the current array length,
	 * the original array is returned.
	 * A new bigger array otherwise. The content is copied into the new array.
	 *
	 * @param array an int array
	 * @param length new size
	 * @return a <code>int[]</code> of at least the specified size. The content is copied from <code>array</code>
	 */
	public static int[] extendArray(int[] array, int length) {
		int[] newArray = array;
		if (array == null || array.length < length) {
			newArray = new int[length + 10];

			if (null != array) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}
		return newArray;
	}
	/**
	 * Extend array to the specified size. If specified length is not bigger than the current array length,
	 * the original array is returned.
	 * A new bigger array otherwise. The content is copied into the new array.
	 *
	 * @param array a long array
	 * @param length new size
	 * @return a <code>long[]</code> of at least the specified size. The content is copied from <code>array</code>
	 */
	public static long[] extendArray(long[] array, int length) {
		long[] newArray = array;
		if (array == null || array.length < length) {
			newArray = new long[length+10];
			if (null != array) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}
		return newArray;
	}

	/**
	 * Re-initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>
	 *
	 * @param array a boolean array to be reinitialized
	 * @param length requested length
	 * @return if array is null or too short, a new <code>boolean[length]</code> array, it <code>array</code> otherwise
	 */
	public static boolean[] initArray(boolean[] array, int length) {
		boolean[] newArray = array;
		if (newArray == null || newArray.length < length) {
			newArray = new boolean[length];
		}
		return newArray;
	}


	/**
	 * Re-initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>
	 *
	 * @param array an int array to be reinitialized
	 * @param length requested length
	 * @param defaultvalue the default value to be assigned every entry of the initialized array
	 * @return if array is null or too short, a new <code>int[length]</code> array, it <code>array</code> otherwise
	 * but always filled up with defaultvalue.
	 */
	public static int[] initArrayAndFill(int[] array, int length, int defaultvalue) {
		int[] newArray = array;

		// Unlike initArray with a default value, this version fills a reused array too, so the
		// result is always uniformly defaultvalue.
		if (newArray == null || newArray.length < length) {
			newArray = new int[length];
			// a new array is already filled with 0
			if (defaultvalue == 0)
				return newArray;
		}
		java.util.Arrays.fill(newArray, defaultvalue);

		return newArray;
	}

	/**
	 * Re-initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>
	 * when newArray is re-initialized it will be filled up with <code>defaultvalue</code>
	 * @param array an int array to be reinitialized
	 * @param length requested length
	 * @param defaultvalue the default value to be assigned every entry of the initialized array
	 * @return an array of at least <code>length</code> size, reinitialized and filled up with defaultvalue only if neccessary
	 */
	public static int[] initArray(int[] array, int length, int defaultvalue) {
		int[] newArray = array;

		// Only a freshly created array is filled. A reused array keeps its existing contents.
		if (newArray == null || newArray.length < length) {
			newArray = new int[length];
			// check for the default value to avoid lengthy filling if posssible
			if (defaultvalue == 0)
				return newArray;
			java.util.Arrays.fill(newArray, defaultvalue);
		}
		return newArray;
	}


	/**
	 * Check if the array contains a certain element.
	 *
	 * @param a an <code>int[]</code>
	 * @param val the studied value
	 * @return <code>true</code> if <code>array</code> contains <code>val</code>
	 */
	public static boolean foundInArray(int[] a, int val) {
		// A null array throws NullPointerException in every foundInArray and indexInArray variant.
		return indexInArray(a, a.length, val) != -1;
	}

	/**
	 * Check if the array contains a certain element.
	 *
	 * @param a an <code>long[]</code>
	 * @param val the studied value
	 * @return <code>true</code> if <code>array</code> contains <code>val</code>
	 */
	public static boolean foundInArray(long[] a, long val) {
		return indexInArray(a, a.length, val) != -1l;
	}

	/**
	 * Check if the array contains a certain element.
	 *
	 * @param a an <code>Object[]</code>
	 * @param val the studied value
	 * @return <code>true</code> if <code>array</code> contains <code>val</code>
	 */
	public static <T> boolean foundInArray(T[] a, T val) {
		return indexInArray(a, a.length, val) != -1;
	}

	/**
	 * Find the index of an element.
	 *
	 * @param array an <code>int[]</code>
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static int indexInArray(int[] array, int value) {
		return ArrayTools.indexInArray(array, array.length, value);
	}
	/**
	 * Find the index of an element.
	 *
	 * @param array an <code>long[]</code>
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static long indexInArray(long[] array, long value) {
		// The index is returned as a long even though it never exceeds the int range.
		return ArrayTools.indexInArray(array, array.length, value);
	}
	/**
	 * Find the index of an element.
	 *
	 * @param array an <code>Object[]</code>
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static <T> int indexInArray(T[] array, T value) {
		return ArrayTools.indexInArray(array, 0, array.length, value);
	}


	/**
	 * Find the index of an element among the first <code>length</code>
	 * elements in the array
	 *
	 * @param array an <code>int[]</code>
	 * @param length valid range of the array
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static int indexInArray(int[] array, int length, int value) {
		for (int x = 0; x < length; ++x) {
			if (array[x] == value)
				return x;
		}
		return -1;
	}

	/**
	 * Find the index of an element among the first <code>length</code>
	 * elements in the array
	 *
	 * @param array an <code>long[]</code>
	 * @param length valid range of the array
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static long indexInArray(long[] array, int length, long value) {
		for (int x = 0; x < length; ++x) {
			if (array[x] == value)
				return x;
		}
		return -1l;
	}

	/**
	 * Find the index of an element among the first <code>length</code>
	 * elements in the array
	 *
	 * @param array an <code>Object[]</code>
	 * @param length valid range of the array
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static <T> int indexInArray(T[] array, int length, T value) {
		return ArrayTools.indexInArray(array, 0, length, value);
	}

	/**
	 * Find the index of an element among the elements
	 * from index <code>from</code> (inclusive) to <code>to</code> (exclusive)
	 *
	 * @param array an <code>Object[]</code>
	 * @param from first index of the searched range
	 * @param to end of the searched range
	 * @param value the studied value
	 * @return the index of <code>value</code> or -1 if not found
	 */
	public static <T> int indexInArray(T[] array, int from, int to, T value) {
		for (int x = from; x < array.length && x < to; ++x) {
			// equals is called on the array element, so a null element throws, while a null value
			// is simply never found.
			if (array[x].equals(value))
				return x;
		}
		return -1;
	}

	/**
	 * Extend array to the specified size. If specified length is not bigger than the current array length,
	 * the original array is returned.
	 * A new bigger array otherwise. The content is copied into the new array.
	 *
	 * @param array a String array
	 * @param length new size
	 * @return a <code>String[]</code> of at least the specified size. The content is copied from <code>array</code>
	 */
	public static String[] extendArray(String[] array, int length) {
		String[] newArray = array;
		if (array == null || array.length < length) {
			newArray = new String[length + 10];
			if (null != array) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}
		return newArray;
	}

	/**
	 * Extend array to the specified size. If specified length is not bigger than the current array length,
	 * the original array is returned.
	 * A new bigger array otherwise. The content is copied into the new array.
	 *
	 * @param array an int[] array
	 * @param length new size
	 * @return a <code>int[][]</code> of at least the specified size. The content is copied from <code>array</code>
	 */
	public static int[][] extendArray(int[][] array, int length) {
		int[][] newArray = array;
		if (array == null || array.length < length) {
			newArray = new int[length + 10][];
			if (null != array) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}
		return newArray;
	}


	/**
	 * Extend array by one element. The content is copied into the new array.
	 *
	 * @param array an int array
	 * @return a <code>int[]</code> one bigger than <code>array</code>. The content is copied from <code>array</code>
	 */
	public static int[] extendArrayWithOne(int[] array) {
		int length = (array == null) ? 0 : array.length;
		int[] newArray = new int[length + 1];
		if (null != array) {
			System.arraycopy(array, 0, newArray, 0, length);
		}

		return newArray;
	}


	/**
	 * Searches the specified array of ints for the specified value in the
	 * inclusive range [<code>low</code>, <code>high</code>] using the
	 * binary search algorithm. The range must be sorted into ascending order
	 * prior to making this call. If it is not sorted, the results are
	 * undefined. If the range contains multiple elements with the specified
	 * value, there is no guarantee which one will be found.
	 *
	 * @param array the array to be searched
	 * @param number the value to be searched for
	 * @param low the lowest index of the searched range
	 * @param high the highest index of the searched range
	 * @return index of the search key, if it is contained in the range;
	 *         otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>. The
	 *         <i>insertion point</i> is defined as the point at which the
	 *         key would be inserted into the array: the index of the first
	 *         element greater than the key, or <tt>high + 1</tt> if all
	 *         elements in the range are less than the specified key. Note
	 *         that this guarantees that the return value will be &gt;= 0 if
	 *         and only if the key is found.
	 */
	public static int binarySearch(int[] array, int number, int low, int high) {

		// Preconditions: the range [low, high] is sorted ascending and lies within the array.
		while (low <= high) {
			// Dividing by 2 with the shift can overflow only when low + high exceeds
			// Integer.MAX_VALUE.
			int mid = (low + high) >> 1; // mid candidate
			int midVal = array[mid];

			if (midVal < number) {
				low = mid + 1;
				continue;
			} else if (midVal > number) {
				high = mid - 1;
				continue;
			} else {
				return mid;
			}
		}
		// For example, when searching for 4 in [1,3,5], the result is -(2+1) = -3, meaning the
		// insertion point is 2.
		return -(low + 1);
	}
	
    /**
     * Binary search for the first occurrence of {@code number} in the {@code array} in the inclusive range of
     * [{@code low}, {@code high}]. Return the index if {@code number} is contained in the {@code array}, -1 otherwise.
     *
     * @param array array of ints to be searched over
     * @param number the number to find in {@code array}
     * @param low the lowest possible index of inclusive range to search in
     * @param high the highest possible index of inclusive range to search in
     * @return the index of {@code number} in {@code array} or -1 if it is not present
     */
    public static int binarySearchForFirst(int[] array, int number, int low, int high) {
        // Invariant: array[l] < number <= array[h], where l = low - 1 and h = high + 1 act as
        // sentinels and are never read. The loop stops when the two are adjacent.
        int l = low - 1;
        int h = high + 1;
        while (h - l > 1) {
            int mid = (l + h) >> 1; // mid candidate
            if (array[mid] < number) {
                l = mid;
            } else {
                h = mid;
            }
        }

        // h is the first index whose value is >= number. It equals high + 1 when every element in
        // the range is smaller.
        if (h != (high + 1) && array[h] == number) {
            return h;
        } else {
            return -1;
        }
    }


	/**
	 * Initializes <code>array</code> to size <code>length</code>
	 * only if <code>array</code> is null or if it is shorter than <code>length</code>,
	 * and fills it up with <code>defaultValue</code>
	 *
	 * @param arr the boolean array to be reinitialized
	 * @param length requested length
	 * @param defaultValue defines if the initialized array is filled up with
	 * <code>true</code> or <code>false</code>
	 * @return if {@code arr} is null or too short, a new <code>boolean[length]</code> array, it <code>arr</code> otherwise
	 */
    public static boolean[] initBooleanArrayAndFill(boolean[] arr, int length, boolean defaultValue) {
        // Unlike initArray for booleans, this version fills a reused array as well. A new array
        // needs no fill for false.
        boolean[] newArray = arr;
        if (newArray == null || newArray.length < length) {
            newArray = new boolean[length];
            if (defaultValue == false) {
                return newArray;
            }
        }
        fillBooleanArray(newArray, defaultValue);
        return newArray;
    }

	/**
	 * Fills up a boolean array with <code>value</code>,
	 * <code>true</code> or <code>false</code>
	 * @param array the boolean array to be filled
	 * @param value the value the array to be filled with
	 */
	public static void fillBooleanArray(boolean[] array, boolean value) {
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}


	/**
	 * Copies <code>values</code> into a boolean array, as far as both arrays reach.
	 * @param array the boolean array to be filled
	 * @param values the values the array to be filled with
	 */
	public static void fillBooleanArray(boolean[] array, boolean[] values) {
		if (array == null)
			return;
		// Copies only over the shorter of the two lengths. A null values array throws
		// NullPointerException.
		for (int i = 0; i < array.length && i < values.length; i++)
			array[i] = values[i];
	}

	/**
	 * Sorts an array of integers in descending order, in place.<br>
	 * Uses insertion sort.
	 * @param a an <code>int[]</code>
	 */
	public static void sortDescending(int[] a) {
		int n = a.length;
		for (int j = 1; j < n; j++) {
			int x = a[j];
			int i;
			// Uses a strict < so that equal values are not moved, which keeps the sort stable.
			for (i = j - 1; i >= 0 && a[i] < x; i--)
				a[i+1] = a[i];
			a[i+1] = x;
		}
	}

	/**
	 * Sorts a descending and applies the same permutation to b. b must be at least as long as a.
	 */
	public static void sortDescending(int[] a, int[] b) {
		int n = a.length;
		for (int j = 1; j < n; j++) {
			int x = a[j];
			int y = b[j];
			int i;
			for (i = j - 1; i >= 0 && a[i] < x; i--){
				a[i+1] = a[i];
				b[i+1] = b[i];
			}
			a[i+1] = x;
			b[i+1] = y;
		}
	}

	/**
	 * Same as the version above, but moves the row references of b along with a.
	 */
	public static void sortDescending(int[] a, int[][] b) {
		int n = a.length;
		for (int j = 1; j < n; j++) {
			int x = a[j];
			int[] y = b[j];
			int i;
			for (i = j - 1; i >= 0 && a[i] < x; i--){
				a[i+1] = a[i];
				b[i+1] = b[i];
			}
			a[i+1] = x;
			b[i+1] = y;
		}
	}


        public static void sort(long[] l) {
            int length = l.length;
            if (length > 1) {
                sort1(l, 0, length, null);
            }
        }

    /**
     * A tuned quicksort on x[off, off+len) that applies every swap to x2 as well, when x2 is
     * non-null.
     */
    private static void sort1(long[] x, int off, int len, int[] x2) {
        // Insertion sort on smallest arrays
        if (len < 7) {                                                       
            for (int i=off; i<len+off; i++) {
                for (int j=i; j>off && x[j-1]>x[j]; j--) {
                    swap(x, j, j-1, x2);
                }
            }
            return;
        }

        // Choose a partition element, v
        int m = off + (len >> 1);       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(x, l, l + s, l + 2 * s);
                m = med3(x, m - s,   m, m + s);
                n = med3(x, n - 2*s, n - s, n);
            }
            m = med3(x, l, m, n); // Mid-size, med of 3
        }
        long v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && x[b] <= v) {
                if (x[b] == v)
                    swap(x, a++, b, x2);
                b++;
            }
            while (c >= b && x[c] >= v) {
                if (x[c] == v)
                    swap(x, c, d--, x2);
                c--;
            }
            if (b > c)
                break;
            swap(x, b++, c--, x2);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        // Moves the equal runs from both ends into the middle, between the smaller and the larger
        // parts.
        s = Math.min(a-off, b-a  );  vecswap(x, off, b-s, s, x2);
        s = Math.min(d-c,   n-d-1);  vecswap(x, b,   n-s, s, x2);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort1(x, off, s, x2);
        // Only the strictly smaller and strictly larger parts are sorted again. The equal values
        // are already in their final place.
        if ((s = d-c) > 1)
            sort1(x, n-s, s, x2);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(long x[], int a, int b, int[] x2) {
        long t = x[a];
        x[a] = x[b];
        x[b] = t;
        // x2 must cover every index that x covers, or this throws ArrayIndexOutOfBoundsException.
        if(x2 != null) {
            int t2 = x2[a];
            x2[a] = x2[b];
            x2[b] = t2;
        }      
    }

    /**
     * Swaps x[a..a+n-1] with x[b..b+n-1].
     */
    private static void vecswap(long x[], int a, int b, int n, int[] x2) {
        for (int i=0; i<n; i++, a++, b++)
            swap(x, a, b, x2);
    }

    /**
     * Returns the index of the median of the three indexed longs.
     */
    private static int med3(long x[], int a, int b, int c) {
        return (x[a] < x[b] ?
                (x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
                (x[b] > x[c] ? b : x[a] > x[c] ? c : a));
    }
        /**
         * Sorts l and permutes x together with it.
         * x has to be at least as long as l, otherwise we won't be able to sort it
         */
        public static void sort(long[] l, int[] x) {
            int length = l.length;
            if (length > 1) {
                sort1(l, 0, length, x);
            }
        }

        /**
         * This routine performs sorting on x[], and l[], from offset, to offset+len.
         * It is used in case
         * - x should be sorted together with an other array, which needs to be sorted
         * - the sorting needs to be performed between the bounds (using offset and len)
         */
		public static void sort(long[] l, int[] x, int offset, int len) {
			int length = l.length;
			// An out-of-range request only prints a message, and leaves the array unsorted.
			if (offset + len <= length) {
				sort1(l, offset, len, x);
			} else {
				System.err.println("Sorting called with invalid arguments: array length " + length
								 + " is smaller than offset (" + offset + ") + len(" + len + ") " + (offset+len));
			}
		}

        /**
         * Merge the two arrays containing increasing int numbers. Both arrays can be virtually longer,
         * than the specified sizes. In that case, the beginning of the arrays should be passed. (Null pointer
         * is OK for either array; then the other one is returned.)
         */
        public static int[] mergeSortedArrays(int[] targetA, int targetALen, int[] sourceA, int sourceALen) {
            // If either array is null, the other one is returned as it is, without being copied or
            // trimmed to its given length.
            if(targetA == null) {
                return sourceA;
            }
            if(sourceA == null) {
                return targetA;
            }

            int [] ret = new int[targetALen + sourceALen];
            int ti = 0; //target index
            int si = 0; //source index
            // The merge is stable: on equal values the target element is taken first, because a
            // source element is taken only when strictly smaller. Example: merging [1,3] and [2,3]
            // gives [1,2,3,3].
            for(int i = 0; i < ret.length; i++) {
                boolean stepSource = false;
                if(ti == targetALen) {
                    stepSource = true;
                } else if(si != sourceALen) {
                    stepSource |= sourceA[si] < targetA[ti];
                }

                if(stepSource) {
                    ret[i] = sourceA[si];
                    si++;
                } else {
                    ret[i] = targetA[ti];
                    ti++;
                }
            }
            return ret;
        }


    /**
     * Checks whether the specified element is contained in the given array.
     *
     * @param array the given array
     * @param element the given element
     * @return true if the given array contains the given element, false otherwise
     */
    public static boolean contains(int[] array, int element) {
        if(array == null) {
            return false;
        }

        for (int x : array) {
            if (x == element) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Concatenates the given arrays and returns it.
     * 
     * @param a the first array
     * @param b the second array
     * @return the concatenation of the specified arrays
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        int alen = a.length;
        int blen = b.length;
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), alen + blen);
        System.arraycopy(a, 0, result, 0, alen);
        System.arraycopy(b, 0, result, alen, blen);

        return result;
    }

	/**
	 * Check if two arrays contain the same numbers. Both arrays are sorted in place.
	 * @return true if the two arrays contain the same numbers
	 */
	public static boolean equalsArrays(int[] list1, int[] list2){

		// Both arguments are sorted in place, so the caller's order is lost. Values are compared
		// with their counts, so [1,1,2] is not equal to [1,2,2].
		Arrays.sort(list1);
		Arrays.sort(list2);
		return Arrays.equals(list1, list2);
	}

}
