/*
 * Tests the command-line trainer end to end. The sdf helper writes molecules and their measured
 * values under a tag into a temporary SD file, and run calls Trainer.main on it with stdout
 * captured. Each test then reads back the stored parameters through TrainerUtils.loadParameters or
 * the plugins' lists of training ids. setUp and tearDown point the training-directory property
 * into the current test's temporary folder.
 */
package beldetia.marvin;

import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The path lies inside this test's own temporary folder, which JUnit deletes afterwards;
        // the exact-count assertions below expect the store to start empty.
        System.setProperty("beldetia.training.dir", tmp.getRoot().getPath() + File.separator + "training");
    }

    @After
    public void tearDown() {
        // Cleared after each test so the property never outlives the folder it points into.
        System.clearProperty("beldetia.training.dir");
    }

    /** An SDF file of the molecules with the values in the tag. */
    private File sdf(String tag, String... smilesAndValues) throws Exception {
        // Arguments alternate SMILES and value, so an odd count fails at i + 1. For example,
        // ("LOGP", "CO", "-0.77") writes one record with LOGP = -0.77 into LOGP.sdf. A second call
        // with the same tag in one test fails, because newFile refuses an existing file.
        File f = tmp.newFile(tag + ".sdf");
        FileWriter w = new FileWriter(f);
        for (int i = 0; i < smilesAndValues.length; i += 2) {
            Molecule m = new MolHandler(smilesAndValues[i]).getMolecule();
            m.setProperty(tag, smilesAndValues[i + 1]);
            w.write(m.toFormat("sdf"));
        }
        w.close();
        return f;
    }

    private static String run(String... args) throws Exception {
        // The real stdout is kept so the finally block restores it even when main throws; the
        // captured output is decoded with the platform default charset.
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        try {
            Trainer.main(args);
        } finally {
            System.setOut(out);
        }
        return o.toString();
    }

    @Test
    public void trainsLogPAndListsIt() throws Exception {
        File f = sdf("LOGP", "CO", "-0.77", "CCO", "-0.31", "CCCO", "0.25", "CCCCO", "0.88", "CCCCCC", "3.90");
        run("logp", "-t", "LOGP", "-i", "mylogp", f.getPath());
        Properties p = TrainerUtils.loadParameters("logp:mylogp");
        // The five molecules above give a count of 5.
        assertEquals("5", p.getProperty("count"));
        assertTrue(p.getProperty("type.C H3") != null);
        assertEquals("mylogp", run("logp", "--list").trim());
        assertArrayEquals(new String[] {"mylogp"}, logPPlugin.getTrainingIds());

        // the trained method is used by the plugin
        logPPlugin plugin = new logPPlugin();
        // Nothing is asserted: the test only checks that setParameters accepts the user method
        // with the new id without throwing.
        Properties params = new Properties();
        params.setProperty("method", "user");
        params.setProperty("trainingid", "mylogp");
        plugin.setParameters(params);
    }

    @Test
    public void trainsCustomPredictionAndPKaCorrections() throws Exception {
        File f = sdf("PAMPA", "CCO", "1.0", "CCCO", "1.5", "CCCCO", "2.0");
        run("prediction", "-t", "PAMPA", "-i", "mypampa", f.getPath());
        assertTrue(Arrays.asList(PredictorPlugin.getTrainingIds()).contains("mypampa"));

        File k = sdf("PKA", "CC(=O)O", "4.76", "OC(=O)CC", "4.88");
        File validation = new File(tmp.getRoot(), "validation.txt");
        run("pka", "-i", "mypka", "-V", validation.getPath(), k.getPath());
        assertArrayEquals(new String[] {"mypka"}, pKaPlugin.getCorrectionLibraryIds());
        double shift = Double.parseDouble(TrainerUtils.loadParameters("pka:mypka").getProperty("carboxylic"));
        // Expected carboxylic shift: (4.76 + 4.88) / 2 - 4.5 = 4.82 - 4.5 = 0.32, within 1e-9.
        assertEquals((4.76 + 4.88) / 2 - 4.5, shift, 1e-9);
        assertTrue(validation.isFile());
    }

    @Test
    public void missingTrainingIdStopsTraining() throws Exception {
        File f = sdf("LOGP", "CCO", "-0.31");
        // No -i option is given, so the run must store no training id.
        run("logp", "-t", "LOGP", f.getPath());
        assertEquals(0, logPPlugin.getTrainingIds().length);
    }

    @Test
    public void logDTrainingTakesThePHBeforeTheFileName() throws Exception {
        File f = sdf("LOGD", "CCO", "-0.31", "CCCO", "0.25");
        // The pH option comes before the file path and is saved as the ph parameter.
        run("logp", "-t", "LOGD", "-i", "mylogd", "-H", "7.4", f.getPath());
        assertEquals("7.4", TrainerUtils.loadParameters("logp:mylogd").getProperty("ph"));
    }
}
