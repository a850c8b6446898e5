package beldetia.sss.search;

/**
 * A search hit: for each query atom the matching target atom index (single hit), and the group
 * of target atoms matched by it (group hit).
 */
public class SearchHit {

    private int[] singleHit;
    private int[][] groupHit;

    public SearchHit(int[] singleHit) {
        // The array is stored, not copied, so later changes to it show in the hit.
        setSingleHit(singleHit);
        groupHit = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            // A negative index, meaning an unmatched query atom, gives an empty group. Any other
            // index gives a group of that one atom.
            groupHit[i] = singleHit[i] < 0 ? new int[0] : new int[] {singleHit[i]};
        }
    }

    public int[] getSingleHit() { return singleHit; }
    public void setSingleHit(int[] h) { singleHit = h; }
    public int[][] getGroupHit() { return groupHit; }
    public void setGroupHit(int[][] h) { groupHit = h; }
}
