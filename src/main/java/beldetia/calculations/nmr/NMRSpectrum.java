package beldetia.calculations.nmr;

import beldetia.calculator.Parameter;
import beldetia.struc.Molecule;

/**
 * A predicted NMR spectrum: the shifts, coupling constants and multiplets of a molecule, and the
 * spectrum function (sum of the multiplets, scaled to a maximum of 1) over the domain.
 */
public class NMRSpectrum {

    /** Named "13C" and "1H" on the calculator command line and in its help. */
    public enum Nucleus {
        @Parameter(name = "13C") C13,
        @Parameter(name = "1H") H1;

        /**
         * Matches the Parameter names, so the printed name and the command-line name agree.
         */
        public String toString() {
            return this == C13 ? "13C" : "1H";
        }
    }

    public enum Unit {
        @Parameter ppm,
        @Parameter Hz
    }

    private final Nucleus nucleus;
    private Molecule molecule;
    private Unit unit = Unit.ppm;
    private boolean couplingNeeded = true;
    /**
     * In MHz; Shift.scaleShift multiplies by it to go from ppm to Hz.
     */
    private double frequency = 500;
    private double halfWidth;
    private int activeNuclei;
    private Shift[] shifts = new Shift[0];
    private double[][] couplingConstants = new double[0][];
    private Multiplet[] multiplets = new Multiplet[0];
    private double domainMin;
    private double domainMax;
    private double functionScale = 1;

    public NMRSpectrum(Nucleus nucleus) {
        this.nucleus = nucleus;
    }

    public Nucleus getNucleusType() { return nucleus; }
    public Molecule getMolecule() { return molecule; }
    public void setMolecule(Molecule m) { molecule = m; }
    public Unit getUnit() { return unit; }
    public void setUnit(Unit u) { unit = u; }
    public boolean getCouplingNeeded() { return couplingNeeded; }
    public void setCouplingNeeded(boolean c) { couplingNeeded = c; }
    public double getFrequency() { return frequency; }
    public void setFrequency(double f) { frequency = f; }
    public double getHalfWidth() { return halfWidth; }
    public void setHalfWidth(double hw) { halfWidth = hw; }
    public void setNumberOfNMRActiveNuclei(int n) { activeNuclei = n; }
    public Shift[] getShifts() { return shifts; }
    public void setShifts(Shift[] s) { shifts = s; }
    public void setCouplingConstants(double[][] c) { couplingConstants = c; }
    public Multiplet[] getMultiplets() { return multiplets; }
    public void setMultiplets(Multiplet[] m) { multiplets = m; }
    public double getDomainMin() { return domainMin; }
    public void setDomainMin(double d) { domainMin = d; }
    public double getDomainMax() { return domainMax; }
    public void setDomainMax(double d) { domainMax = d; }

    /** Scales the function so that its maximum over the line positions is 1. */
    public void computeFunctionScale() {
        // The maximum is sampled only at line positions, not between them. With no lines, or all
        // zero, the scale stays 1. A maximum of 4 gives 0.25.
        double max = 0;
        for (Multiplet m : multiplets) {
            for (double x : m.getLinePositions()) {
                max = Math.max(max, unscaledValue(x));
            }
        }
        functionScale = max > 0 ? 1 / max : 1;
    }

    private double unscaledValue(double x) {
        double v = 0;
        for (Multiplet m : multiplets) {
            v += m.getValue(x);
        }
        return v;
    }

    /** The spectrum function at x. */
    public double getValue(double x) {
        // Uses the scale of the last computeFunctionScale call, so that call must follow
        // setMultiplets.
        return functionScale * unscaledValue(x);
    }
}
