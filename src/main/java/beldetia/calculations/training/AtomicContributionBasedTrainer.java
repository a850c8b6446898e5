package beldetia.calculations.training;

import beldetia.calculations.clean.CdkConvert;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Trains an atomic contribution model of a molecular property: the property is a constant plus
 * the sum of the contributions of the heavy atoms, an atom typed by element, aromaticity and
 * hydrogen count (e.g. "Car H1"). The contributions are fitted by ridge regularized least squares.
 */
public class AtomicContributionBasedTrainer {

    /**
     * The ridge term is added to the diagonal of every contribution but not of the constant. Types
     * that occur rarely, or always together, still give a solvable system, and their weights are
     * pulled toward zero.
     */
    private static final double RIDGE = 0.01;
    private static final String TYPE_PREFIX = "type.";

    /**
     * samples and values are parallel lists: entry k of one belongs to entry k of the other.
     */
    private final ArrayList<Map<String, Integer>> samples = new ArrayList<Map<String, Integer>>();
    private final ArrayList<Double> values = new ArrayList<Double>();
    protected final Properties extra = new Properties();

    /**
     * Adds a molecule with its measured value in the property tag.
     * @throws IllegalArgumentException if the property is missing or not a number
     */
    public void add(Molecule mol, String tag) {
        String v = mol.getProperty(tag);
        if (v == null) {
            throw new IllegalArgumentException("Missing property: " + tag);
        }
        // A non-numeric value throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        addSample(atomTypes(CdkConvert.toCdk(mol)), Double.parseDouble(v.trim()));
    }

    protected void addSample(Map<String, Integer> types, double value) {
        samples.add(types);
        values.add(value);
    }

    /** Fits the model and saves it under "group:trainingId". */
    public void saveResults(String group, String trainingId) throws IOException {
        Properties p = fit();
        // Extra entries are added after the fit, so an extra key overrides a fitted key of the
        // same name.
        p.putAll(extra);
        TrainerUtils.saveParameters(group + ":" + trainingId, p);
    }

    /** The fitted model: "const", "type.T" contributions and "count". */
    public Properties fit() {
        if (samples.isEmpty()) {
            throw new IllegalStateException("No training data.");
        }
        // Sorting the type names fixes the column order, so the same data always gives the same
        // system.
        TreeSet<String> names = new TreeSet<String>();
        for (Map<String, Integer> s : samples) {
            names.addAll(s.keySet());
        }
        String[] types = names.toArray(new String[names.size()]);
        // Column 0 is the constant and column i+1 is types[i]. The matrix holds the normal
        // equations XᵀX, plus one column for Xᵀy.
        int n = types.length + 1;
        double[][] a = new double[n][n + 1];
        for (int k = 0; k < samples.size(); k++) {
            double[] x = new double[n];
            x[0] = 1;
            for (int i = 0; i < types.length; i++) {
                Integer c = samples.get(k).get(types[i]);
                x[i + 1] = c == null ? 0 : c;
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    a[i][j] += x[i] * x[j];
                }
                // With the types "C H3" and "O H1", a sample containing two of the first and one
                // of the second has x = {1, 2, 1}.
                a[i][n] += x[i] * values.get(k);
            }
        }
        for (int i = 1; i < n; i++) {
            a[i][i] += RIDGE;
        }
        double[] w = solve(a);
        Properties p = new Properties();
        p.setProperty("const", Double.toString(w[0]));
        for (int i = 0; i < types.length; i++) {
            p.setProperty(TYPE_PREFIX + types[i], Double.toString(w[i + 1]));
        }
        p.setProperty("count", Integer.toString(samples.size()));
        return p;
    }

    /** Gaussian elimination with partial pivoting on the augmented matrix. */
    private static double[] solve(double[][] a) {
        int n = a.length;
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
                    piv = r;
                }
            }
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            // A near-zero pivot is skipped rather than divided by; that weight is then set to 0
            // below.
            if (Math.abs(a[c][c]) < 1e-12) {
                continue;
            }
            // Rows both above and below the pivot are eliminated, so the matrix ends diagonal and
            // each weight is one division.
            for (int r = 0; r < n; r++) {
                if (r != c) {
                    double f = a[r][c] / a[c][c];
                    for (int k = c; k <= n; k++) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][n] / a[i][i];
        }
        return w;
    }

    /** Predicts the property from trained parameters; unknown atom types contribute nothing. */
    public static double predict(Map<String, Integer> types, Properties params) {
        // Without "const" the constant is 0. A malformed number throws NumberFormatException.
        double v = Double.parseDouble(params.getProperty("const", "0"));
        for (Map.Entry<String, Integer> e : types.entrySet()) {
            String w = params.getProperty(TYPE_PREFIX + e.getKey());
            if (w != null) {
                v += e.getValue() * Double.parseDouble(w);
            }
        }
        return v;
    }

    /** Counts of the heavy atom types of the molecule. */
    public static Map<String, Integer> atomTypes(IAtomContainer ac) {
        CdkConvert.configure(ac);
        TreeMap<String, Integer> m = new TreeMap<String, Integer>();
        for (IAtom a : ac.atoms()) {
            // Hydrogens and atoms without an atomic number get no type. Explicit H neighbours are
            // counted on their heavy atom instead.
            if (a.getAtomicNumber() == null || a.getAtomicNumber() <= 1) {
                continue;
            }
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            for (IAtom n : ac.getConnectedAtomsList(a)) {
                if (n.getAtomicNumber() != null && n.getAtomicNumber() == 1) {
                    h++;
                }
            }
            // An aromatic carbon with one hydrogen gives "Car H1".
            String t = a.getSymbol() + (a.isAromatic() ? "ar" : "") + " H" + h;
            m.merge(t, 1, Integer::sum);
        }
        return m;
    }
}
