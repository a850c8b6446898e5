/*
 * Gathers the parameter names of the viewer components as string constants, adding to those
 * inherited from ParameterConstants. Blank lines group them loosely by concern, such as display,
 * editing, animation, grid size, layout and cells. The class cannot be instantiated. Each value is
 * the exact string key, and in several places it differs from the constant's name.
 */
package beldetia.marvin.view;

import beldetia.marvin.common.ParameterConstants;

/**
 * Parameter name constants for the viewer components.
 */
public class ViewParameterConstants extends ParameterConstants {

    /**
     * Throwing here blocks instantiation even through reflection, and also stops any subclass from
     * constructing.
     */
    private ViewParameterConstants() {
        throw new AssertionError("Do not instantiate utility class.");
    }

    public static final String AUTO_TAB_SCALE = "autoTabScale";
    public static final String BACKGROUND = "background";
    public static final String CONFIRM_TRANSFER = "confirmTransfer";       
    public static final String DETACHABLE = "detachable";
    public static final String SELECTED_INDEX = "selectedIndex";    
    public static final String TAB_SCALE = "tabScale";
    /**
     * The key is "winScale", not the constant's name.
     */
    public static final String WINDOW_SCALE = "winScale";
    /**
     * The key is the short form "grinv".
     */
    public static final String GRAPH_INVARIANTS = "grinv";
    public static final String SELECTION = "selection";
    public static final String VALENCE_ERROR_VISIBLE_IN_VIEW = "valenceErrorVisibleInView";
    public static final String VIEW_CARBON_VISIBILITY = "viewCarbonVisibility";
    public static final String VIEW_LIGAND_ORDER_VISIBILITY = "viewLigandOrderVisibility";
    
    public static final String ATOM_SET = "atomSet";
    public static final String BOND_SET = "bondSet";    
    public static final String DRAGGABLE = "draggable";
    public static final String EDITABLE = "editable";
    public static final String IMPORT_ENABLED = "importEnabled";        
    /**
     * Unlike most keys here, this one is all lower case and shortened.
     */
    public static final String NAVIGATION_MODE = "navmode";
    public static final String SELECTABLE = "selectable";    
    
    public static final String ANIMATE = "animate";
    public static final String ANIMATION_FPS = "animFPS";
    public static final String ANIMATION_DELAY = "animDelay";
    /**
     * The animation keys use the short prefix "anim" rather than the full word.
     */
    public static final String ANIMATION_SYNCHRONIZATION = "animSync";
    public static final String SCRIPT = "script";    
    public static final String SPIN = "spin";
    
    public static final String ROWS = "rows";
    public static final String COLS = "cols";
    public static final String VISIBLE_ROWS = "visibleRows";
    public static final String VISIBLE_COLS = "visibleCols";

    public static final String LAYOUT = "layout";
    public static final String LAYOUT_HEADER = "layoutH";
    /**
     * The two parameter keys are "param" and "paramH", mirroring "layout" and "layoutH" above.
     */
    public static final String PARAMETERS = "param";
    public static final String PARAMETERS_HEADER = "paramH";
    
    public static final String CELL = "cell";
    public static final String BORDER = "border";    
    
    public static final String MOLECULE_CHANGED = "molChanged";

    /**
     * Another all-lower-case key, unlike the camelCase keys elsewhere in the class.
     */
    public static final String LISTEN_MOUSE_EVENT = "listenmouseevent";
}
