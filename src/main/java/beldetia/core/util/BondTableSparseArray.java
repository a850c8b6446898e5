/*
 * Sparse BondTable that keeps, for each row x, parallel arrays of column indices (index) and bond
 * values (value), and stores each pair once under the smaller atom index. Rows stay null until
 * their first entry, and any pair not found reads as DEFAULT_VALUE. getBondIndex and setBondIndex
 * both normalise (i,j) to x = min and y = max, then scan row x linearly. getMatrixArray expands
 * the rows into a full symmetric matrix held behind a SoftReference. clone copies only the rows
 * that exist.
 */
package beldetia.core.util;

import java.lang.ref.SoftReference;

final class BondTableSparseArray extends BondTable {

    // manage adjacency table:
    private int[][] value;
    private int[][] index; // stores only values above the matrix diagonal line

    private SoftReference arrayReference = null;

    public static BondTable create(int atomCount) {
        return new BondTableSparseArray(atomCount);
    }

    private BondTableSparseArray(int atomCount) {
        super(atomCount);
        value = new int[atomCount][];
        index = new int[atomCount][];
    }

    /**
     * Treats a null row as length 0, so the scans work before anything has been added to that row.
     */
    protected int lengthOfRow(int i) {
        return (index[i] == null ? 0 : index[i].length);
    }


    public int[][] getMatrixArray() {
        // allocate
        int[][] result = (int[][]) null;
        // try to use cached instance
        if (arrayReference != null) {
            result = (int[][]) arrayReference.get();
        }

        // allocate as softlinked
        if (result == null) {
            result = new int[getAtomCount()][];

            // init
            for (int i = 0; i < result.length; i++) {
                result[i] = new int[getAtomCount()];
                // Row 0 is filled with DEFAULT_VALUE as it is allocated and then copied into every
                // other row, so pairs without an entry read as no bond.
                result[0][i] = DEFAULT_VALUE;
            }

            for (int i = 0; i < result.length; i++) {
                System.arraycopy(result[0], 0, result[i], 0, getAtomCount());
            }

            // fill up from the matrix half above the diagonal
            for (int i = 0; i < index.length; i++) {
                for (int j = 0; j < lengthOfRow(i); j++) {
                    // Each stored pair is written to both (i, column) and (column, i), which
                    // rebuilds the symmetric full matrix from the upper half.
                    result[i][index[i][j]] = value[i][j];
                    result[index[i][j]][i] = value[i][j];
                }
            }

            arrayReference = new SoftReference(result);
        }

        return result;
    }


    /**
     * Each cell goes through getBondIndex, so filling the row costs one scan of row min(i, j) for
     * every column j.
     */
    public int[] getBondIndexesToAtom(int i) {
        int[] result = new int[getAtomCount()];
        for (int j = 0; j < result.length; j++) {
            result[j] = getBondIndex(i, j);
        }
        return result;
    }

    public int getBondIndex(int i, int j) {
        // Orders the pair so that x is the smaller index and y the larger. For (7,3), x = 3 and y
        // = 7; for i == j, both are i.
        int x = j < i ? j : i;
        int y = x == i ? j : i;
        {
            int[] valuex = value[x];
            int[] indexx = index[x];

            for (int k = 0; k < lengthOfRow(x); k++) {
                // it is in the matrix
                if (y == indexx[k]) {
                    return valuex[k];
                }
            }
        }
        return DEFAULT_VALUE;
    }

    public void setBondIndex(int i, int j, int v) {

        int x = j < i ? j : i;
        int y = x == i ? j : i;

        {
            int[] valuex = value[x];
            int[] indexx = index[x];
            // Overwrites the value of any existing entry for column y in row x.
            for (int k = 0; k < lengthOfRow(x); k++) {
                if (y == indexx[k]) {
                    valuex[k] = v;
                }
            }
        }

        // Then hands (y, v) to addElementAt for row x.
        addElementAt(x, y, v);
    }

    private void addElementAt(int i, int j, int v) {
        int[] valuei;
        int[] indexi;

        valuei = value[i];
        indexi = index[i];

        // A null row gets one-element arrays. Otherwise both arrays are reallocated one slot
        // longer and the new column and value go in the last slot, e.g. a row of length 2 becomes
        // length 3 with j at index 2.
        if (valuei == null) {
            valuei = new int[1];
            indexi = new int[1];
            valuei[0] = v;
            indexi[0] = j;
            value[i] = valuei;
            index[i] = indexi;
        } else {
            int l = lengthOfRow(i);

            int[] value1 = new int[l + 1];
            int[] index1 = new int[l + 1];

            System.arraycopy(valuei, 0, value1, 0, l);
            System.arraycopy(indexi, 0, index1, 0, l);

            value1[l] = v;
            index1[l] = j;

            value[i] = value1;
            index[i] = index1;
        }


    }

    public BondTableSparseArray clone() {
        // super.clone leaves value, index and arrayReference shared with this table. New outer
        // arrays are allocated and only the non-null rows are copied, so empty rows stay null in
        // the copy.
        BondTableSparseArray result = (BondTableSparseArray) super.clone();

        result.value = new int[getAtomCount()][];
        result.index = new int[getAtomCount()][];
        for (int i = 0; i < getAtomCount(); i++) {
            if (index[i] != null) {
                result.value[i] = new int[value[i].length];
                result.index[i] = new int[index[i].length];
                System.arraycopy(value[i], 0, result.value[i], 0, value[i].length);
                System.arraycopy(index[i], 0, result.index[i], 0, index[i].length);
            }
        }

        return result;
    }

}
