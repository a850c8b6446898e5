package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.MolHandler;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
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
        assertArrayEquals(new int[] {1, 2}, h1.getSingleHit());
        assertArrayEquals(new int[] {4, 5}, h2.getSingleHit());

        s.setSearchOptions(new MolSearchOptions(SearchConstants.EXACT));
        assertNull(s.findNextHit());
        s.setTarget(new MolHandler("O=C").getMolecule());
        assertNotNull(s.findNextHit());
    }

    @Test
    public void fingerprintsScreenSubstructures() throws Exception {
        byte[] q = new beldetia.util.MolHandler("CCO").generateFingerprintInBytes(16, 2, 6);
        byte[] t = new beldetia.util.MolHandler("CCCO").generateFingerprintInBytes(16, 2, 6);
        byte[] o = new beldetia.util.MolHandler("c1ccccc1").generateFingerprintInBytes(16, 2, 6);
        boolean qInT = true, qInO = true;
        for (int i = 0; i < q.length; i++) {
            qInT &= (q[i] & t[i]) == q[i];
            qInO &= (q[i] & o[i]) == q[i];
        }
        assertTrue(qInT);
        assertFalse(qInO);
    }
}
