/*
 * Tests reading and writing of molecule formats: SMILES with its unique, query and extended
 * (cxsmiles) forms, SDF data fields, molfile, mrv, gzip-compressed files and hand-built VMN
 * records, plus format detection from content, record positions, error messages, a SMARTS search
 * and field export. Many tests round-trip: a molecule is written with toFormat or MolExporter,
 * read back with MolImporter, and compared through the unique helper, which makes two writings of
 * one structure equal. Importers are read until read returns null and are then closed.
 */
package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.file.ExportFileHandler;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.MolRecord;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 'smiles:u' writes the unique form, so equal strings mean equal structures, including stereo.
     */
    private static String unique(String smiles) throws IOException {
        return new MolHandler(smiles).getMolecule().toFormat("smiles:u");
    }

    @Test
    public void uniqueSmilesIsTheSameForTwoWritings() throws IOException {
        // The cases are alanine written from either end, toluene aromatic and Kekulé, ethanol in
        // its fixed order, and benzene, whose unique form is the Kekulé C=1C=CC=CC1; the two
        // alanine enantiomers must differ.
        assertEquals(unique("C[C@H](N)C(O)=O"), unique("OC(=O)[C@H](C)N"));
        assertEquals(unique("Cc1ccccc1"), unique("CC1C=CC=CC=1"));
        assertEquals("OCC", unique("CCO"));
        assertEquals("C=1C=CC=CC1", unique("c1ccccc1"));
        assertTrue(!unique("C[C@H](N)C(O)=O").equals(unique("C[C@@H](N)C(O)=O")));
    }

    @Test
    public void smilesRoundTripKeepsNameAndStereo() throws IOException {
        // Text after the space becomes the name; phenylalanine has 12 heavy atoms (9 C, 1 N, 2 O).
        Molecule m = MolImporter.importMol("N[C@@H](Cc1ccccc1)C(O)=O phenylalanine");
        assertEquals("phenylalanine", m.getName());
        assertEquals(12, m.getAtomCount());
        String smi = m.toFormat("smiles");
        assertEquals(unique("N[C@@H](Cc1ccccc1)C(O)=O"), MolImporter.importMol(smi).toFormat("smiles:u"));
        // With option q the written SMILES carries no '@' chirality marks.
        assertTrue(m.toFormat("smiles:q").indexOf('@') < 0);
        // The stereo mark on the central allene atom must be written back unchanged.
        assertEquals("CC=[C@@]=CC", MolImporter.importMol("CC=[C@@]=CC").toFormat("smiles").trim());
    }

    @Test
    public void cxsmilesCoordinatesAreRead() throws IOException {
        // The |(x,y,z;...)| extension gives one coordinate triple per atom; all z are empty, so
        // the molecule is 2D, and atom 1 has x=1.5.
        Molecule m = MolImporter.importMol("CCO |(0,0,;1.5,0,;2.25,1.3,)|", "cxsmiles");
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getDim());
        assertEquals(1.5, m.getAtom(1).getX(), 1e-9);
        assertEquals("OCC", m.toFormat("smiles:u"));
    }

    @Test
    public void sdfWithDataFieldsRoundTrip() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each molecule gets an ID property holding its upper-cased name, and the SDF output shows
        // it as a ">  <ID>" block followed by the value.
        MolExporter ex = new MolExporter(bos, "sdf");
        for (String s : new String[] {"CCO ethanol", "c1ccccc1O phenol"}) {
            Molecule m = MolImporter.importMol(s);
            m.setProperty("ID", m.getName().toUpperCase());
            ex.write(m);
        }
        ex.close();
        String sdf = bos.toString("UTF-8");
        assertTrue(sdf.contains(">  <ID>\nPHENOL\n"));

        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.UTF_8)));
        Molecule a = mi.read();
        Molecule b = mi.read();
        // Two records were written, so a third read returns null.
        assertNull(mi.read());
        mi.close();
        assertEquals("ethanol", a.getName());
        assertEquals("ETHANOL", a.getProperty("ID"));
        assertEquals("PHENOL", b.getProperty("ID"));
        assertEquals(unique("Oc1ccccc1"), b.toFormat("smiles:u"));
    }

    @Test
    public void mrvRoundTrip() throws IOException {
        Molecule m = MolImporter.importMol("C[C@H](N)C(O)=O");
        // Two-dimensional coordinates are computed before writing mrv, so the round trip has
        // positions to keep.
        m.clean(2, null);
        String mrv = m.toFormat("mrv");
        assertTrue(mrv.contains("<MDocument>"));
        Molecule back = MolImporter.importMol(mrv);
        assertEquals(m.getAtomCount(), back.getAtomCount());
        assertEquals(m.toFormat("smiles:u"), back.toFormat("smiles:u"));
    }

    @Test
    public void gzipSmilesFileIsRecognizedAndReadLineByLine() throws IOException {
        // The content is gzip-compressed, yet the importer still detects SMILES and reads it one
        // line per molecule.
        File f = tmp.newFile("mols.smi.gz");
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(f))) {
            os.write("CCO ethanol\nCC(C)=O acetone\n".getBytes(StandardCharsets.UTF_8));
        }
        MolImporter mi = new MolImporter(f.getPath());
        assertEquals("smiles", mi.getFormat());
        assertEquals("ethanol", mi.read().getName());
        assertEquals("O=C(C)C", mi.read().toFormat("smiles:u"));
        assertNull(mi.read());
        mi.close();
    }

    @Test
    public void fileWithAFirstLineLongerThanTheReadBufferIsReadToTheEnd() throws IOException {
        // a polyethylene glycol of 3000 units: its SMILES line alone is longer than 8 KB
        StringBuilder sb = new StringBuilder("O");
        // 3000 repeats of CCO make 9000 characters after the leading O, more than 8 KB (8192); the
        // 500 short lines after it must all still be read.
        for (int i = 0; i < 3000; i++) {
            sb.append("CCO");
        }
        sb.append(" peg\n");
        for (int i = 0; i < 500; i++) {
            sb.append("CCO ethanol").append(i).append('\n');
        }
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("smiles", mi.getFormat());
        assertEquals("peg", mi.read().getName());
        for (int i = 0; i < 500; i++) {
            assertEquals("ethanol" + i, mi.read().getName());
        }
        assertNull(mi.read());
        mi.close();
    }

    @Test
    public void recordPositionsArePairsWithLineNumbers() throws IOException {
        String mol = MolImporter.importMol("CCO").toFormat("mol");
        // Two ethanol molfiles, each ended by $$$$, form a two-record SDF.
        byte[] sdf = (mol + "$$$$\n" + mol + "$$$$\n").getBytes(StandardCharsets.UTF_8);
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(sdf));
        beldetia.common.util.IntVector lines = new beldetia.common.util.IntVector();
        beldetia.common.util.LongVector pos = beldetia.marvin.util.MolLoader.createImporter(mis, null)
                .getRecordReader().detectRecordPositions(lines);
        // LoadSave.examine reads record k from pos[2k] to pos[2k+1]
        assertEquals(4, pos.size());
        // With two records there are 4 offsets: the first starts at 0, the second starts where the
        // first ends, and the last ends at the input length; one line number is kept per record.
        assertEquals(0, pos.get(0));
        assertEquals(pos.get(1), pos.get(2));
        assertEquals(sdf.length, pos.get(3));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1) > lines.get(0));
    }

    @Test
    public void blankInputGivesOneEmptyMolecule() throws IOException {
        // A single space yields one molecule with no atoms, and then null.
        MolImporter mi = new MolImporter(new MolInputStream(new ByteArrayInputStream(" ".getBytes())));
        Molecule m = mi.read();
        assertEquals(0, m.getAtomCount());
        assertTrue(m.toFormat("mrv").contains("<MDocument>"));
        assertNull(mi.read());
    }

    @Test
    public void reactionSmilesGivesAReaction() throws IOException {
        // Reactants and products are separated by '>>' and a name follows the space; this gives 2
        // reactants, 2 products and dimension 0, since no coordinates are given.
        Molecule m = new MolHandler("CCO.CC(=O)O>>CCOC(C)=O.O esterification").getMolecule();
        assertTrue(m.isReaction());
        assertEquals("esterification", m.getName());
        assertEquals(2, ((beldetia.struc.RxnMolecule) m).getReactantCount());
        assertEquals(2, ((beldetia.struc.RxnMolecule) m).getProductCount());
        assertEquals(0, m.getDim());
    }

    @Test
    public void bracketHydrogensGiveRadicals() throws IOException {
        // Atoms are C0 C1 O2 C3 N4 C5. [CH] has two bonds plus one H, one short of four, so its
        // radical is 1. [CH2] alone is two short, so its radical is 2. [NH3+] has three H plus one
        // bond, so its radical is 0.
        Molecule m = MolImporter.importMol("C[CH]O.[CH2].[NH3+]C");
        assertEquals(1, m.getAtom(1).getRadical());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
        assertEquals(2, m.getAtom(3).getRadical());
        assertEquals(0, m.getAtom(4).getRadical());
        assertEquals(3, m.getAtom(4).getImplicitHcount());
        assertEquals(1, MolImporter.importMol(m.toFormat("smiles")).getAtom(1).getRadical());
    }

    @Test
    public void crossedDoubleBondAndUnkekulizableRingsAreWritten() throws IOException {
        Molecule m = MolImporter.importMol("C/C=C/C");
        m.clean(2, null);
        // Setting both CIS and TRANS on the double bond marks it as crossed, so no '/' or '\' is
        // written, also after a molfile round trip.
        m.getBond(1).setFlags(beldetia.struc.MolBond.CIS | beldetia.struc.MolBond.TRANS,
                beldetia.struc.MolBond.STEREO2_MASK);
        assertEquals("CC=CC", m.toFormat("smiles").trim());
        assertEquals("CC=CC", MolImporter.importMol(m.toFormat("mol")).toFormat("smiles").trim());
        // ferrocene: aromatic Cp rings (bond type 4) bonded to Fe have no Kekule form
        StringBuilder fc = new StringBuilder("\n\n\n 11 20  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 Fe  0  0\n");
        // Ferrocene header: 11 atoms (Fe as atom 1, carbons 2–11) and 20 bonds, that is one ring
        // bond and one Fe bond per carbon.
        StringBuilder bonds = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Five carbons per ring spaced 1.2566 rad (about 72°) apart, the first ring at y+1.5
            // and the second at y−1.5.
            fc.append(String.format(java.util.Locale.ROOT, "%10.4f%10.4f    0.0000 C   0  0\n", Math.cos(i * 1.2566),
                    (i < 5 ? 1.5 : -1.5) + 0.4 * Math.sin(i * 1.2566)));
            // The ring partner i/5*5+(i+1)%5+2 closes each ring: i=4 gives atom 2 and i=9 gives
            // atom 7; the second bond ties each carbon to Fe by a single bond.
            bonds.append(String.format("%3d%3d  4  0\n  1%3d  1  0\n", i + 2, i / 5 * 5 + (i + 1) % 5 + 2, i + 2));
        }
        String smi = MolImporter.importMol(fc.append(bonds).append("M  END\n").toString()).toFormat("smiles");
        // Whatever SMILES is written for the ring system with no Kekulé form must read back to all
        // 11 atoms.
        assertEquals(smi, 11, MolImporter.importMol(smi).getAtomCount());
    }

    @Test
    public void molfileAliasAndAbbreviatedGroupFile() throws IOException {
        // The "A    2" block gives atom 2 the alias OMe, while the atom stays carbon (atomic
        // number 6), and the alias must survive a molfile round trip.
        Molecule m = MolImporter.importMol("\n\n\n  2  1  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n    1.5000    0.0000    0.0000 C   0  0\n"
                + "  1  2  1  0\nA    2\nOMe\nM  END\n");
        assertEquals(6, m.getAtom(1).getAtno());
        assertEquals("OMe", m.getAtom(1).getAliasstr());
        assertEquals("OMe", MolImporter.importMol(m.toFormat("mol")).getAtom(1).getAliasstr());
        // The first record of the abbreviation template resource is COOH; after contraction its
        // superatom's left-facing name is HOOC.
        MolImporter mi = new MolImporter(getClass().getResourceAsStream("/beldetia/marvin/templates/default.abbrevgroup"));
        Molecule cooh = mi.read();
        mi.close();
        assertEquals("COOH", cooh.getName());
        assertTrue(cooh.contractSgroups());
        assertEquals("HOOC", ((beldetia.struc.sgroup.SgroupAtom) cooh.getAtom(0)).getLeftName());
    }

    @Test
    public void mrvKeepsQueryAtomsMapsAndStereoGroups() throws IOException {
        // [*:1] is an any-atom with map 1, and |&1:2| puts atom 2 into a stereo group; both must
        // come back from mrv as asserted.
        Molecule m = MolImporter.importMol("[*:1]C[C@H](N)C(O)=O |&1:2|");
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(beldetia.struc.MolAtom.ANY, back.getAtom(0).getAtno());
        assertEquals(1, back.getAtom(0).getAtomMap());
        assertEquals(3, back.getAtom(2).getStereoGroupType());
    }

    @Test
    public void cxsmilesReactionKeepsItsCoordinates() throws IOException {
        Molecule m = MolImporter.importMol("CC>>CO");
        // Coordinates are computed first, so cxsmiles appends them as |(...)| after the reaction,
        // and the product atom's x comes back within 0.01.
        m.clean(2, null);
        String cx = m.toFormat("cxsmiles");
        assertTrue(cx, cx.startsWith("CC>>CO |("));
        beldetia.struc.RxnMolecule back = (beldetia.struc.RxnMolecule) MolImporter.importMol(cx);
        assertEquals(m.getAtomCount(), back.getAtomCount());
        assertEquals(((beldetia.struc.RxnMolecule) m).getProduct(0).getAtom(1).getX(),
                back.getProduct(0).getAtom(1).getX(), 0.01);
    }

    @Test
    public void dataAndRepeatingUnitGroupsSurviveMolfileAndMrv() throws IOException {
        // A repeating unit: star atoms 1 and 4 are the ends, SAL lists member atoms 2 and 3, SBL
        // lists crossing bonds 1 and 3, and SMT sets subscript n; each check runs for both molfile
        // and mrv.
        String sru = "\n  test\n\n  4  3  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 *   0  0\n    1.0000    0.0000    0.0000 C   0  0\n"
            + "    2.0000    0.0000    0.0000 C   0  0\n    3.0000    0.0000    0.0000 *   0  0\n"
            + "  1  2  1  0\n  2  3  1  0\n  3  4  1  0\n"
            + "M  STY  1   1 SRU\nM  SAL   1  2   2   3\nM  SBL   1  2   1   3\nM  SMT   1 n\nM  END\n";
        Molecule m = MolImporter.importMol(sru);
        for (String f : new String[] {"mol", "mrv"}) {
            Molecule back = MolImporter.importMol(m.toFormat(f));
            assertEquals(f, 1, back.getSgroupCount());
            assertEquals(f, 2, back.getSgroup(0).getAtomCount());
            assertEquals(f, "n", back.getSgroup(0).getSubscript());
        }
        // The SgD extension attaches a data group with field note and value hello, which must
        // survive molfile and mrv.
        Molecule d = MolImporter.importMol("CCO |SgD:2:note:hello::::|");
        for (String f : new String[] {"mol", "mrv"}) {
            beldetia.struc.sgroup.DataSgroup back = (beldetia.struc.sgroup.DataSgroup)
                    MolImporter.importMol(d.toFormat(f)).getSgroup(0);
            assertEquals(f, "note", back.getFieldName());
            assertEquals(f, "hello", back.getData());
        }
    }

    @Test
    public void contractedAbbreviationIsWrittenExpandedAndKept() throws IOException {
        // The Ph group holds ring atoms 0–5 and attaches at atom 5, next to the methyl carbon at
        // index 6.
        Molecule m = MolImporter.importMol("c1ccccc1C");
        beldetia.struc.sgroup.SuperatomSgroup ph = new beldetia.struc.sgroup.SuperatomSgroup(m, true);
        for (int i = 0; i < 6; i++) {
            ph.add(m.getAtom(i));
        }
        ph.setSubscript("Ph");
        ph.addAttachAtom(m.getAtom(5));
        m.addSgroup(ph);
        ph.contract(0);
        // Even while contracted, the unique SMILES is that of full toluene.
        assertEquals(unique("Cc1ccccc1"), m.toFormat("smiles:u"));
        // The molfile is written expanded, so 7 atoms return with the Ph group, and contracting it
        // leaves 2 atoms.
        Molecule back = MolImporter.importMol(m.toFormat("mol"));
        assertEquals(7, back.getAtomCount());
        assertEquals("Ph", back.getSgroup(0).getSubscript());
        assertTrue(((beldetia.struc.sgroup.SuperatomSgroup) back.getSgroup(0)).contract(0));
        assertEquals(2, back.getAtomCount());
    }

    private static String recognize(String text) throws IOException {
        // The format is taken from the content alone, with no file name.
        return new MolInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getFormat();
    }

    @Test
    public void formatsAreRecognizedFromTheContents() throws IOException {
        Molecule m = MolImporter.importMol("CCO");
        m.clean(2, null);
        assertEquals("smiles", recognize("CCO ethanol"));
        // The |$...$| atom-label extension makes this cxsmiles rather than plain smiles.
        assertEquals("cxsmiles", recognize("CCO |$;;R1$|"));
        assertEquals("mol", recognize(m.toFormat("mol")));
        assertEquals("mrv", recognize(m.toFormat("mrv")));
        assertEquals("pdb", recognize("HETATM    1  C1  EOH A   1       0.000   0.000   0.000  1.00  0.00           C\nEND\n"));
    }

    /** A VMN record: fixed width header, then groups of atoms with their bonds (2-byte little endian ints). */
    private static byte[] vmn(String name, Object... groups) {
        // A 4096-byte little-endian buffer is ample for these small records; copyOf trims it to
        // the bytes written.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4096).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The header is a short 1, then fields padded to 8, 12, 64 and 32 characters; padding does
        // not cut a longer value, so the name must fit in 12.
        b.putShort((short) 1).put(String.format("%-8s%-12s%-64s%-32s", "MD1", name, "", "").getBytes());
        b.putShort((short) 0).put((byte) 'N').putShort((short) groups.length);
        for (Object g : groups) {
            // Each group starts with two zero shorts and its atom count.
            b.putShort((short) 0).putShort((short) 0).putShort((short) ((Object[]) g).length);
            for (Object a : (Object[]) g) { // {symbol, x, ligand, bond type, ligand, bond type...}
                Object[] at = (Object[]) a;
                // Each atom is a 4-character symbol, two zero shorts, its x value, a zero, and its
                // ligand count, (at.length−2)/2.
                b.put(String.format("%-4s", at[0]).getBytes()).putShort((short) 0).putShort((short) 0)
                        .putShort((short) (int) at[1]).putShort((short) 0).putShort((short) ((at.length - 2) / 2));
                for (int k = 2; k < at.length; k += 2) {
                    // Each ligand is a neighbour number, a bond type and a zero.
                    b.putShort((short) (int) at[k]).putShort((short) (int) at[k + 1]).putShort((short) 0);
                }
            }
        }
        // Four zero shorts end the record.
        b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void vmnFileIsRecognizedAndRead() throws IOException {
        // Three atoms at x 0, 150 and 300, with 1-based neighbours: C1–C2, C2–C1 and C3, O3–C2,
        // all bond type 1, which reads back as CCO.
        byte[] eth = vmn("ethanol", (Object) new Object[] {new Object[] {"C", 0, 2, 1},
            new Object[] {"C", 150, 1, 1, 3, 1}, new Object[] {"O", 300, 2, 1}});
        MolImporter mi = new MolImporter(new ByteArrayInputStream(eth));
        assertEquals("vmn", mi.getFormat());
        Molecule m = mi.read();
        mi.close();
        assertEquals("ethanol", m.getName());
        assertEquals("CCO", m.toFormat("smiles").trim());
    }

    @Test
    public void badInputGivesFormatError() throws IOException {
        try {
            // C1CC( has an unclosed ring and branch; the error message must quote the input.
            MolImporter.importMol("C1CC(", "smiles");
            fail("unclosed ring and branch accepted");
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage().contains("C1CC("));
        }
        try {
            // MolHandler also fails with MolFormatException on text of no known format.
            new MolHandler("this is not }{ a structure ###");
            fail("unrecognizable text accepted");
        } catch (MolFormatException ex) {
            assertNotNull(ex.getMessage());
        }
    }

    @Test
    public void smartsQueryFindsItsHits() throws IOException {
        SubstructureSearch s = new SubstructureSearch();
        // [OX2H]c is a two-connected OH oxygen bonded to an aromatic carbon; hydroquinone has two
        // of these, so there are two hits and a third findNext is false.
        s.setQuery(MolImporter.importMol("[OX2H]c", "smarts"));
        s.setTarget(MolImporter.importMol("Oc1ccc(O)cc1"));
        assertTrue(s.findFirst());
        assertTrue(s.findNext());
        assertTrue(!s.findNext());
    }

    /**
     * Writes one record whose structure text is "MOL\n" with the given fields, using "\n" between
     * lines, a tab between values, and the given quotation mark.
     */
    private static String export(int format, String quotation, FieldData... fields) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ExportFileHandler h = new ExportFileHandler(bos, format, "\n", "\t", quotation, false);
        MolRecord r = new MolRecord("MOL\n");
        for (FieldData f : fields) {
            r.addField(f);
        }
        h.writeRecord(r);
        h.close();
        return bos.toString("UTF-8");
    }

    @Test
    public void exportedFieldsKeepEmptyValuesAndSkipMissingOnes() throws IOException {
        // With format 4 a header row of names is followed by one row of values, each value ending
        // in a tab; an empty value is kept as "" when quoting.
        assertEquals("\"ID\"\t\"NOTE\"\n\"\"\t\"a\"\t\n",
                export(4, "\"", new FieldData("ID", ""), new FieldData("NOTE", "a")));
        assertEquals("ID\tNOTE\nx\ta\t\n", export(4, "", new FieldData("ID", "x"), new FieldData("NOTE", "a")));
        // With format 2 the structure text is followed by data blocks and $$$$, and the null ID
        // field is left out.
        assertEquals("MOL\n> <NOTE>\na\n\n$$$$\n",
                export(2, "", new FieldData("ID", null), new FieldData("NOTE", "a")));
    }
}
