package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *
 * Given a vector of objects the BackTrack returns every possible combination of
 * these objects. The objects are represented with indexes. The
 * BackTrack is not "aware" of the objects, so it does not deal
 * with the objects directly.
 *
 * The problem is represented with an array which
 * contains the lengths of the domains, with each element representing a different
 * domain.
 *
 * The BackTrack implements the Enumeration interface which makes it
 * easier to use. The elements is returned in an array containing the the objects
 * represented with indexes.
 *
 * If the length of one of the domains is 0, there are no elements to return.
 *
 *
 */

public class BackTrack implements Enumeration,Cloneable {

    /**
     * The BackTrack(int[]) constructor stores the caller's array without copying it, so later
     * changes to it affect this enumeration.
     */
    private int[] domainLengths;
    private int currentIdx[];
    private int ret[];
    private boolean end=false;

    /**
     * Creates new BackTrack
     *
     * @param domain The first index is the index of the domain
     */
    public BackTrack(int[][] domain) {
        // Only the row lengths are kept; the domain contents themselves are never read.
        domainLengths = new int[domain.length];
        for (int i=0;i<domain.length;i++) {
            domainLengths[i]=domain[i].length;
        }
        init();
    }



    /**
     * Creates a BackTrack
     *
     *@param domainLengths The array of the lengths of the domains
     */
    public BackTrack(int[] domainLengths) {
        this.domainLengths = domainLengths;
        init();
    }

    /**
     * Called from the constructors
     */
    private void init() {
        // A null or empty domain list enumerates nothing rather than one empty combination.
        if (domainLengths == null || domainLengths.length == 0) {
            end = true;
            return;
        }
        end = false;
        for (int i = 0; i < domainLengths.length; i++) {
            // Any empty domain makes the Cartesian product empty, so enumeration ends at once.
            if (domainLengths[i] == 0) {
                end = true;
                return;
            }
        }
        //Elements are returned in this array
        currentIdx = new int[domainLengths.length];
        ret = new int[domainLengths.length];
    }

    /**
     * Performs one step in the original BackTrack, effectively counting one up in
     * a number system where the radix is determined by the actual row.
     *
     */
    private boolean step() {
        if (end) {
            return false;
        }
        // The last domain changes fastest. Example with lengths {2,3}:
        // {0,0},{0,1},{0,2},{1,0},{1,1},{1,2}.
        int i=domainLengths.length-1;
        currentIdx[i]++;
        while (i>=0 && currentIdx[i]>=domainLengths[i]) {
            currentIdx[i]=0;
            i--;
            if (i>=0) {
                currentIdx[i]++;
            }
        }
        // A carry out of the first position means every combination has been produced.
        if (i < 0) {
            end = true;
        }
        return !end;
    }

    /**
     *
     * @return true if this matching calculator has more solution.
     */

    public boolean hasMoreElements() {
        return !end;
    }

    /**
     * Returns the current solution and advances the index pointers.
     */
    public Object nextElement() {
        if (end) {
            throw new NoSuchElementException();
        }
        // The same ret array is returned on every call and overwritten by the next one, so callers
        // must copy it if they keep it.
        System.arraycopy(currentIdx,0,ret,0,currentIdx.length);
        step();
        return ret;
    }

    /**
     * Returns a copy reset to the initial position.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() shares the arrays; init() gives the copy fresh currentIdx and ret so the
        // two instances advance independently.
        BackTrack that=(BackTrack)super.clone();
        that.init();
        return that;
    }
}
