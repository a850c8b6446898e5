package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A class representing integer ranges (as used by most command line
 * tools) and allowing you to iterate through the included numbers.
 */
public class IntRange implements Cloneable {

    /**
     * Default separator for subranges.
     */
    public static final String SUBRANGE_SEPARATOR   = ",";

    /**
     * Default separator for intervals (like 1-3).
     */
    public static final String INTERVAL_SEPARATOR   = "-";

    /**
     * Pairs of int values. Needs to be sorted in increasing order according
     * to the <strong>first</strong> element of the pairs. Elements
     * <strong>must</strong> be non-negative, const.
     */
    private int[][] intervals = null;
    /**
     * Iterator state: element -1 means no current number, and nextElement holds the value that
     * hasNext() looked ahead to.
     */
    private int intervalIndex = 0;
    private int element = -1;
    private int nextElement = -1;
    private int count = 0;
    /**
     * Caps how many numbers iteration yields and how many size() reports.
     */
    private int maxCount = Integer.MAX_VALUE;

    private static final Comparator<int[]> intervalComparator = new Comparator<int[]>() {
        @Override
        public int compare(int[] o1, int[] o2) {
            // Starts are non-negative, so this subtraction cannot overflow.
            return o1[0] - o2[0];
        }
    };


    /**
     * Every pair must have length 2 and satisfy 0 <= start <= end. An empty list passes.
     */
    private static void testConsistency(ArrayList<int[]> intervalList) {
        for (int[] is : intervalList) {
            if (is.length != 2) {
                throw new IllegalArgumentException("Not an interval: " + StringUtil.arrayToString(is, INTERVAL_SEPARATOR)); 
            }
            if (is[0] < 0) {
                throw new IllegalArgumentException("Negative value: " + is[0] + " found in IntRange.");
            } else if (is[0] > is[1]) { // is[1] may be Integer.MAX_VALUE too
                throw new IllegalArgumentException("Illegal range format" +
                                                   " (start > end): " +
                                                   is[0] + " - " + is[1]);
            }
        }
    }

    public IntRange(ArrayList<int[]> intervalList) {
        testConsistency(intervalList);
        intervals = unionOfIntervalList(intervalList);
    }

    
    public IntRange(int[][] intervals) {
        // The input is copied first because fusing writes new ends into the pairs it is given.
        int[][] c = deepCopyIntInt(intervals);
        ArrayList<int[]> tmp = new ArrayList<int[]>(intervals.length);
        tmp.addAll(Arrays.asList(c));
        testConsistency(tmp);
        this.intervals = unionOfIntervalList(tmp);
    }


    public IntRange(int min, int max) {
        this(new int[][] { { min, max } });
    }


    /**
     * @param range ranges specified in the SUBRANGE_NOTATION string
     */
    public IntRange(String range)
            throws IllegalArgumentException {
        int[][] parsed = parseRange(range, true);
        intervals = parsed != null ? parsed : new int[0][2];
    }


    /**
     * Returns true if the passed range string is valid
     */
    public static boolean isValidRangeString(String range){
        try{
            // Overlaps are not fused here. A string without tokens yields null and counts as
            // invalid.
            return parseRange(range, false) != null;
        }catch(IllegalArgumentException e){
            return false;
        }
    }

    /**
     * Specify at most how many numbers are you expecting, no matter what the
     * pattern (specified in the constructor) includes.
     */
    public void setMaxCount(int maxCount) {
        // Takes effect on the next call to hasNext(), next() or size(), and does not reset the
        // iterator.
        this.maxCount = maxCount;
    }


    /**
     * Resets this iterator to the beginning.
     */
    public void reset() {
        intervalIndex = 0;
        element = -1;
        nextElement = -1;
        count = 0;
    }


    private static int[][] parseRange(String range, boolean fuseOverlaps)
            throws IllegalArgumentException {
        ArrayList<int[]> intervalList = new ArrayList<int[]>();

        StringTokenizer st = new StringTokenizer(range, SUBRANGE_SEPARATOR);

        while (st.hasMoreTokens()) {
            String subrange = st.nextToken().trim();
            int start = -1, end = -1;
            // A missing side is open: "3-" is 3 to Integer.MAX_VALUE, and "-5" is 1 to 5 rather
            // than a negative number. Integer.decode also accepts hex and octal, for example
            // "0x10".
            int k = subrange.indexOf(INTERVAL_SEPARATOR);
            try {
                if (k == -1) {
                    start = end = Integer.decode(subrange);
                } else {
                    String s1 = subrange.substring(0, k).trim();
                    start =
                            s1.length() == 0 ? 
                            1 :
                            Integer.decode(s1);
                    String s2 = subrange.substring(k + 1).trim();
                    end =
                            s2.length() == 0 ? 
                                    Integer.MAX_VALUE :
                                    Integer.decode(s2);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal range format" +
                                                   " (number format error): " +
                                                   range, e);
            }
            intervalList.add(new int[] { start, end });
        }

        testConsistency(intervalList);
        
        // A single interval, or none, needs no fusing and is returned as parsed.
        if (fuseOverlaps && (intervalList.size() >= 2)) {
            return unionOfIntervalList(intervalList);
        } else {
            return intervalList.size() > 0 ? 
                    intervalList.toArray(new int[intervalList.size()][2]) :
                    null;
        }
    }

    /**
     * <p>From {@link IntRange#parseRange(String, boolean)}.</p>
     */
    private static int[][] unionOfIntervalList(List<int[]> intervalList) {
     // sort intervals according to the beginning of the interval
        Collections.sort(intervalList, intervalComparator);

        // The array holds the same pair objects as the list, so the fusing below changes the
        // caller's pairs.
        int[][] intervals = new int[intervalList.size()][2];
        intervalList.toArray(intervals);
        intervalList.clear();

        // Fuse interval overlaps into larger ones

        for (int i = 0, j = intervals.length; i < intervals.length; i = j) { // j set by the inner loop

            intervalList.add(intervals[i]);

            for (j = i + 1; j < intervals.length; j++) {
                int minOfNext = intervals[j][0];
                // make sure: x would not overflow: y + x
                int maxOfCurrent =
                        intervals[i][1] == Integer.MAX_VALUE ? 
                                Integer.MAX_VALUE : // we must do this, because else Integer.MAX_VALUE+1 would be a negative int
                                intervals[i][1] + 1;
                // Sorting by start means no later interval can reach back to this one.
                if (minOfNext > maxOfCurrent) { // interval is unfusable
                    break; // moreover we know that currently the
                           // intervals[i] is the 'largest'
                }
                // fuse the i'th with the j'th by extending higherlimit
                intervals[i][1] =
                        Math.max(intervals[i][1], intervals[j][1]);
            }
        }

        // The array is rebuilt only when at least one fuse happened.
        if (intervalList.size() < intervals.length) {
            intervals =
                    new int[intervalList.size()][2];
            intervalList.toArray(intervals);
        }

        // Do a little smoke test :-)
        for (int[] is : intervals) {
            for (int i : is) {
                if (i < 0) { // this should not happen according to our algorithm ...
                    throw new UnsupportedOperationException("[BUG] unionOfIntervalList resulted in negative integer");
                }
            }
        }

        return intervals;
    }


    /**
     * @return The total number of integers in this range.
     */
    public int size() {
        int s = 0;
        for (int[] interval : intervals) {
            // Each interval holds end - start + 1 numbers, so [2,5] gives 4. add() saturates, so
            // an open end gives Integer.MAX_VALUE.
            s += add(interval[1] - interval[0], 1);
        }
        return Math.min(s, maxCount);
    }


    /**
     * @return A new array consisting of the numbers in this range.
     */
    public int[] toArray() {
        // Restarts iteration and leaves the iterator used up afterwards.
        reset();
        int[] a = new int[size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = next();
        }
        return a;
    }


    /**
     * @return true if there is an unused number left in this range.
     */
    public boolean hasNext() {
        // Looks ahead by advancing, then caches the value so the following next() returns it
        // without advancing again.
        if (nextElement != -1) {
            return true;
        }
        next0();
        nextElement = element;
        return (nextElement != -1);
    }


    /**
     * Return the next number in the range.
     * @return non-negative integer&gt;=0
     * @throws NoSuchElementException If no numbers left.
     */
    public int next() throws NoSuchElementException {
        if (nextElement == -1) {
            next0();
        }
        // Clearing the cache makes the next call advance.
        nextElement = -1;
        if (element == -1) {
            throw new NoSuchElementException();
        }
        count++;
        return element;
    }


    private void next0() {
        if (intervalIndex < intervals.length) {
            // Once count reaches maxCount, iteration reports no more numbers even if intervals
            // remain.
            if (count < maxCount) {
                int[] interval = intervals[intervalIndex];
                if (element == -1) {
                    element = interval[0];
                } else {
                    element++;
                    if (element > interval[1]) {
                        // past the end of this interval: continue with the next one
                        intervalIndex++;
                        element = -1;
                        next0();
                    }
                }
            } else {
                element = -1;
            }
        } else {
            element = -1;
        }
    }

    /**
     * Tests whether the given integer is in the range.
     */
    public boolean contains(int num){
        for(int i = 0; i < intervals.length; i++){
            if (intervals[i][0] <= num && intervals[i][1] >= num){
                return true;
            }
        }
        return false;
    }

    public int[][] getIntervals() {
        return intervals;
    }


    public void unionWith(IntRange range) {
        ArrayList<int[]> intervalList = new ArrayList<int[]>();

        // copy intervals
        for (int[] interv : this.intervals) {
            // This range's own pairs are replaced by the result, so they are not cloned. The other
            // range's pairs are cloned so that fusing leaves them unchanged.
            intervalList.add(interv);
        }
        for (int[] interv : range.intervals) {
            intervalList.add(interv.clone());
        }

        intervals = unionOfIntervalList(intervalList);
    }


    /**
     * If one of the summands is max int, it must return max.
     */
    public static int add(int a, int b) {
        // Integer.MAX_VALUE stands for an open end, so any sum with it stays open.
        if (a == Integer.MAX_VALUE || b == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return a + b;
        }
    }


    /**
     * See union definition, but use x = y + z ({x:  y in 'this' && z in
     * 'range'}) instead.
     */
    public void sumWith(IntRange range) {
        int[][] a = this.intervals;
        int[][] b = range.intervals;
        // x = y + z

        ArrayList<int[]> intervalList = new ArrayList<int[]>();

        // Every pair of intervals is summed end by end. Example: {1-2} + {10-11} gives {11-13}.
        for (int i = 0; i < b.length; i++) {
            for (int j = 0; j < a.length; j++) {
                int[] result = new int[2];
                result[0] = add(a[j][0], b[i][0]);
                result[1] = add(a[j][1], b[i][1]);
                intervalList.add(result);
            }
        }

        this.intervals = unionOfIntervalList(intervalList);
    }


    public void simplifyThisToASingleRange() {
        // Fills the gaps: 1-3,7-9 becomes 1-9.
        if (intervals.length == 0) {
            return;
        }
        int min = min();
        int max = max();
        this.intervals = new int[][] { { min, max } };
    }


    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < intervals.length; i++) {
            buffer.append(intervals[i][0]);
            if (intervals[i][0] != intervals[i][1]) {
                buffer.append(INTERVAL_SEPARATOR);
                // An open end is written as a trailing separator, such as "5-", which the parser
                // reads back as open.
                if (intervals[i][1] != Integer.MAX_VALUE) {
                    buffer.append(intervals[i][1]);
                }
            }
            if (i < intervals.length - 1) {
                buffer.append(SUBRANGE_SEPARATOR);
            }
        }
        return buffer.toString();
    }


    /**
     * Replaces this range with its intersection with the given range.
     */
    public void intersectionWith(IntRange range) {
        // test this range and the 'other' range by alternating the reference at
        // the suprange X. E.g. :
        //
        // first reference lower limit:
        //
        // -----[--- ---]----
        // --------------------[ ]------
        //
        // or higher limit:
        //
        // -----[--- ---]----
        // -------[ ]---
        //

        int[] subRangeIndex = new int[] { 0, 0 }; // two indices

        // work on them in separated steps
        ArrayList<int[]> mergedIntervals = new ArrayList<int[]>();

        // This merge walk depends on both interval lists being sorted and disjoint.
        while (subRangeIndex[0] < this.intervals.length &&
               subRangeIndex[1] < range.intervals.length) {
            intersectSubranges(range, subRangeIndex, mergedIntervals);
        }
        intervals =
                mergedIntervals.toArray(new int[mergedIntervals.size()][2]);
    }


    /**
     * Intersects the current subranges of both ranges, adds the intersection
     * (if any) to mergedIntervals and advances the subrange indices.
     */
    private void intersectSubranges(IntRange range, int[] subRangeIndex,
                                      List<int[]> mergedIntervals) {

        int[] interval0 = this.intervals[subRangeIndex[0]];
        int[] interval1 = range.intervals[subRangeIndex[1]];

        // This pair cannot overlap, so the interval that ends first is skipped.
        if (interval0[0] > interval1[1]) { // fixed range is 'in ahead'
            subRangeIndex[1]++;
            return;
        } else if (interval1[0] > interval0[1]) { // agi is 'in ahead'
            subRangeIndex[0]++;
            return;
        } // else there is an intersection

        // there is an intersection...
        int[] intervalResult = new int[2];
        intervalResult[0] = Math.max(interval0[0], interval1[0]);
        intervalResult[1] = Math.min(interval0[1], interval1[1]);
        mergedIntervals.add(intervalResult);

        // then step them...
        // there could me more intersections ...
        if (interval0[1] < interval1[1]) {
            subRangeIndex[0]++;
        } else if (interval1[1] < interval0[1]) {
            subRangeIndex[1]++;
        } else {
            subRangeIndex[0]++;
            subRangeIndex[1]++;
        }
    }


    /**
     * Deep copy of a two-dimensional int array.
     */
    private static int[][] deepCopyIntInt(int[][] a) {
        int[][] ret = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                ret[i] = new int[a[i].length];
                System.arraycopy(a[i], 0, ret[i], 0, a[i].length);
            }
        }
        return ret;
    }


    /**
     * Clones this IntRange instance. Changes to the internal data structure of
     * the returned object will not affect the source class. I.e. they are two
     * independent objects with all data copied.
     */
    public IntRange clone() {
        // Iteration state and maxCount are not copied, so the clone starts at the beginning with
        // no cap.
        return new IntRange(deepCopyIntInt(intervals));
    }


    /**
     * Returns the maximum value of the integer range if any.
     */
    public int max() {
        // Returns -1 when the range is empty. Otherwise the last interval's end is the maximum
        // because the intervals are sorted and disjoint.
        return intervals.length == 0 ? -1 : intervals[intervals.length - 1][1];
    }


    /**
     * Returns the minimum value of the integer range if any.
     */
    public int min() {
        return intervals.length == 0 ? -1 : intervals[0][0];
    }

}
