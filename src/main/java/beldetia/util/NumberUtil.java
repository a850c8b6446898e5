/*
 * Turns doubles into nearby fractions with small denominators, computes greatest common divisors,
 * and writes bytes and ints as strings of bits, most significant bit first. Only findFraction
 * needs an instance: the instance's denominator bound n fixes its tolerances and a cache of
 * candidate fraction values that fills on first use and is reused by later calls.
 */
package beldetia.util;

import java.util.Arrays;

public class NumberUtil {
    public static final int MAX_DENOMINATOR_DEF = 10;
    private int n = 0;
    private double epsilon1 = 0;
    private double epsilon2 = 0;
    private double[] fraction2double = null;

    public NumberUtil() {
        this(MAX_DENOMINATOR_DEF);
    }

    public NumberUtil(int n) {
        // Candidates a0/(d+1) for 1 <= a0 <= d <= n give denominators 2 to n+1 and n(n+1)/2 cache
        // slots, e.g. 55 for n = 10.
        this.n = n;
        // one cached value for each a0/(d+1), 1 <= a0 <= d <= n
        fraction2double = new double[n*(n+1)/2];
        Arrays.fill(fraction2double, Double.NaN);
        // With n = 10, a fractional part below 0.05 or above 0.95 snaps to an integer, and a
        // candidate within 0.005 ends the search at once.
        epsilon1 = 0.5/n;
        epsilon2 = 0.5/((double)n*n);
    }

    /** Finds a rational approximant of x, with fractional part denominators
     * up to <tt>n+1</tt>. (<tt>n</tt> must be given at construction.
     * It is 10 by default.)
     */
    public int[] findFraction(double x) {
        int[] result = new int[2];
        int sign = 1;
        if (x < 0) {
            sign = -1;
            x = -x;
        }
        // Works on the absolute value, so k is the integer part and x the fractional part in [0,
        // 1); the sign is applied only to the numerator.
        int k = (int)Math.floor(x);
        x -= k;
        //x will be non-negative
        if (x < epsilon1) {
            result[0] = sign*k;
            result[1] = 1;
            return result;
        }
        if (x > 1.0-epsilon1) {
            result[0] = sign*(k+1);
            result[1] = 1;
            return result;
        }
        // epsilon1 <=x<=1-epsilon1;
        double mindiff = 1.0;
        int a=-1;
        int b=-1;
        // The cache index i walks the same d, a0 order on every call, so this loop order must
        // match the cache layout.
        int i = 0;
        for (int d=1; d<=n; d++) {
            int b0 = d+1;
            for (int a0=1; a0<=d; a0++) {
                if (Double.isNaN(fraction2double[i])) {
                    fraction2double[i] = ((double)a0)/b0;
                }
                double diff = Math.abs(fraction2double[i]-x);
                // Strict comparison keeps the earliest candidate on ties. For example, -2.3 gives
                // k = 2, x = 0.3; no candidate is within 0.005 until 3/10, so the result is
                // -23/10.
                if (diff<mindiff) {
                    a = a0;
                    b = b0;
                    if (diff<epsilon2) {
                        result[0] = sign*(a+k*b);
                        result[1] = b;
                        return result;
                    }
                    mindiff = diff;
                }
                i++;
            }

        }
        // Without an early match, returns the closest candidate. The first candidate, 1/2, always
        // differs by less than 1, so a and b are set.
        result[0] = sign*(a+k*b);
        result[1] = b;
        return result;
    }

    public static int findGreatestCommonDivisor(int[] x) {
        // An empty array gives 0 and one element gives its absolute value; otherwise the result is
        // folded pairwise.
        if (x.length==0) return 0;
        if (x.length==1) return Math.abs(x[0]);
        int d = findGreatestCommonDivisor(x[0], x[1]);
        for (int i=2; i<x.length; i++) {
            d = findGreatestCommonDivisor(d, x[i]);
        }
        return d;
    }
    /**
     * Returns the greatest common divisor of two integers.
     */
    public static int findGreatestCommonDivisor(int x1, int x2) {
        if (x1<0) x1 = -x1;
        if (x2<0) x2 = -x2;
        if (x1>x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        return gcd(x1, x2);
    }
    private static int gcd(int x1, int x2) {
        // Euclid's algorithm: findGreatestCommonDivisor(0, 0) returns 0, and (12, 18) reduces to
        // 6.
        if (x1==0) return x2;
        x2 %= x1;
        return gcd(x2, x1);
    }
     /**
     * Returns the bits of a byte as boolean array.
     */
    public static boolean[] byteToBooleanArray(byte number) {
        boolean[] result = new boolean[8];
        for (int x=0; x<8; x++) {
            int mask = 1<<x;
            // Only the low eight bits are tested, so the byte's sign extension has no effect. Bit
            // x goes to index 7-x, so byte 5 gives 00000101.
            if ((number&mask)!=0) {
                result[7-x] = true;
            }
        }
        return result;
    }

    public static String bytesToString(byte[] numbers) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<numbers.length; i++) {
            boolean[] b = byteToBooleanArray(numbers[i]);
            for (int j=0; j<b.length; j++) {
                buffer.append(b[j]? "1" : "0");
            }
        }
        return new String(buffer);
    }
    /**
     * Returns the bits of an integer as boolean array.
     */
    public static boolean[] intToBooleanArray(int number) {
        boolean[] result = new boolean[32];
        for (int x=0; x<32; x++) {
            int mask = 1<<x;
            if ((number&mask)!=0) {
                result[31-x] = true;
            }
        }
        return result;
    }

    public static String intsToString(int[] numbers) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<numbers.length; i++) {
            boolean[] b = intToBooleanArray(numbers[i]);
            for (int j=0; j<b.length; j++) {
                buffer.append(b[j]? "1" : "0");
            }
        }
        return new String(buffer);
    }

}
