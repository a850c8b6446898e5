/*
 * Computes one logP per molecule through LogDPredictor from a weight vector chosen by the "method"
 * parameter, plus a loaded training when the user method is picked. setParameters fixes the
 * weights and training, setInputMolecule clears the previous value, and run stores the new one for
 * getResult. Reactions are refused by checkMolecule.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Calculates logP, by the methods of LogDPredictor ("method": vg, klop, phys, user or weighted;
 * "trainingid" for the user method).
 */
public class logPPlugin extends CalculatorPlugin {

    private Molecule mol = null;
    /**
     * Weights in order vg, klop, phys, user; the default mixes the first three equally and leaves
     * out the user training.
     */
    private double[] weights = {1, 1, 1, 0};
    private Properties training = null;
    private double logP = Double.NaN;

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    /** The IDs of the stored user logP trainings. */
    public static String[] getTrainingIds() {
        return TrainerUtils.getTrainingIds("logp");
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        // Lower-cased, so "VG" or "Klop" select the same methods; any other name is rejected.
        String method = params.getProperty("method", "weighted").toLowerCase();
        if (method.equals("vg")) {
            weights = new double[] {1, 0, 0, 0};
        } else if (method.equals("klop")) {
            weights = new double[] {0, 1, 0, 0};
        } else if (method.equals("phys")) {
            weights = new double[] {0, 0, 1, 0};
        } else if (method.equals("user")) {
            weights = new double[] {0, 0, 0, 1};
        } else if (method.equals("weighted")) {
            weights = new double[] {1, 1, 1, 0};
        } else {
            throw new PluginException("No such method: " + method);
        }
        // Only the user method has a nonzero last weight, so only it needs and loads a training.
        if (weights[3] != 0) {
            setTrainingId(params.getProperty("trainingid"));
        }
    }

    public void setTrainingId(String id) throws PluginException {
        if (id == null || id.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }
        try {
            // The "logp:" prefix is added unless present: "mine" and "logp:mine" load the same
            // training.
            training = TrainerUtils.loadParameters(id.startsWith("logp:") ? id : "logp:" + id);
        } catch (IOException e) {
            throw new PluginException("Cannot load parameter file for training '" + id + "'.", e);
        }
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        logP = Double.NaN;
    }

    public boolean run() throws PluginException {
        checkLicense();
        try {
            // Any exception inside the predictor is wrapped, so callers see only PluginException.
            logP = LogDPredictor.calcLogP(mol, weights, training);
        } catch (Exception e) {
            throw new PluginException(e);
        }
        // A NaN result makes run report failure.
        return !Double.isNaN(logP);
    }

    public Object[] getResultTypes() {
        return new Object[] {"logP"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Only the logP type is accepted, in any letter case; the index is ignored.
        if (!"logP".equalsIgnoreCase(type.toString())) {
            throw new PluginException("Unknown type: " + type);
        }
        return new Double(logP);
    }

    public void standardize(Molecule mol) {
        // Sgroups are ungrouped before the ionic groups are standardized.
        mol.ungroupSgroups();
        standardizeIonicGroups(mol);
    }
}
