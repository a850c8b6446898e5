package beldetia.util;

import java.util.Random;

/**
 * Utility class for generating random values with discrete distribution.
 *
 *
 */
public class RandomGenerator {
    private Random random = null;


    /**
     * <p>Initializes the instance.</p>
     */
    public RandomGenerator() {
        random = new Random();
    }


    /**
     * <p>Initializes the instance with given random seed.</p>
     *
     * @param seed the random seed
     */
    public RandomGenerator(long seed) {
        // Delegates to the default constructor, which creates the Random, and then seeds it so
        // sequences repeat.
        this();
        random.setSeed(seed);
    }


    /**
     * <p>Sets the random seed.</p>
     *
     * @param seed the random seed
     */
    public void setRandomSeed(long seed) {
        random.setSeed(seed);
    }


    /**
     * <p>Generates a random integer based on the given distribution.</p>
     *
     * @param distribution the discrete distribution defined by an array of
     *                     weights, taken relative to their sum.
     *                     The <tt>n</tt>th element of the array is the
     *                     weight of generating <tt>n</tt>
     *
     * @return the generated value (an integer between <tt>0</tt> and
     *         <tt>distribution.length-1</tt>)
     */
    public int generate(double[] distribution) {
        double s = 0;
        for (      double d: distribution) {
            s += d;
        }

        // Picks r in [0, s). The returned index is the first one whose running total reaches r, so
        // each index comes up in proportion to its weight.
        double r = random.nextDouble()*s;
        double m = distribution[0];
        for (int i = 0; true;) {
            // Zero weights are skipped only while the running total is below r. With all weights
            // zero, r and m are both 0, so index 0 is returned. An empty array throws.
            if (m<r) {
                i++;
                m += distribution[i];
            } else {
                return i;
            }
        }
    }


    /**
     * <p>Generates a discrete random value based on the given
     * distribution.</p>
     *
     * @param distribution the discrete distribution defined by an array of
     *                     weights, taken relative to their sum.
     *
     * @param values values from which are to be chosen. This array must be of
     *               the same size as the distribution
     *
     * @return the generated value (one of the <tt>values</tt> elements).
     */
    public int generate(double[] distribution, int[] values) {
        return values[generate(distribution)];
    }

} // RandomGenerator
