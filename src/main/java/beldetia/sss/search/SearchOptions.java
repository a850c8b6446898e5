/*
 * Holds the settings of one structure search in mutable fields with plain getters and setters.
 * Nothing is checked or derived, so any int is accepted for the search type, tautomer and vague
 * bond settings.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;

/**
 * Options of a structure search.
 */
public class SearchOptions implements SearchConstants {

    /**
     * One of the SearchConstants codes; MolSearch uses identity matching for EXACT and FULL and
     * substructure matching for any other value.
     */
    private int searchType;
    private boolean markushEnabled = false;
    private boolean orderSensitive = false;
    private boolean exactQueryAtomMatching = false;
    private boolean exactBondMatching = false;
    /**
     * Both start at zero; SearchUtil.getEnumerationOption treats a vague bond level above zero as
     * switched on.
     */
    private int tautomerSearch = 0;
    private int vagueBondLevel = 0;

    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() { return searchType; }
    public void setSearchType(int t) { searchType = t; }
    public boolean isMarkushEnabled() { return markushEnabled; }
    public void setMarkushEnabled(boolean b) { markushEnabled = b; }
    public boolean isOrderSensitiveSearch() { return orderSensitive; }
    public void setOrderSensitiveSearch(boolean b) { orderSensitive = b; }
    public boolean isExactQueryAtomMatching() { return exactQueryAtomMatching; }
    public void setExactQueryAtomMatching(boolean b) { exactQueryAtomMatching = b; }
    public boolean isExactBondMatching() { return exactBondMatching; }
    public void setExactBondMatching(boolean b) { exactBondMatching = b; }
    public int getTautomerSearch() { return tautomerSearch; }
    public void setTautomerSearch(int t) { tautomerSearch = t; }
    public int getVagueBondLevel() { return vagueBondLevel; }
    public void setVagueBondLevel(int l) { vagueBondLevel = l; }
}
