package beldetia.util;

/* BinarySearch.java  -  Handle an ascendingly ordered array.
 *
 */

public class BinarySearch {

    /**
     * Private constructor; this class only holds static methods.
     */
    private BinarySearch() {
    }

    /* Implementation of an algorithm for binary search in the
 *   interval 0 .. size-1. It finds the place of 
 *   toBeFound in the ordered(in increasing order) array.
 */
    public synchronized static int intSearch(int[] v, int size, int toBeFound) {
        // Only the first size elements are searched; they must be in ascending order.
        int low = 0, high = size - 1;
        if (v == null)
            throw new IllegalArgumentException("null arg");
        while (low <= high) {
            int mid = (low + high) / 2;
            // The subtraction can overflow when the values are far apart in sign, which flips the
            // comparison.
            int c = toBeFound - v[mid];
            if (c < 0)
                high = mid - 1;
            else if (c > 0)
                low = mid + 1;
            else
                return mid;
        }
        // -1 means not found; unlike intSearchInInterval, no insertion point is returned.
        return -1;
    }

    /* Implementation of an algorithm for binary search in the
     *              interval [low,high-1].
     */
    public synchronized static int intSearchInInterval(int[] v, int low,
                                                       int high, int toBeFound) {
        // An empty interval returns low before any argument checks are made, even when v is null.
        if(low >= high)
            return low;
        if(v == null)
            throw new IllegalArgumentException("null arg");
        if(low < 0 || low >= v.length)
            throw new IllegalArgumentException("low: index out of range.");
        if(high < 0 || high > v.length)
            throw new IllegalArgumentException("high: index out of range.");

        int low1 = low, high1 = high - 1;
        high = high1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int c = toBeFound - v[mid];
            if (c < 0)
                high = mid - 1;
            else if (c > 0)
                low = mid + 1;
            else
                return mid;
        }
        // When no match is found, the insertion point within [low, high] is returned.
        return low;
    }

}
