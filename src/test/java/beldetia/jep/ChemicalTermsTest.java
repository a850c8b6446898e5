/*
 * Checks that expression strings are parsed and evaluated on molecules built from SMILES,
 * returning values of the requested Java type, and that malformed, unknown or out-of-context
 * expressions are refused.
 */
package beldetia.jep;

import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.util.MolHandler;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChemicalTermsTest {

    @Test
    public void evaluatesOnMolecules() throws Exception {
        // The expected 9 is ethanol's three heavy atoms plus its six hydrogens, so the count
        // includes implicit hydrogens.
        assertEquals(Integer.valueOf(9), new ChemicalTermsArgument<Integer>("atomCount()", Integer.class)
                .evaluate(new MolHandler("CCO").getMolecule()));
        assertEquals(Boolean.TRUE, new ChemicalTermsArgument<Boolean>("match('c1ccccc1') && atomCount('O') == 2",
                Boolean.class).evaluate(new MolHandler("OC(=O)c1ccccc1").getMolecule()));
        double mass = new ChemicalTermsArgument<Double>("mass()", Double.class)
                .evaluate(new MolHandler("CCO").getMolecule());
        assertEquals(46.07, mass, 0.01);
        // The SMILES starts with oxygen, yet the expected formula lists carbon and hydrogen first.
        assertEquals("C2H6O", new ChemicalTermsArgument<String>("formula()", String.class)
                .evaluate(new MolHandler("OCC").getMolecule()));
    }

    @Test
    public void rejectsBadExpressions() throws Exception {
        assertTrue(new ChemicalTermsArgument<Integer>("ringCount() + 1", Integer.class).isValid());
        // A syntax error and an unknown function both make isValid false without any evaluation; a
        // reaction-only function passes that check but fails at evaluation on a molecule, with its
        // name in the message.
        assertFalse(new ChemicalTermsArgument<Integer>("ringCount( + 1", Integer.class).isValid());
        assertFalse(new ChemicalTermsArgument<Integer>("noSuchFunction()", Integer.class).isValid());
        try {
            new ChemicalTermsArgument<Integer>("reactantCount()", Integer.class).evaluate(new MolHandler("CCO").getMolecule());
            fail("reaction function evaluated on a molecule");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("reactantCount"));
        }
    }
}
