/*
 * Predicts one numeric property per molecule from a stored training. setParameters loads the
 * training named by "trainingid", setInputMolecule resets the value, and run converts the molecule
 * to CDK, types its atoms and feeds them with the training to AtomicContributionBasedTrainer. The
 * single result is the last predicted value.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.CdkConvert;
import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Predicts a custom molecular property with a training made by the Trainer ("prediction"),
 * chosen by the "trainingid" parameter.
 */
public class PredictorPlugin extends CalculatorPlugin {

    private Properties training = null;
    private Molecule mol = null;
    private double value = Double.NaN;

    public String getProductName() {
        return "Predictor Plugin";
    }

    /** The IDs of the stored custom trainings. */
    public static String[] getTrainingIds() {
        return TrainerUtils.getTrainingIds("general");
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String id = params.getProperty("trainingid");
        if (id == null || id.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }
        try {
            // The ID is always looked up with the "general:" prefix, so "abc" loads "general:abc";
            // a load failure becomes a PluginException naming the ID.
            training = TrainerUtils.loadParameters("general:" + id);
        } catch (IOException e) {
            throw new PluginException("Cannot load parameter file for training '" + id + "'.", e);
        }
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        value = Double.NaN;
    }

    public boolean run() throws PluginException {
        checkLicense();
        // Null only if setParameters never succeeded, since it either loads a training or throws.
        if (training == null) {
            throw new PluginException("Training ID is not set.");
        }
        value = AtomicContributionBasedTrainer.predict(
                AtomicContributionBasedTrainer.atomTypes(CdkConvert.toCdk(mol)), training);
        return true;
    }

    public Object[] getResultTypes() {
        return new Object[] {"prediction"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Type and index are ignored; between setInputMolecule and the next run this is NaN.
        return new Double(value);
    }
}
