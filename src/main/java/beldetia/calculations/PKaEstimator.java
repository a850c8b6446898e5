// Stand-in for the pKa prediction engine (SMARTS group rules with typical pKa values).
package beldetia.calculations;

import beldetia.calculations.clean.CdkConvert;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pKa prediction engine: the ionizable sites are found by SMARTS patterns of
 * common acidic and basic groups (matched with the CDK), each with a typical pKa value of its
 * group. An atom gets the first rule that matches it. Correction libraries (from pKaTeaching)
 * shift the value of a rule.
 */
public class PKaEstimator {

    /** A pKa site: atom index, acidic or basic, value and the name of the rule that found it. */
    public static class Site {
        /**
         * Index into the molecule's atoms, which CdkConvert keeps the same in the CDK container.
         */
        public final int atom;
        public final boolean acidic;
        public final double pKa;
        public final String rule;

        Site(int atom, boolean acidic, double pKa, String rule) {
            this.atom = atom;
            this.acidic = acidic;
            this.pKa = pKa;
            this.rule = rule;
        }
    }

    // name, SMARTS (first atom is the site), A(cidic)/B(asic), pKa
    private static final String[][] RULES = {
        {"sulfonic", "[OX2H1]S(=O)(=O)", "A", "-1.5"},
        {"phosphonic", "[OX2H1]P(=O)", "A", "2.0"},
        {"carboxylic", "[OX2H1][CX3]=O", "A", "4.5"},
        {"tetrazole", "[nH]1nnnc1", "A", "4.9"},
        {"imide", "[NX3H1](C=O)C=O", "A", "9.5"},
        {"sulfonamide", "[NX3;H2,H1]S(=O)(=O)", "A", "10.1"},
        {"phenol", "[OX2H1]c", "A", "9.9"},
        {"thiol", "[SX2H1][#6]", "A", "10.5"},
        {"guanidine", "[NX2]=C([NX3])[NX3]", "B", "12.5"},
        {"amidine", "[NX2;!$(N-[O,N])]=[CX3;!$(C-[O,S])][NX3;!$(N-C=O)]", "B", "11.5"},
        {"imidazole", "[nX2;r5]:c:[nX3H1]", "B", "7.0"},
        {"pyridine", "[nX2;r6]", "B", "5.2"},
        {"aniline", "[NX3;H2,H1,H0;!$(N-C=[O,S,N]);!$(N-S(=O)=O);!$(N-[a][a]=O)]-a", "B", "4.6"},
        {"amine", "[NX3;H2,H1,H0;+0;!$(N-[!#6;!#1]);!$(N-C=[O,S,N]);!$(N-a);!$(N-C#N)]([CX4])", "B", "10.0"},
    };

    /**
     * Built on first use and shared; the lock keeps two threads from building the list at once.
     */
    private static List<SmartsPattern> patterns;

    private static synchronized List<SmartsPattern> getPatterns() {
        if (patterns == null) {
            patterns = new ArrayList<SmartsPattern>();
            for (String[] r : RULES) {
                // Pattern r belongs to row r of RULES; predict relies on this order.
                patterns.add(SmartsPattern.create(r[1]));
            }
        }
        return patterns;
    }

    /** The pKa sites of the molecule; corrections (rule name to shift) may be null. */
    public static List<Site> predict(Molecule mol, Map<String, Double> corrections) {
        // Aromaticity has to be perceived for aromatic atoms in the patterns, such as [nH] or c,
        // to match.
        IAtomContainer ac = CdkConvert.configure(CdkConvert.toCdk(mol));
        List<Site> sites = new ArrayList<Site>();
        HashSet<Integer> done = new HashSet<Integer>();
        List<SmartsPattern> ps = getPatterns();
        // The rows are tried in order, and an atom taken by an earlier row is not matched again,
        // so each atom gets at most one site.
        for (int r = 0; r < RULES.length; r++) {
            // uniqueAtoms gives one match per set of atoms; the first atom of the pattern is the
            // site.
            for (int[] match : ps.get(r).matchAll(ac).uniqueAtoms()) {
                int atom = match[0];
                if (atom >= mol.getAtomCount() || !done.add(atom)) {
                    continue;
                }
                double pKa = Double.parseDouble(RULES[r][3]);
                // The correction is added to the row's value, e.g. carboxylic 4.5 with +0.3 gives
                // 4.8.
                if (corrections != null && corrections.containsKey(RULES[r][0])) {
                    pKa += corrections.get(RULES[r][0]);
                }
                sites.add(new Site(atom, "A".equals(RULES[r][2]), pKa, RULES[r][0]));
            }
        }
        return sites;
    }

    /** Fraction of neutral form at pH, sites taken as independent. */
    public static double neutralFraction(List<Site> sites, double pH) {
        double f = 1;
        for (Site s : sites) {
            // Each site divides by 1 plus its ionised-to-neutral ratio. An acid with pKa 4.5 at pH
            // 7.4 gives 1/(1+10^2.9), about 0.0013. An empty list gives 1.
            f /= 1 + (s.acidic ? Math.pow(10, pH - s.pKa) : Math.pow(10, s.pKa - pH));
        }
        return f;
    }
}
