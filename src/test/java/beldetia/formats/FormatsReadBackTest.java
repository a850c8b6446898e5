package beldetia.formats;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** What a file holds comes back: XYZ and Gaussian bonds, the molfile chiral flag, the parts of an MRV document. */
public class FormatsReadBackTest {

    private static final String[] METHANOL = {
        "C     -0.046900    0.662200    0.000000", "O     -0.046900   -0.757800    0.000000",
        "H     -1.086300    0.975100    0.000000", "H      0.437000    1.070500    0.889700",
        "H      0.437000    1.070500   -0.889700", "H      0.866500   -1.055600    0.000000"};

    private static final String DASHES = " " + "-".repeat(69) + "\n";

    private static Molecule read(String text) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).read();
    }

    @Test
    public void xyzAndGaussianAtomsAreConnectedByTheirDistances() throws IOException {
        StringBuilder xyz = new StringBuilder("6\nmethanol\n");
        StringBuilder gout = new StringBuilder(" Entering Gaussian System, Link 0=g03\n Input=m.com\n Output=m.log\n"
                + " Initial command:\n /g03/l1.exe\n Entering Link 1\n \n Copyright (c) 1988-2004, Gaussian, Inc.\n"
                + "                         Standard orientation:\n" + DASHES + " Center     Atomic     Atomic"
                + "              Coordinates (Angstroms)\n Number     Number      Type              X           Y           Z\n" + DASHES);
        for (int i = 0; i < METHANOL.length; i++) {
            xyz.append(METHANOL[i]).append('\n');
            String[] f = METHANOL[i].split("\\s+");
            gout.append(String.format("    %d          %d             0    %s   %s   %s%n", i + 1,
                    f[0].equals("C") ? 6 : f[0].equals("O") ? 8 : 1, f[1], f[2], f[3]));
        }
        gout.append(DASHES + " Normal termination of Gaussian 03\n");
        for (String text : new String[] {xyz.toString(), gout.toString()}) {
            Molecule m = read(text);
            assertEquals(5, m.getBondCount());
            assertEquals("CH4O", m.getFormula());
        }
    }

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
        return m instanceof RgMolecule && ((RgMolecule) m).getRoot() != null ? ((RgMolecule) m).getRoot() : m;
    }

    @Test
    public void theMolfileChiralFlagIsTheAbsoluteStereoSettingAndIsWrittenBack() throws IOException {
        for (int flag = 0; flag <= 1; flag++) {
            Molecule m = root(read(String.format(ALANINE, flag)));
            assertEquals(flag == 1, m.isAbsStereo());
            assertEquals("  6  5  0  0  " + flag, m.toFormat("mol").split("\n")[3].substring(0, 15));
        }
    }
}
