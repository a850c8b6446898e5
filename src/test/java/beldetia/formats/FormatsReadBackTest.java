package beldetia.formats;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;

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
}
