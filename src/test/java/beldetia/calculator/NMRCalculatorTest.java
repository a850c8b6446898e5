/*
 * Covers the NMR command line and the spectrum model behind it. It checks command registration and
 * help text, and it checks that cnmr gives no result here. Multiplet is checked for first-order
 * splitting of positions and intensities. NMRSpectrum is checked for scaling its peak to 1 and
 * exporting a JCAMP-DX peak table. The last case checks CalculatorFormatter's printed output,
 * captured by swapping System.out.
 */
package beldetia.calculator;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.util.MolHandler;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NMRCalculatorTest {

    @Test
    public void nmrCommandRefusesWithoutLicence() throws Exception {
        assertSame(NMRCalculator.class, CalculatorRunner.getAllCommands().get("cnmr"));
        // The nmr command's help must offer the nucleus choice with 13C as the default.
        assertTrue(CalculatorRunner.getHelpText(NMRCalculator.class, "nmr").contains("[13C | 1H] (default: 13C)"));
        // the alias fixes the nucleus, so its help does not offer it
        assertFalse(CalculatorRunner.getHelpText(NMRCalculator.class, "hnmr").contains("--nucleus"));
        CalculatorRunner runner = new CalculatorRunner();
        runner.setParameter("--unit", "Hz");
        // With the unit set, runCommand still returns null for ethanol.
        assertNull(runner.runCommand("cnmr", NMRCalculator.class, new MolHandler("CCO").getMolecule()));
    }

    @Test
    public void multipletSplitsFirstOrder() {
        // a CH2 coupled to three equivalent protons with J = 7 Hz: a 1:3:3:1 quartet
        Multiplet m = new Multiplet(true);
        m.addAtom(1);
        m.addAtom(2);
        m.setShift(1200);
        m.addCouplingConstants(new double[] {0, 0, 0, 7, 7, 7});
        m.setHalfWidth(1);
        m.generateMultiplet();
        // Three 7 Hz couplings spread the lines over 21 Hz around 1200: 1200 − 10.5 = 1189.5, then
        // steps of 7 up to 1210.5.
        assertArrayEquals(new double[] {1189.5, 1196.5, 1203.5, 1210.5}, m.getLinePositions(), 1e-9);
        // The 1:3:3:1 pattern divided by 4 sums to 2, the number of atoms in the multiplet.
        assertArrayEquals(new double[] {0.25, 0.75, 0.75, 0.25}, m.getLineIntensities(), 1e-9);
        // The domain starts at the lowest line.
        assertEquals(1189.5, m.getDomainMin(), 1e-9);

        // With the constructor flag false, the 7 Hz coupling does not split the line, and one line
        // stays at the shift of 20.
        Multiplet single = new Multiplet(false);
        single.addAtom(0);
        single.setShift(20);
        single.addCouplingConstants(new double[] {0, 7});
        single.generateMultiplet();
        assertArrayEquals(new double[] {20}, single.getLinePositions(), 0);
    }

    @Test
    public void spectrumExportsAsJcamp() {
        NMRSpectrum s = new NMRSpectrum(NMRSpectrum.Nucleus.C13);
        Multiplet m = new Multiplet(false);
        m.addAtom(0);
        m.setShift(30);
        m.setHalfWidth(0.5);
        m.generateMultiplet();
        s.setMultiplets(new Multiplet[] {m});
        s.setDomainMin(0);
        s.setDomainMax(200);
        s.computeFunctionScale();
        // After computeFunctionScale, the curve at the 30 ppm peak top has the value 1.
        assertEquals(1, s.getValue(30), 1e-9);
        String j = NMRExporter.exportToJcampDX(s);
        assertTrue(j.startsWith("##TITLE=Predicted 13C NMR spectrum"));
        // The peak table lists one x, y pair with four decimals each.
        assertTrue(j.contains("##PEAK TABLE=(XY..XY)\n30.0000, 1.0000\n##END="));
    }

    @Test
    public void formatterJoinsArrays() {
        // System.out is swapped to capture what main prints and is put back in finally even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        try {
            CalculatorFormatter.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The formatter's main prints the joined values 1, 3 and 2 separated by semicolons.
        assertEquals("1;3;2", o.toString().trim());
        assertNull(new CalculatorFormatter().convert(null));
    }
}
