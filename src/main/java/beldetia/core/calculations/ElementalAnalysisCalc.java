package beldetia.core.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.Smolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Class for performing elemental analysis calculations on given molecules.
 * Elemental analysis calculations include determining the mass, the exact
 * mass and the formula of a molecule.
 * </p>
 * <p>
 * <code>ElementalAnalysisCalc</code> supports the computation of the
 * molecular masses from the atom masses and counts with internally stored data.
 * </p>
 * <p>
 * Get an instance of <code>ElementalAnalysisCalc</code> with the constructor
 * <code>ElementalAnalysisCalc()</code>, set the molecule on which you want
 * to run the calculations with the methods
 * <code>setMolecule(MoleculeGraph mol)</code> and
 * <code>setMolecule(String formula)</code>,
 * then call the desired calculation methods, for example
 * <code>mass()</code>, <code>exactMass()</code>, <code>formula()</code>.
 * (Some of the methods allow you to affect the calculation or the format of
 * the result, so we encourage you to consult the API Specification for further
 * information.)
 * </p>
 * <p>
 * The same ElementalAnalysisCalc instance can be used for multiple calculations
 * so there is no need to create new ElementalAnalysisCalc instances for each
 * molecule.
 * </p>
 *
 * Example code:
 * <pre>
 *      String[] strs = {"c1ccccc1", "CC(C)CC(=O)O", "C1(CC(=CC=C1)C#N)C1=CC=CC=C1C(=O)C"};
 *
 *      Molecule mol = new Molecule();
 *      ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
 *      for (String str : strs) {
 *          mol.clear();
 *          mol.importMol("SMILES", str);
 *          calc.setMolecule(mol);
 *          System.out.println(str + "\n\tmass:" + calc.mass());
 *          System.out.println("\texact mass:" + calc.exactMass());
 *          System.out.println("\tformula:" + calc.formula());
 *          System.out.println("\tisotope formula:" + calc.isotopeFormula());
 *          System.out.println("\tcomposition:" + calc.composition(2));
 *          System.out.println("\tisotope composition:" + calc.isotopeComposition(5));
 *      }
 *
 *      // For an aggregate:
 *      mol.clear();
 *      mol.importMol("SMILES", "C(Br)#N");
 *      Molecule mol2 = new Molecule();
 *      mol2.clear();
 *      mol2.importMol("SMILES", "c1ccccc1");
 *      MolAtom[] atoms = mol2.getAtomArray();
 *      mol.addGroup(new Sgroup("MUL", atoms, null, "2"));
 *
 *      // set the molecules of interest with the method: setMolecule
 *      calc.setMolecule(mol);
 *
 *      // call the desired methods:
 *      System.out.println(mol.formula() + ", (n 2)" + "\n\tmass:" + calc.mass());
 *      System.out.println("\texact mass:" + calc.exactMass());
 *      System.out.println("\tformula:" + calc.formula());
 *      System.out.println("\tisotope formula:" + calc.isotopeFormula());
 *      System.out.println("\tcomposition:" + calc.composition(2));
 *      System.out.println("\tisotope composition:" + calc.isotopeComposition(5));
 * </pre>
 */

public class ElementalAnalysisCalc {

    private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();

    private static final String REGEX_FORMULA = "((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)+)((\\.(((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*)*)";
    private static final String REGEX_FORMULA_ELEMENT = "((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*";
    private static final String REGEX_ELEMENT_SYMBOL = "([A-Z][a-z])|([A-Z])";
    private static final String REGEX_MASSNO = "((?<=\\[)[1-9][0-9]*)";
    private static final String REGEX_POSITIVE_INTEGER_AT_END = "([1-9][0-9]*)$";

    private int[] atno;
    private int[] massno;
    private int[] count;
    private int length = -1;
    private int multicenterConnectionCount = 0;
    private Smolecule mol;
    private boolean hasCarbon = false;
    private boolean sorted = false;
    private boolean initialized = false;

    private boolean[] filter;

    private String inputFormula;


    private Pattern formulaPattern = null;
    private Pattern formulaElementPattern = null;
    private Pattern elementSymbolPattern = null;
    private Pattern massNoPattern = null;
    private Pattern countPattern = null;

    /**
     * Builds the element table from the set molecule, honouring the fragment filter. Each kept
     * atom is merged into an (atomic number, mass number) entry, and all implicit hydrogens go
     * into one extra entry.
     */
    private void initialize() {
        final int c = mol.getAtomCount();
        final boolean filtered = filter != null;
        // The arrays are sized for one entry per atom plus one for implicit hydrogens, so
        // storeAtom cannot overflow them. They are reused while they are large enough.
        if (length == -1 || atno.length < (c + 1)) {
            atno = new int[c + 1];
            massno = new int[c + 1];
            count = new int[c + 1];
        }
        length = 0;
        int implicit = 0;
        hasCarbon = false;
        for (int i = 0; i < c; i++) {
            if (filtered && !filter[i]) {
                continue;
            }
            final int z = mol.getAtomType(i);
            // Atom types outside 1 to ELEMENT_COUNT - 1 are left out of every count and mass.
            if ((z > 0) && (z < ELEMENT_COUNT)) {
                final int m = mol.getMassno(i);
                storeAtom(z, m, 1);
                implicit += mol.getImplicitHcount(i);
                if (z == 6) {
                    hasCarbon = true;
                }
            }
        }

        // Each bond to a multicentre central atom is taken off the implicit hydrogen total. If the
        // result is zero or negative, no hydrogen entry is stored.
        implicit -= multicenterConnectionCount;
        if (implicit > 0) {
            storeAtom(1, 0, implicit);
        }
        sorted = false;
        initialized = true;
    }

    /**
     * Parses inputFormula into the element table. Returns false when the formula does not match
     * the full grammar or holds an unknown symbol. Entries are not merged: "CH3CH3" gives four
     * entries, and formula() adds up adjacent equal elements after sorting.
     */
    private boolean initializeFromFormula() {
        if (inputFormula == null) {
            return false;
        }

        initializeRegexPatterns();

        Matcher formulaMatcher = formulaPattern.matcher(inputFormula);
        // matches() checks the whole string. Dot-separated parts are allowed, and each part must
        // begin with an element token.
        if (!formulaMatcher.matches()) {
            return false;
        }

        Matcher formulaElementMatcher = formulaElementPattern.matcher(inputFormula);
        ArrayList<String> elementsInFormula = new ArrayList<String>();
        // find() scans across the dots too, so the tokens of every dotted part end up in one
        // table.
        while (formulaElementMatcher.find()) {
            elementsInFormula.add(formulaElementMatcher.group());
        }

        atno = new int[elementsInFormula.size()];
        massno = new int[elementsInFormula.size()];
        count = new int[elementsInFormula.size()];
        hasCarbon = false;

        for (int i = 0; i < elementsInFormula.size(); i++) {
            String elementInfo = elementsInFormula.get(i);
            Matcher elementSymbolMatcher = elementSymbolPattern.matcher(elementInfo);
            Matcher massNoMatcher = massNoPattern.matcher(elementInfo);
            Matcher countMatcher = countPattern.matcher(elementInfo);

            if (elementSymbolMatcher.find()) {
                atno[i] = PeriodicSystem.getAtomicNumber(elementSymbolMatcher.group());
                // When the symbol is unknown, the arrays are nulled and initialized is cleared so
                // that a later call re-reads the table.
                if (atno[i] == -1) //Invalid element symbol
                {
                    atno = null;
                    massno = null;
                    count = null;
                    length = -1;
                    initialized = false;
                    return false;
                }
                if (atno[i] == 6) {
                    hasCarbon = true;
                }
            }
            // The mass number is the digits right after '['. With no bracket it is 0, which means
            // natural abundance. For "[13C]2" the mass number is 13 and the count is 2.
            massno[i] = massNoMatcher.find() ? Integer.parseInt(massNoMatcher.group()) : 0;
            // The count is the trailing digit run, and 1 when there is none. In "[13C]" the digits
            // sit before ']', so the end-anchored pattern finds no count.
            count[i] = countMatcher.find() ? Integer.parseInt(countMatcher.group()) : 1;
        }

        sorted = false;
        length = atno.length;
        return length > 0;
    }

    private void initializeRegexPatterns() {
        if (formulaPattern == null) {
            formulaPattern = Pattern.compile(REGEX_FORMULA);
            formulaElementPattern = Pattern.compile(REGEX_FORMULA_ELEMENT);
            elementSymbolPattern = Pattern.compile(REGEX_ELEMENT_SYMBOL);
            massNoPattern = Pattern.compile(REGEX_MASSNO);
            countPattern = Pattern.compile(REGEX_POSITIVE_INTEGER_AT_END);
        }
    }

    /**
     * Linear search over the filled part of the table. Returns -1 when the element and mass number
     * pair is not stored.
     */
    private int indexOf(final int z, final int m) {
        for (int i = 0; i < length; i++) {
            if ((atno[i] == z) && (massno[i] == m)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds c atoms to the matching entry, or appends a new entry with a count that starts at zero.
     * The caller must make sure the arrays have room.
     */
    private void storeAtom(final int z, final int m, final int c) {
        int i = indexOf(z, m);
        if (i == -1) {
            i = length++;
            atno[i] = z;
            massno[i] = m;
            count[i] = 0;
        }
        count[i] += c;
    }

    private void sort() {
        if (length > 1) {
            quickSort(0, length - 1);
        }
        sorted = true;
    }

    /**
     * Ordering used by the formulas. Two entries of the same element sort by ascending mass
     * number, so an unspecified isotope (0) comes first. When carbon is present, C comes first,
     * then H, then the rest by symbol. Without carbon, all elements go by symbol, so H is not
     * moved forward.
     */
    private int compare(final int i, final int j) {
        if (atno[i] == atno[j]) {
            return massno[i] - massno[j];
        } else {
            if (hasCarbon) {
                if (atno[i] == 6) {
                    return -1;
                } else if (atno[j] == 6) {
                    return 1;
                } else if (atno[i] == 1) {
                    // Carbon was already handled by the branches above, so here this always
                    // returns -1: H sorts before any non-carbon element.
                    return (atno[j] == 6) ? 1 : -1;
                } else if (atno[j] == 1) {
                    return (atno[i] == 6) ? -1 : 1;
                }
            }
            return PeriodicSystem.getSymbol(atno[i]).compareTo(PeriodicSystem.getSymbol(atno[j]));
        }
    }

    private void swap(final int i, final int j) {
        int t = atno[i];
        atno[i] = atno[j];
        atno[j] = t;
        t = massno[i];
        massno[i] = massno[j];
        massno[j] = t;
        t = count[i];
        count[i] = count[j];
        count[j] = t;
    }

    /**
     * In-place quicksort over all three parallel arrays. The middle element is moved to min and
     * used as the pivot. Entries that compare lower are gathered after it, then the pivot is
     * placed between the two parts.
     */
    private void quickSort(final int min, final int max) {
        if (min >= max) {
            return;
        }
        swap(min, (min + max) / 2);
        int last = min;
        for (int i = min + 1; i <= max; i++) {
            if (compare(min, i) > 0) {
                if (last + 1 == i) {
                    last += 1;
                } else {
                    last += 1;
                    swap(last, i);
                }
            }
        }
        if (min != last) {
            swap(min, last);
        }
        quickSort(min, last - 1);
        quickSort(last + 1, max);
    }

    /**
     * Rounds half up to the given number of decimals: 12.3456 at precision 2 becomes
     * round(1234.56) / 100 = 12.35.
     */
    private double round(final double value, final int precision) {
        final double p = Math.pow(10, precision);
        return Math.round(value * p) / p;
    }

    /**
     * Get the Smolecule which is set on this ElementalAnalysisCalc object.
     * @return The Smolecule which is set on this ElementalAnalysisCalc object
     */

    public Smolecule getSmolecule() {
        return mol;
    }

    /**
     * Set the molecule on which the calculation methods should operate.
     * If no molecule is given before the calculation, the methods will throw
     * an exception since they have no molecule to operate on.
     *
     * @param formula input molecular formula
     *
     * @throws IllegalArgumentException throws exception if the formula is invalid
     */

    public void setMolecule(final String formula) throws IllegalArgumentException {
        // Clears the molecule and the filter first. With mol null, dotFormula goes down the
        // parsed-formula path.
        setMolecule(null, null, true);

        inputFormula = formula;
        // On failure initialized stays false, and the exception carries the rejected text.
        initialized = initializeFromFormula();
        if (!initialized) {
            throw new IllegalArgumentException("Invalid formula: " + inputFormula);
        }
    }

    /**
     * Set the molecule on which the calculation methods should operate.
     * If no molecule is given before the calculation, the methods will throw
     * an exception since they have no molecule to operate on.
     *
     * @param mol the {@link MoleculeGraph} on which the calculations will be
     *      operating
     */

    public void setMolecule(final MoleculeGraph mol) {
        // Multicentre bonds must be counted before ungrouping, because ungrouping removes the
        // Sgroups they are read from. The count is then kept by passing false for the reset.
        multicenterConnectionCount = 0;
        if (mol.isMolecule()) {
            Molecule m = (Molecule) mol;
            if (m.getSgroupCount() > 0) {
                multicenterConnectionCount = countMultiCenterConnections(m);
                // The Sgroups are ungrouped on a clone, so the caller's molecule keeps its
                // Sgroups.
                m = m.cloneMolecule();
                m.ungroupSgroups();
                setMolecule(m.smol(), null, false);
            } else {
                setMolecule(mol.smol(), null, false);
            }
        } else {
            setMolecule(mol.smol(), null, false);
        }
    }

    /**
     * Adds up the bond counts of the central atoms of all multicentre Sgroups. initialize takes
     * this total off the implicit hydrogens.
     */
    private int countMultiCenterConnections(final Molecule m) {
        int result = 0;
        for (Sgroup sg : m.getSgroupArray()) {
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                result = result + mcsg.getCentralAtom().getBondCount();
            }
        }
        return result;
    }

    /**
     * Set the molecule on which the calculation methods should operate. If
     * no molecule is given before the calculation, the methods will throw
     * an exception since they have no molecule to operate on.
     *
     * @param mol the {@link Smolecule} on which the calculations will be
     *      operating
     */

    public void setMolecule(final Smolecule mol) {
        setMolecule(mol, null, true);
    }

    /**
     * Only stores the inputs and marks the table as stale. The real work runs lazily on the next
     * calculation. A null filter means every atom is counted.
     */
    private void setMolecule(final Smolecule mol, final boolean[] filter, final boolean resetMulticenterCount) {
        this.mol = mol;
        this.filter = filter;
        initialized = false;
        inputFormula = null;

        if (resetMulticenterCount) {
            multicenterConnectionCount = 0;
        }
    }

    /**
     * Calculates the number of atoms in the molecule.
     *
     * @return The total number of atoms in the molecule
     */

    public int atomCount() {
        if (!initialized) {
            initialize();
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += count[i];
        }
        return result;
    }

    /**
     * Calculates the number of atoms with the given element in the molecule.
     *
     * @param z the atomic number of the given element
     * @return the total number of atoms with the given element in the molecule
     */

    public int atomCount(final int z) {
        if (!initialized) {
            initialize();
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            if (atno[i] == z) {
                result += count[i];
            }
        }
        return result;
    }

    /**
     * Calculates the number of atoms with the given element and isotope mass
     * number in the molecule.
     *
     * @param z the atomic number of the given element
     * @param m the isotope mass number of the given element
     * @return the total number of atoms with the given element and isotope
     * 	mass number in the molecule
     */

    public int atomCount(final int z, final int m) {
        if (!initialized) {
            initialize();
        }
        int i = indexOf(z, m);
        if (i >= 0) {
            return count[i];
        } else {
            return 0;
        }
    }

    /**
     * <p>
     * Calculates the molecular mass of the molecule. The molar mass is the
     * mass of a given substance divided by the amount of the substance,
     * unit: gram/mol. The molecular mass is the mass of particular molecules
     * or any other specified chemical formula. The molecular mass is measured
     * in daltons.
     * </p>
     * <p>
     * If the molecule has any explicit multi-centre Sgroup(s) the method
     * calculates the molecular mass of the molecule as if the multi-centre
     * Sgroup(s) would have been ungrouped.
     * </p>
     *
     * @return the molecular mass of the molecule rounded to the
     * 	{@link #massPrecision()}
     */
    public double mass() {
        if (!initialized) {
            initialize();
        }
        double result = 0;
        for (int i = 0; i < length; i++) {
            result += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
        }
        // The sum is rounded to the coarsest precision among the stored entries.
        return round(result, massPrecision());
    }

    /**
     * Calculates the precision value of the {@link #mass()} method result.
     * @return the precision value of the {@link #mass()} method result
     */

    public int massPrecision() {
        // Returns the smallest mass precision over all entries, or 0 when there are none, so one
        // less precise element limits the whole result.
        if (!initialized) {
            initialize();
        }
        int result = 0;
        if (length > 0) {
            result = PeriodicSystem.getMassPrecision(atno[0], massno[0]);
        }
        for (int i = 1; i < length; i++) {
            if (result > PeriodicSystem.getMassPrecision(atno[i], massno[i])) {
                result = PeriodicSystem.getMassPrecision(atno[i], massno[i]);
            }
        }
        return result;
    }

    /**
     * Calculates the exact mass of the molecule.
     * The exact mass takes the mass of the most common isotope and not the
     * statistical abundance, unit: gram/mol.
     * If the isotope mass number has been specified, it is considered,
     * otherwise the mass of the most common isotope is used for calculation.
     *
     * @return the exact mass rounded to the {@link #exactMassPrecision()}
     */

    public double exactMass() {
        if (!initialized) {
            initialize();
        }
        int m;
        double result = 0;
        for (int i = 0; i < length; i++) {
            if (massno[i] > 0) {
                m = massno[i];
            } else {
                // An element with no natural isotope gives -1, which is mapped to mass number 0.
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
                if (m == -1) {
                    m = 0;
                }
            }
            result += PeriodicSystem.getMass(atno[i], m) * count[i];
        }
        return round(result, exactMassPrecision());
    }

    /**
     * Calculates the precision value of the {@link #exactMass()} method result.
     * @return the precision value of the {@link #exactMass()} method result
     */

    public int exactMassPrecision() {
        if (!initialized) {
            initialize();
        }
        // Works like massPrecision, but a mass number of 0 is replaced by the most frequent
        // natural isotope, the same choice exactMass makes.
        int m;
        int result = 0;
        if (length > 0) {
            if (massno[0] == 0) {
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[0]);
            } else {
                m = massno[0];
            }
            result = PeriodicSystem.getMassPrecision(atno[0], m);
            for (int i = 1; i < length; i++) {
                if (massno[i] == 0) {
                    m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
                } else {
                    m = massno[i];
                }
                if (result > PeriodicSystem.getMassPrecision(atno[i], m)) {
                    result = PeriodicSystem.getMassPrecision(atno[i], m);
                }
            }
        }
        return result;
    }

    /**
     * Calculates the molecular formula of the molecule.
     * The method determines the atoms and the count of the atoms that form
     * this molecule.
     *
     * @return the generated formula
     */

    public String formula() {
        return formula(0);
    }

    /**
     * Calculates the molecular formula of the molecule.
     * The method determines the atoms and the count of the atoms that form
     * this molecule.
     *
     * @param digits
     *        if bigger than 1, every atom count is shown, padded to this
     *        minimum number of digits (so 4 shows CH3Br as C0001H0003Br0001)
     * @return the generated formula
     */

    public String formula(final int digits) {
        if (!initialized) {
            initialize();
        }
        // Sorting keeps entries of the same element next to each other, so the loop below can add
        // up their counts across isotopes.
        if (!sorted) {
            sort();
        }
        NumberFormat f = NumberFormat.getInstance();
        f.setMinimumIntegerDigits(digits);
        f.setGroupingUsed(false);

        StringBuffer result = new StringBuffer();
        int z = 0;
        int c = 0;
        for (int i = 0; i < length; i++) {
            // When the element changes, the count of the previous element is written out first. On
            // the first entry c is 0, so nothing is written.
            if (z != atno[i]) {
                // With digits of 1 or less, a count of 1 is left out. Above 1, every count is
                // written and zero-padded.
                if (digits <= 1) {
                    if (c > 1) {
                        result.append(c);
                    }
                } else {
                    if (c > 0) {
                        result.append(f.format(c));
                    }
                }
                c = 0;
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            c += count[i];
            z = atno[i];
        }
        // Writes the count of the last element group, which the loop leaves pending.
        if (digits <= 1) {
            if (c > 1) {
                result.append(c);
            }
        } else {
            if (c > 0) {
                result.append(f.format(c));
            }
        }
        return result.toString();
    }

    /**
     * Calculates the molecular formula of the molecule, which shows the
     * isotopes as well according to the following format:
     * isotope mass number and chemical symbol in square brackets followed
     * by the atom count.
     *
     * @return the generated isotope formula
     */

    public String isotopeFormula() {
        return isotopeFormula(true);
    }

    /**
     * Calculates the molecular formula of the molecule, which shows the
     * isotopes as well according to the following format:
     * isotope mass number and chemical symbol in square brackets followed
     * by the atom count.
     *
     * @param symbolD
     * 	If this parameter is true then deuterium and tritium atoms will be
     * 	displayed as D and T instead of [2H] and [3H]
     *
     * @return the generated isotope formula
     */

    public String isotopeFormula(final boolean symbolD) {
        if (!initialized) {
            initialize();
        }
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        // Each isotope entry is written on its own. Two entries of the same element with different
        // mass numbers both show their symbol.
        for (int i = 0; i < length; i++) {
            if ((symbolD) && (atno[i] == 1) && (massno[i] == 2)) {
                result.append('D');
            } else if ((symbolD) && (atno[i] == 1) && (massno[i] == 3)) {
                result.append('T');
            } else {
                if (massno[i] > 0) {
                    result.append('[');
                    result.append(massno[i]);
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
                if (massno[i] > 0) {
                    result.append(']');
                }
            }
            if (count[i] > 1) {
                result.append(count[i]);
            }
        }
        return result.toString();
    }

    /**
     * <p>
     * Calculates the molecular formula of the molecule by grouping together
     * disconnected molecular parts and fragments separated with dot.
     * The method determines the atoms and the count of the atoms that form
     * this molecule.
     * </p>
     *
     * Example code:
     * <pre>
     *      Molecule mol = new Molecule();
     *      ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
     *      mol.clear();
     *      mol.importMol("SMILES", "ClC=C.C(CCCC=C)C(C)=C");
     *      calc.setMolecule(mol);
     *      System.out.println("\tisotope formula:" + calc.isotopeFormula());
     *      System.out.println("\tdotdis form:" + calc.dotDisconnectedFormula());
     *      System.out.println("\tdotdis isoform:" + calc.dotDisconnectedIsotopeFormula());
     * </pre>
     *
     * @return the generated formula
     */

    public String dotDisconnectedFormula() {
        return dotFormula(false, true);
    }

    /**
     * <p>
     * Calculates the molecular formula of the molecule by grouping together
     * disconnected molecular parts and fragments separated with dot.
     * It shows isotopes as well according to the following format:
     * isotope mass number and chemical symbol in square brackets followed
     * by the atom count.
     * The method determines the atoms and the count of the atoms that form
     * this molecule.
     * </p>
     *
     * @return the generated formula
     */

    public String dotDisconnectedIsotopeFormula() {
        return dotFormula(true, true);
    }

    /**
     * Same as above but if the symbolD parameter is true, deuterium and
     * tritium atoms will be displayed as D and T instead of [2H] and [3H].
     *
     * @param symbolD whether deuterium and tritium are shown as D and T
     * @return isotope formula with dot separators
     */

    public String dotDisconnectedIsotopeFormula(final boolean symbolD) {
        return dotFormula(true, symbolD);
    }

    /**
     * Builds a dot-joined formula with one part per fragment. When there are fewer than two
     * fragments, this returns the plain formula.
     */
    private String dotFormula(final boolean isotopeFormula, final boolean symbolD) {
        // A formula set from a string has no molecule, so it is split on its own dots.
        if ((mol == null) && (inputFormula != null)) {
            return generateDotFormulaFromInputFormula(isotopeFormula);
        }

        int fragCount = mol.gearch().fragCount(2);
        if (fragCount < 2) {
            if (isotopeFormula) {
                return isotopeFormula(symbolD);
            }
            return formula();
        }
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        // One filter is reused for every fragment. Each pass rewrites every slot before the helper
        // reads it.
        boolean[] filter = new boolean[mol.getAtomCount()];
        String[] formulas = new String[fragCount];
        int[] carbons = new int[fragCount];
        int[] atoms = new int[fragCount];
        for (int i = 0; i < fragCount; i++) {
            final int nfrags = mol.getAtomCount();
            for (int j = 0; j < nfrags; j++) {
                filter[j] = (mol.gearch().fragId(2, j) == i);
            }
            elemanal.setMolecule(mol, filter, true);
            if (isotopeFormula) {
                formulas[i] = elemanal.isotopeFormula(symbolD);
            } else {
                formulas[i] = elemanal.formula();
            }
            atoms[i] = elemanal.atomCount();
            carbons[i] = elemanal.atomCount(6);
        }
        // Insertion sort of fragment indices. More carbons come first, then more atoms, then the
        // formula that is smaller as a string. order[0] starts at 0 because the array is
        // zero-filled.
        int[] order = new int[fragCount];
        for (int i = 1; i < fragCount; i++) {
            int pos = i;
            while (pos > 0 && carbons[i] > carbons[order[pos - 1]]) {
                order[pos] = order[pos - 1];
                pos--;
            }

            while (pos > 0 && (carbons[i] == carbons[order[pos - 1]])
                    && (atoms[i] > atoms[order[pos - 1]])) {
                order[pos] = order[pos - 1];
                pos--;
            }

            while (pos > 0 && (carbons[i] == carbons[order[pos - 1]])
                    && (atoms[i] == atoms[order[pos - 1]])
                    && (formulas[i].compareTo(formulas[order[pos - 1]]) < 0)) {
                order[pos] = order[pos - 1];
                pos--;
            }

            order[pos] = i;
        }
        StringBuffer result = new StringBuffer(formulas[order[0]]);
        for (int i = 1; i < fragCount; i++) {
            result.append(".");
            result.append(formulas[order[i]]);
        }
        return result.toString();
    }

    private String generateDotFormulaFromInputFormula(final boolean isotopeFormula) {
        if (!inputFormula.contains(".")) {
            return isotopeFormula ? isotopeFormula() : formula();
        }
        // Every dotted part is parsed on its own. An empty part, such as one from "A..B", makes
        // setMolecule throw IllegalArgumentException.
        String[] fragments = inputFormula.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String formula : fragments) {
            ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
            elemanal.setMolecule(formula);
            sb.append(sb.length() > 0 ? "." : "");
            sb.append(isotopeFormula ? elemanal.isotopeFormula() : elemanal.formula());
        }
        return sb.toString();
    }

    /**
     * Calculates the percent (%) composition of the molecule, on an elemental
     * basis.
     *
     * @param precision the maximum number of fraction digits of the percentages
     * @return the composition of the molecule (in case of multiple elements:
     *      separated with comma and space): the element composition
     * 		(element symbol followed by a space then the elemental percent
     * 		composition in parentheses followed by "%" sign)
     */

    public String composition(final int precision) {
        // Percentages are taken against the rounded molecular mass, so their total can differ
        // slightly from 100.
        final double mm = mass();
        if (!sorted) {
            sort();
        }

        StringBuffer result = new StringBuffer();
        int z = 0;
        double m = 0;
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(precision);

        for (int i = 0; i < length; i++) {
            // Masses of all isotopes of the same element are added together before the percentage
            // is written.
            if (z != atno[i]) {
                if (m > 0) {
                    result.append(" (");
                    result.append(f.format(m / mm * 100));
                    result.append("%)");
                }
                m = 0;
                if (i > 0) {
                    result.append(", ");
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            m += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
            z = atno[i];
        }
        // Writes the percentage of the last element. When the table is empty, the result is an
        // empty string.
        if (length > 0) {
            result.append(" (");
            result.append(f.format(m / mm * 100));
            result.append("%)");
        }
        return result.toString();
    }

    /**
     * Calculates the percent (%) composition of the molecule based on the
     * isotopes, according to the following format: isotope mass number and
     * atom symbol in square brackets.
     * If the isotope mass number is not defined, only the atom symbol
     * will be displayed.
     *
     * @param precision the maximum number of fraction digits of the percentages
     * @return the isotope composition of the molecule (in case of multiple
     * 		elements: separated with comma and space): the isotope composition
     * 		(the mass number and the atom symbol in square brackets - when the
     * 		mass number of the isotope is defined - or only the atom symbol -
     * 		when it is not defined - followed by a space
     * 		then the weight of the particular isotope in parentheses followed
     * 		by "%" sign)
     */

    public String isotopeComposition(final int precision) {
        return isotopeComposition(precision, true);
    }

    /**
     * Same as above but if the symbolD parameter is true, deuterium and
     * tritium atoms will be displayed as D and T instead of [2H] and [3H]
     *
     * @param precision the maximum number of fraction digits of the percentages
     * @param symbolD whether deuterium and tritium are shown as D and T
     * @return isotope composition
     */

    public String isotopeComposition(final int precision, final boolean symbolD) {
        // Unlike composition, each isotope entry gets its own percentage.
        final double mm = mass();
        if (!sorted) {
            sort();
        }

        StringBuffer result = new StringBuffer();
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(precision);

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                result.append(", ");
            }
            if ((symbolD) && (atno[i] == 1) && (massno[i] == 2)) {
                result.append('D');
            } else if ((symbolD) && (atno[i] == 1) && (massno[i] == 3)) {
                result.append('T');
            } else {
                if (massno[i] > 0) {
                    result.append('[');
                    result.append(massno[i]);
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
                if (massno[i] > 0) {
                    result.append(']');
                }
            }
            result.append(" (");
            final double m = PeriodicSystem.getMass(atno[i], massno[i]) * count[i] / mm * 100;
            result.append(f.format(m));
            result.append("%)");
        }
        return result.toString();
    }
}
