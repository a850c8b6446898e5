/*
 * Sorts a float array and a parallel int array together, keeping each float paired with the int at
 * the same index. Pairs are ordered by float first and by int on ties. For example, fa={2,1,2}
 * with ia={5,7,3} ascending gives (1,7),(2,3),(2,5). The sort is a quicksort with a middle pivot
 * that switches to insertion sort on short ranges, and qsort runs it first in ascending order.
 */
package beldetia.util;

public final class FloatIntQuickSort {

    public static final int ASCENDING  = 1;
    public static final int DESCENDING = 2;

    float[] fa;
    int[] ia;
    int order;

    public FloatIntQuickSort(int order, float[] fa, int[] ia) {
        this.order = order;
        this.fa = fa;
        this.ia = ia;
    }

    /**
     * Both bounds are inclusive. Any order other than DESCENDING stays ascending. Descending order
     * comes from reversing the sorted range, so equal floats end up with larger ints first.
     */
    public void qsort(int left, int right) {
        sort1(left, right);
        if (order == DESCENDING) {
            int upper = right;
            for(int lower = left; lower < upper; lower++, upper--)
                swap(lower, upper);
        }
    }


    private void sort1(int low, int high) {
        // A range of at most seven elements is finished by insertion sort.
        if (high - low < 7) {
            for (int i = low; i <= high; i++)
                for (int j = i; j > low && !compare(fa[j-1], ia[j-1], fa[j], ia[j]); j--)
                    swap(j, j-1);
            return;
        }

        int m =  (low + high) / 2;
        // The pivot pair is copied out because later swaps may move the element at index m.
        float v = fa[m];
        int v_i = ia[m];

        int i = low, j = high;
        while (i <= j) {
            // The comparison is strict, so both scans stop at an element equal to the pivot, which
            // keeps i and j inside the range.
            while (compare(fa[i], ia[i], v, v_i))
                i++;

            while (compare(v, v_i, fa[j], ia[j]))
                j--;
            if (i <= j)
                swap(i++, j--);
        }
        if (low < j)  
            sort1(low, j);
        if (i < high) 
            sort1(i, high);
    }



    private static final boolean compare(float f1, int i1, float f2, int i2) {
        return (f1 < f2) || (( f1 == f2) && (i1 < i2));
    }

    private void swap(int i1, int i2)  {
        float ftmp = fa[i1]; 
        fa[i1] = fa[i2]; 
        fa[i2] = ftmp;

        int itmp = ia[i1]; 
        ia[i1] = ia[i2]; 
        ia[i2] = itmp;
    }
}
