/*
 * Runs the small command-line mains and helpers through run(), which captures what they print. The
 * tests then check that output and the files they write. Tests that answer prompts also swap
 * System.in and restore it afterwards.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.marvin.util.ImageCompare;
import beldetia.util.cache.CachedPools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The small commands of job 15, run from their mains. */
public class SmallCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets the lambdas call mains that throw checked exceptions.
     */
    private interface Main {
        void run() throws Exception;
    }

    private static String[] run(Main main) throws Exception {
        // The real streams are saved so the finally block restores them even when the main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        System.setErr(new PrintStream(e));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds standard output and index 1 standard error.
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    public void booleanParserSolvesItsExpression() throws Exception {
        // With no arguments the parser evaluates an expression of its own and prints false.
        assertTrue(run(() -> BooleanParser.main(new String[0]))[0].contains("The result:  false"));
        assertTrue(run(() -> BooleanParser.main(new String[] {"not false and (false xor true)"}))[0].contains("The result:  true"));
    }

    @Test
    public void booleanParserSolvesXorFollowedByOr() throws Exception {
        // (true xor true) or true
        assertTrue(run(() -> BooleanParser.main(new String[] {"true xor true or true"}))[0].contains("The result:  true"));
    }

    @Test(expected = BadExpressionException.class)
    public void booleanParserRefusesAMissingOperand() throws Exception {
        BooleanParser.booleanValue("true and");
    }

    @Test
    public void hitFinderPrintsTheLargestDisjointHitSets() throws Exception {
        String err = run(() -> MostNonOverlappingHitFinder.main(new String[0]))[1];
        // Negative indexes are ignored, so {5, 6, -4} overlaps {4, 5, 6} but not {1, 2, 3}.
        assertEquals(3, err.split("--------").length - 1);
        assertTrue(err, err.contains("1  2  3  \n4  5  6"));
        assertTrue(err, err.contains("1  2  3  \n5  6  -4"));
    }

    @Test
    public void imageCompareFindsEqualAndDifferentImages() throws Exception {
        BufferedImage a = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        File fa = new File(tmp.getRoot(), "a.png"), fb = new File(tmp.getRoot(), "b.png");
        ImageIO.write(a, "png", fa);
        ImageIO.write(a, "png", fb);
        // Two identical 4x4 black images compare equal.
        assertTrue(ImageCompare.compareAndSaveDifference(fa, fb));
        a.setRGB(1, 1, 0xffffff);
        ImageIO.write(a, "png", fb);
        // One white pixel makes them differ, and a diff1.png file is written beside the inputs.
        assertFalse(ImageCompare.compareAndSaveDifference(fa, fb));
        assertTrue(new File(tmp.getRoot(), "diff1.png").exists());
        assertTrue(run(() -> ImageCompare.main(new String[0]))[0].contains("2 image file name is required"));
    }

    @Test
    public void intArraySelfCheckFindsEveryValue() throws Exception {
        String err = run(() -> IntArray.main(new String[0]))[1];
        // A passing self-check prints only two dashed lines on standard error.
        assertEquals("---------\n---------\n", err);
    }

    @Test
    public void cachedPoolsReuseAndEvictItems() throws Exception {
        String err = run(() -> CachedPools.main(new String[0]))[1];
        assertTrue(err, err.startsWith("Got First\nGot First\nGot Second\nGot Second\n"));
        assertEquals(2, err.split("size=2").length - 1);
    }

    @Test
    public void cxOptionsPrintsTheOptionSet() throws Exception {
        assertEquals("sep=  t:na", run(() -> CxOptions.main(new String[0]))[1].trim());
    }

    @Test
    public void consoleUtilPagesTheHelpText() throws Exception {
        InputStream in = System.in;
        // Two newlines answer the paging prompts so the main does not block on input.
        System.setIn(new ByteArrayInputStream("\n\n".getBytes()));
        String out;
        try {
            out = run(() -> ConsoleUtil.main(new String[0]))[0];
        } finally {
            System.setIn(in);
        }
        assertTrue(out.contains(ConsoleUtil.DEFAULT_WAIT_MESSAGE));
        assertTrue(out.trim().endsWith("1sdfg"));
    }

    @Test
    public void versionCommandsPrintTheirVersions() throws Exception {
        String v = run(() -> beldetia.marvin.VersionInfo.main(new String[0]))[0];
        // The build date must have the yyyy-MM-dd shape; the datetime option adds a time of day.
        assertTrue(v, v.matches("(?s).*Marvin version: 1\\.0 \\(build: \\d{4}-\\d\\d-\\d\\d\\).*"));
        String dt = run(() -> beldetia.marvin.version.VersionInfo.main(new String[] {"-datetime"}))[0].trim();
        assertTrue(dt, dt.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(run(() -> beldetia.jchem.version.VersionInfo.main(new String[0]))[0].contains("JChem version: 1.0 (revision: 1"));
        String rev = run(() -> beldetia.marvin.version.VersionInfo.main(new String[] {"-rev"}))[0].trim();
        assertEquals(String.valueOf(beldetia.marvin.version.VersionInfo.MARVIN_REVISION_NUMBER), rev);
    }

    @Test
    public void mrvImportAndMolHandlerPrintMrv() throws Exception {
        File f = new File(tmp.getRoot(), "t.mrv");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
                + "<atomArray atomID=\"a1 a2 a3\" elementType=\"C C O\" x2=\"0 1.54 2.31\" y2=\"0 0 1.33\"/>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"2\"/></bondArray>"
                + "</molecule></MChemicalStruct></MDocument></cml>").getBytes());
        String out = run(() -> MrvImport.main(new String[] {f.getPath()}))[0];
        // Counting "<atom " occurrences checks that all three atoms were printed.
        assertEquals(3, out.split("<atom ").length - 1);
        assertTrue(out, out.contains("order=\"2\""));
        // MolHandler's main reads a blank record: one empty molecule
        assertTrue(run(() -> MolHandler.main(new String[0]))[1].contains("<atomArray></atomArray>"));
    }

    @Test
    public void selectRandomMoleculesDropsFilesThatYieldNoMolecules() throws Exception {
        File empty = tmp.newFile("empty.smi"), one = tmp.newFile("one.smi"), three = tmp.newFile("three.smi");
        Files.write(one.toPath(), "CCO\n".getBytes());
        Files.write(three.toPath(), "CCO\nCCN\nCCC\n".getBytes());
        List<File> files = new ArrayList<>(Arrays.asList(empty, one, three));
        // Each call selects one molecule; the loop stops once one file is left, or after 200
        // rounds.
        for (int i = 0; i < 200 && files.size() > 1; i++) {
            SelectRandomMolecules.select(files, new ArrayList<>(), 1);
        }
        // Only the three-molecule file remains, after the empty file and the one-molecule file
        // were removed from the list.
        assertEquals(Arrays.asList(three), files);
    }
}
