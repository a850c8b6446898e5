/*
 * Checks that CleanUtil.arrangeComponents pulls apart two fragments whose atoms start almost on
 * one spot, with x values 0.1 apart.
 */
package beldetia.marvin.util;

import static org.junit.Assert.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import org.junit.Test;

/** Arrangement of disconnected fragments. */
public class CleanUtilTest {

    @Test
    public void fragmentsArePlacedSideBySide() throws Exception {
        Molecule m = new MolHandler("CCO.c1ccccc1").getMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setLocation(new DPoint3(0.1 * i, 0, 0)); // all on top of each other
        }
        CleanUtil.arrangeComponents(m);
        double maxFirst = -Double.MAX_VALUE, minSecond = Double.MAX_VALUE;
        // The test takes atoms 0 to 2 as ethanol and the rest as benzene; every benzene x must
        // exceed every ethanol x by 1.5, minus 1e-9 for rounding.
        for (int i = 0; i < 3; i++) {
            maxFirst = Math.max(maxFirst, m.getAtom(i).getLocation().x);
        }
        for (int i = 3; i < m.getAtomCount(); i++) {
            minSecond = Math.min(minSecond, m.getAtom(i).getLocation().x);
        }
        assertTrue(minSecond - maxFirst >= 1.5 - 1e-9);
    }
}
