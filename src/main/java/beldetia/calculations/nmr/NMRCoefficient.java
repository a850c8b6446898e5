package beldetia.calculations.nmr;

/**
 * Parameter sets of the shift prediction of a nucleus: the typical error (ppm) of a well
 * covered environment. ErrorClassification grades a predicted shift.
 */
public class NMRCoefficient {

    public enum ErrorClassification {
        good, medium, poor
    }

    public static final NMRCoefficient C13 = new NMRCoefficient(NMRSpectrum.Nucleus.C13, 3.0);
    public static final NMRCoefficient H1 = new NMRCoefficient(NMRSpectrum.Nucleus.H1, 0.3);

    private final NMRSpectrum.Nucleus nucleus;
    private final double typicalError;

    private NMRCoefficient(NMRSpectrum.Nucleus nucleus, double typicalError) {
        this.nucleus = nucleus;
        this.typicalError = typicalError;
    }

    public NMRSpectrum.Nucleus getNucleus() {
        return nucleus;
    }

    public double getTypicalError() {
        return typicalError;
    }
}
