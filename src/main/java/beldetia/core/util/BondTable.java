/*
 * Holds a square atom-by-atom table of bond indices in which DEFAULT_VALUE (-1) marks a missing
 * bond, with the atom count fixed at construction. createBondTable picks the dense implementation
 * for small counts and the sparse one for large counts. Subclasses supply getBondIndex and
 * setBondIndex, and the base row and matrix getters build their results from them cell by cell.
 */
package beldetia.core.util;

import java.io.Serializable;

public abstract class BondTable implements Serializable, Cloneable {
    private static final long serialVersionUID = -8372436801118701137L;
    public static final int DEFAULT_VALUE = -1;
    private static final int LARGE_MATRIX_ATOM_NUMBER = 500;
    private final int atomCount;


    public static BondTable createBondTable(int atomCount) {
        // The test is strictly greater, so 500 atoms get the dense table and 501 get the sparse
        // one.
        if (atomCount > LARGE_MATRIX_ATOM_NUMBER) {
            return BondTableSparseArray.create(atomCount);
        } else {
            return BondTableJavaArray.create(atomCount);
        }
    }

    public static BondTable cloneBondTable(BondTable jsa) {
        return jsa.clone();
    }

    protected BondTable(int atomCount) {
        this.atomCount = atomCount;
    }

    public int[][] getMatrixArray() {
        // allocate
        if (getAtomCount() == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[getAtomCount()][];

        // init
        for (int i = 0; i < result.length; i++) {
            result[i] = getBondIndexesToAtom(i);
        }

        return result;
    }

    public int[] getBondIndexesToAtom(int i) {
        // allocate
        if (getAtomCount() == 0) {
            return null;
        }
        int[] result = new int[getAtomCount()];

        // init
        for (int j = 0; j < result.length; j++) {
            result[j] = getBondIndex(i, j);
        }

        return result;
    }

    public int getAtomCount() {
        return atomCount;
    }

    public abstract int getBondIndex(int i, int j);

    public abstract void setBondIndex(int i, int j, int v);

    /**
     * Object.clone copies fields shallowly, so subclasses must give the copy its own arrays. The
     * catch is not reached in practice because this class implements Cloneable.
     */
    public BondTable clone() {

        try {
            return (BondTable) super.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return null;
    }

}
