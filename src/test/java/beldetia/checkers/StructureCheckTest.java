/*
 * Tests structure checkers, their fixers and the StructureCheck command. Checker tests parse
 * SMILES with MolHandler, call check1 and read the result's error type, atoms and description,
 * with null meaning nothing was found. Fixer tests pass that result to a BasicCheckerRunner built
 * from the same configuration reader, then call check1 again and expect null. Configurations come
 * as action strings, with checkers joined by '..', a fixer after '->' and options after ':', or
 * from XML.
 */
package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.ConvertAliasToGroupFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.MolHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureCheckTest {

    /**
     * Gives each test fresh files for the command's input, output, configuration and report,
     * removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandRefusesWithoutLicense() {
        // Both streams are swapped so the command's messages can be inspected, and restored in
        // finally so that a failing run does not leave later tests writing into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        System.setErr(new PrintStream(e));
        StructureCheck check = new StructureCheck();
        try {
            check.run(new String[] {"-c", "rare", "CC[Se]C"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(e.toString(), e.toString().contains("No valid license for Structure Checker"));
        // Without a license the structure is not echoed, and the refusal counts as a finished run,
        // not as an error.
        assertFalse(o.toString().contains("Se"));
        assertFalse(check.isErrorOccured());
        assertTrue(check.isDone());
    }

    @Test
    public void rareElementCheckerBehindTheLicenseCheck() throws Exception {
        // check1 is what check runs once the license check has passed.
        RareElementChecker checker = new RareElementChecker();
        // In CC[Se]C selenium is the only rare element, so the result holds exactly one atom; O,
        // C, Cl and Br are not rare, so the second call returns null.
        Molecule mol = new MolHandler("CC[Se]C").getMolecule();
        StructureCheckerResult r = checker.check1(mol);
        assertEquals(1, r.getAtoms().size());
        assertEquals("Se", r.getAtoms().get(0).getSymbol());
        assertEquals(StructureCheckerErrorType.RARE_ELEMENT, r.getErrorType());
        assertEquals("1 rare element found", r.getDescription());
        assertNull(checker.check1(new MolHandler("OCC(Cl)Br").getMolecule()));
    }

    @Test
    public void atomValueCheckerFindsLabelledAtoms() throws Exception {
        Molecule mol = new MolHandler("CCO").getMolecule();
        assertNull(new AtomValueChecker().check1(mol));
        // Index 2 is the oxygen of CCO, and once it has an extra label it is the only atom
        // reported.
        mol.getAtom(2).setExtraLabel("v1");
        StructureCheckerResult r = new AtomValueChecker().check1(mol);
        assertEquals(StructureCheckerErrorType.ATOM_VALUE, r.getErrorType());
        assertEquals(Arrays.asList(mol.getAtom(2)), r.getAtoms());
    }

    @Test
    public void solventIsFoundAndTheRunnersFixerRemovesIt() throws Exception {
        // Aspirin has 13 heavy atoms and chloroform 4 (one C, three Cl); the solvent result lists
        // those 4, and removing them leaves 13.
        Molecule mol = new MolHandler("CC(=O)Oc1ccccc1C(=O)O.ClC(Cl)Cl").getMolecule();
        StructureCheckerResult r = new SolventChecker().check1(mol);
        assertEquals(StructureCheckerErrorType.SOLVENT, r.getErrorType());
        assertEquals(4, r.getAtoms().size());
        // The configuration names no fixer after 'solvent', yet fix still succeeds and removes the
        // flagged atoms.
        assertTrue(new BasicCheckerRunner(new ActionStringBasedConfigurationReader("solvent")).fix(r));
        assertEquals(13, mol.getAtomCount());
        assertNull(new SolventChecker().check1(mol));
    }

    @Test
    public void configurationsNameRealCheckers() {
        // Six checker names joined by '..' come back as six checkers in string order; ':H=false'
        // is an option of the last one only.
        List<StructureChecker> list = new ActionStringBasedConfigurationReader(
                "rare..radical..covalentcounterion..atomvalue..attacheddata..atomqueryproperty:H=false").getCheckerList();
        assertEquals(6, list.size());
        assertTrue(list.get(0) instanceof RareElementChecker);
        assertTrue(list.get(1) instanceof RadicalChecker);
        assertTrue(list.get(2) instanceof CovalentCounterionChecker);
        assertTrue(list.get(3) instanceof AtomValueChecker);
        assertTrue(list.get(4) instanceof AttachedDataChecker);
        assertTrue(list.get(5) instanceof AtomQueryPropertyChecker);
        // The XML reader loads the default configuration resource, which must yield eight
        // checkers, none null.
        List<StructureChecker> sketch = new XMLBasedConfigurationReader(StructureCheckTest.class.getResourceAsStream(
                "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml")).getCheckerList();
        assertEquals(8, sketch.size());
        for (StructureChecker c : sketch) {
            assertNotNull(c);
        }
    }

    @Test
    public void doubleBondStereoActionChecksAndFixesStereoErrors() throws Exception {
        // '->removebond' names a fixer, and the test expects the configuration to hold a fixer for
        // the INVALID_STEREO error type.
        ActionStringBasedConfigurationReader config = new ActionStringBasedConfigurationReader("doublebondstereo->removebond");
        StructureChecker checker = config.getCheckerList().get(0);
        assertTrue(checker.getName(), checker instanceof DoubleBondStereoErrorChecker);
        assertNotNull(config.getErrorTypeDefaultFixerMap().get(StructureCheckerErrorType.INVALID_STEREO));
    }

    @Test
    public void substructureCheckerAndTransformFixer() throws Exception {
        // The text after 'substructure:' is a reaction: its left side is the query and its right
        // side the replacement, with maps :1 and :2 tying the N and O across both. The molecule
        // has two charge-separated nitro groups, hence "2 substructures found".
        ActionStringBasedConfigurationReader config = new ActionStringBasedConfigurationReader(
                "substructure:[N+:1](=O)[O-:2]>>[N:1](=O)=[O:2]");
        SubstructureChecker checker = (SubstructureChecker) config.getCheckerList().get(0);
        assertTrue(checker.isAvailable());
        Molecule mol = new MolHandler("[O-][N+](=O)c1ccc(cc1)[N+]([O-])=O").getMolecule();
        StructureCheckerResult r = checker.check1(mol);
        assertEquals(StructureCheckerErrorType.SUBSTRUCTURE, r.getErrorType());
        assertEquals("2 substructures found", r.getDescription());
        assertTrue(new BasicCheckerRunner(config).fix(r));
        // Both nitro groups are now written as N(=O)=O, so the same query no longer matches.
        assertEquals("O=N(=O)C1=CC=C(C=C1)N(=O)=O", mol.toFormat("smiles").trim());
        assertNull(checker.check1(mol));
        // a SMARTS query: aromatic carbon next to a halogen, found but not fixed
        checker = (SubstructureChecker) new ActionStringBasedConfigurationReader(
                "substructure:reactionSmarts=c[Cl,Br]").getCheckerList().get(0);
        // Only chlorobenzene matches, because the C–Br carbon of bromocyclohexane is not aromatic;
        // the hit is the aromatic c and its Cl (2 atoms), and a query without a right-hand side
        // gives the NOFIX error type.
        r = checker.check1(new MolHandler("Clc1ccccc1.BrC1CCCCC1").getMolecule());
        assertEquals(StructureCheckerErrorType.SUBSTRUCTURE_NOFIX, r.getErrorType());
        assertEquals(2, r.getAtoms().size());
    }

    /**
     * Builds a superatom group over the atoms at the given indices, names it, and adds it to the
     * molecule.
     */
    private static SuperatomSgroup group(Molecule mol, String name, int... atoms) {
        SuperatomSgroup sg = new SuperatomSgroup(mol, true);
        for (int i : atoms) {
            sg.add(mol.getAtom(i));
        }
        sg.setSubscript(name);
        mol.addSgroup(sg, false);
        return sg;
    }

    @Test
    public void defaultFixerContractsTheExpandedGroups() throws Exception {
        // In OC(=O)CCOC indices 0–2 are the acid's O, C, O and 5–6 are the methoxy O and C. COOH
        // is contracted but OMe stays expanded, which the checker reports; after the fixer
        // contracts OMe, 7 atoms become COOH(1)+C+C+OMe(1) = 4.
        Molecule mol = new MolHandler("OC(=O)CCOC").getMolecule();
        mol.clean(2, null);
        SuperatomSgroup cooh = group(mol, "COOH", 0, 1, 2);
        SuperatomSgroup ome = group(mol, "OMe", 5, 6);
        cooh.contract(0);
        StructureCheckerResult r = new AbbreviatedGroupChecker().check1(mol);
        assertEquals(StructureCheckerErrorType.ABBREVIATED_GROUP, r.getErrorType());
        ActionStringBasedConfigurationReader config = new ActionStringBasedConfigurationReader("abbrevgroup");
        // The 'abbrevgroup' configuration also maps the ALIAS error type to a
        // ConvertAliasToGroupFixer by default.
        assertTrue(config.getErrorTypeDefaultFixerMap().get(StructureCheckerErrorType.ALIAS) instanceof ConvertAliasToGroupFixer);
        assertTrue(new BasicCheckerRunner(config).fix(r));
        assertTrue(ome.isContracted());
        assertEquals(4, mol.getAtomCount());
    }

    @Test
    public void fixersNamedInTheConfigurationAreApplied() throws Exception {
        // Each checker is paired with a fixer. Atom 0 carries the isotope, atom 1 gets the alias
        // X, and O–Na is a covalent bond. After all three fixers this gives CC[O-].[Na+].
        Molecule mol = new MolHandler("[13CH3]CO[Na]").getMolecule();
        mol.getAtom(1).setAliasstr("X");
        ActionStringBasedConfigurationReader config = new ActionStringBasedConfigurationReader(
                "isotope->converttoelementalform..covalentcounterion->converttoionicform..alias->aliastocarbon");
        BasicCheckerRunner runner = new BasicCheckerRunner(config);
        for (StructureChecker c : config.getCheckerList()) {
            StructureCheckerResult r = ((AbstractStructureChecker) c).check1(mol);
            // the alias result is of a subtype (ALIAS_NONE); the fixer is configured for ALIAS
            assertTrue(c.getName(), runner.fix(r));
            assertNull(((AbstractStructureChecker) c).check1(mol));
        }
        assertEquals("CC[O-].[Na+]", mol.toFormat("smiles").trim());
    }

    @Test
    public void malformedRecordIsSkippedOnceAndTheReportIsKept() throws Exception {
        // a configuration without checkers copies the input; -g skips the bad record
        File config = tmp.newFile("none.xml");
        // An empty checkers element is a configuration with no checkers, so records pass through
        // unchanged.
        Files.write(config.toPath(), "<checkers/>".getBytes("UTF-8"));
        File in = tmp.newFile("in.smi");
        // The middle record C1CC( has an unclosed ring and branch and cannot be parsed.
        Files.write(in.toPath(), "CCO\nC1CC(\nCCN\n".getBytes("UTF-8"));
        File out = tmp.newFile("out.smi");
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            // '-g' lets the run pass over the bad record, so the output gets only CCO and CCN, as
            // checked after the finally block.
            new StructureCheck().run(new String[] {"-c", config.getPath(), "-g", "-n", "-o", out.getPath(), in.getPath()});
            // without -g the bad first record ends the run; the report written so far is kept
            Files.write(in.toPath(), "C1CC(\nCCN\n".getBytes("UTF-8"));
            File report = tmp.newFile("report.txt");
            // '-rf' writes a report that begins with the input path, even though the first record
            // stops the run.
            new StructureCheck().run(new String[] {"-c", "rare", "-rf", report.getPath(), in.getPath()});
            assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").startsWith("Input file: " + in.getPath()));
        } finally {
            System.setErr(err);
        }
        assertEquals("CCO\nCCN\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void checkersFlagOnlyTheFaultyAtoms() throws Exception {
        // the unique SMILES orders these fragments differently once atom maps are set
        Molecule mol = new MolHandler("O=C(C)CC.NCC(=O)O").getMolecule();
        // Atoms 0–4 are butanone, which is reported as solvent; the glycine atoms are not
        // reported.
        StructureCheckerResult r = new SolventChecker().check1(mol);
        assertEquals(new HashSet<MolAtom>(Arrays.asList(mol.getAtom(0), mol.getAtom(1), mol.getAtom(2), mol.getAtom(3),
                mol.getAtom(4))), new HashSet<MolAtom>(r.getAtoms()));
        // R1 holds R2, R2 holds R3: nested, but nothing refers back
        RgMolecule rg = new RgMolecule();
        // Root CCCl gets R1 at its Cl, a member of R1 holds R2, and a member of R2 holds R3, while
        // R3 is plain Cl, so the chain root→R1→R2→R3 ends without a cycle.
        rg.setRoot(withRgroup("CCCl", 2, 1));
        rg.addRgroup(1, withRgroup("CCl", 1, 2));
        rg.addRgroup(2, withRgroup("CCl", 1, 3));
        rg.addRgroup(3, new MolHandler("Cl").getMolecule());
        assertNull(new RgroupReferenceErrorChecker().check1(rg));
        // a member of R3 holding R1 closes a cycle
        rg.addRgroup(3, withRgroup("CCl", 1, 1));
        // The added R3 member holds R1, closing R1→R2→R3→R1, which the checker reports.
        assertNotNull(new RgroupReferenceErrorChecker().check1(rg));
    }

    /**
     * Turns the atom at the given index into an R-group atom that refers to the given group
     * number.
     */
    private static Molecule withRgroup(String smiles, int atom, int rgroup) throws Exception {
        Molecule m = new MolHandler(smiles).getMolecule();
        m.getAtom(atom).setAtno(MolAtom.RGROUP);
        m.getAtom(atom).setRgroup(rgroup);
        return m;
    }
}
