/*
 * Stores a symmetric distance matrix for n points as a packed lower triangle of n*(n-1)/2 doubles;
 * the diagonal is implicitly zero and lookups with row < col are mirrored.
 */
package beldetia.util;

public class DDistanceMatrix {
	
	private double[] values;
	private int length; // first dim length
	
	public DDistanceMatrix( int n) {
		this.length = n;
		this.values = new double[n*(n-1)/2];
	}
	
	public void setDistance( int row, int col, double distance) {
		if (row != 0 && row > col) {
			// Row r starts after the r*(r-1)/2 entries of the rows above it; for n=4, the pair
			// (3,1) maps to slot 3+1=4 of six.
			values[ row*(row-1)/2 + col] = distance; 
		} else if( col != 0 && row < col) {
			setDistance( col, row, distance);
		}
		// else do nothing: the diagonal (row == col) is always 0
    }
	
	public double getDistance( int row, int col) {
        if (row == col){
            return 0.0;
        }
		if (row > col) {
			return values[ row*(row-1)/2 + col];
		} else {
			return getDistance( col, row);
		}
	}
    /**
     * @return the number of rows (and columns) of the matrix
     */
	public int length( ) {
		return length;
	}
	
	public double getMaxDistance() {
        double max = 0;
		for(int i =0; i<values.length; i++) {
            if (max < values[i]) {
                max = values[i];
            }
		}
		return max;  
	}
	
	public int[] getMaxDistancePos() {
        double max = 0;
        int maxDistanceRow = 0;
        int maxDistanceCol = 0;
		for( int row=1; row<length; row++) {
			for( int col=0; col<row; col++) {
				// The strict comparison keeps the first maximum in row order on ties; with no
				// positive distance the result is {0,0}.
				if( max < getDistance( row, col)) {
                    max = getDistance( row, col);
                    maxDistanceRow = row;
                    maxDistanceCol = col;
                }
            }
        }
		int[] maxDistancePos = new int[]{maxDistanceRow, maxDistanceCol};
        return maxDistancePos;
	}
	
}
