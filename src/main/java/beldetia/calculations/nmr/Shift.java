/*
 * Holds one atom's predicted shift with its error and grade; the error starts at zero and the
 * grade at good until they are set. scaleShift() changes value and error together, so 2.0 ppm with
 * error 0.3 at 500 MHz becomes 1000 Hz with error 150.
 */
package beldetia.calculations.nmr;

/**
 * Predicted chemical shift of one atom.
 */
public class Shift {

    private final int atomIndex;
    private double shift;
    private double shiftError;
    private NMRCoefficient.ErrorClassification classification = NMRCoefficient.ErrorClassification.good;

    /**
     * The atom index and the initial shift are fixed at construction; only scaleShift() changes
     * the shift later.
     */
    public Shift(int atomIndex, double shift) {
        this.atomIndex = atomIndex;
        this.shift = shift;
    }

    public int getAtomIndex() {
        return atomIndex;
    }

    public double getShift() {
        return shift;
    }

    public double getShiftError() {
        return shiftError;
    }

    public void setShiftError(double e) {
        shiftError = e;
    }

    public NMRCoefficient.ErrorClassification getShiftErrorClassification() {
        return classification;
    }

    public void setClassification(NMRCoefficient.ErrorClassification c) {
        classification = c;
    }

    /** Multiplies shift and error (ppm to Hz: by the frequency in MHz). */
    public void scaleShift(double factor) {
        shift *= factor;
        shiftError *= factor;
    }
}
