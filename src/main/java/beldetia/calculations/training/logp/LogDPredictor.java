// Stand-in for the logD prediction engine (CDK logP descriptors with PKaEstimator).
package beldetia.calculations.training.logp;

import beldetia.calculations.PKaEstimator;
import beldetia.calculations.clean.CdkConvert;
import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.TrainerUtils;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.ALOGPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * logD prediction. logP is the weighted mean of the CDK XLogP (VG), ALogP (KLOP) and JPlogP
 * (PHYS) descriptors and a user trained atomic contribution model; logD at a pH is
 * log10(f0 * P + (1 - f0) * P_ion) with f0 the neutral fraction from the pKa sites of
 * PKaEstimator, and the ionic forms partitioning 3.5 log units lower at 0.1 M ion concentration
 * (ion pairs: one log unit more per tenfold concentration). Tautomers are not enumerated.
 */
public class LogDPredictor {

    /**
     * Ionic forms partition 10^3.5 times, about 3162 times, less than the neutral form at 0.1 M.
     */
    private static final double ION_OFFSET = -3.5;

    private double lower = 0;
    private double upper = 14;
    private double step = 0.5;
    private double clConc = 0.1;
    private double naKConc = 0.1;
    /**
     * The order is VG, KLOP, PHYS, USER; the user model is off by default.
     */
    private double[] weights = {1, 1, 1, 0};
    private Properties training = null;
    private Map<String, Double> corrections = null;

    private double logP = Double.NaN;
    private List<PKaEstimator.Site> sites = null;
    private boolean criticalError = false;

    public void setpHLowerLimit(double v) { lower = v; }
    public void setpHUpperLimit(double v) { upper = v; }
    public void setpHStepSize(double v) { step = v; }
    public void setCloridIonConcentration(double c) { clConc = c; }
    public void setNaKIonConcentration(double c) { naKConc = c; }

    /** Tautomers are not considered by this stand-in, so the setting has no effect. */
    public void setTakeTautomerizaiton(boolean b) { }

    public void setWeightOflogPMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weights = new double[] {wVG, wKLOP, wPHYS, wUSER};
    }

    public void setLogPTrainingResults(Properties p) {
        training = p;
    }

    /** Loads the pKa correction library "pka:id"; null or an unknown ID means none. */
    public void setpKaCorrectionLibrary(String id) {
        corrections = loadCorrections(id);
    }

    /**
     * Any read or number error gives null, which means no corrections, the same as no ID.
     */
    public static Map<String, Double> loadCorrections(String id) {
        if (id == null || id.length() == 0) {
            return null;
        }
        try {
            Properties p = TrainerUtils.loadParameters("pka:" + id);
            Map<String, Double> m = new HashMap<String, Double>();
            for (String k : p.stringPropertyNames()) {
                m.put(k, Double.parseDouble(p.getProperty(k)));
            }
            return m;
        } catch (IOException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public double[] getpH() {
        // The upper limit is included, and 1e-9 absorbs rounding. For example, 0 to 14 in steps of
        // 0.5 gives 29 values. A step of 0 gives only the lower limit.
        int n = step == 0 ? 1 : (int) Math.floor((upper - lower) / step + 1e-9) + 1;
        double[] pH = new double[n];
        for (int i = 0; i < n; i++) {
            pH[i] = lower + i * step;
        }
        return pH;
    }

    public double[] predict(Molecule mol) {
        // If this call throws, logP and sites may keep the previous molecule's values.
        // criticalError makes calclogDatFixpH return NaN in that case.
        criticalError = false;
        try {
            logP = calcLogP(mol, weights, training);
            sites = PKaEstimator.predict(mol, corrections);
        } catch (Exception e) {
            criticalError = true;
        }
        // NaN also occurs when every used weight is zero.
        if (Double.isNaN(logP)) {
            criticalError = true;
        }
        double[] pH = getpH();
        double[] r = new double[pH.length];
        for (int i = 0; i < pH.length; i++) {
            r[i] = calclogDatFixpH(pH[i]);
        }
        return r;
    }

    /**
     * This uses the state of the last predict call. Before any call, sites is null and the result
     * is NaN.
     */
    public double calclogDatFixpH(double pH) {
        if (criticalError || sites == null) {
            return Double.NaN;
        }
        double f0 = PKaEstimator.neutralFraction(sites, pH);
        // The lower of the two ion concentrations sets the ion-pair partitioning, floored at 1e-6
        // M so log10 stays finite. For example, 0.01 M gives ionLogP = logP - 4.5.
        double ionConc = Math.max(Math.min(clConc, naKConc), 1e-6);
        double ionLogP = logP + ION_OFFSET + Math.log10(ionConc / 0.1);
        // Mixing happens in linear P space. With logP 2 and f0 0.5, log10(50 + 0.5·10^-1.5) ≈
        // 1.70.
        return Math.log10(f0 * Math.pow(10, logP) + (1 - f0) * Math.pow(10, ionLogP));
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * Weighted logP: weights of VG (XLogP), KLOP (ALogP), PHYS (JPlogP) and the user training
     * (ignored without training). NaN when all used weights are zero.
     */
    public static double calcLogP(Molecule mol, double[] w, Properties training) throws Exception {
        // w[0] weights XLogP, w[1] ALogP, w[2] JPlogP and w[3] the user model.
        IAtomContainer ac = CdkConvert.configure(CdkConvert.toCdk(mol));
        double sum = 0;
        double wsum = 0;
        if (w[0] != 0) {
            sum += w[0] * ((DoubleResult) new XLogPDescriptor().calculate(ac).getValue()).doubleValue();
            wsum += w[0];
        }
        if (w[2] != 0) {
            sum += w[2] * ((DoubleResult) new JPlogPDescriptor().calculate(ac).getValue()).doubleValue();
            wsum += w[2];
        }
        // Without a training, the user weight is left out of wsum, so it does not dilute the mean.
        if (w[3] != 0 && training != null) {
            sum += w[3] * AtomicContributionBasedTrainer.predict(AtomicContributionBasedTrainer.atomTypes(ac), training);
            wsum += w[3];
        }
        // ALogP needs explicit hydrogens. These are added to a clone, so ac keeps the form the
        // other methods use.
        if (w[1] != 0) {
            IAtomContainer h = ac.clone();
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(h);
            sum += w[1] * ((DoubleArrayResult) new ALOGPDescriptor().calculate(h).getValue()).get(0);
            wsum += w[1];
        }
        return wsum == 0 ? Double.NaN : sum / wsum;
    }
}
