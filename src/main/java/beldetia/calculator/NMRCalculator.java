/*
 * Predicts a 13C or 1H NMR spectrum for one molecule and caches the result until a setting
 * changes. Setters store options and most of them clear the cache. calculate() then rebuilds the
 * spectrum in stages: it predicts a shift for every atom of the target element and estimates
 * vicinal H–H couplings for 1H. It converts values to the chosen unit, groups equal shifts into
 * multiplets and sets the plotted domain. getAsString and the formatter export a spectrum as
 * JCAMP-DX or as a molecule file, and progress reports how far calculate() has got.
 */
package beldetia.calculator;

import beldetia.calculations.Geometry;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.MoleculeWithFocusAtom;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRShiftPredictor;
import beldetia.calculations.nmr.NMRShiftPredictorFactory;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

@Parameter(description = "NMR Calculator")
public class NMRCalculator implements Calculator, Licensable {

    /**
     * Atomic numbers compared against getAtno() to pick the nuclei whose shifts are predicted.
     */
    private static final int CAtNo = 6;

    private static final int HAtNo = 1;

    /**
     * Dihedral snapping limits in degrees for non-rotatable bonds: below 1 becomes 0, above 179
     * becomes ±180.
     */
    private static final double DIHEDRAL_THRESHOLD1 = 1;

    private static final double DIHEDRAL_THRESHOLD2 = 179;

    /**
     * Working copy that calculate() changes in place by expanding Sgroups and, for 1H, adding
     * hydrogens.
     */
    private Molecule molecule;

    /**
     * Cached result; null means the next calculate() must rebuild it.
     */
    private NMRSpectrum spectrum;

    @Parameter(name = "nucleus", shortName = "n", description = "nucleus type")
    private NMRSpectrum.Nucleus nucleus = NMRSpectrum.Nucleus.C13;

    @Parameter(name = "unit", shortName = "u", description = "measurement unit")
    private NMRSpectrum.Unit unit = NMRSpectrum.Unit.ppm;

    /**
     * Only read by getAsString; "jcamp" in any case gives JCAMP-DX, any other value is passed to
     * MolExporter as a molecule format.
     */
    @Parameter(name = "format", shortName = "f", description = "output format. 'jcamp' for JCampDX, or any molecule format (eg. sdf)")
    private String format = "jcamp";

    @Parameter(name = "coupled", shortName = "c", description = "consider J-coupling during 1H NMR spectrum prediction")
    private boolean coupled = true;

    @Parameter(name = "frequency", shortName = "r", description = "measurement frequency in MHz")
    private double frequency = 500.;

    /**
     * Half widths before unit conversion; for ppm they are divided by frequency, e.g. 2.0 / 500 =
     * 0.004.
     */
    private final double DEFAULT_C13_HW = 2.;
    private final double DEFAULT_H1_HW = 1.;

    /**
     * Fraction of calculate() done: 0, 0.1, 0.3, 0.8, 0.9, then 1.
     */
    private float progress;

    /**
     * Constructor.
     */
    public NMRCalculator() {
    }

    /**
     * Constructor.
     *
     * @param s   NMR Spectrum
     */
    public NMRCalculator(final NMRSpectrum s) {
        // Takes every setting from the given spectrum and keeps it as the cache, so calculate()
        // returns it unchanged until a setter invalidates it; the molecule is used as given, not
        // cloned.
        spectrum = s;
        coupled = spectrum.getCouplingNeeded();
        frequency = spectrum.getFrequency();
        molecule = spectrum.getMolecule();
        nucleus = spectrum.getNucleusType();
        unit = spectrum.getUnit();
    }

    @Override
    public void setMolecule(final Molecule m) {
        // Cloned so that expanding Sgroups and adding hydrogens in calculate() leave the caller's
        // molecule untouched.
        this.molecule = m.cloneMolecule();
        invalidate();
    }

    /**
     * Gets the nucleus type.
     *
     * @return    the nucleus type
     */
    public NMRSpectrum.Nucleus getNucleus() {
        return nucleus;
    }

    /**
     * Sets the nucleus type.
     *
     * @param n   the nucleus type
     */
    public void setNucleus(final NMRSpectrum.Nucleus n) {
        nucleus = n;
        invalidate();
    }

    /**
     * Gets the measurement unit.
     *
     * @return    the measurement unit
     */
    public NMRSpectrum.Unit getUnit() {
        return unit;
    }

    /**
     * Sets the measurement unit.
     *
     * @param u   the measurement unit
     */
    public void setUnit(final NMRSpectrum.Unit u) {
        // Unit and frequency invalidate the spectrum, because shifts, couplings and half width
        // are scaled with them. Coupling is pushed into an existing spectrum.
        unit = u;
        invalidate();
    }

    /**
     * Gets the format.
     *
     * @return        the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format.
     *
     * @param f   the format
     */
    public void setFormat(final String f) {
        format = f;
        invalidate();
    }

    /**
     * Determines whether to consider J-coupling during 1H NMR spectrum prediction.
     *
     * @return        true, if to consider J-coupling during 1H NMR spectrum prediction
     */
    public boolean isCoupled() {
        return coupled;
    }

    /**
     * Sets whether to consider J-coupling during 1H NMR spectrum prediction.
     *
     * @param c   true, if to consider J-coupling during 1H NMR spectrum prediction
     */
    public void setCoupled(final boolean c) {
        // Does not invalidate; the flag is pushed into an existing spectrum instead of forcing a
        // rebuild.
        coupled = c;
        if (spectrum != null) {
            spectrum.setCouplingNeeded(coupled);
        }
    }

    /**
     * Gets the measurement frequency.
     *
     * @return        the measurement frequency
     */
    public double getFrequency() {
        return frequency;
    }

    /**
     * Sets the measurement frequency.
     *
     * @param r   the measurement frequency in MHz
     */
    public void setFrequency(final double r) {
        frequency = r;
        invalidate();
    }

    /**
     * Dropping the cache is the only step needed, because calculate() rebuilds whenever spectrum
     * is null.
     */
    private void invalidate() {
        spectrum = null;
    }

    /**
     * Calculates NMR spectrum of the molecule.
     *
     * @return        the NMR spectrum
     * @throws LicenseException if not licensed for NMR predictor
     */
    @Command(name = {"nmr", "cnmr", "hnmr"}, description = {
            "Calculates NMR spectrum for the given molecule.",
            "Calculates 13C NMR spectrum for the given molecule.",
            "Calculates 1H NMR spectrum for the given molecule."},
            options = {"", "n=13C c=false", "n=1H"},
            example = "--unit Hz test.mol",
            group = Command.Group.NMR)
    public NMRSpectrum calculate() throws LicenseException {
        // Throws LicenseException before any work; with a cached spectrum the method only resets
        // and then completes progress.
        checkLicense();
        progress = 0;
        if (spectrum == null) {
            spectrum = new NMRSpectrum(nucleus);
            // The molecule is mutated here: for 1H, explicit hydrogens are added so each hydrogen
            // gets its own predicted shift.
            molecule.expandSgroups();
            if (nucleus == NMRSpectrum.Nucleus.H1) {
                Hydrogenize.addHAtoms(molecule);
            }
            spectrum.setMolecule(molecule);
            spectrum.setUnit(unit);
            spectrum.setCouplingNeeded(coupled);
            spectrum.setFrequency(frequency);

            NMRShiftPredictor shiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
            shiftPredictor.setNucleus(nucleus);

            int atNo;
            // Picks the target atomic number, training coefficients and half width; any nucleus
            // other than 1H is handled exactly like 13C.
            switch (nucleus) {
                case C13: atNo = CAtNo;
                shiftPredictor.setTrainingResults(NMRCoefficient.C13);
                if (unit == NMRSpectrum.Unit.ppm) {
                    spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
                } else {
                    spectrum.setHalfWidth(DEFAULT_C13_HW);
                }
                break;
                case H1:  atNo = HAtNo;
                shiftPredictor.setTrainingResults(NMRCoefficient.H1);
                if (unit == NMRSpectrum.Unit.ppm) {
                    spectrum.setHalfWidth(DEFAULT_H1_HW / frequency);
                } else {
                    spectrum.setHalfWidth(DEFAULT_H1_HW);
                }
                break;
                default: atNo = CAtNo;
                shiftPredictor.setTrainingResults(NMRCoefficient.C13);
                if (unit == NMRSpectrum.Unit.ppm) {
                    spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
                } else {
                    spectrum.setHalfWidth(DEFAULT_C13_HW);
                }
            }

            MolAtom[] atoms = molecule.getAtomArray();
            int atomCount = atoms.length;
            int numberOfNMRActiveNuclei = 0;
            // The count of target atoms sizes both the shifts array and the visited flags used for
            // grouping.
            for (MolAtom atom : atoms) {
                if (atom.getAtno() == atNo) {
                    numberOfNMRActiveNuclei++;
                }
            }
            spectrum.setNumberOfNMRActiveNuclei(numberOfNMRActiveNuclei);
            Shift[] shifts = new Shift[numberOfNMRActiveNuclei];

            /* Triangular array of size (n - 1),
             * the nth row has length n + 1.
             * The array stores coupling
             * constant values.
             */
            double[][] couplingConstants = null;

            // Row r holds r+1 values, and the pair of atoms a > b is stored at [a-1][b], e.g.
            // atoms 3 and 1 at [2][1]; one atom gives zero rows.
            if (atomCount > 0) {
                couplingConstants = new double[atomCount - 1][];
                for (int i = 0; i < couplingConstants.length; i++) {
                    couplingConstants[i] = new double[i + 1];
                }
            } else {
                couplingConstants = new double[0][];
            }
            progress = 0.1f;
            int count = 0;
            // count advances only for target atoms, so shifts[k] is the k-th target atom in
            // atom-index order and stores that atom's index.
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = molecule.getAtom(i);
                if (atom.getAtno() == atNo) {
                    double shift = shiftPredictor.predict(new MoleculeWithFocusAtom(molecule, i));
                    shifts[count] = new Shift(i, shift);
                    shifts[count].setShiftError(shiftPredictor.getShiftError());
                    shifts[count].setClassification(shiftPredictor.getClassification());
                    // A hydrogen with exactly one non-carbon neighbour, as in O–H or N–H, is rated
                    // poor whatever the predictor reported.
                    if (atom.getAtno() == 1) {
                        MolAtom[] neighbor = atom.getLigands();
                        if (neighbor.length == 1 && neighbor[0].getAtno() != 6) {
                            shifts[count].setClassification(NMRCoefficient.ErrorClassification.poor);
                        }
                    }
                    count++;
                }
            }
            // For Hz each shift is multiplied by the frequency, e.g. 7.2 × 500 = 3600.
            if (unit == NMRSpectrum.Unit.Hz) {
                for (int i = 0; i < shifts.length; i++) {
                    shifts[i].scaleShift(frequency);
                }
            }
            spectrum.setShifts(shifts);

            progress = 0.3f;

            // Only 1H gets couplings; for 13C every entry stays 0.
            if (nucleus == NMRSpectrum.Nucleus.H1) {
                estimateVicinalJs(couplingConstants);
            }

            // Couplings come out of the Karplus equation in Hz; for ppm they are divided by
            // frequency, e.g. 7 / 500 = 0.014.
            if (unit == NMRSpectrum.Unit.ppm) {
                for (int i = 0; i < couplingConstants.length; i++) {
                    for (int j = 0; j < couplingConstants[i].length; j++) {
                        couplingConstants[i][j] = couplingConstants[i][j] / frequency;
                    }
                }
            }

            spectrum.setCouplingConstants(couplingConstants);

            progress = 0.8f;

            double halfWidth = spectrum.getHalfWidth();
            ArrayList<Multiplet> ms = new ArrayList<Multiplet>();
            // Shifts whose difference is below Double.MIN_VALUE, which means exactly equal, are
            // merged into one multiplet and marked so they are not started again.
            boolean[] atomsExamined = new boolean[numberOfNMRActiveNuclei];
            for (int i = 0; i < shifts.length; i++) {
                if (!atomsExamined[i]) {
                    Multiplet m = new Multiplet(coupled);
                    m.addAtom(shifts[i].getAtomIndex());
                    m.setShift(shifts[i].getShift());
                    m.setShiftError(shifts[i].getShiftError());
                    m.setShiftErrorClassification(shifts[i].getShiftErrorClassification());
                    atomsExamined[i] = true;

                    for (int j = i + 1; j < shifts.length; j++) {
                        if (!atomsExamined[j]) {
                            if (Math.abs(shifts[i].getShift() - shifts[j].getShift()) < Double.MIN_VALUE) {
                                m.addAtom(shifts[j].getAtomIndex());
                                atomsExamined[j] = true;
                            }
                        }
                    }
                    int[] indices = m.getAtomIndices();

                    // For each member atom, one row holds its coupling to every atom, read from
                    // the triangular array; the diagonal stays 0.
                    for (int ind : indices) {
                        double[] coupling = new double[molecule.getAtomCount()];
                        for (int j = 0; j < coupling.length; j++) {
                            // The larger index selects the row: ind 4 with j 2 reads [3][2], ind 2
                            // with j 5 reads [4][2].
                            if (ind > j) {
                                coupling[j] = couplingConstants[ind - 1][j];
                            } else if (ind < j) {
                                coupling[j] = couplingConstants[j - 1][ind];
                            }
                        }
                        // Couplings between members of the same multiplet are zeroed so they do
                        // not split each other.
                        for (int ind2 : indices) {
                            coupling[ind2] = 0.;
                        }
                        m.addCouplingConstants(coupling);
                    }

                    m.setHalfWidth(halfWidth);
                    m.generateMultiplet();
                    ms.add(m);
                }
            }

            // The domain below uses the first and last multiplets of this sorted order.
            Collections.sort(ms, new MultipletComparator());
            Multiplet[] multiplets = new Multiplet[ms.size()];
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i] = ms.get(i);
            }

            spectrum.setMultiplets(multiplets);

            progress = 0.9f;

            double domainMin = 0;
            double domainMax = 0;

            // Extends 10 half widths beyond the outer multiplets, keeps the minimum at most 0 and
            // raises the maximum to at least 200 for 13C or 10 for 1H, e.g. 150.04 becomes 200.
            if (molecule.getAtomCount() > 0 && multiplets.length > 0) {
                domainMin = multiplets[0].getDomainMin() - 10 * halfWidth;
                if (domainMin > 0) {
                    domainMin = 0;
                }
                domainMax = multiplets[multiplets.length - 1].getDomainMax() + 10 * halfWidth;
                switch (nucleus) {
                    case C13:
                        if (domainMax < 200) {
                            domainMax = 200;
                        }
                        break;
                    case H1:
                        if (domainMax < 10) {
                            domainMax = 10;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Without atoms or multiplets the default range is used; for any other nucleus it
                // stays 0 to 0.
                domainMin = 0;
                switch (nucleus) {
                    case C13:
                        domainMax = 200;
                        break;
                    case H1:
                        domainMax = 10;
                        break;
                    default:
                        break;
                }
            }

            spectrum.setDomainMin(domainMin);
            spectrum.setDomainMax(domainMax);
            // Called after the domain is set, since the scale is computed from the finished
            // spectrum.
            spectrum.computeFunctionScale();
        }
        progress = 1f;
        return spectrum;
    }

    /**
     * For each C–C bond where both carbons carry explicit hydrogens, this fills the H–H couplings
     * of that bond using the Karplus equation on 3D coordinates. Rotatable bonds get one
     * Boltzmann-averaged value over three rotamers, shared by every H pair. Rigid bonds get one
     * value per pair from the current geometry.
     */
    private void estimateVicinalJs(double[][] couplingConstants) {
        // three rotations by 120 degrees visit the staggered conformers
        final double ROT_ANGLE = Math.toRadians(120);
        // The Boltzmann exponent multiplies the energy by KCAL_TO_JOULE and divides by RT, turning
        // a per-kcal energy into a unitless number.
        final double RT = 2494.2;
        final double KCAL_TO_JOULE = 4184;

        // Cleaning and rotating move atoms on this clone only; its atom indices are written
        // directly into couplingConstants.
        Molecule molClone = molecule.cloneMolecule();
        // Rings and bonds are read before cleaning and then reused for every bond.
        int[][] rings = molClone.getCSSR();
        MolBond[] bonds = molClone.getBondArray();

        // If cleaning reports failure, every coupling is left at 0.
        boolean isCleaned = Cleaner.clean(molClone, 3, "c30");
        if (!isCleaned) {
            return;
        }
        Geometry geom = new Geometry();
        geom.setMolecule(molClone);

        DihedralRotator rotator = new DihedralRotator(molClone);

        for (MolBond bond : bonds) {
            // only carbon-carbon bonds where both carbons carry hydrogens
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int ind1 = molClone.indexOf(atom1);
            int ind2 = molClone.indexOf(atom2);
            int atNo1 = atom1.getAtno();
            int atNo2 = atom2.getAtno();
            // Number of H pairs across the bond, e.g. 3 × 2 = 6; it is also the divisor for the
            // averaged J.
            int countJ = atom1.getExplicitHcount() * atom2.getExplicitHcount();
            if (atNo1 == 6 && atNo2 == 6 && countJ > 0) {
                // store indices of hydrogens
                int[] indexH1 = new int[atom1.getExplicitHcount()];
                int[] indexH2 = new int[atom2.getExplicitHcount()];
                int count = 0;
                MolAtom[] ligands1 = atom1.getLigands();
                for (MolAtom ligand : ligands1) {
                    if (ligand.getAtno() == 1) {
                        indexH1[count] = molClone.indexOf(ligand);
                        count++;
                    }
                }
                count = 0;
                MolAtom[] ligands2 = atom2.getLigands();
                for (MolAtom ligand : ligands2) {
                    if (ligand.getAtno() == 1) {
                        indexH2[count] = molClone.indexOf(ligand);
                        count++;
                    }
                }

                if (isRotatableBond(molClone, bond, rings)) {
                    // doing the rotation
                    double partFunc = 0;
                    double[][] individualJs = new double[indexH1.length][indexH2.length];
                    // Three 120° steps about the bond, defined through the first hydrogen on each
                    // side, visit three rotamers; after the third step the bond is back at its
                    // start.
                    for (int i = 0; i < 3; i++) {
                        geom.setMolecule(molClone);
                        geom.calculateDreidingEnergy();
                        // Relative weights follow energy differences, e.g. energies 0 and 1 give
                        // exp(0) = 1 and exp(-4184 / 2494.2) ≈ 0.187.
                        double boltzmannFactor = Math.exp(-KCAL_TO_JOULE * geom.dreidingEnergy() / RT);
                        partFunc += boltzmannFactor;
                        for (int j = 0; j < individualJs.length; j++) {
                            for (int k = 0; k < individualJs[j].length; k++) {
                                double dihedral = geom.dihedral(indexH1[j], ind1, ind2, indexH2[k]);
                                individualJs[j][k] += boltzmannFactor * karplus(dihedral);
                            }
                        }
                        rotator.rotateBy(ROT_ANGLE, indexH1[0], ind1, ind2, indexH2[0]);
                    }
                    // Each pair's weighted sum is divided by the partition function, then all
                    // pairs are averaged, e.g. a sum of 42 over 6 pairs gives 7.
                    double J = 0;
                    for (int i = 0; i < individualJs.length; i++) {
                        for (int j = 0; j < individualJs[i].length; j++) {
                            individualJs[i][j] = individualJs[i][j] / partFunc;
                            J += individualJs[i][j];
                        }
                    }
                    J /= countJ;
                    // The larger atom index picks the row, as the triangular layout requires;
                    // equal indices are skipped.
                    for (int i = 0; i < indexH1.length; i++) {
                        for (int j = 0; j < indexH2.length; j++) {
                            if (indexH1[i] < indexH2[j]) {
                                couplingConstants[indexH2[j] - 1][indexH1[i]] = J;
                            } else if (indexH1[i] > indexH2[j]) {
                                couplingConstants[indexH1[i] - 1][indexH2[j]] = J;
                            }
                        }
                    }
                } else {
                    // A single fixed geometry is used, so each H pair keeps its own coupling.
                    for (int i = 0; i < indexH1.length; i++) {
                        for (int j = 0; j < indexH2.length; j++) {
                            double dihedral = geom.dihedral(indexH1[i], ind1, ind2, indexH2[j]);
                            // Values near 0° or ±180° are snapped exactly, giving the Karplus
                            // extremes of 8.06 and 10.26.
                            if (Math.abs(dihedral) < DIHEDRAL_THRESHOLD1) {
                                dihedral = 0;
                            }
                            if (Math.abs(dihedral) > DIHEDRAL_THRESHOLD2) {
                                if (dihedral > 0) {
                                    dihedral = 180;
                                } else {
                                    dihedral = -180;
                                }
                            }
                            double J = karplus(dihedral);
                            if (indexH1[i] < indexH2[j]) {
                                couplingConstants[indexH2[j] - 1][indexH1[i]] = J;
                            } else if (indexH1[i] > indexH2[j]) {
                                couplingConstants[indexH1[i] - 1][indexH2[j]] = J;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * A bond counts as rotatable only if it is single and no CSSR ring contains both of its atoms;
     * atoms in two different rings still give true.
     */
    private boolean isRotatableBond(Molecule mol, MolBond bond, int[][] rings) {
        int ind1 = mol.indexOf(bond.getAtom1());
        int ind2 = mol.indexOf(bond.getAtom2());
        if (bond.getType() == MolBond.SINGLE) {
            for (int i = 0; i < rings.length; i++) {
                boolean isRingAtom1 = false;
                boolean isRingAtom2 = false;
                for (int j = 0; j < rings[i].length; j++) {
                    if (rings[i][j] == ind1) {
                        isRingAtom1 = true;
                    }
                    if (rings[i][j] == ind2) {
                        isRingAtom2 = true;
                    }
                }
                if (isRingAtom1 && isRingAtom2) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /*
     * Karplus equation
     * J = A * cos2 + B * cos + C
     */
    private double karplus(double dihedral) {
        // Worked values: 0° gives 7.76 − 1.10 + 1.40 = 8.06, 90° gives 1.40, and 180° gives 7.76 +
        // 1.10 + 1.40 = 10.26.
        final double A = 7.76;
        final double B = -1.10;
        final double C = 1.40;

        double cosDihedral = Math.cos(Math.toRadians(dihedral));

        double J = A * Math.pow(cosDihedral, 2.) + B * cosDihedral + C;
        return J;
    }

    @Override
    public boolean isLicensed() {
        // Only reports the license state, whereas checkLicense throws when the same feature is not
        // licensed.
        return LicenseHandler.getInstance().isLicensed("NMR Predictor", null);
    }
    
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("NMR Predictor", null);
    }

    @Override
    public void setLicenseEnvironment(String name) {
    }

    public float getProgress() {
        return progress;
    }

    /**
     * A spectrum becomes JCAMP-DX text or is converted to a molecule and written in the chosen
     * format; an IOException, or any other object, falls back to toString.
     */
    public String getAsString(Object o) {
        if (o instanceof NMRSpectrum) {
            try {
                if (format.equalsIgnoreCase("jcamp")) {
                    return NMRExporter.exportToJcampDX((NMRSpectrum) o);
                }
                return MolExporter.exportToFormat(NMRExporter.exportToMol((NMRSpectrum) o), format);
            } catch (IOException e) {
                return o.toString();
            }
        }
        return o.toString();
    }

    /**
     * Each single value is routed through getAsString, so output follows whatever format is set
     * when formatting happens.
     */
    public CalculatorFormatter formatter = new CalculatorFormatter() {
        @Override
        protected String convertSingle(Object o) {
            return getAsString(o);
        }
    };

    @Override
    public CalculatorFormatter getFormatter() {
        return formatter;
    }

    @Override
    public boolean needHeader() {
        // Output is the exported spectrum text alone, without a header.
        return false;
    }
}
