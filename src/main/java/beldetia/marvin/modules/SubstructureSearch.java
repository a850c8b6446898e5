package beldetia.marvin.modules;

import beldetia.marvin.io.formats.CdkConverter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;

import java.util.Iterator;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * Substructure search of a query in a target through the CDK's matcher. A query imported
 * from SMARTS is matched as that SMARTS; another molecule matches on element, aromaticity,
 * bond order and charge. A hit maps each query atom index to a target atom index.
 */
public class SubstructureSearch {
    private Molecule query;
    private Molecule target;
    private Pattern pattern;
    private Iterator<int[]> hits;
    private int[] result;

    public void setQuery(Molecule q) {
        query = q;
        // A new query invalidates both the compiled pattern and the hits, so the next search
        // rebuilds both.
        pattern = null;
        hits = null;
    }

    /** Sets the target; the next {@link #findNext()} searches it from the start. */
    public void setTarget(Molecule t) {
        target = t;
        // Only the hits are dropped. The compiled query pattern is reused for the new target.
        hits = null;
    }

    /** Finds the first hit; false if there is none. */
    public boolean findFirst() {
        hits = null;
        return findNext();
    }

    /** Finds the next hit; false if there are no more. */
    public boolean findNext() {
        if (hits == null) {
            hits = search();
        }
        // When the hits run out, result becomes null, and getResult then returns null too.
        result = hits.hasNext() ? hits.next() : null;
        return result != null;
    }

    /** The last hit: target atom index for each query atom. */
    public int[] getResult() {
        return result;
    }

    private Iterator<int[]> search() {
        try {
            if (pattern == null) {
                // A query that was imported from SMARTS keeps its source text and is matched as
                // written.
                String smarts = SmilesImport.getSmartsSource(query);
                if (smarts != null) {
                    pattern = SmartsPattern.create(smarts);
                } else {
                    IAtomContainer q = CdkConverter.toCdk(query);
                    CdkConverter.aromatize(q);
                    pattern = Pattern.findSubstructure(QueryAtomContainer.create(q,
                            Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC, Expr.Type.ALIPHATIC_ORDER,
                            Expr.Type.FORMAL_CHARGE));
                }
            }
            IAtomContainer t = CdkConverter.toCdk(target);
            CdkConverter.aromatize(t);
            // SmartsPattern.prepare sets up the ring and aromaticity data that SMARTS primitives
            // test on the target.
            if (pattern instanceof SmartsPattern) {
                SmartsPattern.prepare(t);
            }
            return pattern.matchAll(t).iterator();
        } catch (CDKException ex) {
            // Any CDKException here, from the query or the target, reaches callers of findFirst or
            // findNext unchecked.
            throw new IllegalArgumentException("Invalid query: " + ex.getMessage(), ex);
        }
    }
}
