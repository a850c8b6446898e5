package beldetia.sss.search;

import beldetia.calculations.clean.CdkConvert;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;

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
            if (filter != null && !filter.accept(target)) {
                return null;
            }
            IAtomContainer q = CdkConvert.configure(CdkConvert.toCdk(query));
            IAtomContainer t = CdkConvert.configure(CdkConvert.toCdk(target));
            int type = options.getSearchType();
            Pattern p = type == SearchConstants.EXACT || type == SearchConstants.FULL
                    ? VentoFoggia.findIdentical(q) : VentoFoggia.findSubstructure(q);
            hits = p.matchAll(t).uniqueAtoms().iterator();
        }
        return hits.hasNext() ? new SearchHit(hits.next()) : null;
    }
}
