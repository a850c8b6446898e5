package beldetia.checkers;

import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This checker detects explicit hydrogen atoms. It can be configured with boolean options
 * to detect only certain explicit hydrogen atoms.
 *
 */
@CheckerInfo(name = "Explicit Hydrogen Checker", localMenuName = "Explicit Hydrogen", description = "Detects various explicit hydrogens", noErrorMessage = "No explicit hydrogen found", oneErrorMessage = "explicit hydrogen found", moreErrorMessage = "explicit hydrogens found", editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ExplicitHydrogenCheckerEditor")
public class ExplicitHydrogenChecker
        extends AtomChecker {

    /** String constant for the property key <code>"lonely"</code>. */
    public static final String PROPERTY_KEY_LONELY = "lonely";
    /** String constant for the property key <code>"charged"</code>. */
    public static final String PROPERTY_KEY_CHARGED = "charged";
    /** String constant for the property key <code>"mapped"</code>. */
    public static final String PROPERTY_KEY_MAPPED = "mapped";
    /** String constant for the property key <code>"isotopic"</code>. */
    public static final String PROPERTY_KEY_ISOTOPIC = "isotopic";
    /** String constant for the property key <code>"radical"</code>. */
    public static final String PROPERTY_KEY_RADICAL = "radical";
    /** String constant for the property key <code>"wedged"</code>. */
    public static final String PROPERTY_KEY_WEDGED = "wedged";
    /** String constant for the property key <code>"searchCharged"</code>. */
    public static final String PROPERTY_KEY_SEARCH_CHARGED = "searchCharged";
    /** String constant for the property key <code>"searchIsotopic"</code>. */
    public static final String PROPERTY_KEY_SEARCH_ISOTOPIC = "searchIsotopic";
    /** String constant for the property key <code>"searchLonely"</code>. */
    public static final String PROPERTY_KEY_SEARCH_LONELY = "searchLonely";
    /** String constant for the property key <code>"searchMapped"</code>. */
    public static final String PROPERTY_KEY_SEARCH_MAPPED = "searchMapped";
    /** String constant for the property key <code>"searchRadical"</code>. */
    public static final String PROPERTY_KEY_SEARCH_RADICAL = "searchRadical";
    /** String constant for the property key <code>"searchWedged"</code>. */
    public static final String PROPERTY_KEY_SEARCH_WEDGED = "searchWedged";
    /** Flag that is used during the implicitization step, for the option fields. */
    private int implicitizeFlag;
    /** If <code>true</code> then the checker detects lonely hydrogens (H atoms without bonds). */
    @Persistent(alias = PROPERTY_KEY_LONELY)
    private boolean searchLonely;
    /** If <code>true</code> then the checker detects charged hydrogens (a negative hydrogen, for example [H-]). */
    @Persistent(alias = PROPERTY_KEY_CHARGED)
    private boolean searchCharged;
    /** If <code>true</code> then the checker detects mapped hydrogens (hydrogen atoms with atom maps). */
    @Persistent(alias = PROPERTY_KEY_MAPPED)
    private boolean searchMapped;
    /** If <code>true</code> then the checker detects isotopic hydrogens (hydrogen isotopes, for example [2H]). */
    @Persistent(alias = PROPERTY_KEY_ISOTOPIC)
    private boolean searchIsotopic;
    /** If <code>true</code> then the checker detects radical hydrogens (Hydrogen atomis with unpaired electrons). */
    @Persistent(alias = PROPERTY_KEY_RADICAL)
    private boolean searchRadical;
    /** If <code>true</code> then the checker detects wedged hydrogens (hydrogens with incoming bonds). */
    @Persistent(alias = PROPERTY_KEY_WEDGED)
    private boolean searchWedged;

    /**
     * Creates a new instance.
     */
    public ExplicitHydrogenChecker() {
        // With no arguments, every kind of explicit hydrogen is detected.
        this(true, true, true, true, true, true);
    }

    /**
     * Creates a new instance.
     * 
     * @param searchLonely <code>true</code> if detection of lonely hydrogen is enabled
     * @param searchCharged <code>true</code> if detection of charged hydrogen is enabled
     * @param searchMapped <code>true</code> if detection of mapped hydrogen is enabled
     * @param searchIsotopic <code>true</code> if detection of isotopic hydrogen is enabled
     * @param searchRadical <code>true</code> if detection of radical hydrogen is enabled
     * @param searchWedged <code>true</code> if detection of wedged hydrogen is enabled
     */
    private ExplicitHydrogenChecker(boolean searchLonely, boolean searchCharged, boolean searchMapped, boolean searchIsotopic, boolean searchRadical, boolean searchWedged) {
        super(StructureCheckerErrorType.EXPLICIT_H);
        this.searchLonely = searchLonely;
        this.searchCharged = searchCharged;
        this.searchMapped = searchMapped;
        this.searchIsotopic = searchIsotopic;
        this.searchRadical = searchRadical;
        this.searchWedged = searchWedged;
        // The combined flag must be rebuilt whenever an option changes, because check and the
        // result read only the flag and never the booleans.
        setImplicitizeFlag();
    }

    /**
     * Sets the value of the implicitize field. This field is used in during the check.
     */
    private void setImplicitizeFlag() {
        // Bit values per option: lonely 1, isotopic 2, charged 4, radical 8, mapped 0x10 and
        // wedged 0x20. For example, lonely together with charged gives 5.
        int flag = 0;
        if (searchLonely) {
            flag = flag | 1;
        }
        if (searchCharged) {
            flag = flag | 4;
        }
        if (searchMapped) {
            flag = flag | 0x10;
        }
        if (searchIsotopic) {
            flag = flag | 2;
        }
        if (searchRadical) {
            flag = flag | 8;
        }
        if (searchWedged) {
            flag = flag | 0x20;
        }
        implicitizeFlag = flag;
    }

    /**
     * This constructor is responsible for the instantiation of the checker from a preference storage.
     * 
     * @param params the checker preferences
     */
    public ExplicitHydrogenChecker(Map<String, String> params) {
        // A missing key makes parseBoolean return false, so an option absent from the stored
        // preferences is off, unlike the all-true no-argument constructor.
        this(Boolean.parseBoolean(params.get(PROPERTY_KEY_LONELY)), Boolean.parseBoolean(params.get(PROPERTY_KEY_CHARGED)), Boolean.parseBoolean(params.get(PROPERTY_KEY_MAPPED)), Boolean.parseBoolean(params.get(PROPERTY_KEY_ISOTOPIC)), Boolean.parseBoolean(params.get(PROPERTY_KEY_RADICAL)), Boolean.parseBoolean(params.get(PROPERTY_KEY_WEDGED)));
    }

    /**
     * Gets the value of the lonely hydrogen detection option.
     * If it is <code>true</code> then the checker detects hydrogens with
     * no bonds.
     *
     * @return <code>true</code> if lonely hydrogen detection is enabled
     */
    public boolean isSearchLonely() {
        return searchLonely;
    }

    /**
     * Gets the value of the charged hydrogen detection option.
     * If it is <code>true</code> then the checker detects charged hydrogens (atoms
     * with atomic number <code>1</code> and charge).
     *
     * @return <code>true</code> if charged hydrogen detection is enabled
     */
    public boolean isSearchCharged() {
        return searchCharged;
    }

    /**
     * Gets the value of the mapped hydrogen detection option.
     * If it is <code>true</code> then the checker detects mapped hydrogens (hydrogen atoms with nonzero atom map).
     *
     * @return <code>true</code> if mapped hydrogen detection is enabled
     */
    public boolean isSearchMapped() {
        return searchMapped;
    }

    /**
     * Gets the value of the isotopic hydrogen detection option.
     * If it is <code>true</code> then the checker detects hydrogens with isotope values.
     *
     * @return <code>true</code> if isotopic hydrogen detection is enabled
     */
    public boolean isSearchIsotopic() {
        return searchIsotopic;
    }

    /**
     * Gets the value of the radical hydrogen detection option.
     * If it is <code>true</code> then the checker detects radical hydrogens (hydrogen atoms with nonzero radical value).
     *
     * @return <code>true</code> if radical hydrogen detection is enabled
     */
    public boolean isSearchRadical() {
        return searchRadical;
    }

    /**
     * Gets the value of the wedged hydrogen detection option.
     * If it is <code>true</code> then the checker detects wedged hydrogens (hydrogen atoms with incoming bonds).
     *
     * @return <code>true</code> if wedged hydrogen detection is enabled
     */
    public boolean isSearchWedged() {
        return searchWedged;
    }

    /**
     * Sets the value of the lonely hydrogen detection option.
     * 
     * @param searchLonely <code>true</code> if lonely hydrogen detection is enabled
     */
    public void setSearchLonely(boolean searchLonely) {
        boolean oldValue = this.searchLonely;
        this.searchLonely = searchLonely;
        setImplicitizeFlag();
        // The event is fired after the flag is rebuilt, so listeners already see a consistent
        // checker. No event is sent when the value does not change.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_LONELY, oldValue, searchLonely);
    }

    /**
     * Sets the value of the charged hydrogen detection option.
     * 
     * @param searchCharged <code>true</code> if charged hydrogen detection is enabled
     */
    public void setSearchCharged(boolean searchCharged) {
        boolean oldValue = this.searchCharged;
        this.searchCharged = searchCharged;
        setImplicitizeFlag();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_CHARGED, oldValue, searchCharged);
    }

    /**
     * Sets the value of the mapped hydrogen detection option.
     * 
     * @param searchMapped <code>true</code> if mapped hydrogen detection is enabled
     */
    public void setSearchMapped(boolean searchMapped) {
        boolean oldValue = this.searchMapped;
        this.searchMapped = searchMapped;
        setImplicitizeFlag();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_MAPPED, oldValue, searchMapped);
    }

    /**
     * Sets the value of the isotopic hydrogen detection option.
     *
     * @param searchIsotopic <code>true</code> if isotopic hydrogen detection is enabled
     */
    public void setSearchIsotopic(boolean searchIsotopic) {
        boolean oldValue = this.searchIsotopic;
        this.searchIsotopic = searchIsotopic;
        setImplicitizeFlag();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_ISOTOPIC, oldValue, searchIsotopic);
    }

    /**
     * Sets the value of the radical hydrogen detection option.
     * 
     * @param searchRadical <code>true</code> if radical hydrogen detection is enabled
     */
    public void setSearchRadical(boolean searchRadical) {
        boolean oldValue = this.searchRadical;
        this.searchRadical = searchRadical;
        setImplicitizeFlag();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_RADICAL, oldValue, searchRadical);
    }

    /**
     * Sets the value of the wedged hydrogen detection option.
     *
     * @param searchWedged <code>true</code> if wedged hydrogen detection is enabled
     */
    public void setSearchWedged(boolean searchWedged) {
        boolean oldValue = this.searchWedged;
        this.searchWedged = searchWedged;
        setImplicitizeFlag();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_WEDGED, oldValue, searchWedged);
    }

    /**
     * {@inheritDoc}<p>
     * 
     * A component is invalid
     * if the <code>isImplicitizableH</code>
     * call with the corresponding flag (depending on the option field values) returns <code>true</code>.
     */
    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Every decision is handed to isImplicitizableH with the combined option bits; with all
        // options off the flag is 0.
        return component.isImplicitizableH(implicitizeFlag);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> invalidComponents) {
        // Null means no explicit hydrogen matched the enabled options.
        if (invalidComponents.isEmpty()) {
            return null;
        }
        // The flag is passed on so that fixing the result removes only the same kinds of hydrogen
        // that were detected.
        return new ExplicitHydrogenResult(
                this,
                invalidComponents,
                new ArrayList<MolBond>(),
                molecule,
                getErrorDescription(invalidComponents.size()),
                implicitizeFlag,
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon());
    }

    @Override
    public boolean equals(Object o) {
        // The cast below relies on super.equals returning false for objects of another class.
        if (!super.equals(o)) {
            return false;
        }
        // Comparing the flag alone is enough, because it encodes all six options one-to-one.
        return implicitizeFlag == ((ExplicitHydrogenChecker) o).implicitizeFlag;
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals, since equal flags always give equal hashes.
        return super.hashCode() + 31 * implicitizeFlag;
    }

}
