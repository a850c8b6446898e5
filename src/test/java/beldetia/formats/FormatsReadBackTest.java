/*
 * Reads files from text with MolImporter and checks what comes back. XYZ and Gaussian output files
 * give coordinates only, and the five methanol bonds must come from atom distances. The molfile
 * chiral flag must set absolute stereo and be written back in the counts line. Several checks
 * write a molecule as MRV and read it back as a document. The round trip must keep a superatom
 * group, coordinates in exponent form, R-group members and their logic, page settings, and
 * electron-flow arrows with their atoms, bonds and reaction product.
 */
package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** What a file holds comes back: XYZ and Gaussian bonds, the molfile chiral flag, the parts of an MRV document. */
public class FormatsReadBackTest {

    /**
     * Each row holds an element symbol and x, y, z in ångströms for one of methanol's six atoms.
     */
    private static final String[] METHANOL = {
        "C     -0.046900    0.662200    0.000000", "O     -0.046900   -0.757800    0.000000",
        "H     -1.086300    0.975100    0.000000", "H      0.437000    1.070500    0.889700",
        "H      0.437000    1.070500   -0.889700", "H      0.866500   -1.055600    0.000000"};

    /**
     * A space, 69 dashes and a newline form one rule line of the Gaussian orientation table.
     */
    private static final String DASHES = " " + "-".repeat(69) + "\n";

    /**
     * No format name is given, so each test's text must be recognizable from its content.
     */
    private static Molecule read(String text) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).read();
    }

    @Test
    public void xyzAndGaussianAtomsAreConnectedByTheirDistances() throws IOException {
        // The XYZ header gives the atom count, 6, and a title line.
        StringBuilder xyz = new StringBuilder("6\nmethanol\n");
        // The Gaussian header is followed by the "Standard orientation" table, which the loop
        // below fills.
        StringBuilder gout = new StringBuilder(" Entering Gaussian System, Link 0=g03\n Input=m.com\n Output=m.log\n"
                + " Initial command:\n /g03/l1.exe\n Entering Link 1\n \n Copyright (c) 1988-2004, Gaussian, Inc.\n"
                + "                         Standard orientation:\n" + DASHES + " Center     Atomic     Atomic"
                + "              Coordinates (Angstroms)\n Number     Number      Type              X           Y           Z\n" + DASHES);
        for (int i = 0; i < METHANOL.length; i++) {
            xyz.append(METHANOL[i]).append('\n');
            // Splitting on whitespace gives f[0] as the element and f[1] to f[3] as the
            // coordinates.
            String[] f = METHANOL[i].split("\\s+");
            // Each table row holds the centre number i+1, the atomic number (C 6, O 8, otherwise
            // 1), atomic type 0 and the three coordinates.
            gout.append(String.format("    %d          %d             0    %s   %s   %s%n", i + 1,
                    f[0].equals("C") ? 6 : f[0].equals("O") ? 8 : 1, f[1], f[2], f[3]));
        }
        gout.append(DASHES + " Normal termination of Gaussian 03\n");
        for (String text : new String[] {xyz.toString(), gout.toString()}) {
            Molecule m = read(text);
            // Neither text lists bonds, so the bonds must be derived from distances. Methanol has
            // five: C–O, three C–H and O–H.
            assertEquals(5, m.getBondCount());
            assertEquals("CH4O", m.getFormula());
        }
    }

    /**
     * The %d sits in the counts line's chiral-flag field. Bond 1–4 carries stereo 1, a wedge, on
     * the methyl.
     */
    private static final String ALANINE = "alanine\n  test\n\n  6  5  0  0  %d  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3337    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.3337    0.7700    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000   -1.5400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.6674    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3337    2.3100    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  1  3  1  0  0  0  0\n  1  4  1  1  0  0  0\n  2  5  1  0  0  0  0\n"
        + "  2  6  2  0  0  0  0\nM  END\n";

    /** The structure itself: the root of an R-group molecule as the importers give it. */
    private static Molecule root(Molecule m) {
        // Importers may hand back an RgMolecule; the tests need the structure inside it.
        return m instanceof RgMolecule && ((RgMolecule) m).getRoot() != null ? ((RgMolecule) m).getRoot() : m;
    }

    @Test
    public void theMolfileChiralFlagIsTheAbsoluteStereoSettingAndIsWrittenBack() throws IOException {
        for (int flag = 0; flag <= 1; flag++) {
            // Flag 0 must give relative stereo and flag 1 absolute.
            Molecule m = root(read(String.format(ALANINE, flag)));
            assertEquals(flag == 1, m.isAbsStereo());
            // Line index 3 is the counts line, and its first 15 characters end with the flag.
            assertEquals("  6  5  0  0  " + flag, m.toFormat("mol").split("\n")[3].substring(0, 15));
        }
    }

    private static MDocument mrvBack(Molecule m) throws IOException {
        return new MolImporter(new ByteArrayInputStream(m.toFormat("mrv").getBytes(StandardCharsets.UTF_8))).readDoc(null, null);
    }

    @Test
    public void aSuperatomGroupOfAnSdfComesBackFromMrv() throws IOException {
        // The SGroup block defines one superatom group. Its atoms are 2, 3 and 4, bond 1 crosses
        // its border, and its label is COOH.
        Molecule m = read("acetic acid\n  test\n\n  4  3  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n    1.2990    0.7500    0.0000 C   0  0\n"
                + "    2.5981    0.0000    0.0000 O   0  0\n    1.2990    2.2500    0.0000 O   0  0\n"
                + "  1  2  1  0\n  2  3  1  0\n  2  4  2  0\nM  STY  1   1 SUP\nM  SAL   1  3   2   3   4\n"
                + "M  SBL   1  1   1\nM  SMT   1 COOH\nM  END\n$$$$\n");
        Molecule back = (Molecule) mrvBack(m).getMainMoleculeGraph();
        assertEquals(1, back.getSgroupCount());
        assertEquals("COOH", back.getSgroup(0).getSubscript());
        // Contracting the group leaves two atoms: the methyl carbon and the superatom.
        assertTrue(((SuperatomSgroup) back.getSgroup(0)).contract(0));
        assertEquals(2, back.getAtomCount());
    }

    /** Coordinates written in exponent form (below 0.001, from ten million on) come back unchanged. */
    @Test
    public void verySmallAndVeryLargeCoordinatesComeBackFromMrv() throws IOException {
        Molecule m = new Molecule();
        m.add(new MolAtom(6, 2.5E-4, 1.5E7));
        m.add(new MolAtom(8, 1.0, 0.0));
        Molecule back = (Molecule) mrvBack(m).getMainMoleculeGraph();
        // The tolerances follow each value's size: 1e-12 for 2.5E-4 and 1e-6 for 1.5E7.
        assertEquals(2.5E-4, back.getAtom(0).getX(), 1e-12);
        assertEquals(1.5E7, back.getAtom(0).getY(), 1e-6);
    }

    @Test
    public void anRgroupDocumentComesBackWithItsDefinitionsAndRlogic() throws IOException {
        // The root is C bonded to R1. R1 has two members, Cl and O, and a logic of then R2 with
        // rest H. R2 has one member, Br.
        RgMolecule rg = (RgMolecule) read("<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule id=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/><atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\" x2=\"1.54\" y2=\"0\"/>"
                + "</atomArray><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>"
                + "<Rgroup rgroupID=\"1\" thenR=\"2\" restH=\"true\"><molecule id=\"m2\"><atomArray>"
                + "<atom id=\"a3\" elementType=\"Cl\" attachmentPoint=\"1\" x2=\"4\" y2=\"0\"/></atomArray></molecule>"
                + "<molecule id=\"m3\"><atomArray><atom id=\"a4\" elementType=\"O\" attachmentPoint=\"1\" x2=\"4\" y2=\"-2\"/>"
                + "</atomArray></molecule></Rgroup><Rgroup rgroupID=\"2\"><molecule id=\"m4\"><atomArray>"
                + "<atom id=\"a5\" elementType=\"Br\" attachmentPoint=\"1\" x2=\"4\" y2=\"-4\"/></atomArray></molecule>"
                + "</Rgroup></MChemicalStruct></MDocument></cml>\n");
        RgMolecule back = (RgMolecule) mrvBack(rg).getMainMoleculeGraph();
        assertEquals(2, back.getRgroupCount());
        // Group index 0 is R1, with its two members.
        assertEquals(2, back.getRgroupMemberCount(0));
        // The then-R and rest-H logic must match what was read.
        assertEquals(rg.getRlogic(0), back.getRlogic(0));
        // Member 1 of R1 is the oxygen.
        Molecule o = back.getRgroupMember(0, 1);
        assertEquals("O", o.getAtom(0).getSymbol());
        // The oxygen's only neighbour is an attachment-point atom with order 1.
        assertEquals(MolAtom.ATTACHMENT_POINT, o.getAtom(0).getLigand(0).getAtno());
        assertEquals(1, o.getAtom(0).getLigand(0).getRgroupAttachmentPointOrder());
    }

    @Test
    public void multipageSettingsComeBackFromMrv() throws IOException {
        Molecule m = MolImporter.importMol("CCO");
        // The page settings belong to the document made around m, and mrvBack writes m, so they
        // must travel with it.
        beldetia.struc.PageSettings ps = new MDocument(m).getPageSettings();
        ps.setEnabled(true);
        ps.setRowCount(2);
        ps.setColumnCount(3);
        ps.setSelectedPage(4);
        beldetia.struc.PageSettings back = mrvBack(m).getPageSettings();
        assertTrue(back.isEnabled());
        assertEquals(2, back.getRowCount());
        assertEquals(3, back.getColumnCount());
        assertEquals(4, back.getSelectedPage());
    }

    @Test
    public void electronFlowArrowsComeBackBetweenTheirAtoms() throws IOException {
        // The atoms are C0, C1, C2 and Cl3. Bond 0 is C0=C1 and bond 1 is C1–C2.
        Molecule m = MolImporter.importMol("C=CC.[Cl-]");
        m.clean(2, null);
        MDocument doc = new MDocument(m);
        // A two-electron arrow runs from atom pair 0–1 to atom pair 1–2.
        doc.addObject(new MEFlow(new MAtomSetPoint(new MolAtom[] {m.getAtom(0), m.getAtom(1)}),
                new MAtomSetPoint(new MolAtom[] {m.getAtom(1), m.getAtom(2)}), 2));
        // A one-electron arrow runs from the chloride to carbon 2.
        doc.addObject(new MEFlow(new MAtomSetPoint(new MolAtom[] {m.getAtom(3)}),
                new MAtomSetPoint(new MolAtom[] {m.getAtom(2)}), 1));
        MDocument back = mrvBack(m);
        Molecule b = (Molecule) back.getMainMoleculeGraph();
        // The two arrows come back as objects 1 and 2.
        assertEquals(3, back.getObjectCount());
        MEFlow pair = (MEFlow) back.getObject(1);
        MEFlow single = (MEFlow) back.getObject(2);
        // After reading, each atom pair of the arrow is given as the bond between those atoms.
        assertEquals(b.getBond(0), pair.getMolObject(0));
        assertEquals(b.getBond(1), pair.getMolObject(1));
        assertEquals(1, single.getNumElectrons());
        assertEquals(b.getAtom(3), single.getMolObject(0));
        assertEquals(b.getAtom(2), single.getMolObject(1));
    }

    @Test
    public void aReactionComesBackWithItsAgentsAndAnArrowOnItsProduct() throws IOException {
        // The reactants are ethene and a proton, water is the agent, and the product is a cation.
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("C=C.[H+]>O>C[CH2+]");
        r.clean(2, null);
        Molecule p = r.getProduct(0);
        // The arrow points from product atom 1 to product atom 0.
        new MDocument(r).addObject(new MEFlow(new MAtomSetPoint(new MolAtom[] {p.getAtom(1)}),
                new MAtomSetPoint(new MolAtom[] {p.getAtom(0)}), 2));
        MDocument back = mrvBack(r);
        RxnMolecule b = (RxnMolecule) back.getMainMoleculeGraph();
        // The agent must survive the round trip.
        assertEquals("H2O", b.getAgent(0).getFormula());
        // The arrow's source must be the product atom of the molecule that was read back.
        assertEquals(b.getProduct(0).getAtom(1), ((MEFlow) back.getObject(1)).getMolObject(0));
    }
}
