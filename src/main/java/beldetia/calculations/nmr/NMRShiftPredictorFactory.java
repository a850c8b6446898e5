/*
 * Each call returns a new predictor with its own default 13C settings.
 */
package beldetia.calculations.nmr;

/**
 * Creates shift predictors.
 */
public class NMRShiftPredictorFactory {

    public static NMRShiftPredictor createNMRShiftPredictor() {
        return new NMRShiftPredictor();
    }
}
