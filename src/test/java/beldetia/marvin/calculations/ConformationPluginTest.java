/*
 * Exercises the conformer search both through its command and through the plugin API. The command
 * tests write one molecule to a temporary mol file and call ConformationPlugin.main with stderr
 * silenced. Results are read back from the output path with _1.sdf appended. The API tests reuse
 * one plugin for a second molecule and stop a search through a caller's Canceller and
 * StructureStream.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConformationPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandWritesConformers() throws Exception {
        File in = tmp.newFile("pentane.mol");
        FileWriter w = new FileWriter(in);
        w.write(new MolHandler("CCCCC").getMolecule().toFormat("mol"));
        w.close();
        String out = new File(tmp.getRoot(), "conf").getPath();
        // stderr is sent to a discarded buffer and restored in finally, even when main throws.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            ConformationPlugin.main(new String[] {"-mc", "3", "-countlimit", "50", "-o", out, in.getPath()});
        } finally {
            System.setErr(err);
        }
        MolImporter imp = new MolImporter(out + "_1.sdf");
        int n = 0;
        Molecule m;
        while ((m = imp.read()) != null) {
            n++;
            assertEquals(5, m.getAtomCount());
            assertEquals(3, m.getDim());
            // Each conformer keeps pentane's five heavy atoms, has 3D coordinates and carries a
            // finite energy below 1e6.
            assertTrue(Double.parseDouble(m.getProperty("energy")) < 1e6);
        }
        imp.close();
        // With -mc 3 the test accepts one to three conformers.
        assertTrue("conformers: " + n, n >= 1 && n <= 3);
    }

    /** A plugin used again for another molecule gives that molecule's conformers, not the first one's. */
    @Test
    public void aSecondMoleculeGetsItsOwnConformers() throws Exception {
        ConformationPlugin cp = new ConformationPlugin();
        cp.setCountlimit(20);
        cp.setMaxNumberOfConformations(2);
        cp.setMolecule(new MolHandler("CCCCC").getMolecule());
        assertTrue(cp.run());
        // No run() comes between setMolecule and getConformations. The expected formula C4H10O
        // belongs to the second molecule (CCCCO), so pentane's C5H12 conformers must not come
        // back.
        cp.setMolecule(new MolHandler("CCCCO").getMolecule());
        Molecule[] confs = cp.getConformations();
        assertTrue(confs.length >= 1);
        assertEquals("C4H10O", confs[0].getFormula());
    }

    @Test(expected = PluginException.class)
    public void commandRefusesTwoFragments() throws Exception {
        File in = tmp.newFile("two.mol");
        FileWriter w = new FileWriter(in);
        // CCO.CC holds two disconnected fragments, and main must reject them with PluginException.
        w.write(new MolHandler("CCO.CC").getMolecule().toFormat("mol"));
        w.close();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            ConformationPlugin.main(new String[] {"-o", new File(tmp.getRoot(), "c").getPath(), in.getPath()});
        } finally {
            System.setErr(err);
        }
    }

    /** A canceller that the caller cancels during the search stops it, not only the time limit. */
    @Test
    public void callersCancelStopsTheSearch() throws Exception {
        ConformationPlugin cp = new ConformationPlugin();
        Molecule mol = new MolHandler("CCCCCCCC").getMolecule();
        cp.setMolecule(mol);
        // The count limit is high enough that the canceller, not the limit, has to end the search.
        cp.setCountlimit(100000);
        // The stream wraps an MD run of the same molecule and counts each structure taken.
        final MD md = new MD(new MDSettings(), mol);
        final int[] taken = {0};
        cp.setStructureStream(new StructureStream() {
            public boolean hasNext() {
                return md.hasNext();
            }

            public Molecule next() {
                taken[0]++;
                return md.next();
            }
        });
        final int[] asked = {0};
        // cancelled from the third question on: the first comes before the search starts
        cp.setCanceller(new Canceller() {
            public void reset() {
            }

            public boolean isCancelled() {
                // Calls one to three see 1, 2, 3 and return false; the fourth and every later call
                // return true.
                return ++asked[0] > 3;
            }
        });
        assertFalse(cp.run());
        // A stop within fewer than ten structures shows that the cancel was honoured soon after it
        // began.
        assertTrue("structures taken: " + taken[0], taken[0] < 10);
    }
}
