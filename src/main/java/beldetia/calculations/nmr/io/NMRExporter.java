/*
 * Turns a predicted NMR spectrum into JCAMP-DX text or into an annotated copy of its molecule.
 * exportToJcampDX writes the labelled header records, then samples the spectrum's value function
 * at NPOINTS evenly spaced x values across the domain, then writes every line of every multiplet
 * as a peak table row. exportToMol stores the shifts on the clone as one atom:shift string,
 * alongside nucleus and unit properties. Both pass their numbers through fmt, so every value has
 * four decimals and a dot separator.
 */
package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes a predicted spectrum as JCAMP-DX text (sampled spectrum function and peak table), or
 * as the molecule with the shifts in its properties.
 */
public class NMRExporter {

    /** Number of sampled points of the spectrum function. */
    public static final int NPOINTS = 4096;

    public static String exportToJcampDX(NMRSpectrum s) {
        // Any nucleus other than H1 is labelled 13C in both the title and the observe nucleus
        // record.
        boolean h = s.getNucleusType() == NMRSpectrum.Nucleus.H1;
        double min = s.getDomainMin();
        double max = s.getDomainMax();
        StringBuilder b = new StringBuilder();
        b.append("##TITLE=Predicted ").append(h ? "1H" : "13C").append(" NMR spectrum\n");
        b.append("##JCAMP-DX=5.01\n");
        b.append("##DATA TYPE=NMR SPECTRUM\n");
        b.append("##.OBSERVE NUCLEUS=").append(h ? "^1H" : "^13C").append('\n');
        b.append("##.OBSERVE FREQUENCY=").append(fmt(s.getFrequency())).append('\n');
        b.append("##XUNITS=").append(s.getUnit() == NMRSpectrum.Unit.Hz ? "HZ" : "PPM").append('\n');
        b.append("##YUNITS=ARBITRARY UNITS\n");
        b.append("##FIRSTX=").append(fmt(min)).append('\n');
        b.append("##LASTX=").append(fmt(max)).append('\n');
        b.append("##NPOINTS=").append(NPOINTS).append('\n');
        b.append("##XYPOINTS=(XY..XY)\n");
        for (int i = 0; i < NPOINTS; i++) {
            // Dividing by NPOINTS - 1 makes i = 0 land on min and i = 4095 land exactly on max;
            // for a domain of 0 to 10, i = 1 gives 10/4095, about 0.0024.
            double x = min + (max - min) * i / (NPOINTS - 1);
            b.append(fmt(x)).append(", ").append(fmt(s.getValue(x))).append('\n');
        }
        b.append("##PEAK TABLE=(XY..XY)\n");
        for (Multiplet m : s.getMultiplets()) {
            double[] p = m.getLinePositions();
            double[] in = m.getLineIntensities();
            // Positions and intensities are paired by index, so the intensity array needs at least
            // as many entries as the position array.
            for (int i = 0; i < p.length; i++) {
                b.append(fmt(p[i])).append(", ").append(fmt(in[i])).append('\n');
            }
        }
        b.append("##END=\n");
        return b.toString();
    }

    /** Copy of the molecule with "NMR shifts" (atom:shift, 1-based atoms) and nucleus properties. */
    public static Molecule exportToMol(NMRSpectrum s) {
        // The properties are set on the clone that is returned, not on the molecule held by s.
        Molecule m = s.getMolecule().cloneMolecule();
        StringBuilder b = new StringBuilder();
        for (Shift sh : s.getShifts()) {
            // The separator goes only before the second and later entries, so there is no leading
            // or trailing ';'. A spectrum with no shifts gives an empty string.
            if (b.length() > 0) {
                b.append(';');
            }
            // Atom indices become 1-based: atom 0 with shift 7.26 is written as "1:7.2600".
            b.append(sh.getAtomIndex() + 1).append(':').append(fmt(sh.getShift()));
        }
        m.setProperty("NMR nucleus", s.getNucleusType() == NMRSpectrum.Nucleus.H1 ? "1H" : "13C");
        m.setProperty("NMR unit", s.getUnit().toString());
        m.setProperty("NMR shifts", b.toString());
        return m;
    }

    private static String fmt(double x) {
        // Locale.US keeps '.' as the decimal point whatever the default locale is, so the comma
        // between x and y stays unambiguous; 3.14159 becomes "3.1416".
        return String.format(Locale.US, "%.4f", x);
    }
}
