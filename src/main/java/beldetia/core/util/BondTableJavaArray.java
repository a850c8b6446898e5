/*
 * Dense BondTable backed by a full atomCount by atomCount int matrix whose cells all start at
 * DEFAULT_VALUE. setBondIndex writes both (i,j) and (j,i), which keeps the matrix symmetric, so
 * getBondIndex can read a single cell. getMatrixArray builds a copy, keeps it behind a
 * SoftReference and returns that same array until the collector clears it. clone gives the copy
 * its own matrix.
 */
package beldetia.core.util;

import java.lang.ref.SoftReference;

final class BondTableJavaArray extends BondTable {

    private int[][] value;

    private SoftReference arrayReference = null;


    public static BondTable create(int atomCount) {
        return new BondTableJavaArray(atomCount);
    }


    private BondTableJavaArray(int atomCount) {
        super(atomCount);
        value = new int[atomCount][];
        for (int i = 0; i < value.length; i++) {
            value[i] = new int[atomCount];
            // Row 0 is filled with DEFAULT_VALUE inside the allocation loop and then copied into
            // rows 1 onward. With zero atoms, both loops are skipped.
            value[0][i] = DEFAULT_VALUE;
        }
        for (int i = 1; i < atomCount; i++) {
            System.arraycopy(value[0], 0, value[i], 0, atomCount);
        }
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
            for (int i = 0; i < result.length; i++) {
                result[i] = new int[getAtomCount()];
            }

            for (int i = 0; i < result.length; i++) {
                System.arraycopy(value[i], 0, result[i], 0, getAtomCount());
            }
            arrayReference = new SoftReference(result);
        }

        return result;
    }

    /**
     * Returns a fresh copy of row i, so callers cannot change the table through the returned
     * array.
     */
    public int[] getBondIndexesToAtom(int i) {
        int[] result = new int[getAtomCount()];
        System.arraycopy(value[i], 0, result, 0, getAtomCount());
        return result;
    }

    public int getBondIndex(int i, int j) {
        return value[i][j];
    }

    public void setBondIndex(int i, int j, int v) {
        value[i][j] = v;
        value[j][i] = v;
    }

    public BondTableJavaArray clone() {

        // After super.clone, the result still shares value and arrayReference with this table. The
        // freshly allocated rows below give it a separate matrix.
        BondTableJavaArray result = (BondTableJavaArray) super.clone();

        result.value = new int[getAtomCount()][];

        // init
        for (int i = 0; i < value.length; i++) {
            result.value[i] = new int[getAtomCount()];
        }

        for (int i = 0; i < getAtomCount(); i++) {
            System.arraycopy(value[i], 0, result.value[i], 0, getAtomCount());
        }

        return result;
    }


}
