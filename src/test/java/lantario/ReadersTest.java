/*
 * Tests the record readers and file helpers through small subclasses. Files are written with
 * openwriter into a temporary folder and read back under plain and .gz names, so each check runs
 * once per form. SD records end at the $$$$ line and SMILES records at the end of a line;
 * readNextMolecule returns an empty string once no record is left.
 */
package lantario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One SD record: a name line, a program line, an empty comment line, a counts line for 3 atoms
     * and 2 bonds, the atom and bond blocks of ethanol, M  END and the $$$$ terminator.
     */
    static final String SDF = "ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n$$$$\n";

    /**
     * Exposes the molreader constructor, which takes the format name, sdf or smi here.
     */
    static class reader extends molreader {
        reader(String format) {
            super(format);
        }
    }

    static class files extends file {
    }

    /**
     * Writes text to name inside the temporary folder and returns the full path; the same call
     * serves plain and .gz names.
     */
    private String write(String name, String text) throws IOException {
        String path = new File(tmp.getRoot(), name).getPath();
        BufferedWriter bw = new files().openwriter(path);
        bw.write(text);
        bw.close();
        return path;
    }

    @Test
    public void sdfRecordsEndAtDollarsPlainAndGz() throws IOException {
        // The second record differs only in its name line, so getName shows which record was just
        // read.
        String two = SDF + SDF.replace("ethanol", "second");
        for (String name : new String[] {"m.sdf", "m.sdf.gz"}) {
            reader r = new reader("sdf");
            BufferedReader br = r.getReader(write(name, two));
            // The returned text is the whole record, terminator included, equal character for
            // character to SDF.
            assertEquals(SDF, r.readNextMolecule(br));
            assertEquals("ethanol", r.getName());
            r.readNextMolecule(br);
            assertEquals("second", r.getName());
            assertEquals("", r.readNextMolecule(br));
            br.close();
        }
    }

    @Test
    public void smiRecordsAreOneLinePlainAndGz() throws IOException {
        for (String name : new String[] {"m.smi", "m.smi.gz"}) {
            reader r = new reader("smi");
            BufferedReader br = r.getReader(write(name, "CCO ethanol\nc1ccccc1 benzene\n"));
            assertEquals("CCO ethanol\n", r.readNextMolecule(br));
            assertEquals("c1ccccc1 benzene\n", r.readNextMolecule(br));
            // For SMILES input the name is the whole line without its newline, SMILES included.
            assertEquals("c1ccccc1 benzene", r.getName());
            assertEquals("", r.readNextMolecule(br));
            br.close();
        }
    }

    @Test
    public void fileOpensLineAndMolReadersOfWhatTheWriterWrotePlainAndGz() throws IOException {
        for (String ext : new String[] {"", ".gz"}) {
            BufferedReader br = new files().openreader(write("t.txt" + ext, "a b\nc\n"));
            assertEquals("a b", br.readLine());
            assertEquals("c", br.readLine());
            assertNull(br.readLine());
            br.close();
            // openmolreader gives a MolImporter over the two-record file: two reads return
            // molecules and the third returns null.
            MolImporter mi = new files().openmolreader(write("r.sdf" + ext, SDF + SDF));
            Molecule m = mi.read();
            assertEquals(3, m.getAtomCount());
            assertEquals("ethanol", m.getName());
            assertNotNull(mi.read());
            assertNull(mi.read());
            mi.close();
        }
    }
}
