package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.clean.CdkConvert;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Trains the user defined logP method (atomic contributions, saved under "logp:ID"). With a pH
 * the values are logD values measured at that pH, which is saved with the training.
 */
public class LogPTrainer extends AtomicContributionBasedTrainer {

    static final String PRIMER = "logp_primer.smi";

    /**
     * The pH is kept in the extra properties, so it is saved together with the fitted parameters.
     */
    public void setPH(double pH) {
        extra.setProperty("ph", Double.toString(pH));
    }

    /** Adds the built-in training set (SMILES and logP in logp_primer.smi); false if unreadable. */
    public boolean addPrimerData() {
        // The resource is looked up relative to this class's package.
        InputStream in = LogPTrainer.class.getResourceAsStream(PRIMER);
        if (in == null) {
            return false;
        }
        SmilesParser sp = new SmilesParser(CdkConvert.BUILDER);
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Each line holds a SMILES and a value separated by whitespace. Further fields are
                // ignored, and blank or '#' lines are skipped.
                String[] f = line.trim().split("\\s+");
                if (f.length < 2 || f[0].startsWith("#")) {
                    continue;
                }
                addSample(atomTypes(sp.parseSmiles(f[0])), Double.parseDouble(f[1]));
            }
            r.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The group is "logp", so the result loads as "logp:" + trainingId.
     */
    public void saveResults(String trainingId) throws IOException {
        saveResults("logp", trainingId);
    }
}
