/*
 * Callers add atoms, set the shift and half width, add coupling constants and then call
 * generateMultiplet(), which fills the line positions and intensities. getValue() and the domain
 * methods read those lines, so before that call there are no lines: getValue() returns 0 and both
 * domain ends equal the shift. The line arrays are replaced as a whole on each generation and
 * returned without copying.
 */
package beldetia.calculations.nmr;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A group of equivalent atoms with one shift. generateMultiplet() splits the line first order by
 * the coupling constants of the first atom (same unit as the shift); the lines are Lorentzians of
 * the half width, intensity proportional to the number of atoms.
 */
public class Multiplet {

    /**
     * When false, generateMultiplet() leaves one line at the shift whose intensity is the atom
     * count, whatever couplings were added.
     */
    private final boolean coupled;
    private final ArrayList<Integer> atoms = new ArrayList<Integer>();
    private final ArrayList<double[]> couplings = new ArrayList<double[]>();
    private double shift;
    private double shiftError;
    private NMRCoefficient.ErrorClassification classification;
    /**
     * Half width of each Lorentzian: a line has its full intensity at its position and half of it
     * at a distance of halfWidth.
     */
    private double halfWidth = 1;
    private double[] positions = new double[0];
    private double[] intensities = new double[0];

    public Multiplet(boolean coupled) {
        this.coupled = coupled;
    }

    public void addAtom(int index) {
        atoms.add(index);
    }

    public int[] getAtomIndices() {
        int[] r = new int[atoms.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = atoms.get(i);
        }
        return r;
    }

    public void setShift(double s) { shift = s; }
    public double getShift() { return shift; }
    public void setShiftError(double e) { shiftError = e; }
    public double getShiftError() { return shiftError; }
    public void setShiftErrorClassification(NMRCoefficient.ErrorClassification c) { classification = c; }
    public NMRCoefficient.ErrorClassification getShiftErrorClassification() { return classification; }
    public void setHalfWidth(double hw) { halfWidth = hw; }
    public double getHalfWidth() { return halfWidth; }

    /** Coupling constants of one atom of the multiplet to every atom of the molecule. */
    public void addCouplingConstants(double[] c) {
        couplings.add(c);
    }

    public void generateMultiplet() {
        double[] pos = {shift};
        // Intensity starts as the atom count, and each split halves it, so the sum of the
        // intensities stays equal to the number of atoms.
        double[] inten = {atoms.size()};
        if (coupled && !couplings.isEmpty()) {
            double[] c0 = couplings.get(0);
            for (int a = 0; a < c0.length; a++) {
                double j = c0[a];
                // Zero couplings and couplings to atoms of this same group do not split the line;
                // only the first atom's row is used.
                if (j == 0 || atoms.contains(a)) {
                    continue;
                }
                // Each coupling doubles the line count, so n couplings give 2^n lines before
                // merging. Example: shift 2.0, two atoms, j = 0.1 to two outside atoms gives
                // {1.95, 2.05} with intensity 1 each, then {1.9, 2.0, 2.0, 2.1} with 0.5 each.
                double[] p2 = new double[pos.length * 2];
                double[] i2 = new double[pos.length * 2];
                for (int k = 0; k < pos.length; k++) {
                    p2[2 * k] = pos[k] - j / 2;
                    p2[2 * k + 1] = pos[k] + j / 2;
                    i2[2 * k] = i2[2 * k + 1] = inten[k] / 2;
                }
                pos = p2;
                inten = i2;
            }
            // merge coinciding lines
            Integer[] order = new Integer[pos.length];
            for (int k = 0; k < order.length; k++) {
                order[k] = k;
            }
            final double[] fp = pos;
            Arrays.sort(order, (x, y) -> Double.compare(fp[x], fp[y]));
            ArrayList<double[]> lines = new ArrayList<double[]>();
            for (int k : order) {
                double[] last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
                // Lines are compared with the last merged line, which keeps the position of the
                // first line in its run. The 1e-9 tolerance absorbs rounding, so the two 2.0 lines
                // of the example merge into a 1:2:1 triplet (0.5, 1.0, 0.5).
                if (last != null && Math.abs(last[0] - pos[k]) < 1e-9) {
                    last[1] += inten[k];
                } else {
                    lines.add(new double[] {pos[k], inten[k]});
                }
            }
            pos = new double[lines.size()];
            inten = new double[lines.size()];
            for (int k = 0; k < pos.length; k++) {
                pos[k] = lines.get(k)[0];
                inten[k] = lines.get(k)[1];
            }
        }
        positions = pos;
        intensities = inten;
    }

    /** Line positions, ascending. */
    public double[] getLinePositions() {
        return positions;
    }

    public double[] getLineIntensities() {
        return intensities;
    }

    public double getDomainMin() {
        // Lines are sorted ascending, so the first and last lines bound the multiplet.
        return positions.length == 0 ? shift : positions[0];
    }

    public double getDomainMax() {
        return positions.length == 0 ? shift : positions[positions.length - 1];
    }

    /** Sum of the Lorentzian lines at x. */
    public double getValue(double x) {
        double v = 0;
        double hw2 = halfWidth * halfWidth;
        for (int k = 0; k < positions.length; k++) {
            double d = x - positions[k];
            // Lorentzian with a height equal to its intensity at the line position.
            v += intensities[k] * hw2 / (d * d + hw2);
        }
        return v;
    }
}
