/*
 * Builds a Swing window for the predicted NMR spectrum of one molecule and nucleus. The
 * constructor first checks that the molecule has an atom of the nucleus, and otherwise leaves
 * frame null. It then runs NMRCalculator; on a LicenseException the window holds only the
 * exception message. Otherwise it samples the spectrum at POINTS evenly spaced x values into a
 * SpectrumPanel. Below the panel, a read-only monospaced text area lists each multiplet's shift,
 * line count and 1-based atom numbers. The frame is packed but never made visible here; callers
 * get it through getFrame.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.viewer.SpectrumPanel;
import beldetia.calculator.NMRCalculator;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Font;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Predicts the 13C or 1H NMR spectrum of a molecule and shows it with its multiplet table in a
 * window. getFrame() is null when the molecule has no atom of the nucleus; without a licence the
 * window shows the licence message.
 */
public class NMRPrediction {

    private static final int POINTS = 2000;

    private JFrame frame = null;

    public NMRPrediction(Molecule mol, NMRSpectrum.Nucleus nucleus) {
        // Returning before the frame is created is what makes getFrame return null for a null
        // molecule or a missing nucleus.
        if (mol == null || !hasNucleus(mol, nucleus)) {
            return;
        }
        String name = nucleus == NMRSpectrum.Nucleus.H1 ? "1H" : "13C";
        frame = new JFrame(name + " NMR Prediction");
        // Closing disposes only this window and does not end the application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        NMRCalculator calc = new NMRCalculator();
        calc.setMolecule(mol);
        calc.setNucleus(nucleus);
        NMRSpectrum s;
        try {
            s = calc.calculate();
        } catch (LicenseException e) {
            frame.getContentPane().add(new JLabel(e.getMessage()), BorderLayout.CENTER);
            frame.pack();
            return;
        }
        double min = s.getDomainMin(), max = s.getDomainMax();
        double[] xs = new double[POINTS];
        double[] ys = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            // As in the exporter, i = 0 gives min and i = 1999 gives max.
            xs[i] = min + (max - min) * i / (POINTS - 1);
            ys[i] = s.getValue(xs[i]);
        }
        SpectrumPanel panel = new SpectrumPanel();
        panel.setData(xs, ys, s.getUnit().toString());
        StringBuilder t = new StringBuilder("shift\tlines\tatoms\n");
        for (Multiplet m : s.getMultiplets()) {
            // This format call passes no Locale, so the decimal separator follows the default
            // locale. The line count is the number of line positions, so a triplet shows 3.
            t.append(String.format("%.2f", m.getShift())).append('\t').append(m.getLinePositions().length).append('\t');
            for (int a : m.getAtomIndices()) {
                // Atom numbers are 1-based and space separated, with a trailing space before the
                // newline.
                t.append(a + 1).append(' ');
            }
            t.append('\n');
        }
        JTextArea table = new JTextArea(t.toString(), 8, 40);
        table.setEditable(false);
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.getContentPane().add(new JScrollPane(table), BorderLayout.SOUTH);
        frame.pack();
    }

    private static boolean hasNucleus(Molecule mol, NMRSpectrum.Nucleus nucleus) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int z = mol.getAtom(i).getAtno();
            // For C13 only atomic number 6 counts. For H1, an explicit hydrogen or any atom
            // carrying implicit hydrogens is enough.
            if (nucleus == NMRSpectrum.Nucleus.C13 ? z == 6
                    : z == 1 || mol.getAtom(i).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    public JFrame getFrame() {
        return frame;
    }
}
