package beldetia.sss.search;

import beldetia.calculations.clean.CdkConvert;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;

import java.util.Iterator;

/**
 * Graph search of a query in a target, handed to the CDK (VF2 substructure matching, identity
 * for the exact and full search types); each hit maps the query atoms to target atoms. A target
 * rejected by the filter has no hits.
 */
public class MolSearch {

    private Molecule query;
    private Molecule target;
    private MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    private MolFilter filter;
    private String licenseEnvironment = "";
    /**
     * Null until the first findNextHit. Setting the query, target or options drops it so the next
     * call searches anew; setFilter does not.
     */
    private Iterator<int[]> hits = null;

    public void setQuery(Molecule q) {
        query = q;
        hits = null;
    }

    public void setTarget(Molecule t) {
        target = t;
        hits = null;
    }

    public Molecule getMatchingQuery() {
        return query;
    }

    public MolSearchOptions getSearchOptions() {
        return options;
    }

    public void setSearchOptions(MolSearchOptions o) {
        options = o;
        hits = null;
    }

    public void setFilter(MolFilter f) {
        filter = f;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    /** The next hit, or null when there are no more. */
    public SearchHit findNextHit() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set.");
        }
        if (hits == null) {
            // A rejected target keeps hits null, so the filter is asked again on every call and
            // the result stays null.
            if (filter != null && !filter.accept(target)) {
                return null;
            }
            // Both structures are converted anew at each search start. The target copy gets ring
            // flags only if the query has query features.
            IAtomContainer q = CdkConvert.configure(CdkConvert.toCdk(query));
            IAtomContainer t = CdkConvert.configure(CdkConvert.toCdk(target));
            q = withQueryFeatures(query, q, t);
            int type = options.getSearchType();
            // SIMILARITY, DUPLICATE, SUPERSTRUCTURE and FULL_FRAGMENT all fall back to a
            // substructure match here.
            Pattern p = type == SearchConstants.EXACT || type == SearchConstants.FULL
                    ? VentoFoggia.findIdentical(q) : VentoFoggia.findSubstructure(q);
            // uniqueAtoms reports each set of target atoms once. Symmetric mappings onto the same
            // atoms, such as the rotations of a benzene ring, give a single hit.
            hits = p.matchAll(t).uniqueAtoms().iterator();
        }
        return hits.hasNext() ? new SearchHit(hits.next()) : null;
    }

    /**
     * A query with query atoms (SMARTS expressions, as imported from SMARTS) or query bonds as a
     * CDK query, matching the other atoms and bonds on element, aromaticity, order and charge;
     * the target then gets its ring flags. Without query features q itself.
     */
    private static IAtomContainer withQueryFeatures(Molecule query, IAtomContainer q, IAtomContainer t) {
        // Atom and bond i of qc are set from atom and bond i of the Molecule. This assumes the
        // conversion keeps their order.
        QueryAtomContainer qc = QueryAtomContainer.create(q, Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC,
                Expr.Type.ALIPHATIC_ORDER, Expr.Type.FORMAL_CHARGE);
        boolean features = false;
        for (int i = 0; i < query.getAtomCount(); i++) {
            IAtomContainer a = CdkConvert.BUILDER.newAtomContainer();
            String s = query.getAtom(i).getQuerystr();
            // Only a SMARTS that parses to exactly one atom replaces the expression. Any other
            // keeps the element, aromaticity and charge match.
            if (s != null && Smarts.parse(a, s) && a.getAtomCount() == 1) {
                ((QueryAtom) AtomRef.deref(qc.getAtom(i))).setExpression(
                        ((QueryAtom) AtomRef.deref(a.getAtom(0))).getExpression());
                features = true;
            }
        }
        Expr.Type[] bondTypes = {Expr.Type.SINGLE_OR_DOUBLE, Expr.Type.SINGLE_OR_AROMATIC,
                Expr.Type.DOUBLE_OR_AROMATIC, Expr.Type.TRUE};
        for (int i = 0; i < query.getBondCount(); i++) {
            int type = query.getBond(i).getType();
            // The index into bondTypes assumes SINGLE_OR_DOUBLE to ANY are four consecutive
            // constants in this order.
            if (type >= MolBond.SINGLE_OR_DOUBLE && type <= MolBond.ANY) {
                ((QueryBond) BondRef.deref(qc.getBond(i))).setExpression(new Expr(bondTypes[type - MolBond.SINGLE_OR_DOUBLE]));
                features = true;
            }
        }
        if (!features) {
            return q;
        }
        // SMARTS ring primitives are matched on these flags. Only the CDK copy of the target is
        // changed.
        Cycles.markRingAtomsAndBonds(t);
        return qc;
    }
}
