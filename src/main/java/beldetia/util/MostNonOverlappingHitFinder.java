package beldetia.util;

import java.util.ArrayList;

/**
 * This class realizes that method which finds most non-overlapping subsets of
 * array of integer array.
 *
 *
 */
public class MostNonOverlappingHitFinder {


   /**
    * cumulates the subsets of hit which are not overlap each other.
    */
   ArrayList hitList;


   private int[][] hits;


   /**
    * realizes that method which finds most non-overlapping subsets of
    * parameter.
    *
    * @param hits substructure hits; negative atom indexes are ignored.
    *
    * @return the distinct largest sets of mutually non-overlapping hits.
    */
   public int[][][] getNonOverlappingHits(int[][] hits) {
      this.hits = hits;
      // Searches every subset of the hits, so the run time grows exponentially with the number of
      // hits.
      numberOfHits = hits.length;

      hitList = new ArrayList();
      selection = new boolean[numberOfHits];
      selectedCount = 0;
      maxSelectedCount = 0;
      // Any atom index of 2000 or above throws ArrayIndexOutOfBoundsException.
      usedAtoms = new boolean[MAX_ATOMS];
      addNewHit();

      ArrayList uniqueList = new ArrayList();
      int size = hitList.size();
      int x = 0;
      while (x < size) {
         // The same selection can be recorded once for each order in which its hits were picked.
         // This loop keeps one copy of each.
         int[][] hit = (int[][])hitList.get(x);
         //check if it is unique
         int listSize = uniqueList.size();
         boolean unique = true;

         for (int y = 0; y < listSize; y++) {
            if (sameHits(hit, (int[][])uniqueList.get(y))) {
               //it is double
               unique = false;
               break;
            }
         }
         if (unique) {
            uniqueList.add(hit);
         }
         x++;
      }

      size = uniqueList.size();
      int[][][] result = new int[size][][];
      for (int x1 = 0; x1 < size; x1++) {
         result[x1] = (int[][])uniqueList.get(x1);
      }

      return result;
   }

   /**
    * Compares the hit arrays by reference, not by content. Both sets have the same size because
    * only selections of the current maximum size stay in hitList.
    */
   private boolean sameHits(int[][] hit1, int[][] hit2) {
      int size = hit1.length;
      for (int x = 0; x < size; x++) {
         int[] hit = hit1[x];
         //is hit unique
         boolean found = false;
         for (int y = 0; y < size; y++) {
            if (hit == hit2[y]) {
               found = true;
               break;
            }
         }
         if (!found) {
            //it is unique
            return false;
         }
      }
      //all hits are same
      return true;
   }


   private int selectedCount = 0;
   private int maxSelectedCount = 0;
   private boolean[] selection = null;
   private boolean[] usedAtoms = null;
   private int numberOfHits;

   /**
    * Recursively selects further non-overlapping hits and collects the
    * maximal selections in <tt>hitList</tt>.
    */
   private final boolean addNewHit() {
      boolean added = false;

      // Depth-first backtracking. Each free hit is tried, its atoms are marked, the search
      // recurses, then the selection and the atom marks are undone.
      x:for (int x = 0; x < numberOfHits; x++) {
        if (!selection[x]) {
            int[] hit = hits[x];
            //check could be selected
            int length = hits[x].length;
            for (int y = 0; y < length; y++) {
                int index = hit[y];
                // Negative indexes are never marked or tested, so hits sharing only negative
                // values never overlap.
                if (index >= 0 && usedAtoms[index]) {
                    //could not select
                    //try with the next hit
                    continue x;
                }
            }//for y
            //could add
            //set atoms as used
            selection[x] = true;
            for (int y = 0; y < length; y++) {
                int index = hit[y];
                if (index >= 0) {
                    usedAtoms[index] = true;
                }
            }//for y
            selectedCount++;
            boolean addedMore = addNewHit();
            // A dead end is recorded only if it is at least as large as the best so far. A
            // strictly larger one discards all earlier results.
            if (!addedMore) {
                //no more valid hits found
                //check, this is maximal?
                if (selectedCount >= maxSelectedCount) {
                    //it has more hits than the earlier ones
                    if (selectedCount > maxSelectedCount) {
                        maxSelectedCount = selectedCount;
                        //clear hits
                        hitList.clear();
                    }//if

                    //reconstruct the hits
                    int[][] newHit = new int[selectedCount][];
                    for (int y = 0, p = 0, sLength = selection.length; y < sLength; y++) {
                        if (selection[y]) {
                            newHit[p++] = hits[y];
                        }
                    }//for y
                    //add the new hit
                    hitList.add(newHit);
                    added = true;
                }
            }//if

            //unselect
            selection[x] = false;
            for (int y = 0; y < length; y++) {
                 int index = hit[y];
                 if (index >= 0) {
                     usedAtoms[index] = false;
                 }
            }//for y
            selectedCount--;
        }//if not selected
      }//for x

      return added;
   }

   /**
    * size of the used-atom table; atom indexes in the hits must be below
    * this value.
    */
   private static final int MAX_ATOMS = 2000;


   public static void main(String[] args) {
      int[][] hits = new int[4][];
      hits[0] = new int[] { 3, 2, 4};
      hits[1] = new int[] { 1, 2, 3};
      hits[2] = new int[] { 4, 5, 6};
      hits[3] = new int[] { 5, 6, -4};

      MostNonOverlappingHitFinder f = new MostNonOverlappingHitFinder();
      int[][][] result = f.getNonOverlappingHits(hits);
      for (int x = 0; x < result.length; x++) {
         int[][] hitSet = result[x];
         for (int y = 0; y < hitSet.length; y++) {
            int[] hit = hitSet[y];
            for (int z = 0; z < hit.length; z++) {
               System.err.print(hit[z]+"  ");
            }
            System.err.println("");
         }
         System.err.println("--------");
      }

   }
}
