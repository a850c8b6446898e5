package beldetia.util;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.reaction.Standardizer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Prepares a similarity search hit for display: a copy of the target that carries the score
 * (similarity or dissimilarity, as the options ask) in its "Score" property.
 * Stand-in for the descriptor-based similarity engine: when no dissimilarity is given, it is
 * computed as 1 - Tanimoto of the counts of elements and of bonded element pairs.
 */
public class SimilaritySearchDisplay {

    public Molecule getTargetWithQuery(Molecule query, Molecule target, HitColoringAndAlignmentOptions options,
                                       Standardizer standardizer) throws SimilarityException, MDGeneratorException {
        // The computed dissimilarity is narrowed to float for the overload that stores it.
        return getTargetWithQuery(query, target, options, standardizer, (float) dissimilarity(query, target));
    }

    public Molecule getTargetWithQuery(Molecule query, Molecule target, HitColoringAndAlignmentOptions options,
                                       Standardizer standardizer, float dissim)
        throws SimilarityException, MDGeneratorException {
        // The score goes on a copy, so the caller's target gets no Score property.
        Molecule m = target.cloneMolecule();
        int mode = options != null ? options.similarityScoreDisplay : HitColoringAndAlignmentOptions.SIMILARITY;
        // Any other display mode leaves the copy without a score.
        if (mode == HitColoringAndAlignmentOptions.DISSIMILARITY) {
            m.setProperty(HitColoringAndAlignmentOptions.SIMILARITY_LABEL, String.valueOf(dissim));
        } else if (mode == HitColoringAndAlignmentOptions.SIMILARITY) {
            m.setProperty(HitColoringAndAlignmentOptions.SIMILARITY_LABEL, String.valueOf(1 - dissim));
        }
        return m;
    }

    /** 1 - Tanimoto coefficient of the feature counts; 0 for two empty molecules. */
    static double dissimilarity(Molecule a, Molecule b) {
        Map<String, Integer> fa = features(a), fb = features(b);
        int common = 0, total = 0;
        Map<String, Integer> all = new HashMap<String, Integer>(fa);
        for (Map.Entry<String, Integer> e : fb.entrySet()) {
            // Merging 0 adds the keys of fb without changing the counts of fa.
            all.merge(e.getKey(), 0, Integer::sum);
        }
        for (String k : all.keySet()) {
            int x = fa.getOrDefault(k, 0), y = fb.getOrDefault(k, 0);
            // Sum of minimums over sum of maximums: {a6:2, a8:1} against {a6:1} gives 1/3, so the
            // dissimilarity is 2/3.
            common += Math.min(x, y);
            total += Math.max(x, y);
        }
        return total == 0 ? 0 : 1 - (double) common / total;
    }

    private static Map<String, Integer> features(Molecule m) {
        Map<String, Integer> f = new HashMap<String, Integer>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Atoms are keyed by atomic number, e.g. "a6" for carbon.
            f.merge("a" + m.getAtom(i).getAtno(), 1, Integer::sum);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            // The smaller atomic number comes first, so a bond counts the same either way round;
            // the bond type is part of the key.
            int x = b.getAtom1().getAtno(), y = b.getAtom2().getAtno();
            f.merge("b" + Math.min(x, y) + "-" + Math.max(x, y) + ":" + b.getType(), 1, Integer::sum);
        }
        return f;
    }
}
