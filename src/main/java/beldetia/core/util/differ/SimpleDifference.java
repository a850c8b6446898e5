/*
 * Records one difference as the two compared objects, held as a pair, plus a text description that
 * toString returns unchanged.
 */
package beldetia.core.util.differ;

/**
 * A simple difference implementation
 */
public class SimpleDifference implements DifferenceObject {
    Object[] difference =null;
    String differenceStr;
    
    public SimpleDifference(Object obj1, Object obj2, String diff) {
        // Slot 0 holds obj1 and slot 1 holds obj2; getDifference hands out this same array.
        this.difference = new Object[2];
        this.difference[0]=obj1;
        this.difference[1]=obj2;
        this.differenceStr = diff;
    }
    
    @Override
    public Object[] getDifference() {
        return difference;
    }

    @Override
    public String toString() {
        return differenceStr;
    }
}
