package beldetia.marvin.util;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * An array of integers where each distinct value is replaced by a packed code,
 * and every element is stored with the same minimal number of bits.
 */
public class PackedIntArray {
    
    // necessary buffers:
    private int nbits;
    /**
     * Codes are handed out as 0, 1, 2, ... in order of first use and are never removed. packMap
     * maps value to code and unpackMap maps code to value.
     */
    private Map<Integer, Integer> packMap;
    private Map<Integer, Integer> unpackMap;
    private BitSet bitlist;
    private int size;
    
    /**
     * Existence of '0' is presupposed! [it is its own packed code]
     */
    public PackedIntArray() {
        super();
        final Integer zero = new Integer(0);
        packMap = new TreeMap<Integer, Integer>();
        packMap.put(zero, zero);
        unpackMap = new TreeMap<Integer, Integer>();
        unpackMap.put(zero, zero);
        nbits = 0;
        bitlist = null;
    }
    
    /**
     * Zero is returned when k is not less than the array size.
     */
    public int get(final int k) {
        // Until the first nonzero set, size is 0 and bitlist is null, so this early return also
        // covers that state.
        if (k >= size)
            return 0;
        int pali = 0; 
        // Element k takes bits k*nbits to k*nbits+nbits-1, least significant bit first. With nbits
        // 2 and k 3, that is bits 6 and 7.
        final int bi = k*nbits;
        for (int j = 0; j < nbits; j++)
            if (bitlist.get(bi + j))
                pali |= 1 << j;
        return unpackMap.get(new Integer(pali)).intValue();
    }
    
    /**
     * Member setting method.
     * @param k index in array
     * @param value to be set
     * @return changed
     */
    public boolean set(final int k, final int value) {
        // the packed int value:
        final Integer valueI = new Integer(value);
        final Integer paliI = packMap.get(valueI);
        int pali = (paliI!=null) ? paliI.intValue() : -1;
        
        // CASE 0 (value is now 0)
        if (pali == 0) {
            // Setting zero never grows size or registers anything. Indexes beyond size already
            // read as 0, so the result is unchanged.
            boolean changed = false;
            if (k < size) {
                final int bi = k*nbits;
                for (int j = 0; j < nbits; j++) {
                    final boolean prev = bitlist.get(bi + j);
                    if (prev) {
                        bitlist.set(bi + j, false);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        // CASE -1: if new packed code, register in maps:
        if (pali < 0) {
            // The new code equals the current map size, which keeps the codes dense.
            packMap.put(valueI, pali = packMap.size());
            unpackMap.put(pali, valueI);
            if (nbits == 0) {
                // The first nonzero value gets code 1, which fits in one bit.
                nbits = 1;
                bitlist = new BitSet(size = k+1);
            // widen every element by one bit
            } else if (pali >= 1<<nbits) {
                // Code 2^nbits needs exactly one more bit, e.g. code 2 when nbits is 1. Elements
                // move from last to first and bits from high to low. Each target position is at or
                // above its source, so no bit is overwritten before it is read.
                for (int i = size-1; i >= 0; i--) {
                    final int bi = i*nbits;
                    final int bi2 = i*(nbits+1);
                    bitlist.set(bi2+nbits, false);
                    for (int j = nbits-1; j >= 0; j--) {
                        final boolean b = bitlist.get(bi + j);
                        bitlist.set(bi2 + j, b);
                    }
                }
                nbits++;
            }
        }
        // grow size if needed
        if (k >= size) {
            // New elements read as code 0, because bits past size*nbits are never left set.
            size = k+1;
        }
        // general case
        final int bi = k*nbits;
        boolean changed = false;
        for (int j = 0; j < nbits; j++) {
            final boolean prev = bitlist.get(bi + j);
            final boolean bit = (pali & (1 << j)) != 0;
            if (prev != bit) {
                bitlist.set(bi + j, bit);
                changed = true;
            }
        }
        return changed;
    }
}
