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

    private static Molecule transform(String reaction, String smiles) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(reaction.getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        Transformer t = new Transformer();
        t.setReaction(mi.read());
        return t.performReaction(MolImporter.importMol(smiles));
    }

    @Test
    public void unwrittenSmartsBondsKeepTheOrderOfTheMolecule() throws IOException {
        Molecule diol = transform("[Cl:1][CX4:2]>>[OH:1][C:2]", "ClCCCCl");
        assertEquals("C3H8O2", diol.getFormula());
        assertEquals(MolImporter.importMol("OCCCO").toFormat("smiles:u"), diol.toFormat("smiles:u"));
        Molecule malonate = transform("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]", "OC(=O)CC(O)=O");
        for (int i = 0; i < malonate.getBondCount(); i++) {
            assertFalse("bond " + i + " has a query type", malonate.getBond(i).isQuery());
        }
    }
}
