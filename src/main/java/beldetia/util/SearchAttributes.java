package beldetia.util;

import java.io.Serializable;

/**
 * Stores search attributes of a fragment selection to a database search.
 * <br>
 * Search attributes include:
 * <ul>
 * <li>stereo based search, default <b>true</b>
 * <li>double bond stereo matching mode, default 1
 * <li>subgraph matching or exact structure search, default subgraph matching
 * <li>in case of exact search atom matching, default non exact
 * <li>in case of exact search stereo matching, default non exact
 * <li>order sensitive search, default false
 * </ul>
 */
public class SearchAttributes implements Serializable {
    /**
     * These initial values are the defaults listed in the class description.
     */
    private boolean stereoSearch = true;
    
    /**
     * Stored as given; no range is checked here.
     */
    private int doubleBondStereoMatchingMode = 1;
    /**
     * When false, the search is an exact structure search and the two exact matching flags apply.
     */
    private boolean subgraphSearch = true;
    /**
     * Has an effect only when subgraph search is off.
     */
    private boolean exactAtomMatching = false;
    /**
     * Has an effect only when subgraph search is off.
     */
    private boolean exactStereoMatching = false;
    private boolean orderSensitiveSearch = false;
    
    /** 
	 * Creates a default SearchAttribute class.
	 */
	public SearchAttributes() {
	}

    /**
     * Switches the stereo based augmented atom matching on.
     * @param value <code>true</code> to augmented stereo atom based matching
     */
    public void setStereoSearch(boolean value) {
        stereoSearch = value;
    }
    
    /**
     * Sets the type of the stereo based search for double bond configurations.
     * @param value the double bond stereo matching mode
     */
    public void setDoubleBondStereoMatchingMode(int value) {
        doubleBondStereoMatchingMode = value;
    }

    /**
     * Sets the subgraph search mode.
     * Exact search if set to <code>false</code>.
     * @param value the subgraph matching mode
     */
    public void setSubgraphSearch(boolean value) {
        subgraphSearch = value;
    }
        
    /**
     * Set atom matching rigorousness in exact search mode.
     * @param value <code>true</code> means that
     * all atom properties are taken into account 
     * (not only the atom's type)
     */
    public void setExactAtomMatching(final boolean value) {
        exactAtomMatching = value;
    }
    
    /**
     * Set stereo matching rigorousness in exact search mode.
     * @param value <code>true</code> means exact stereo matching
     */
    public void setExactStereoMatching(final boolean value) {
        exactStereoMatching = value;
    }

    /**
     * Sets the order sensitivity of the search.
     * @param value <code>true</code> means the order of the structures
     * matters when testing potential hits
     */
    public void setOrderSensitiveSearch(final boolean value) {
        orderSensitiveSearch = value;
    }

    /**
     * Returns the stereo based search mode.
     * @return <code>true</code> if the stereo based search mode enabled
     */
    public boolean isStereoSearch() {
        return stereoSearch;
    }
    
    /**
     * Returns the stereo search mode for double bond stereo search mode.
     * @return the double bond stereo search mode
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }
    
    /**
     * Returns the test mode of subgraph/exact search.
     * @return <code>true</code> for subgraph search, <code>false</code> for
     * exact search
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }
    
    /**
     * Returns the exact atom matching mode of the search query.
     * @return <code>true</code> means that all atoms must be matching in an
     * exact structure search
     */
    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }
    
    /**
     * Returns the stereo matching mode of the search query.
     * @return <code>true</code> means that all stereo centers must be matching
     * in an exact structure search
     */
    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }
    
    /**
		 * Returns if the search query is order sensitive, false otherwise.
		 * @return if the search is order sensitive
		 */
	public boolean isOrderSensitiveSearch() {
		return orderSensitiveSearch;
	}
	
}
