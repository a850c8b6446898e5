// Stand-in for the Markush enumerator (see MarkushLibrary).
package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.Random;

/**
 * Enumerates the structures of a Markush library, in order (the last R atom changing fastest)
 * or at random. Structures rejected by the filter are skipped. Structures are given only with
 * the "Markush Enumeration Plugin" licence.
 */
public class MolEnumerator {

    private final MarkushLibrary library;
    private final MolFilter filter;
    private final boolean random;
    private final String structureID;
    private final boolean codeNeeded;
    /**
     * The fixed seed makes random enumeration draw the same sequence of choice vectors each time
     * an enumerator is created for the same library.
     */
    private final Random rnd = new Random(1);
    private String licenseEnvironment = "";
    private int[] next;
    /**
     * The default of Integer.MAX_VALUE leaves random mode practically unlimited until a count is
     * set; advance uses up one unit per drawn vector, including vectors the filter later rejects.
     */
    private int randomLeft = Integer.MAX_VALUE;
    /**
     * Counts only accepted structures, so the numbers in the Markush code run 1, 2, 3… with no
     * gaps for rejected ones.
     */
    private int serial = 0;
    /**
     * Holds a structure that is built and accepted but not yet returned, so repeated
     * hasMoreElements calls do not consume further structures.
     */
    private Molecule pending = null;

    MolEnumerator(MarkushLibrary library, MolFilter filter, boolean random, boolean codeNeeded, String structureID) {
        this.library = library;
        this.filter = filter;
        this.random = random;
        this.codeNeeded = codeNeeded;
        this.structureID = structureID;
        // The all-zero vector is the first structure in order.
        next = new int[library.size()];
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(ExpansionCounter.LICENSE, licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    public void setNumberOfRandomEnumeratesToGenerate(int n) {
        randomLeft = n;
    }

    public boolean hasMoreElements() {
        // Keeps drawing until a structure passes the filter; without a licence it returns false
        // even though choices remain.
        while (pending == null && isLicensed()) {
            int[] choice = advance();
            if (choice == null) {
                return false;
            }
            Molecule m = library.build(choice);
            if (filter == null || filter.accept(m)) {
                serial++;
                if (!codeNeeded) {
                    m.setProperty("Markush code", null);
                } else if (structureID != null) {
                    // For example, structureID "L" on the third accepted structure gives "L.3 "
                    // followed by the structure's own code.
                    m.setProperty("Markush code", structureID + "." + serial + " " + m.getProperty("Markush code"));
                }
                pending = m;
            }
        }
        return pending != null;
    }

    /** The next choice vector, or null at the end. */
    private int[] advance() {
        if (random) {
            // The post-decrement gives exactly n draws: with n = 2 it draws at 2 and 1 and stops
            // at 0.
            if (randomLeft-- <= 0) {
                return null;
            }
            int[] c = new int[library.size()];
            for (int p = 0; p < c.length; p++) {
                // Each position is drawn on its own, uniformly from 0 to choiceCount(p) - 1.
                c[p] = rnd.nextInt(library.choiceCount(p));
            }
            return c;
        }
        if (next == null) {
            return null;
        }
        // The copy is returned so that the increment below does not change it.
        int[] c = next.clone();
        int p = c.length - 1;
        // Odometer step: with counts {2,3} and next {0,2}, the last digit wraps to 0 and the first
        // becomes 1, giving {1,0}; if every digit wraps, p falls below 0.
        while (p >= 0 && ++next[p] == library.choiceCount(p)) {
            next[p--] = 0;
        }
        if (p < 0) {
            next = null;
        }
        return c;
    }

    public Molecule nextElement() {
        // Relies on hasMoreElements to fill pending, so null means exhausted or unlicensed.
        if (!hasMoreElements()) {
            return null;
        }
        Molecule m = pending;
        // Clearing pending makes the next call build a new structure.
        pending = null;
        return m;
    }
}
