/*
 * Defines the bit layout of the integer display-options words read by the painter. Each
 * multi-state setting owns a mask and an offset, and each boolean setting owns one bit. For most
 * fields, shifting the masked value right by its offset gives the index of the matching name in
 * the companion String array. The later constants reuse low bits and so belong to a second word:
 * AtomLabeller tests ATPROP_FLAG against the extended options, but ATNUM_FLAG, GRINV_FLAG and
 * IMPLICITH_MASK against the main ones.
 */
package beldetia.marvin.paint;

/**
 * Interface collecting constants for MolBean.dispOpts bitmask.
 */
public interface DispOptConsts {

	// IMPLICIT_H states
	static final int IMPLICITH_MASK =           0x00000003;
	/**
	 * The two lowest bits hold the implicit-hydrogen level. AtomLabeller.isHvisible relies on this
	 * numeric order: HETERO and above show H on non-carbon atoms, and ALL shows it on every atom.
	 */
	static final int IMPLICITH_OFF =            0x00000000;
	static final int IMPLICITH_HETERO =         0x00000001;
	static final int IMPLICITH_HETEROTERM =     0x00000002;
	static final int IMPLICITH_ALL =            0x00000003;
	static final String IMPLICITH_OFF_S =       "off";
	static final String IMPLICITH_HETERO_S =    "hetero";
	static final String IMPLICITH_HETEROTERM_S ="heteroterm";
	static final String IMPLICITH_ALL_S =       "all";
	/**
	 * Indexed by the masked value with no shift, e.g. 2 maps to "heteroterm".
	 */
	public static final String[] IMPLICITH_LEVELS = {IMPLICITH_OFF_S, IMPLICITH_HETERO_S, IMPLICITH_HETEROTERM_S, IMPLICITH_ALL_S};

	// macromolecular mouse mode states
	public static final String[] MM_MODES =        {"translate", "zoom", "rotZ", "rot3d", "zoomrot"};
	/**
	 * Bits 3 to 5 hold the mouse mode, e.g. 0x18 >> 3 = 3 is "rot3d" in MM_MODES, and 0 is
	 * "translate".
	 */
	public static final int MM_OFFSET =         3;
	public static final int MM_MASK =           0x00000038;
	public static final int MM_ZOOM =           0x00000008;
	public static final int MM_ROTZ =           0x00000010;
	public static final int MM_ROT3D =          0x00000018;
	public static final int MM_ZOOMROT =        0x00000020;

	// COLOR_SCHEME states
	public static final int COLORS_OFFSET =     6;
	/**
	 * Bits 6 and 7 hold the color scheme, e.g. 0x80 >> 6 = 2 picks "shapely" from COLOR_SCHEMES.
	 */
	public static final int COLORS_MASK =       0x000000c0;
	public static final int MONO_SCHEME =       0x00000000;
	public static final int CPK_SCHEME =        0x00000040;
	public static final int SHAPELY_SCHEME =    0x00000080;
	public static final int GROUP_SCHEME =      0x000000c0;
	public static final String MONO_SCHEME_S = "mono";
	public static final String CPK_SCHEME_S = "cpk";
	public static final String SHAPELY_SCHEME_S = "shapely";
	public static final String GROUP_SCHEME_S = "group";
	public static final String[] COLOR_SCHEMES = { MONO_SCHEME_S, CPK_SCHEME_S, SHAPELY_SCHEME_S, GROUP_SCHEME_S };

	// other boolean states 
	static final int SET_SCHEME_FLAG =	    0x00000100;
	/**
	 * Together with SET_SCHEME_FLAG above, these are one-bit switches in bits 8 to 13.
	 * AtomLabeller adds an index labeller or a grinv labeller when ATNUM_FLAG or GRINV_FLAG is
	 * set.
	 */
	static final int GRINV_FLAG = 			0x00000200;
	static final int ATSYM_FLAG = 			0x00000400;
	static final int ATNUM_FLAG = 			0x00000800;
	static final int ATMAP_FLAG = 			0x00001000;
	static final int BONDLEN_FLAG = 		0x00002000;

	// RDISPLAY states
	public static final int RS_OFFSET =         14;
	/**
	 * Bits 14 and 15 select residue display, e.g. 0x8000 >> 14 = 2 is "all" in RS_OPTIONS.
	 */
	public static final int RS_MASK =           0x0000c000;
	public static final int RS_OFF =            0x00000000;
	public static final int RS_SELECTED =       0x00004000;
	public static final int RS_ALL =            0x00008000;
	public static final String RS_OFF_S =        "off";
	public static final String RS_SELECTED_S =   "selected";
	public static final String RS_ALL_S =        "all";
	public static final String[] RS_OPTIONS = {RS_OFF_S, RS_SELECTED_S, RS_ALL_S};

	// other boolean states
	static final int EZ_FLAG =              0x00010000;

	// RENDERING_STYLE states
	public static final int RENDERING_OFFSET =  17;
	/**
	 * Bits 17 to 19 hold the style, just above EZ_FLAG at bit 16, e.g. 0x60000 >> 17 = 3 is
	 * "ballstick". AtomLabeller paints hydrogens only when the style is at most STICKS, so the
	 * order of these values matters.
	 */
	public static final int RENDERING_MASK =    0x000e0000;
	public static final int WIREFRAME =         0x00000000;
	public static final int WIREKNOBS =         0x00020000;
	public static final int STICKS =            0x00040000;
	public static final int BALLSTICK =         0x00060000;
	public static final int SPACEFILL =         0x00080000;
	public static final String WIREFRAME_RENDERING_S =	"wireframe";
	public static final String WIREKNOBS_RENDERING_S =	"wireknobs";
	public static final String STICKS_RENDERING_S =		"sticks";
	public static final String BALLSTICK_RENDERING_S =	"ballstick";
	public static final String SPACEFILL_RENDERING_S =	"spacefill";
	public static final String[] RENDERING_STYLES = {WIREFRAME_RENDERING_S, WIREKNOBS_RENDERING_S, STICKS_RENDERING_S, BALLSTICK_RENDERING_S, SPACEFILL_RENDERING_S};

	// DOWNWEDGE states
	public static final int DOWNWEDGE_OFFSET =       20;
	/**
	 * A single bit picks the down-wedge convention: clear gives index 0, "mdl", and set gives
	 * index 1, "daylight".
	 */
	public static final int DAYLIGHT_DOWNWEDGE_FLAG =  0x00100000;
	public static final String MDL_DOWNWEDGE_S =		"mdl";
    public static final String DAYLIGHT_DOWNWEDGE_S =   "daylight";
	public static final String[] DOWNWEDGE_MODES = {MDL_DOWNWEDGE_S, DAYLIGHT_DOWNWEDGE_S};
	

	// ANY_BOND style states 
	public static final int ANYBOND_OFFSET  =  21;
	/**
	 * Bits 21 and 22 hold the any-bond style, e.g. 0x400000 >> 21 = 2 is "solid".
	 */
	public static final int ANYBOND_MASK =     0x00600000;
	public static final int ANYBOND_AUTO =     0x00000000;
	public static final int ANYBOND_DASHED =   0x00200000;
	public static final int ANYBOND_SOLID =    0x00400000;
	public static final String ANYBOND_AUTO_S =     "auto";
	public static final String ANYBOND_DASHED_S =   "dashed";
	public static final String ANYBOND_SOLID_S =    "solid";
	public static final String[] ANYBOND_STYLES = {ANYBOND_AUTO_S, ANYBOND_DASHED_S, ANYBOND_SOLID_S};

    
	/**
	 * Quality is one bit, so its mask equals 1 << 23.
	 */
	public static final int QUALITY_OFFSET  = 23;
	public static final int QUALITY_MASK = 0x00800000;

	// boolean states 
	public static final int LP_FLAG =     0x01000000;
	/**
	 * With LP_FLAG above, bits 24 to 27 are independent switches.
	 */
	public static final int ABS_FLAG =     0x02000000;
	public static final int RGROUPS_FLAG = 0x04000000;
	public static final int LP_AUTO_FLAG = 0x08000000;
    
    /**
     * Bits 28 and 29 hold carbon visibility, e.g. 0x10000000 >> 28 = 1 is "inChain".
     */
    public static final int CARBON_VIS_OFFSET  = 28;
    public static final int CARBON_VIS_MASK =    0x30000000;
    public static final int CARBON_VIS_OFF =     0x00000000;
    public static final int CARBON_VIS_INCHAIN = 0x10000000;
    public static final int CARBON_VIS_ON =      0x20000000;
    public static final String CARBON_VIS_OFF_S =     "off";
    public static final String CARBON_VIS_INCHAIN_S = "inChain";
    public static final String CARBON_VIS_ON_S =      "on";
    public static final String[] CARBON_VIS_STYLES = {CARBON_VIS_OFF_S, CARBON_VIS_INCHAIN_S, CARBON_VIS_ON_S};  

	static final int DIM_FLAG =    0x40000000; 

   /**
    * Ligand order values need no shift: masked with LIGAND_ORDER_MASK they run from 0 to 2 and
    * index LIGAND_ORDER_STYLES directly, e.g. 2 is "showOnlyWithDefinition".
    */
   public static final int LIGAND_ORDER_ON = 0;
   public static final int LIGAND_ORDER_OFF = 1;
   public static final int LIGAND_ORDER_ONLY_WITH_DEFINITION = 2;

   public static final int LIGAND_ORDER_MASK =        0x00000003;

    public static final String LIGAND_ORDER_ON_S =                      "on";
    public static final String LIGAND_ORDER_OFF_S =                     "off";
    public static final String LIGAND_ORDER_ONLY_WITH_DEFINITION_S =    "showOnlyWithDefinition";
    public static final String[] LIGAND_ORDER_STYLES = {LIGAND_ORDER_ON_S, LIGAND_ORDER_OFF_S, LIGAND_ORDER_ONLY_WITH_DEFINITION_S};
    
	/**
	 * These values overlap the main word's implicit-H and mouse-mode bits, so they must be tested
	 * against a separate word.
	 */
	static final int ATPROP_FLAG =                        0x00000008;
	static final int RLOGIC_FLAG =                        0x00000010;

	
	// 3D settings
	static final int AUTOMATIC_FOG =                      0x00000020; //32
	static final int APPLY_DEPTH_CUE =                    0x00000020; //32
	
	//flag to switch off the visibility of valence property
	static final int VALENCE_PROP_VISIBILITY_FLAG =       0x00000040; //64 

	//flag to enable/disable ligand error visibility
	public static final int LIGAND_ERROR_VISIBILITY_FLAG = 0x00000080; //128
	
    // CoordinateBondMulticenterSettings
    public static final int COORDINATE_BOND_AT_MULTICENTER_OFFSET = 0x00000008; //8
    /**
     * Each flag is 1 shifted left by its offset: 1 << 8 = 0x100 here, and 1 << 9 = 0x200 for the
     * style flag below.
     */
    public static final int COORDINATE_BOND_AT_MULTICENTER_FLAG=    (0x00000001 << COORDINATE_BOND_AT_MULTICENTER_OFFSET);
    public static final int COORDINATE_BOND_STYLE_OFFSET = 0x00000009; //9
    public static final int COORDINATE_BOND_STYLE_FLAG=    (0x00000001 << COORDINATE_BOND_STYLE_OFFSET);
    
    public static final String COORDINATE_BOND_SOLID_S =                     "solid";
    public static final String COORDINATE_BOND_HASHED_S =                     "hashed";
    public static final String COORDINATE_BOND_ARROW_S =                     "arrow";
    
    /**
     * Both arrays begin with "solid" and have two entries, one per state of a one-bit flag.
     */
    public static final String[] COORDINATE_BOND_AT_MULTICENTER_STYLES =  {COORDINATE_BOND_SOLID_S, COORDINATE_BOND_HASHED_S};
    public static final String[] COORDINATE_BOND_STYLES = { COORDINATE_BOND_SOLID_S,  COORDINATE_BOND_ARROW_S};
}
