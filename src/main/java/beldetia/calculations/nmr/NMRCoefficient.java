package beldetia.calculations.nmr;

/**
 * Parameter sets of the shift prediction of a nucleus: the typical error (ppm) of a well
 * covered environment. ErrorClassification grades a predicted shift.
 */
public class NMRCoefficient {

    /**
     * NMRShiftPredictor picks values()[level] for levels 0 to 2, so this order must stay as is.
     */
    public enum ErrorClassification {
        good, medium, poor
    }

    public static final NMRCoefficient C13 = new NMRCoefficient(3.0);
    public static final NMRCoefficient H1 = new NMRCoefficient(0.3);

    private final double typicalError;

    private NMRCoefficient(double typicalError) {
        this.typicalError = typicalError;
    }

    public double getTypicalError() {
        return typicalError;
    }
}
