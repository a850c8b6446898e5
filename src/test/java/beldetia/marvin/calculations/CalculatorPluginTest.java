/*
 * Checks the calculator plugins at their input and parameter limits, where they must fail with
 * exact messages, and when they lack the licences they need. Molecules come from SMILES through a
 * small helper. Unlicensed plugins take their input and then refuse at run time; alignment instead
 * returns false with a warning while still producing a 3D result. Parameter tests cover method
 * names, weight counts, pH ranges, output column headers and stereoisomer types.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CalculatorPluginTest {

    private static Molecule mol(String smiles) throws Exception {
        return new MolHandler(smiles).getMolecule();
    }

    /**
     * Input is set before run so the refusal comes from the licence check and not from a missing
     * molecule; the message must name the licence group.
     */
    private static void assertRefuses(CalculatorPlugin plugin, String licence) throws Exception {
        assertFalse(plugin.isLicensed());
        plugin.setMolecule(mol("CC(N)C(=O)O"));
        try {
            plugin.run();
            fail(plugin.getClass().getSimpleName() + " ran without licence");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(licence));
        }
    }

    @Test
    public void pluginsRefuseWithoutLicence() throws Exception {
        assertRefuses(new logDPlugin(), "Partitioning Plugin Group");
        assertRefuses(new logPPlugin(), "Partitioning Plugin Group");
        assertRefuses(new pKaPlugin(), "Protonation Plugin Group");
        assertRefuses(new StereoisomerPlugin(), "Isomers Plugin Group");
        assertRefuses(new MarkushEnumerationPlugin(), "Markush Enumeration Plugin");
    }

    @Test
    public void alignmentReportsMissingLicence() throws Exception {
        AlignmentPlugin p = new AlignmentPlugin();
        Properties params = new Properties();
        params.setProperty("confcount", "1");
        params.setProperty("mode", "0");
        p.setParameters(params);
        p.setMolecule(mol("CCO.CCN"));
        assertFalse(p.run());
        assertTrue(p.getWarningMessage(), p.getWarningMessage().contains("3D Alignment"));
        // the fragments went to the engine with 3D coordinates of their own
        Molecule r = p.getResultMolecule();
        assertEquals(3, r.getDim());
        assertTrue(r.getAtom(0).getLocation().distance(r.getAtom(3).getLocation()) > 2);
        assertTrue(r.getAtom(0).getLocation().distance(r.getAtom(1).getLocation()) > 1);
    }

    @Test
    public void setMoleculeChecksInput() throws Exception {
        try {
            new logDPlugin().setMolecule(mol("CCO.CC"));
            fail("accepted two fragments");
        } catch (PluginException e) {
            assertTrue(e.getMessage().contains("multifragment"));
        }
        try {
            new pKaPlugin().setMolecule(null);
            fail("accepted no molecule");
        } catch (PluginException e) {
            assertEquals("No input molecule.", e.getMessage());
        }
        try {
            new StereoisomerPlugin().setMolecule(MolImporter.importMol("CC=CC>>CC(O)CC"));
            fail("accepted a reaction");
        } catch (PluginException e) {
            assertEquals("Calculation result is not defined for reactions.", e.getMessage());
        }
        // Unlike logD, Markush enumeration accepts a two-fragment molecule; the check is that the
        // call completes without an exception.
        new MarkushEnumerationPlugin().setMolecule(mol("CCO.CC"));
    }

    @Test
    public void logDParameters() throws Exception {
        Properties params = new Properties();
        params.setProperty("method", "nosuch");
        try {
            new logDPlugin().setParameters(params);
            fail("unknown method accepted");
        } catch (PluginException e) {
            assertEquals("No such method: nosuch", e.getMessage());
        }
        params.setProperty("method", "weighted");
        // Three colon-separated weights are refused for the weighted method.
        params.setProperty("weights", "1:1:1");
        try {
            new logDPlugin().setParameters(params);
            fail("three weights accepted");
        } catch (PluginException e) {
            assertTrue(e.getMessage().startsWith("Incorrect method weights"));
        }
        params = new Properties();
        params.setProperty("lower", "2");
        params.setProperty("upper", "4");
        params.setProperty("step", "0.5");
        // An empty ref1 is accepted. The range 2 to 4 in steps of 0.5 gives 2, 2.5, 3, 3.5 and 4,
        // five pH values with both ends included.
        params.setProperty("ref1", "");
        params.setProperty("ref2", "7");
        logDPlugin p = new logDPlugin();
        p.setParameters(params);
        assertEquals(5, p.getpHs().length);
        assertEquals(2.0, p.getpHs()[0], 1e-9);
        assertEquals(4.0, p.getpHs()[4], 1e-9);
    }

    @Test
    public void pKaOutputColumns() throws Exception {
        pKaPluginOutput out = new pKaPluginOutput();
        out.setPlugin(new pKaPlugin());
        Properties params = new Properties();
        params.setProperty("na", "1");
        params.setProperty("nb", "3");
        out.setParameters(params);
        out.setOutputParameters(new Object[] {"pKa"});
        // With na 1 and nb 3, the header has one acidic column, three basic ones and then the
        // atoms column, all tab-separated.
        assertEquals("apKa1\tbpKa1\tbpKa2\tbpKa3\tatoms", out.getHeader());
        out.setOutputParameters(new Object[] {"basic"});
        assertEquals("bpKa1\tbpKa2\tbpKa3\tatoms", out.getHeader());
        out.setOutputParameters(new Object[] {"nosuch"});
        // An unknown type adds no columns, leaving an empty first field before atoms.
        assertEquals("\tatoms", out.getHeader());
    }

    @Test
    public void stereoisomerTypesAreChecked() throws Exception {
        Properties params = new Properties();
        // The valid first entry does not save the list; the message names the unknown entry.
        params.setProperty("type", "structures,nosuch");
        try {
            new StereoisomerPlugin().setParameters(params);
            fail("unknown type accepted");
        } catch (PluginException e) {
            assertEquals("Unknown type: nosuch", e.getMessage());
        }
    }
}
