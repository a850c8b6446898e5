package beldetia.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * pKa training: builds a correction library from molecules with measured pKa values. The value
 * is read from the "PKA" (or "pKa") property; the site is the atom given 1-based in "PKA_ATOM",
 * else the predicted site closest in value. The library holds the mean deviation (measured minus
 * predicted) of each PKaEstimator rule and is saved as "pka:ID".
 */
public class pKaTeaching {

    /**
     * Molecules without a measured value are skipped but still counted, so each validation row
     * number is the molecule's position in the input.
     */
    public static void calculatepKaIncrements(MolImporter importer, String trainingId, String validationFilePath)
            throws IOException {
        Map<String, double[]> sums = new HashMap<String, double[]>(); // rule -> {sum, count}
        StringBuffer validation = new StringBuffer("#\tmeasured\tpredicted\trule\n");
        Molecule mol;
        int n = 0;
        while ((mol = importer.read()) != null) {
            n++;
            String v = mol.getProperty("PKA");
            if (v == null) {
                v = mol.getProperty("pKa");
            }
            if (v == null) {
                continue;
            }
            // A value that is not a number ends the whole run with NumberFormatException.
            double measured = Double.parseDouble(v.trim());
            String a = mol.getProperty("PKA_ATOM");
            // PKA_ATOM is 1-based. The value -1 means no atom was given, and the site is then
            // chosen by closest predicted pKa.
            int atom = a == null ? -1 : Integer.parseInt(a.trim()) - 1;
            PKaEstimator.Site best = null;
            // With an atom given, the last site on that atom wins. Without one, the site nearest
            // the measured value wins, and on a tie the first such site is kept.
            for (PKaEstimator.Site s : PKaEstimator.predict(mol, null)) {
                if (atom >= 0 ? s.atom == atom
                        : best == null || Math.abs(s.pKa - measured) < Math.abs(best.pKa - measured)) {
                    best = s;
                }
            }
            // When no site matches, the molecule is listed with dashes and adds nothing to the
            // library.
            if (best == null) {
                validation.append(n).append('\t').append(measured).append("\t-\t-\n");
                continue;
            }
            double[] sc = sums.computeIfAbsent(best.rule, k -> new double[2]);
            sc[0] += measured - best.pKa;
            sc[1]++;
            validation.append(n).append('\t').append(measured).append('\t').append(best.pKa)
                    .append('\t').append(best.rule).append('\n');
        }
        Properties p = new Properties();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            // This is the mean correction per rule; deviations of +0.4 and -0.2 give 0.1. The
            // count is at least 1, because an entry is only created when a sample is added to it.
            p.setProperty(e.getKey(), Double.toString(e.getValue()[0] / e.getValue()[1]));
        }
        TrainerUtils.saveParameters("pka:" + trainingId, p);
        if (validationFilePath != null) {
            PrintWriter w = new PrintWriter(new FileWriter(validationFilePath));
            w.print(validation);
            w.close();
        }
    }
}
