/*
 * Runs MolSearch with a carbonyl query and pulls hits one at a time from findNextHit until it
 * returns null, then switches the same search to exact matching.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.MolHandler;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MolSearchTest {

    @Test
    public void findsSubstructureHits() throws Exception {
        MolSearch s = new MolSearch();
        s.setQuery(new MolHandler("C=O").getMolecule());
        s.setTarget(new MolHandler("OC(=O)CC=O").getMolecule());
        SearchHit h1 = s.findNextHit();
        SearchHit h2 = s.findNextHit();
        assertNotNull(h1);
        assertNotNull(h2);
        assertNull(s.findNextHit());
        // Target atoms are 0 O, 1 C, 2 O, 3 C, 4 C, 5 O; atom 0 has only a single bond, so the
        // only C=O pairs are 1-2 and 4-5.
        assertArrayEquals(new int[] {1, 2}, h1.getSingleHit());
        assertArrayEquals(new int[] {4, 5}, h2.getSingleHit());

        // Under exact matching the six-atom target no longer matches the two-atom query, but a
        // target equal to the query does.
        s.setSearchOptions(new MolSearchOptions(SearchConstants.EXACT));
        assertNull(s.findNextHit());
        s.setTarget(new MolHandler("O=C").getMolecule());
        assertNotNull(s.findNextHit());
    }
}
