/*
 * Picks up to the requested number of RGB colors, each kept a minimum distance away from every
 * forbidden color. The public generateColors stores the request in fields and calls the private
 * generateColors with a distance threshold. That method offers the eight cube corners, then
 * generateInnerColors walks ever finer grids, and addIfPossible filters each candidate. When a
 * grid runs out before the count is reached, an exception unwinds the search and the public method
 * retries with half the threshold. Candidates are compared only with the forbidden colors, never
 * with colors already chosen.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Creates colors that keep a minimal distance from the forbidden colors.
 *
 */
public class DistantColorCreator {

    ////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////

    public DistantColorCreator() {
        // empty
    }
    
    public List<Color> generateColors(int amount, Collection<Color> forbiddenColors) {
        excludedColors = forbiddenColors == null ? new HashSet<Color>() : forbiddenColors;
        if (amount + excludedColors.size() >= 0x1000000) { // at least one color in the 24 bit should remain for creating new colors.
            throw new IllegalArgumentException("Too many required and forbidden colors.");
        }
        if (amount < 1) {
            throw new IllegalArgumentException("The number of required colors must be at least one.");
        }
        targetColorCount = amount;
        boolean solved = false;
        // Halving from 64 gives 64, 32, 16, 8, 4, 2, 1, 0. At 0 addIfPossible rejects nothing,
        // because a distance is never below 0.
        int minimalDifference = 64;
        while (!solved) {
            // A fresh list per attempt drops the colors accepted under a stricter threshold that
            // still fell short.
            result = new ArrayList<Color>();
            try {
                generateColors(minimalDifference);
                solved = true;
            } catch (TooLargeMinimalDifferenceException e) {
                // At threshold 0 every candidate is accepted, so failing here means all 2,396,753
                // candidates (8 corners plus 2,396,745 grid points) were used up.
                if (minimalDifference == 0) {
                    return result; // grid exhausted: fewer colors than required
                }
                minimalDifference /= 2;
            }
        }
        return result;
    }

    /**
     * Thrown once the grid depth passes 8 (a step of 1), meaning the current threshold left too
     * few acceptable points; only the public generateColors catches it.
     */
    private class TooLargeMinimalDifferenceException extends Exception {
        // empty 
    }

    /**
     * Per-call state: the public generateColors overwrites these fields on every call, and the
     * private methods read them instead of taking parameters.
     */
    private int targetColorCount = 0;
    private List<Color> result = null;
    private Collection<Color> excludedColors = null;

    /**
     * Check if enough colors have been created.
     * @return true if the appropriate number of color has been created.
     */
    private boolean isDone() {
        return result.size() >= targetColorCount;
    }

    /**
     * Add a color if it fits to the minimal distance requirements.
     * @return true if the appropriate number of color has been created.
     */
    private boolean addIfPossible(int r, int g, int b, int minimalDifference) {
        // Checked first, so a candidate offered after the target is met is not added.
        if (isDone()) {
            return true;
        }
        // The summed channel differences must reach three times the threshold for every forbidden
        // color. With threshold 64, candidate (255,0,0) against forbidden RED has distance 0 < 192
        // and is rejected, while against BLACK it has 255 and passes.
        Iterator<Color> ite = excludedColors.iterator();
        while (ite.hasNext()) {
            Color coll = (Color) ite.next();
            if (    Math.abs(r - coll.getRed()) + 
                    Math.abs(g - coll.getGreen()) + 
                    Math.abs(b - coll.getBlue()) 
                    < 3*minimalDifference) {
                return false;
            }
        }
        result.add(new Color(r, g, b));
        // A true result makes every caller up the chain return at once.
        return isDone();
    }
    
    private void generateInnerColors(int depth, int minimalDifference) throws TooLargeMinimalDifferenceException {
        // Depth 9 would give a step of 0, so the search stops here instead.
        if (depth >= 9) {
            throw new TooLargeMinimalDifferenceException();
        }
        // At depth d each channel takes the odd multiples of 256>>d. Depth 1 gives only 128, depth
        // 2 gives 64 and 192, and depth 8 gives 1, 3, ..., 255. That is 2^(d-1) values per
        // channel, so each level has 8 times the points of the last.
        int step = 256 >> depth;
        int colorDiff = 256 >> (depth - 1);
        int count = 1 << (depth - 1);
        int b1 = step;
        for (int b = 0; b < count; b++) {
            int r1 = step;
            for (int r = 0; r < count; r++) {
                int g1 = step;
                for (int g = 0; g < count; g++) {
                    if (addIfPossible(r1, g1, b1, minimalDifference)) {
                        return;    
                    }
                    g1 += colorDiff;
                }
                r1 += colorDiff;
            }
            b1 += colorDiff;
        }
        // Only reached when this whole level is exhausted without meeting the target.
        generateInnerColors(depth+1, minimalDifference);
    }
    
    private void generateColors(int minimalDifference) throws TooLargeMinimalDifferenceException {
        if (addIfPossible(255, 0, 0, minimalDifference)) {
            return;
        }
        if (addIfPossible(0, 255, 0, minimalDifference)) {
            return;
        }
        if (addIfPossible(0, 0, 255, minimalDifference)) {
            return;
        }
        if (addIfPossible(255, 255, 0, minimalDifference)) {
            return;
        }
        if (addIfPossible(255, 0, 255, minimalDifference)) {
            return;
        }
        if (addIfPossible(0, 255, 255, minimalDifference)) {
            return;
        }
        if (addIfPossible(0, 0, 0, minimalDifference)) {
            return;
        }
        if (addIfPossible(255, 255, 255, minimalDifference)) {
            return;
        }  
        // The eight corners of the RGB cube are always offered first, in this fixed order, before
        // any inner grid point.
        generateInnerColors(1, minimalDifference);
    }
}
