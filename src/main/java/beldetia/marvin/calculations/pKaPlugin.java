/*
 * Estimates pKa values per ionizable atom with PKaEstimator and, when a "distr" or "msdistr" type
 * is asked for, the percentage of each total charge over a grid of pH values. setParameters fixes
 * the result types, the pH grid and the correction library; setInputMolecule clears earlier
 * results; run fills the site list and, if needed, the distribution table that the species methods
 * then read by row. Per-atom results are looked up by atom index in the site list, and ranked
 * results come from getSites, which orders acidic or basic sites by strength.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.PKaEstimator;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates pKa values of the ionizable atoms (PKaEstimator) and, with type "distr", the
 * distribution of the charge states (macrospecies) over a pH range, the sites taken as
 * independent. Result types: "pKa", "acidic", "basic" (per atom) and "distr".
 */
public class pKaPlugin extends CalculatorPlugin {

    private static final String[] TYPE_RANGE = {"pka", "acidic", "basic", "distr", "msdistr"};
    /**
     * isNegligible calls a species negligible when no pH gives it this percent or more.
     */
    private static final double NEGLIGIBLE = 1.0; // percent

    private Object[] types = {"pKa"};
    private double lower = 0;
    private double upper = 14;
    private double step = 1;
    private Map<String, Double> corrections = null;

    private Molecule mol = null;
    private List<PKaEstimator.Site> sites = null;
    /**
     * Charge of row 0 of distributions: minus the number of acidic sites, set by
     * calcDistributions.
     */
    private int minCharge = 0;
    /**
     * One row per charge from minCharge up and one column per pH of getpHs, in percent; null until
     * a run with a distribution type.
     */
    private double[][] distributions = null;

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    /** The IDs of the stored pKa correction libraries. */
    public static String[] getCorrectionLibraryIds() {
        return TrainerUtils.getTrainingIds("pka");
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String t = params.getProperty("type");
        if (t != null) {
            StringTokenizer st = new StringTokenizer(t, ",");
            // Types are comma-separated; each token is passed to checkType with TYPE_RANGE before
            // it is stored, in the order given.
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); ) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        lower = Double.parseDouble(params.getProperty("lower", "0"));
        upper = Double.parseDouble(params.getProperty("upper", "14"));
        step = Double.parseDouble(params.getProperty("step", "1"));
        // A zero or negative step is refused because getpHs divides the pH range by it.
        if (step <= 0) {
            throw new PluginException("Step size must be positive.");
        }
        setpKaCorrectionLibrary(params.getProperty("correctionlibrary"));
    }

    /** 0: micro, 1: macro pKa values; with independent sites (PKaEstimator) the two are the same. */
    public void setModel(int model) {
    }

    public void setpKaCorrectionLibrary(String id) {
        corrections = LogDPredictor.loadCorrections(id);
    }

    public boolean isMsCalc() {
        for (Object t : types) {
            // Both "distr" and "msdistr" end in "distr", so either one turns on the distribution
            // calculation.
            if (t.toString().toLowerCase().endsWith("distr")) {
                return true;
            }
        }
        return false;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        sites = null;
        distributions = null;
    }

    public boolean run() throws PluginException {
        checkLicense();
        sites = PKaEstimator.predict(mol, corrections);
        // Without a distribution type the table is left null, so no table from an earlier run is
        // reported.
        distributions = isMsCalc() ? calcDistributions() : null;
        return true;
    }

    /** Percent of each charge state (from minCharge up) at each pH. */
    private double[][] calcDistributions() {
        // Each acidic site can lose one proton and each basic site gain one, so charges run from
        // minus the acidic count to plus the basic count; two acidic and one basic site give
        // charges -2 to 1, four rows.
        minCharge = 0;
        int maxCharge = 0;
        for (PKaEstimator.Site s : sites) {
            if (s.acidic) {
                minCharge--;
            } else {
                maxCharge++;
            }
        }
        double[] pHs = getpHs();
        double[][] d = new double[maxCharge - minCharge + 1][pHs.length];
        for (int k = 0; k < pHs.length; k++) {
            // p holds the probability of each charge after the sites so far, with offset as the
            // charge of p[0]; each site splits every entry between staying neutral and ionizing,
            // growing p by one.
            double[] p = {1};
            int offset = 0; // charge of p[0]
            for (PKaEstimator.Site s : sites) {
                // ion is the ionized-to-neutral ratio: 10^(pH-pKa) for an acid, 10^(pKa-pH) for a
                // base. Example: an acid of pKa 4 at pH 4 gives ion 1 and fIon 0.5, and p goes
                // from [1] to [0.5, 0.5] with offset -1, i.e. 50% at charge -1 and 50% at 0.
                double ion = s.acidic ? Math.pow(10, pHs[k] - s.pKa) : Math.pow(10, s.pKa - pHs[k]);
                // An overflowing power would make ion/(1+ion) NaN, so an infinite ratio is taken
                // as a fully ionized site.
                double fIon = Double.isInfinite(ion) ? 1 : ion / (1 + ion);
                double[] q = new double[p.length + 1];
                int shift = s.acidic ? 1 : 0;
                for (int i = 0; i < p.length; i++) {
                    q[i + shift] += p[i] * (1 - fIon);
                    q[i + (s.acidic ? 0 : 1)] += p[i] * fIon;
                }
                // An acidic step adds a charge one below the old range, so the charge of p[0]
                // drops by one; a basic step extends the range upwards and keeps offset.
                if (s.acidic) {
                    offset--;
                }
                p = q;
            }
            for (int i = 0; i < p.length; i++) {
                // After all sites offset equals minCharge, so entry i lands in row i, stored as a
                // percent.
                d[offset + i - minCharge][k] = 100 * p[i];
            }
        }
        return d;
    }

    public double[] getpHs() {
        // The small epsilon keeps a quotient that falls a hair below a whole number from losing
        // its last point; lower 0, upper 14, step 1 give 15 pH values 0, 1, ..., 14, and upper
        // equal to lower gives one.
        int n = (int) Math.floor((upper - lower) / step + 1e-9) + 1;
        double[] pHs = new double[n];
        for (int i = 0; i < n; i++) {
            pHs[i] = lower + i * step;
        }
        return pHs;
    }

    public double[][] getMsDistributions() {
        return distributions;
    }

    public int getMsCount() {
        return distributions == null ? 0 : distributions.length;
    }

    /** Species are charge states (macrospecies), so distributions are labelled by charge. */
    public boolean isOverflowCalculation() {
        return true;
    }

    /**
     * Row index to charge: with minCharge -2, row 0 is charge -2 and row 3 is charge 1.
     */
    public int getMacroSpeciesCharge(int index) {
        return minCharge + index;
    }

    /** The calculation molecule: species structures are not generated by this calculation. */
    public Molecule getMsMolecule(int index) {
        return getCalcMolecule().cloneMolecule();
    }

    public boolean isNegligible(double[] distribution) {
        // True only when every value is under the threshold; an empty distribution counts as
        // negligible.
        for (double v : distribution) {
            if (v >= NEGLIGIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills values with the acidic (type -1, ascending) or basic (type 1, descending) pKa values
     * and indexes with their atoms; missing ones are NaN and -1.
     */
    public void getMacropKaValues(int type, double[] values, int[] indexes) {
        // Example: two slots and a single acidic site of pKa 4.5 on atom 3 give values [4.5, NaN]
        // and indexes [3, -1]; sites beyond the array length are left out.
        List<PKaEstimator.Site> list = getSites(type < 0);
        Arrays.fill(values, Double.NaN);
        Arrays.fill(indexes, -1);
        for (int i = 0; i < values.length && i < list.size(); i++) {
            values[i] = list.get(i).pKa;
            indexes[i] = list.get(i).atom;
        }
    }

    /** Sites of one kind, strongest first. */
    private List<PKaEstimator.Site> getSites(boolean acidic) {
        List<PKaEstimator.Site> list = new ArrayList<PKaEstimator.Site>();
        // Before any run the site list is null and an empty list is returned.
        if (sites != null) {
            for (PKaEstimator.Site s : sites) {
                if (s.acidic == acidic) {
                    list.add(s);
                }
            }
        }
        // Acids sort by ascending pKa and bases by descending pKa, since a lower pKa means a
        // stronger acid and a higher one a stronger base.
        list.sort((a, b) -> acidic ? Double.compare(a.pKa, b.pKa) : Double.compare(b.pKa, a.pKa));
        return list;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        // Domain 2 for the distribution types and 0 (per atom) for the pKa types; getResultCount
        // then gives the atom count or a single table.
        return type.toString().toLowerCase().endsWith("distr") ? 2 : 0;
    }

    public int getResultCount(Object type) {
        return getResultDomain(type) == 0 ? mol.getAtomCount() : 1;
    }

    /** The pKa of the kind at atom index (NaN if none), or the distributions. */
    public Object getResult(Object type, int index) throws PluginException {
        String t = type.toString().toLowerCase();
        checkType(t, TYPE_RANGE);
        if (t.endsWith("distr")) {
            return distributions;
        }
        for (PKaEstimator.Site s : sites) {
            // "pka" matches any site on the atom; for "acidic" and "basic" the site's kind must
            // agree, as "basic" compares acidic with false. The first matching site wins.
            if (s.atom == index && (t.equals("pka") || s.acidic == t.equals("acidic"))) {
                return new Double(s.pKa);
            }
        }
        return new Double(Double.NaN);
    }

    /** The arg-th (1-based) strongest acidic or basic pKa, NaN if there are fewer. */
    public Object getResult(Object type, String arg) throws PluginException {
        int k;
        try {
            k = Integer.parseInt(arg.trim());
        } catch (NumberFormatException e) {
            throw new PluginException("Argument is not an index: " + arg);
        }
        // Any type other than basic, in any letter case, ranks acidic sites: arg "2" with acidic
        // pKas 3.1, 4.8 and 9.0 returns 4.8.
        List<PKaEstimator.Site> list = getSites(!"basic".equalsIgnoreCase(type.toString()));
        // Ranks below 1 or past the end of the list give NaN rather than an exception.
        return new Double(k >= 1 && k <= list.size() ? list.get(k - 1).pKa : Double.NaN);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Distribution tables go to format with 2; other results use the parent's conversion.
        if (result instanceof double[][]) {
            return format((double[][]) result, 2);
        }
        return super.getResultAsString(type, index, result);
    }

    public void standardize(Molecule mol) {
        // Same standardization as the logP plugin: Sgroups are ungrouped, then the ionic groups
        // are standardized.
        mol.ungroupSgroups();
        standardizeIonicGroups(mol);
    }
}
