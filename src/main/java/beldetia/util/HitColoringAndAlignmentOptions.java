/*
 * Holds display options for search hits: whether hit atoms are colored, the colors, the alignment
 * mode, the Markush display mode, the similarity score display and flags for query display, labels
 * and boxes. setOptions parses an option list through CxOptions and writes the parsed values into
 * a given instance. clone copies every instance field into a new object.
 */
package beldetia.util;

import beldetia.common.util.ColorParser;

import java.awt.Color;

public class HitColoringAndAlignmentOptions implements Cloneable {

    /**
     * setOptions maps the case-insensitive values "off", "rotate" and "partialClean" to these
     * constants.
     */
    public static final int ALIGNMENT_OFF           =0; 
    public static final int ALIGNMENT_ROTATE        =1; 
    public static final int ALIGNMENT_PARTIAL_CLEAN =2;

    // no alignment after markush expansion
    public static final int ORIGINAL_MARKUSH                    = 0; 
    // Markush fragments are replaced by \'R\'-s after expansion
    public static final int MARKUSH_REDUCTION                   = 1;
    // Markush fragments are replaced by substituents after expansion
    public static final int MARKUSH_REDUCTION_HGEXPANSION       = 2;


    // whether hit atoms are colored
    public boolean coloring                   =   false;    
    /**
     * setOptions never writes this field. Its "enumerateMarkush" option sets markushDisplayMode
     * instead.
     */
    public boolean enumerateMarkush           =   false;
    /**
     * setOptions only ever sets MARKUSH_REDUCTION or ORIGINAL_MARKUSH here.
     */
    public int markushDisplayMode             =   ORIGINAL_MARKUSH; 
    public int alignmentMode                  =   ALIGNMENT_OFF;

    /**
     * These colors stay in place when the option list has no value for them.
     */
    public Color hitColor            =     Color.blue;
    public Color hitHomologyColor       =     Color.gray;
    public Color nonHitColor         =     Color.black;
    public Color nonHitColor3D       =     Color.gray;

    public static final int SIMILARITY_OFF   = 1; //similarity off
    public static final int DISSIMILARITY    = 2; //dissimilarity
    public static final int SIMILARITY       = 3; //pure similarity
    public int similarityScoreDisplay = SIMILARITY;




    private boolean queryDisplay              = false;
    /**
     * The default is true, but setOptions sets it to false unless "removeUnusedDef" is given as
     * true.
     */
    private boolean removeUnusedDefinitions   = true;


    public static final String QUERY_LABEL      = "Query";
    public static final String TARGET_LABEL     = "Target";
    public static final String SIMILARITY_LABEL = "Score";
    private boolean displayLabelsAndBoxes = false;


    public HitColoringAndAlignmentOptions() {
    }

    public boolean isQueryDisplay() {
	return queryDisplay;
    }
    
    public void setQueryDisplay(boolean value) {
	queryDisplay = value;
    }
    
    public boolean isRemoveUnusedDefitions() {
	return removeUnusedDefinitions;
    }
    
    public void setRemoveUnusedDefinitions(boolean value) {
	removeUnusedDefinitions = value;
    }
    
    public boolean isDisplayLabelsAndBoxes() {
	return displayLabelsAndBoxes;
    }

    public void setHitHomologyColor(Color hitHomologyColor) {
        this.hitHomologyColor = hitHomologyColor;
    }

    public Color getHitHomologyColor() {
        return hitHomologyColor;
    }

    public void setDisplayLabelsAndBoxes(boolean value) {
	displayLabelsAndBoxes = value;
    }

    /**
     * Every non-color field that setOptions handles is reset, so values from an earlier call do
     * not carry over. An unknown alignment or similarity value throws IllegalArgumentException
     * after the fields before it have already been changed.
     */
    public static void setOptions(HitColoringAndAlignmentOptions hcaaOptions, String hitColorAndAlignOptionList) throws Exception {
	CxOptions jcOptions = new CxOptions(hitColorAndAlignOptionList);

	hcaaOptions.markushDisplayMode = jcOptions.getBoolValue("enumerateMarkush", false) ? MARKUSH_REDUCTION : ORIGINAL_MARKUSH;
	
	hcaaOptions.alignmentMode = ALIGNMENT_OFF;
	String alignModString = jcOptions.getStringValue("alignmentMode");
	// A missing value or "off" keeps ALIGNMENT_OFF. For example, "Rotate" gives ALIGNMENT_ROTATE.
	if (alignModString != null && !alignModString.equalsIgnoreCase("off")) {
	    if (alignModString.equalsIgnoreCase("rotate"))
		hcaaOptions.alignmentMode = ALIGNMENT_ROTATE;
	    else if (alignModString.equalsIgnoreCase("partialClean"))
		hcaaOptions.alignmentMode = ALIGNMENT_PARTIAL_CLEAN;
	    else if (alignModString != null)
		throw new IllegalArgumentException("Invalid option for aligmentMode: "+alignModString);
	}

	hcaaOptions.similarityScoreDisplay = SIMILARITY;
	String simModString = jcOptions.getStringValue("similarity");
	// A missing value keeps SIMILARITY.
	if (simModString != null) {
	    if (simModString.equalsIgnoreCase("off"))
		hcaaOptions.similarityScoreDisplay = SIMILARITY_OFF;
	    else if (simModString.equalsIgnoreCase("dissimilarity"))
		hcaaOptions.similarityScoreDisplay = DISSIMILARITY;
	    else if (simModString.equalsIgnoreCase("similarity"))
		hcaaOptions.similarityScoreDisplay = SIMILARITY;
	    else 
		throw new IllegalArgumentException("Invalid option for similarity: "+simModString);
	}


	hcaaOptions.coloring = jcOptions.getBoolValue("coloring", false);

	// Unlike the flags, each color keeps the instance's current value when its key is absent.
	hcaaOptions.hitColor = parseColor(jcOptions, "hitColor", hcaaOptions.hitColor);
	hcaaOptions.nonHitColor = parseColor(jcOptions, "nonHitColor", hcaaOptions.nonHitColor);
	hcaaOptions.nonHitColor3D = parseColor(jcOptions, "nonHitColor3D", hcaaOptions.nonHitColor3D);
        hcaaOptions.setHitHomologyColor(parseColor(jcOptions, "hitHomologyColor", hcaaOptions.hitHomologyColor));
	
	hcaaOptions.setQueryDisplay(jcOptions.getBoolValue("queryDisplay", false));
	hcaaOptions.setRemoveUnusedDefinitions(jcOptions.getBoolValue("removeUnusedDef", false));
	hcaaOptions.setDisplayLabelsAndBoxes(jcOptions.getBoolValue("displayLabelsAndBoxes", false));

    }

    /**
     * Returns dfltValue when the key is absent, and otherwise whatever ColorParser.parseColor
     * gives for the string.
     */
    private static Color parseColor(CxOptions jcOptions, String coloringType, Color dfltValue) {
	Color c = dfltValue;

	String cstr = jcOptions.getStringValue(coloringType);
	if (cstr != null)
	    c = ColorParser.parseColor(cstr);
	return c;
    }

    /**
     * Builds a new instance field by field instead of calling super.clone, so any new field must
     * be added here as well. The Color objects are shared between the copy and the original.
     */
    public Object clone() {
        HitColoringAndAlignmentOptions clone = new HitColoringAndAlignmentOptions();

        clone.alignmentMode = alignmentMode;
        clone.coloring = coloring;
        clone.enumerateMarkush = enumerateMarkush;
        clone.hitColor = hitColor;
        clone.hitHomologyColor = hitHomologyColor;
        clone.markushDisplayMode = markushDisplayMode;
        clone.nonHitColor = nonHitColor;
        clone.nonHitColor3D = nonHitColor3D;
        clone.similarityScoreDisplay = similarityScoreDisplay;
        clone.queryDisplay = queryDisplay;
        clone.removeUnusedDefinitions = removeUnusedDefinitions;
        clone.displayLabelsAndBoxes = displayLabelsAndBoxes;

        return clone;
    }
}
