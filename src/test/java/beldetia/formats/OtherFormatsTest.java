package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Names, peptides, the formats recognized by the other recognizers, MRV/CML data and SMARTS charges. */
public class OtherFormatsTest {

    private static String unique(String smiles) throws IOException {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    private static String format(byte[] b) throws IOException {
        return new MolInputStream(new ByteArrayInputStream(b)).getFormat();
    }

    private static String format(String s) throws IOException {
        return format(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mrvAndCmlKeepTheNameAndTheDataFields() throws IOException {
        for (String fmt : new String[] {"mrv", "cml"}) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            MolExporter ex = new MolExporter(bos, fmt);
            for (String s : new String[] {"CCO ethanol", "CCN ethylamine"}) {
                Molecule m = MolImporter.importMol(s);
                m.setProperty("ID", m.getName().toUpperCase());
                ex.write(m);
            }
            ex.close();
            MolImporter mi = new MolImporter(new ByteArrayInputStream(bos.toByteArray()));
            assertEquals(fmt, "ethanol", mi.read().getName());
            Molecule back = mi.read();
            assertEquals(fmt, "ethylamine", back.getName());
            assertEquals(fmt, "ETHYLAMINE", back.getProperty("ID"));
            assertNull(mi.read());
        }
    }

    @Test
    public void mrvKeepsLinkNodes() throws IOException {
        Molecule m = MolImporter.importMol("CCCO");
        m.getAtom(1).setMinRepetitions(1);
        m.getAtom(1).setMaxRepetitions(3);
        m.getAtom(1).setLinkNodeOuterAtom(0, 0);
        m.getAtom(1).setLinkNodeOuterAtom(1, 1);
        Molecule r = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(3, r.getAtom(1).getMaxRepetitions());
        assertEquals(1, r.getAtom(1).getLinkNodeOuterAtom(1));
    }

    @Test
    public void smartsProductAtomsKeepTheirCharge() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(
                "[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]".getBytes(StandardCharsets.UTF_8)));
        mi.setQueryMode(true);
        Transformer t = new Transformer();
        t.setSchema(RxnMolecule.getReaction(mi.read()));
        Molecule malonate = t.transform(MolImporter.importMol("OC(=O)CC(O)=O"));
        int charge = 0;
        for (int i = 0; i < malonate.getAtomCount(); i++) {
            malonate.getAtom(i).setAtomMap(0);
            charge += malonate.getAtom(i).getCharge();
        }
        assertEquals(-2, charge);
        assertEquals(unique("[O-]C(=O)CC([O-])=O"), malonate.toFormat("smiles:u"));
    }

    @Test
    public void namesAreRecognizedButReadAndWrittenOnlyWithTheirLicences() throws IOException {
        assertEquals("name", format("N,N-dimethylformamide\ncaffeine\n"));
        try {
            MolImporter.importMol("2-acetyloxybenzoic acid");
            fail("a name read without the Name to Structure licence");
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("No valid license for Name to Structure"));
        }
        try {
            MolExporter.exportToFormat(MolImporter.importMol("CCO ethanol"), "name");
            fail("a name written without the Structure to Name licence");
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("No valid license for Structure to Name Plugin"));
        }
    }

    @Test
    public void peptidesAreRecognizedAndRead() throws IOException {
        String ags = unique("C[C@H](N)C(=O)NCC(=O)N[C@@H](CO)C(O)=O");
        assertEquals("peptide:3", format("Ala-Gly-Ser"));
        assertEquals(ags, MolImporter.importMol("H-Ala-Gly-Ser-OH", "peptide").toFormat("smiles:u"));
        assertEquals(ags, MolImporter.importMol("AGS", "peptide:1").toFormat("smiles:u"));
    }

    @Test(timeout = 20000)
    public void peptideWithAStrayClosingParenthesisIsAnErrorNotAHang() throws IOException {
        try {
            MolImporter.importMol("Ala-Gly)-X(Nle)-Ser", "peptide");
            fail("a stray ')' is not a peptide");
        } catch (MolFormatException ex) {
            // expected
        }
    }

    @Test
    public void otherFormatsAreRecognizedAndImportedWhereTheyCanBe() throws IOException {
        assertEquals("cdxml", format("<?xml version=\"1.0\"?>\n<!DOCTYPE CDXML>\n<CDXML>\n</CDXML>\n"));
        assertEquals("sybyl", format("   3 MOL\nx\n"));
        assertEquals("dna", format("ACGTTGCA"));
        assertEquals("chime", format("CAAAAAFm1b$lA^bdE\n"));
        byte[] cdx = "VjCD0100\u0004\u0003\u0002\u0001\n\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("cdx", format(cdx));
        try {
            MolImporter.importMol(cdx);
            fail();
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Cannot import format cdx"));
        }
        byte[] skc = {1, 3, 0, 4, 9, 9, '\n', 0};
        try {
            MolImporter.importMol(skc);
            fail();
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("no public description"));
        }

        MolImporter jtf = new MolImporter(new ByteArrayInputStream(
                "ID\tCD_STRUCTURE\nJ1\tCCO\nJ2\t\"c1ccccc1\"\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("jtf", jtf.getFormat());
        assertEquals("J1", jtf.read().getProperty("ID"));
        Molecule benzene = jtf.read();
        assertEquals("J2", benzene.getProperty("ID"));
        assertEquals(6, benzene.getAtomCount());
        assertNull(jtf.read());

        String rdf = "$RDFILE 1\n$DATM    12/12/26\n$MFMT $MIREG 7\n" + MolImporter.importMol("CCN").toFormat("mol")
                + "$DTYPE ID\n$DATUM R7\n";
        Molecule r = MolImporter.importMol(rdf);
        assertEquals(unique("CCN"), r.toFormat("smiles:u"));
        assertEquals("R7", r.getProperty("ID"));

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream os = new GZIPOutputStream(gz)) {
            os.write("CCO ethanol\n".getBytes(StandardCharsets.UTF_8));
        }
        String b64 = Base64.getMimeEncoder().encodeToString(gz.toByteArray());
        assertEquals("base64", format(b64));
        assertEquals("ethanol", MolImporter.importMol(b64).getName());

        assertTrue(ResourceBundle.getBundle("beldetia.marvin.io.formats.cml.CMLExport").containsKey("option.P"));
    }
}
