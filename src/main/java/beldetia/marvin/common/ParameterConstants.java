/*
 * Holds the string keys under which bean parameters are named, grouped as application, global
 * display, rendering, molecule panel, other and license. The class has only constants and a
 * constructor that always throws, so it serves as a namespace and is never instantiated.
 */
package beldetia.marvin.common;

/**
 *  This class contains Marvin bean parameters.
 */
public class ParameterConstants {

    // app parameters
    public static final String ADD_REMOVE_H_ATOMS_ENABLED         = "addRemoveHatomsEnabled";
    /**
     * Each value is the literal parameter key, so editing a string changes the key itself, while
     * renaming the constant changes only the Java name.
     */
    public static final String DISPLAY_QUALITY                     = "dispQuality";
    public static final String MOLECULE_BACKGROUND                 = "molbg";
    public static final String TRANSFER_BUTTON_ICON                = "transferButtonIcon";
    public static final String TRANSFER_BUTTON_TEXT                = "transferButtonText";
    public static final String TRANSFER_BUTTON_VISIBLE             = "transferButtonVisible";
    
    // marvin global display options
    public static final String ANY_BOND                            = "anybond";
    public static final String ATOM_FONT                           = "atomFont";
    public static final String ATOM_MAPPING_VISIBLE                = "atomMappingVisible";
    public static final String ATOM_NUMBERS_VISIBLE                = "atomNumbersVisible";
    public static final String VALENCE_PROPERTY_VISIBLE            = "valencePropertyVisible";
    public static final String LIGAND_ERROR_VISIBLE                = "ligandErrorVisible";
    public static final String ATOM_PROPERTIES_VISIBLE             = "atomPropertiesVisible";
    /**
     * The value is all lowercase, unlike most camel-case keys nearby, so copy the exact spelling
     * when adding similar keys.
     */
    public static final String ATOM_SIZE                           = "atomsize";
    public static final String ATOM_SYMBOLS_VISIBLE                = "atomSymbolsVisible";
    public static final String ATOM_SYMBOL_VISIBLE_3D              = "atomSymbolVisible3D";
    public static final String BOND_LENGTH_VISIBLE                 = "bondLengthVisible";
    public static final String BOND_SPACING                        = "bondSpacing";
    public static final String FOG_FACTOR                          = "fogFactor";
    public static final String AUTOMATIC_FOG_ENABLED               = "automaticFogEnabled";

    /**
     * Global display keys continue here.
     */
    public static final String CHIRALITY_SUPPORT                   = "chiralitySupport";
    public static final String COLOR_SCHEME                        = "colorScheme";
    public static final String DOWN_WEDGE                          = "downWedge";
    public static final String COORDINATE_BOND_STYLE               = "coordinateBondStyle";
    public static final String COORDINATE_BOND_STYLE_AT_MULTICENTER = "coordinateBondStyleAtMulticenter";
    /**
     * Deprecated keys stay defined so existing references still compile, and the compiler warns at
     * each use.
     */
    @Deprecated
    public static final String EXPLICIT_H                          = "explicitH"; // TODO rename
    public static final String EZ_VISIBLE                          = "ezVisible";		
    public static final String IMPLICIT_H                          = "implicitH";
    public static final String INVISIBLE_SETS                      = "invisibleSets";
    public static final String LONE_PAIRS_VISIBLE                  = "lonePairsVisible";
    public static final String R_GROUPS_VISIBLE                    = "rgroupsVisible";
    public static final String SHOW_SETS                           = "showSets";
    public static final String SKETCH_ANY_BOND                     = "sketchAnyBond";
    public static final String VIEW_ANY_BOND                       = "viewAnyBond";
    /**
     * Kept but marked deprecated like EXPLICIT_H, while IMPLICIT_H remains a normal key.
     */
    @Deprecated
    public static final String VIEW_EXPLICIT_H                     = "viewExplicitH"; // TODO rename
    public static final String VIEW_NAVIGATION_MODE_2D             = "viewNavMode2d";
    public static final String VIEW_NAVIGATION_MODE_3D             = "viewNavMode3d";
                                                              
    /**
     * Another all-lowercase key, unlike its camel-case neighbours.
     */
    public static final String SAVE_PROPERTIES                     = "saveproperties";
    public static final String ATOM_SET_COLOR                      = "atomSetColor";
    public static final String BOND_SET_COLOR                      = "bondSetColor";
    /**
     * Cleaning keys use shortened values such as clean2dOpts, so a constant name and its key
     * differ in form.
     */
    public static final String CLEANING_2D_OPTIONS                 = "clean2dOpts";
    public static final String CLEANING_3D_OPTIONS                 = "clean3dOpts";
    public static final String CLEANING_DIMENSION                  = "cleanDim";
    public static final String CLEANING_OPTIONS                    = "cleanOpts";
    public static final String IMPORT_CONVERSION                   = "importConv";
    public static final String SET_COLORING_ENABLED                = "setColoringEnabled";
    
    public static final String COPY_AS_FORMAT                      = "copyAsFormat";
    /**
     * Deprecated like the other marked keys, yet still usable with a warning.
     */
    @Deprecated
    public static final String COPY_OPTIONS                        = "copyOpts"; // TODO: rename
    public static final String DEBUG                               = "debug";
    public static final String DEFAULT_SAVE_FORMAT                 = "defaultSaveFormat";
    public static final String ESCAPE_CHAR                         = "escapeChar";
    public static final String MOLECULE_FORMAT                     = "molFormat";
    public static final String SKETCH_HELP                         = "sketchHelp";
    public static final String SKETCH_QUICK_HELP                   = "sketchQuickHelp";
    public static final String VIEW_HELP                           = "viewHelp";
    public static final String VIEW_QUICK_HELP                     = "viewQuickHelp";

    // rendering
    public static final String BALL_RADIUS                         = "ballRadius";
    /**
     * Rendering keys.
     */
    public static final String RENDERING                           = "rendering";
    public static final String STICK_THICKNESS                     = "stickThickness";
    public static final String WIRE_THICKNESS                      = "wireThickness";
    
    // molecule panel parameters
    public static final String MOLECULE                            = "mol";
    /**
     * Molecule panel keys.
     */
    public static final String CACHE_MOLECULES                     = "cacheMols";
    public static final String LOAD_MOLECULES                      = "loadMols";
    
    // other parameters
    public static final String LISTEN_PROPERTY_CHANGE              = "listenpropertychange";
    /**
     * Other keys; LISTEN_PROPERTY_CHANGE above is also all lowercase.
     */
    public static final String SKIN                                = "skin";
    public static final String SPLASH_SCREEN_IMAGE                 = "splashScreenImage";
    
    // license
    public static final String LICENSE                             = "license";
    /**
     * License keys.
     */
    public static final String LICENSE_FILE                        = "licenseFile";
    
    // constructor
    
    protected ParameterConstants() {
        // Throws even when reached from a subclass, because any subclass constructor must call
        // this protected one. No instance of this class or of a subclass can ever be created.
        throw new AssertionError("Do not instantiate utility class.");
    }
    
}
