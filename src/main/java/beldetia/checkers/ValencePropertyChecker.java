/*
 * Reports atoms that carry a valence property, filtered by whether that value matches a default
 * derived from the element. Two persistent flags, set by a constructor or the setters, choose
 * which kind is reported. check reads both flags for each atom, and equals and hashCode include
 * them, so checkers with different settings are not equal.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

@CheckerInfo(name = "Valence Property Checker",
localMenuName = "Valence Property",
description = "Detects valence properties",
noErrorMessage = "No valence property found",
oneErrorMessage = "valence property found",
moreErrorMessage = "valence properties found",
editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ValencePropertyCheckerEditor")
public class ValencePropertyChecker extends AtomChecker {

    public static final String PROPERTY_KEY_DEFAULT_VALENCE = "defaultValence";

    public static final String PROPERTY_KEY_NON_DEFAULT_VALENCE = "nonDefaultValence";

    public static final String PROPERTY_KEY_SEARCH_DEFAULT_VALENCE = "searchDefaultValence";

    public static final String PROPERTY_KEY_SEARCH_NON_DEFAULT_VALENCE = "searchNonDefaultValence";

    @Persistent(alias = PROPERTY_KEY_DEFAULT_VALENCE)
    private boolean searchDefaultValence = true;

    @Persistent(alias = PROPERTY_KEY_NON_DEFAULT_VALENCE)
    private boolean searchNonDefaultValence = true;

    public ValencePropertyChecker() {
        super(StructureCheckerErrorType.VALENCE_PROPERTY);
    }

    public ValencePropertyChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.VALENCE_PROPERTY);
        // Boolean.parseBoolean returns false for a missing key or for any text other than "true"
        // in any case, so a map lacking a key turns that search off, while the no-arg constructor
        // leaves both flags true.
        searchDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_DEFAULT_VALENCE));
        searchNonDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_NON_DEFAULT_VALENCE));
    }

    @Override
    protected boolean check(Molecule mol, MolAtom component) {
        boolean result = false;

        int vp = component.getValenceProp();
        // A value of -1 is treated as no property, so such atoms are never reported whatever the
        // flags say.
        if (vp != -1) { // TODO: or 0?
            // dv is the absolute value of what oxstateOf returns for this atomic number with 0 as
            // the second argument; if it returned -2, dv would be 2, and an atom with vp 2 would
            // count as matching.
            int dv = Math.abs(MolAtom.oxstateOf(component.getAtno(), 0)); // the positive default valence?
            if (searchDefaultValence && vp == dv) {
                result = true;
            }
            // The two tests are independent: with both flags true every atom that has a property
            // is reported, and with both false none is.
            if (searchNonDefaultValence && vp != dv) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ValencePropertyChecker other = (ValencePropertyChecker) obj;
        return this.searchDefaultValence == other.searchDefaultValence
                && this.searchNonDefaultValence == other.searchNonDefaultValence;
    }

    @Override
    public int hashCode() {
        // The flags add 31 and 62 to the parent hash, so the four flag combinations give offsets
        // of 0, 31, 62 and 93.
        return super.hashCode() + 31 * (searchDefaultValence ? 1 : 0) + 31 * (searchNonDefaultValence ? 2 : 0);
    }

    public boolean isSearchDefaultValence() {
        return searchDefaultValence;
    }

    public boolean isSearchNonDefaultValence() {
        return searchNonDefaultValence;
    }

    public void setSearchDefaultValence(boolean value) {
        boolean oldValue = this.searchDefaultValence;
        this.searchDefaultValence = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DEFAULT_VALENCE, oldValue, value);
    }

    public void setSearchNonDefaultValence(boolean value) {
        boolean oldValue = this.searchNonDefaultValence;
        this.searchNonDefaultValence = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_NON_DEFAULT_VALENCE, oldValue, value);
    }

}
