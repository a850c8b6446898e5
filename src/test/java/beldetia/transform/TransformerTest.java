/*
 * Runs Transformer on small molecules the way a caller would. A reaction written as SMARTS is read
 * through MolImporter in query mode, set on a Transformer, and applied to a molecule imported from
 * SMILES. The tests check that only the mapped changes are made, that no bond is doubled or left
 * as a query bond, and that a later setReaction replaces the earlier one.
 */
package beldetia.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The Transformer applied to molecules as a caller does it. */
public class TransformerTest {

    /**
     * Query mode makes the importer read the reaction as SMARTS; the molecule returned by
     * performReaction is what the tests check.
     */
    private static Molecule transform(String reaction, String smiles) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(reaction.getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        Transformer t = new Transformer();
        t.setReaction(mi.read());
        return t.performReaction(MolImporter.importMol(smiles));
    }

    @Test
    public void unwrittenSmartsBondsKeepTheOrderOfTheMolecule() throws IOException {
        // Both Cl-C sites are replaced, turning ClCCCCl into OCCCO (C3H8O2); comparing unique
        // SMILES checks the structure, not only the formula.
        Molecule diol = transform("[Cl:1][CX4:2]>>[OH:1][C:2]", "ClCCCCl");
        assertEquals("C3H8O2", diol.getFormula());
        assertEquals(MolImporter.importMol("OCCCO").toFormat("smiles:u"), diol.toFormat("smiles:u"));
        // The C-O bond is written without an order in the SMARTS, so the product must take the
        // target's bond orders instead of a query bond type.
        Molecule malonate = transform("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]", "OC(=O)CC(O)=O");
        for (int i = 0; i < malonate.getBondCount(); i++) {
            assertFalse("bond " + i + " has a query type", malonate.getBond(i).isQuery());
        }
    }

    @Test
    public void bondsFormedByTheReactionAreAddedOnce() throws IOException {
        // a ring closure between two matched atoms
        Molecule ring = transform("[Br:1][C:2][C:3][C:4][Br:5]>>[C:2]1[C:3][C:4]1", "BrCCCBr");
        assertEquals(MolImporter.importMol("C1CC1").toFormat("smiles:u"), ring.toFormat("smiles:u"));
        // a bond between two new atoms
        Molecule ether = transform("[C:1][Cl:2]>>[C:1][O:3][C:4]", "CCCl");
        assertEquals("C3H8O", ether.getFormula());
        assertEquals(3, ether.getBondCount());
        // a transformer given a second reaction applies only that one
        MolImporter mi = new MolImporter(new ByteArrayInputStream("[C:1][Cl:2]>>[C:1][O:3][C:4]".getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        Transformer t = new Transformer();
        t.setReaction(mi.read());
        // Setting a second reaction replaces the first: CCBr gives CCN (C2H7N), with no ether step
        // applied.
        mi = new MolImporter(new ByteArrayInputStream("[C:1][Br:2]>>[C:1][N:2]".getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        t.setReaction(mi.read());
        assertEquals("C2H7N", t.performReaction(MolImporter.importMol("CCBr")).getFormula());
    }
}
