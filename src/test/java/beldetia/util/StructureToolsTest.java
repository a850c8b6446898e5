/*
 * Drives structure utilities end to end: 2D cleaning and hydrogen handling, a standardizer that
 * neutralizes charges, a Transformer given its reaction through setSchema, aligning and coloring
 * substructure hits with HitDisplayUtil and HitDisplayTool, and a command that prints random
 * records. Each test parses its own molecules from SMILES. Tests that capture standard output put
 * the old stream back in a finally block.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.MolStandardizer;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure tools of job 14 and the molecule commands of job 15. */
public class StructureToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses SMILES through MolHandler; the first test shows the result has no coordinates yet
     * (dimension 0).
     */
    private static Molecule mol(String smiles) throws Exception {
        return new MolHandler(smiles).getMolecule();
    }

    /**
     * True as soon as any atom has a nonzero formal charge; false for a molecule with no atoms.
     */
    private static boolean charged(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getCharge() != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cleanGivesCoordinatesAndHydrogenizeAddsAndRemovesHydrogens() throws Exception {
        // Ethanol has 3 heavy atoms; adding explicit hydrogens brings C2H6O to 9 atoms, and
        // removing them brings it back to 3.
        Molecule m = mol("CCO");
        assertEquals(0, m.getDim());
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        // Atoms 0 and 2 must get distinct positions, which shows the cleaner laid the atoms out.
        assertTrue(m.getAtom(0).getX() != m.getAtom(2).getX() || m.getAtom(0).getY() != m.getAtom(2).getY());
        assertTrue(Hydrogenize.addHAtoms(m));
        assertEquals(9, m.getAtomCount());
        assertTrue(Hydrogenize.removeHAtoms(m));
        assertEquals(3, m.getAtomCount());
    }

    @Test
    public void standardizerNeutralizesIonicGroupsOnACopy() throws Exception {
        Molecule in = mol("C[N+](=O)[O-]");
        // The empty anonymous subclass creates a MolStandardizer; the input stays charged, so
        // calculate works on a copy and returns a neutral result.
        Molecule out = new MolStandardizer() { }.calculate(in);
        assertFalse(charged(out));
        assertTrue(charged(in));
    }

    @Test
    public void transformerAppliesItsReaction() throws Exception {
        Transformer t = new Transformer();
        // The reaction rewrites the charge-separated nitro group as N with two double bonds to O;
        // transform changes the target in place rather than returning a new molecule.
        MolImporter imp = new MolImporter(new ByteArrayInputStream("[O-:2][N+:1]=O>>[O:2]=[N:1]=O".getBytes()));
        imp.setQueryMode(true);
        t.setSchema(RxnMolecule.getReaction(imp.read()));
        Molecule target = MolImporter.importMol("[O-][N+](=O)c1ccccc1");
        t.transform(target);
        assertFalse(charged(target));
        // Nitrobenzene's 9 heavy atoms (6 C, 1 N, 2 O) must remain, so no atom was added or lost.
        assertEquals(9, target.getAtomCount());
    }

    @Test
    public void alignerMovesTheTargetOntoThePattern() throws Exception {
        Molecule p = mol("c1ccccc1");
        Molecule q = mol("c1ccccc1");
        Cleaner.clean(p, 2, null);
        Cleaner.clean(q, 2, null);
        // Turns q by 90 degrees, (x, y) to (-y, x), then shifts it by (5, 3), so only a rotation
        // plus a translation can bring it back.
        for (int i = 0; i < q.getAtomCount(); i++) {
            MolAtom a = q.getAtom(i);
            double x = a.getX(), y = a.getY();
            a.setX(-y + 5);
            a.setY(x + 3);
        }
        // the caller (hit display) marks each target atom with the query atom it matched
        for (int i = 0; i < 6; i++) {
            // Target atom i is tagged with query atom (i + 1) % 6, for example atom 5 with atom 0,
            // so the alignment must follow this cyclic shift.
            q.getAtom(i).putProperty(HitDisplayUtil.PROP_ALIGNHIT, (i + 1) % 6);
        }
        // The same q instance is returned, moved in place so each atom lies within 0.01 of its
        // tagged pattern atom.
        assertTrue(HitDisplayUtil.getScaffoldOrientatedHit(p, q) == q);
        for (int i = 0; i < 6; i++) {
            assertEquals(p.getAtom((i + 1) % 6).getX(), q.getAtom(i).getX(), 0.01);
            assertEquals(p.getAtom((i + 1) % 6).getY(), q.getAtom(i).getY(), 0.01);
        }
    }

    @Test
    public void hitDisplayColorsTheSubstructureHitOfTheTarget() throws Exception {
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.coloring = true;
        // Query CO against target OCC: the one hit maps query atom 0 (C) to target atom 1 and
        // query atom 1 (O) to target atom 0, and coloring puts both matched atoms in set 1 while
        // the extra carbon stays in set 0.
        HitDisplayTool tool = new HitDisplayTool(o, new MolSearchOptions(2), null, mol("CO"));
        tool.setTarget(mol("OCC"));
        Molecule[] hits = tool.getHits(0);
        assertEquals(1, hits.length);
        assertEquals("[1, 0]", Arrays.toString(tool.getHitIndexes().get(0)));
        assertEquals(1, hits[0].getAtom(0).getSetSeq());
        assertEquals(1, hits[0].getAtom(1).getSetSeq());
        assertEquals(0, hits[0].getAtom(2).getSetSeq());
        // an untagged query atom is left unmatched, so target atom 0 stays uncolored
        Molecule t = mol("OCC");
        // Only target atom 2 carries a tag, pointing at query atom 1, so color marks atom 2 alone.
        t.getAtom(2).putProperty(HitDisplayUtil.PROP_ALIGNHIT, 1);
        HitDisplayUtil.color(mol("CO"), t, o);
        assertEquals(0, t.getAtom(0).getSetSeq());
        assertEquals(1, t.getAtom(2).getSetSeq());
    }

    @Test
    public void selectRandomMoleculesPrintsNRecords() throws Exception {
        File dir = tmp.newFolder("mols");
        Files.write(new File(dir, "a.smi").toPath(), "CCO ethanol\nCCN ethylamine\nCCC propane\n".getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        try {
            SelectRandomMolecules.main(new String[] {"4", "smiles", dir.getPath()});
        } finally {
            System.setOut(out);
        }
        String[] lines = o.toString().trim().split("\n");
        assertEquals(4, lines.length);
        List<String> all = Arrays.asList(mol("CCO").toFormat("smiles").trim(),
                mol("CCN").toFormat("smiles").trim(), mol("CCC").toFormat("smiles").trim());
        for (String l : lines) {
            assertTrue(l, all.contains(l));
        }
    }
}
