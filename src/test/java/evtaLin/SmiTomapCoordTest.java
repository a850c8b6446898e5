package evtaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class SmiTomapCoordTest {

    private static int[] mqn(String smi) throws Exception {
        return smiTomapCoord.mqn(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smi));
    }

    @Test
    public void countsOfNaphthaleneAndEthanol() throws Exception {
        int[] q = mqn("c1ccc2ccccc2c1");
        assertEquals(10, q[0]);   // carbons
        assertEquals(10, q[11]);  // heavy atoms
        // All 11 bonds of naphthalene are in rings. A Kekule form has 5 double and 6 single bonds.
        assertEquals(11, q[21] + q[22]); // cyclic single + double bonds
        assertEquals(5, q[22]);   // Kekule double bonds
        assertEquals(2, q[35]);   // two six-membered rings
        assertEquals(2, q[40]);   // fusion atoms
        assertEquals(1, q[41]);   // fusion bond
        // 8 of the 10 ring atoms have two heavy neighbours. The 2 fusion atoms have three.
        assertEquals(8, q[29]);   // cyclic nodes with two heavy neighbours
        q = mqn("CCO");
        assertEquals(1, q[9]);    // acyclic O
        assertEquals(2, q[12]);   // acceptor sites
        assertEquals(1, q[14]);   // donor H
        assertEquals(2, q[18]);   // acyclic single bonds
        // Both bonds of ethanol touch a terminal atom, so neither counts as rotatable.
        assertEquals(0, q[24]);   // no rotatable bond between two non-terminal atoms
        assertEquals(2, q[25]);   // two terminal atoms
    }

    @Test
    public void coordinatesAreClampedInsideTheMap() throws Exception {
        // 30 heavy atoms are beyond the GDB map's x range of 0 to 17.
        int[] c = new smiTomapCoord("C" + "C".repeat(29), "GDB", "MQN", 200).getCoordForYourMol();
        // The x value is clamped to 199, one less than the map size of 200.
        assertEquals(199, c[0]);
        assertTrue(c[1] >= 0 && c[1] < 200);
    }

    @Test(expected = IOException.class)
    public void unknownMapFails() throws Exception {
        // A database name with no map fails with IOException rather than returning coordinates.
        new smiTomapCoord("CCO", "NoSuchDb", "MQN", 500).getCoordForYourMol();
    }
}
