package beldetia.util;

import java.util.BitSet;

/**
 * A bitpattern implementation, its API should be aligned with a regular
 * one.
 */
public class BitPattern extends BitSet {

    
    public BitPattern(int nbits) {
        super(nbits);
    }
    

    /**
     * Calculates the next bit pattern.
     */
    public void next() {
        // Adds one to the pattern read as a binary number with bit 0 least significant, for
        // example 011 becomes 100.
        int i = 0;
        while (get(i)) {
            clear(i++);
        }
        set(i); 
    }
    


    /**
     * Returns the difference of the bitpatterns.
     */
    public BitPattern diff(BitPattern first, BitPattern second) {
        // Reads only its arguments, never this instance; the result is a copy of first XOR second.
        BitPattern diff = (BitPattern)first.clone();
        diff.xor(second);
        return diff;
    }

}
