package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.QueryBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.iterator.IteratorFactory;
import java.util.Iterator;
import java.util.Set;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Vector;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import java.awt.Color;
import beldetia.marvin.util.ColorSetUtil;
import java.awt.Rectangle;
import java.util.HashSet;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.util.Environment;
import beldetia.struc.graphics.MMidPoint;
import beldetia.marvin.paint.internal.MolPainterCommon;
import java.awt.Dimension;
import java.awt.Graphics2D;
import beldetia.formats.MolExporter;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MNameTextBox;
import java.io.IOException;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.PageSettings;
import java.io.ObjectInputStream;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.struc.graphics.MAtomSetPoint;
import java.util.Collections;
import java.util.Comparator;

/**
 * Editing state for one sketch document. Fields marked transient are not written when an instance
 * is serialized.
 */
public class MolEditor implements Serializable, StereoConstants {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 2463379690025911142L;

    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;

    /**
     * The MOD_ values are separate bits (1, 2, 8, 16), so they can be ORed together, e.g. shift
     * plus ctrl gives 3.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;

    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    public static final int POINTERPOS = 0;
    public static final int POINTERMOVE = 1;
    public static final int POINTERDRAG = 2;
    public static final int POINTERENTER = 3;
    public static final int POINTEREXIT = 4;
    public static final int BUTTONDOWN = 5;
    public static final int BUTTONDOWN2 = 6;
    public static final int BUTTONUP = 7;
    public static final int MODKEYCHANGE = 8;
    public static final int RESET0 = 10;
    public static final int RESET1 = 11;
    public static final int RESET = 12;

    public static final int SELECTALL = 13;
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;
    public static final int DELSEL = 20;
    public static final int CLEAR = 21;
    public static final int GROUP_CONTRACT_ALL = 22;
    public static final int GROUP_EXPAND_ALL = 23;
    public static final int GROUP_UNGROUP_ALL = 24;
    public static final int MAPATOMS = 25;
    public static final int UNMAPATOMS = 26;
    public static final int MAPATOMS_COMPLETE = 27;
    public static final int MAPATOMS_CHANGING = 28;
    public static final int MAPATOMS_MATCHING = 29;
    public static final int FLIP_GROUP = 30;
    public static final int FLIP_CANVAS = 31;
    public static final int CANVASMIRROR = 32;
    public static final int GROUPMIRROR = 33;
    public static final int PLANE_3D = 34;
    public static final int DIRECTED_3D_MERGE = 35;
    public static final int HALIGN = 36;
    public static final int VALIGN = 37;
    public static final int HDISTRIBUTE = 38;
    public static final int VDISTRIBUTE = 39;
    public static final int HALIGN_AND_DISTRIBUTE = 40;
    public static final int VALIGN_AND_DISTRIBUTE = 41;



    /**
     * The constant groups reuse the same numbers, so ENDDRAG equals RESET0 and RMNODE. A value
     * only has meaning together with the group it belongs to.
     */
    public static final int ENDDRAG = 10;
    public static final int HYDROGENIZE = 11;
    public static final int LP_ADD_OR_REMOVE = 12;
    public static final int ABSSTEREO = 13;
    public static final int INVERT = 14;


    public static final int RMNODE = 10;
    public static final int RMEDGE = 11;
    public static final int RGROUP_APO = 12;
    public static final int HALIGNTOBOND = 13;
    public static final int VALIGNTOBOND = 14;
    public static final int RXN_GROUPFRAGS = 15;

    public static final int BRANCH = 16;
    public static final int SGROUP_CONTRACT = 17;
    public static final int SGROUP_EXPAND = 18;
    public static final int SGROUP_UNGROUP = 19;
    public static final int SGROUP_REMOVE = 20;
    public static final int AROMATIZE = 21;
    public static final int DEAROMATIZE = 22;
    public static final int RXN_GROUPSPLIT = 23;

    public static final int SETATOMSIZE = 10;
    public static final int SETBONDSPACING = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;

    public static final int SGROUP_CREATE_SUP = 10;
    public static final int SGROUP_CREATE_MUL = 11;
    public static final int SGROUP_CREATE_DAT = 12;
    public static final int SGROUP_EDIT_DAT = 13;
    public static final int RGROUP_CREATE = 14;
    public static final int SGROUP_CREATE_COM = 15;
    public static final int SGROUP_CREATE_MIX = 16;
    public static final int SGROUP_CREATE_FOR = 17;
    public static final int SGROUP_CREATE_SRU = 18;
    public static final int SGROUP_CREATE_RSRU = 19;
    public static final int SGROUP_CREATE_ANYPOLYMER = 20;
    public static final int SGROUP_CREATE_COPOLYMER = 21;
    public static final int SGROUP_CREATE_ALTERNATING_COPOLYMER = 22;
    public static final int SGROUP_CREATE_BLOCK_COPOLYMER = 23;
    public static final int SGROUP_CREATE_RANDOM_COPOLYMER = 24;
    public static final int SGROUP_CREATE_CROSSLINK = 25;
    public static final int SGROUP_CREATE_GENERIC = 26;
    public static final int SGROUP_CREATE_GRAFT = 27;
    public static final int SGROUP_CREATE_MER = 28;
    public static final int SGROUP_CREATE_MODIFICATION = 29;
    public static final int SGROUP_CREATE_MONOMER = 30;
    public static final int SGROUP_CREATE_LSRU = 31;
    public static final int SGROUP_ATTACH_DATA = 32;

    public static final int SETMOL = 0;
    public static final int SETMOL_CLEANED = 1;

    // sketchObject mode
    public static final int SETSKETCHOBJ = 0;
    public static final int SELSETSKETCHOBJ = 1;
    public static final int MOVEOBJECTINSTACK = 0;
    public static final int REMOVEOBJECT = 1;

    // object properties modes
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;
    public static final int SET_RECT_TOPTION = 6;
    public static final int SET_RECT_TCENTER = 7;
    public static final int SET_OBJECT_HALIGN = 8;
    public static final int SET_OBJECT_VALIGN = 9;

    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SCALE = 8;
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;


    public static final int ATOM_CLEAR_SET_ATNO = 20;
    public static final int ATOM_MASSNO = 21;
    public static final int ATOM_CHARGE = 22;
    public static final int ATOM_RADICAL = 23;
    public static final int ATOM_RGROUP = 24;
    public static final int ATOM_STEREO = 25;
    public static final int ATOM_MAP = 26;
    public static final int ATOM_LINKNODE_MINREP = 27;
    public static final int ATOM_LINKNODE_MAXREP = 28;
    public static final int ATOM_RXNSTEREO = 29;
    public static final int ATOM_ENHANCEDSTEREO = 30;
    public static final int ATOM_VALENCE_PROP = 31;

    public static final int ATOM_QPROP_X = 32; //connectivity
    public static final int ATOM_QPROP_D = 33; // degree
    public static final int ATOM_QPROP_H = 34;  // H count
    public static final int ATOM_QPROP_IMP_H = 35;  // implicit H count
    public static final int ATOM_QPROP_RINGS = 36;
    public static final int ATOM_QPROP_SRS = 37;
    public static final int ATOM_QPROP_AROM = 38;

    // mdl properties
    public static final int ATOM_MDL_SUBST = 39;
    public static final int ATOM_MDL_RBCOUNT = 40;
    public static final int ATOM_MDL_UNSAT = 41;

    public static final int BOND_FLAGS = 42;

    public static final int SPEC_ISOTOPE_SYMBOL_FLAG = 1<<12;

    /**
     * -1 is kept apart from MOV_ROT3D_ARBITRARY, which is 0, so "no 3D rotation" never collides
     * with a real rotation mode.
     */
    public static final int MOV_ROT3D_NONE = -1;
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;

    private static final int NO_SELECTION_MODE = 0;
    private static final int CENTER_SELECTION_MODE = 1;
    private static final int AXIS_SELECTION_MODE = 2;


    /* **************************************************** */
    private transient PointedObject pntObject;

    //---- non-serialized members ----------------------------------------------
    // Sgroups at pointer
    public transient Sgroup[] pntSgroups;

    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false; // whether the move mode will be overwritten

    private int rotMethod = MOV_NONE;
    // ==========================================

    //------------ serialized members ------------------------------------------
    // the document being edited
    private MDocument document;

    private MSelectionDocument selectionDoc;

    private static HashMap<String, List<Integer>> extraBondIdMapping = null;
    private static HashMap<String, List<Integer>> queryAtomIdMapping = null;
    private static HashMap<String, List<Integer>> atomStringIdMapping = null;


    private List<Integer> elements = null;
    private List<Integer> queryAtoms = null;
    private List<Integer> extraBonds = null;
    private List<Integer> atomStrings = null;

    private boolean reactionSupported = true;

    private int chiralitySupport = 1;

    private double atomSize;
    private double bondSpacing;


    //---- STICK ---------------------------------------------------
    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;    // dragged since last buttonDown

    private int modifiers;

    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    private transient List<Sgroup> pntSgroupsV;

    // length of the history
    private transient int ptrHistLen;
    // last positions of the pointer
    private transient double[] ptrHist;
    private transient double ptrPhi;
    // for storing atom - atom mapping for any selection doc
    private transient int[] atomAtomMaps = null;
    /** The undo-redo history. */
    private History history;
    private MolPainter painter;
    private CallbackIface sketchCanvas;

    // contains 3D transformations
    private transient CTransform3D transformMatrix;

    /**
     * object feeded into the canvas during analogue sketching
     */
    private MDocument curfrag;
    private MDocument prevCurfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;

    /**
     * true if the structure to be inserted, pasted or dropped can be rotated
     */
    boolean canRotCurfrag;

    /**
     * true if the structure to be inserted, pasted or dropped can be moved
     */
    boolean canMovCurfrag;
    private int atomSelectionMode = NO_SELECTION_MODE;
    private double curfragR; // radius of the rotation grip circle
    private DPoint3 rotO = new DPoint3(); // Pivot or ball center
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private double rotateZPhi;
    private double rotatePhi = 0.0;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;//current rotation angle
    private double rotate3dx;
    private double rotate3dy;
    private int rotate3direction;

    private int indexToRot = -1;
    private int pointIndexToRot = -1;

    /** The piece saved while a possible molecule is shown; it is restored afterwards. */
    Molecule atomBranchPiece;

    /**
     * if a mobile selection exists, this is a reference to it
     */
    private Molecule piece;
    private Molecule pieceOriginalObject;

    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;
    /** Reference to a SketchMode object. */
    private SketchMode sketchMode;

	/**
     * true while bonds or chains are being drawn
     */
	public boolean bondrawMode;
    /**
     * It is used also for bond length in chain.
     */
    private double thisBondlen; // length of the bond/chain under drawing
    private int lastBondFlags;

    // the query string of the last bond query
    private String lastQueryBondString = null;

    boolean newSelection = true;

    /**
     * An atom to which other molecules can be joined.
     */
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;
    private boolean historizeEnabled = true;

    private boolean documentEdited = false;

    // ============ for serializing ===========
    private transient boolean deserializing = false;

    // Brief - the pointed object is a data sgroup label
    private boolean isDataSgroupLabelPointed = false;
    // Brief - the data sgroup label is being moved now
    private boolean dataSgroupLabelMoving = false;

    // the DataSgroup whose label is moved
    private DataSgroup dataSgroupObject = null;

    private transient CallbackIface objectOverwriter = null;

    private boolean hadSelection = true;

    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1;

    private transient boolean nameTextBoxAligned = true;

    /**
     * Four scroll bar values, replaced from the history on undo.
     */
    private int[] scrollBarVals = new int[4];

    private MDocument lastSelectionDoc = null;
    private Point lastSelectionCorner = null;
    private double lastSelectionScale = 0.0;
    // used to store if the selection state has been already recorded into the History
    private boolean selectionHistorized = false;
    private boolean historizeUnSelection = false;

    private boolean deleteRemovesTerminalAtoms = true;

    private int rotation3DMode = MOV_ROT3D_NONE;
    private boolean newKeyboardMotion = true;

    public MolEditor(MolPainter painter, CallbackIface canvas) {
        ptrPhi = 0;
        history = new History();
        setSketchCanvas(canvas);
        setPainter(painter);
        initTransient();

        // The editor always starts with an empty RgMolecule document, so the document is never
        // null after construction.
        setMol(new RgMolecule());
        
        // curfrag starts as an empty selection document, not null.
        curfrag = new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * Each table is built once, on first use, and then shared by every editor instance. The ids on
     * the right are the codes that getAtnoOf and bond flags are compared against in isAllowedAtom
     * and isAllowedBond.
     */
    private static final void initExtraBondIdMapping() {
        if (extraBondIdMapping != null) {
            return;
        }
        extraBondIdMapping = new HashMap<String, List<Integer>>();
        extraBondIdMapping.put("arom", Arrays.asList(new Integer[]{4}));
        extraBondIdMapping.put("any", Arrays.asList(new Integer[]{0}));
        extraBondIdMapping.put("wedge", Arrays.asList(new Integer[]{17, 33}));
        extraBondIdMapping.put("either", Arrays.asList(new Integer[]{49, 194}));
        extraBondIdMapping.put("ctu", Arrays.asList(new Integer[]{450}));
        extraBondIdMapping.put("1or2", Arrays.asList(new Integer[]{5}));
        extraBondIdMapping.put("aromany", Arrays.asList(new Integer[]{6, 7}));
        extraBondIdMapping.put("coordinate", Arrays.asList(new Integer[]{9}));
        extraBondIdMapping.put("topology", Arrays.asList(new Integer[]{1025, 2049}));
        extraBondIdMapping.put("bold_single", Arrays.asList(new Integer[]{1073741825}));
        extraBondIdMapping.put("bold_double", Arrays.asList(new Integer[]{1073741826}));
        extraBondIdMapping.put("bold_aromatic", Arrays.asList(new Integer[]{1073741828}));
        extraBondIdMapping.put("double_up", Arrays.asList(new Integer[]{18}));
        extraBondIdMapping.put("aromatic_up", Arrays.asList(new Integer[]{20}));
        extraBondIdMapping.put("hashed", Arrays.asList(new Integer[]{-2147483647}));
    }

    private static final void initQueryAtomIdMapping() {
        if (queryAtomIdMapping != null) {
            return;
        }
        queryAtomIdMapping = new HashMap<String, List<Integer>>();
        queryAtomIdMapping.put("any", Arrays.asList(new Integer[]{131}));
        queryAtomIdMapping.put("hetero", Arrays.asList(new Integer[]{132}));
        queryAtomIdMapping.put("list", Arrays.asList(new Integer[]{128}));
        queryAtomIdMapping.put("notlist", Arrays.asList(new Integer[]{129}));
        queryAtomIdMapping.put("Rgroup", Arrays.asList(new Integer[]{134}));
        queryAtomIdMapping.put("H", Arrays.asList(new Integer[]{200}));
        queryAtomIdMapping.put("val", Arrays.asList(new Integer[]{201}));
        queryAtomIdMapping.put("conn", Arrays.asList(new Integer[]{202}));
        queryAtomIdMapping.put("rings", Arrays.asList(new Integer[]{203}));
        queryAtomIdMapping.put("srs", Arrays.asList(new Integer[]{204}));
        queryAtomIdMapping.put("arom", Arrays.asList(new Integer[]{ 205, 206 }));
        queryAtomIdMapping.put("mdl_subst", Arrays.asList(new Integer[]{211}));
        queryAtomIdMapping.put("mdl_rbcnt", Arrays.asList(new Integer[]{212}));
        queryAtomIdMapping.put("mdl_unsat", Arrays.asList(new Integer[]{213}));
        queryAtomIdMapping.put("imp_hs", Arrays.asList(new Integer[]{214}));
        queryAtomIdMapping.put("exp_conn", Arrays.asList(new Integer[]{215}));
    }

    private static final void initAtomStringIdMapping() {
        if (atomStringIdMapping != null) {
            return;
        }
        atomStringIdMapping = new HashMap<String, List<Integer>>();
        atomStringIdMapping.put("alias", Arrays.asList(new Integer[]{208}));
        atomStringIdMapping.put("pseudo", Arrays.asList(new Integer[]{136}));
        atomStringIdMapping.put("smarts", Arrays.asList(new Integer[]{207}));
        atomStringIdMapping.put("value", Arrays.asList(new Integer[]{209}));
    }

    /**
     * Only the first call with a non-null string takes effect; later calls return at once. A null
     * list means no element restriction.
     */
    public void initAllowedElements(String elementsStr) {
        if (elementsStr == null || (elements != null)) {
            return;
        }

        elements = new ArrayList<Integer>();
        // The delimiters are returned as tokens, so "-" can be seen and used to mark a range.
        final StringTokenizer tokenizer = new StringTokenizer(elementsStr, ",-", true);
        int prevAtomNum = 0;
        boolean intervalDefinition = false;

        String token;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (token.equals("-")) {
                intervalDefinition = true;
            } else if (!token.equals(",")) {
                int atomNum = 0;
                // If getAtomicNumber throws IllegalArgumentException, the token counts as 0. That
                // 0 is added to the list and also becomes the start of any following range.
                try {
                    atomNum = MolAtom.getAtomicNumber(token);
                } catch (IllegalArgumentException e) {
                    // element type was not found, ignoring
                }

                // A range covers everything after the previous element up to this one, inclusive.
                // For example, "C,N-F" gives 6, then 7, then 8 and 9 from the range. A reversed
                // range such as "F-C" adds nothing for C.
                if (intervalDefinition) {
                    for (int i = prevAtomNum+1; i <= atomNum; i++) {
                        elements.add(i);
                    }
                    intervalDefinition = false;
                } else {
                    elements.add(atomNum);
                }

                prevAtomNum = atomNum;
            }
        }
    }

    /**
     * The incoming list argument is replaced by a new list. Only the returned list is meaningful.
     */
    private <T> List<T> initSettingsListBasedOnStringAndMapping(String str, List<T> list, HashMap<String, List<T>> mapping) {
        list = new ArrayList<T>();
        for (String key : mapping.keySet()) {
            // Keys are matched as substrings anywhere in str, not as whole comma-separated words.
            // So "aromany" also matches "arom" and "any", and all three id lists are added.
            if (str.contains(key)) {
                list.addAll(mapping.get(key));
            }
        }
        return list;
    }

    public void initAllowedExtraBonds(String extraBondStr) {
        if (extraBondStr == null || (extraBonds != null)) {
            return;
        }
        initExtraBondIdMapping();
        extraBonds = initSettingsListBasedOnStringAndMapping(extraBondStr, extraBonds, extraBondIdMapping);
    }

    /**
     * When appendAnyAndHetero is set, "any" and "hetero" are always allowed, whatever queryAtomStr
     * contains.
     */
    public void initAllowedQueryAtoms(String queryAtomStr, boolean appendAnyAndHetero) {
        if (queryAtomStr == null || (queryAtoms != null)) {
            return;
        }
        if (appendAnyAndHetero) {
            queryAtomStr = "any,hetero," + queryAtomStr;
        }
        initQueryAtomIdMapping();
        queryAtoms = initSettingsListBasedOnStringAndMapping(queryAtomStr, queryAtoms, queryAtomIdMapping);
    }

    public void initAllowedAtomStrings(String atomStringsStr) {
        if (atomStringsStr == null || (atomStrings != null)) {
            return;
        }
        initAtomStringIdMapping();
        atomStrings = initSettingsListBasedOnStringAndMapping(atomStringsStr, atomStrings, atomStringIdMapping);
    }

    /**
     * A null molecule is never allowed. Sgroups and chains are always allowed, as is anything that
     * is neither an atom, a bond, an sgroup nor a chain. Only single atoms and bonds go through
     * the configured lists.
     */
    public final boolean isAllowed(Molecule mol) {
        if (mol != null && (
                mol.isSgroup() || isAllowedAtom(mol) ||
                isAllowedBond(mol) || ChainSM.isChain(mol) ||
                (!mol.isSgroup() && !mol.isAtom() && !mol.isBond() &&
                        !ChainSM.isChain(mol)))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the first bond of the molecule is checked.
     */
    private final boolean isAllowedBond(Molecule mol) {
        if (!mol.isBond()) {
            return false;
        }
        MolBond b = mol.getBond(0);
        final int flags = b.getFlags();
        // Flag values 1 to 3, and any flags with a bit in 0xf000 or 0x200 set, pass even when
        // extraBonds is set. Otherwise the whole flag value must match an id exactly; a null
        // extraBonds allows every bond.
        if ((flags >= 1 && flags <= 3) ||
                (flags & 0xf000) != 0 || (flags & 0x200) != 0 ||
                extraBonds == null || extraBonds.contains(flags)) {
            return true;
        }
        return false;
    }

    /**
     * The checks run in this order, and the first one that applies decides the result. The code
     * comes from getAtnoOf, not directly from getAtno.
     */
    private final boolean isAllowedAtom(Molecule mol) {
        if (!mol.isAtom()) {
            return false;
        }
        MolAtom a = mol.getAtom(0);
        final int atno = getAtnoOf(a);
              
        // These codes are accepted before any list is consulted.
        if (atno == 130) {
            return true;
        } else if (atno == 133) {
            return true;
        } else if (atno == 138) {
            return true;
        } else if (atno == 209) {
            return true;
        } else if (atno == 210) {
            return true;
        } else if (atno == 0) {
            // An atom with code 0 passes if it carries a charge, electron property, radical or
            // stereo group. Only when none of these apply does it fall through to the queryAtoms
            // check.
            if (a.getCharge() != 0) {
                // charged atom
                return true;
            }
            if (a.getElectronProp() != -3) {
                // atom with lone pairs and or radical electrons
                return true;
            }
            // Every code-0 atom whose radical is 0 or 1 returns here, so the stereo group test
            // below is reached only for other radical values.
            if (a.getRadical() == 1 || a.getRadical() == 0) {
                return true;
            }
            if (a.getStereoGroupType() != 0) {
                // abs stereo group
                return true;
            }
        }

        // A null elements list means every element from 1 to 109 is allowed.
        if (atno > 0 && atno < 110) {
            // element symbols
            return elements == null || elements.contains(atno);
        }

        // Atoms carrying an alias, query string or extra label are checked against atomStrings
        // instead of queryAtoms.
        if (a.getAliasstr() != null || a.getQueryString() != null || a.getExtraLabel() != null) {
            return atomStrings == null || atomStrings.contains(atno);
        }
        return queryAtoms == null || queryAtoms.contains(atno);

    }

    /**
     * Maps an atom to the id used in the allow lists. A real atomic number is returned as is,
     * except for the case below. For atno 0, the first matching query property in this fixed order
     * wins. The returned codes must stay equal to the ids in the mapping tables; for example "H"
     * maps to 200 there and here.
     */
    private final int getAtnoOf(MolAtom a) {
        int atno = a.getAtno();
        // An atom with atno 6 and a query string is reported as 207, the "smarts" id, so it is not
        // treated as an element.
        if (atno == 6 && a.getQueryString() != null) {
            return 207;
        }
        if (atno != 0) {
            return atno;
        }
        if (a.getQProp("H") != null) {
            return 200;
        }
        if (a.getValenceProp() >= 0) {
            return 201;
        }
        if (a.getQProp("X") != null) {
            return 202;
        }
        if (a.getQProp("R") != null) {
            return 203;
        }
        if (a.getQProp("r") != null) {
            return 204;
        }
        if (a.getQProp("u") != null) {
            return 213;
        }
        if (a.getQProp("s") != null) {
            return 211;
        }
        if (a.getQProp("rb") != null) {
            return 212;
        }
        if (a.getQProp("h") != null) {
            return 214;
        }
        if (a.getQProp("D") != null) {
            return 215;
        }
        // Query aromaticity 2 and 1 give the two ids that are listed under "arom" in
        // queryAtomIdMapping.
        if (a.getQueryAromaticity() == 2) {
            return 205;
        }
        if (a.getQueryAromaticity() == 1) {
            return 206;
        }
        if (a.getAliasstr() != null) {
            return 208;
        }
        if (a.getExtraLabel() != null) {
            return 209;
        }
        // An atom with atno 0 and none of these properties ends up here with 0.
        return 0;
    }

    public Point getCorner() {
        return getPainter().getCorner();
    }

    /**
     * The corner goes into history only when addToHist is true and historizing is enabled. The
     * value stored is the one read back from the painter after it has been set.
     */
    public void setCorner(Point corner, boolean addToHist) {
        getPainter().setCorner(corner);
        if (addToHist && historizeEnabled) { 
            history.setCorner(getCorner());
        }
    }

	public MolPainter getPainter() {
		return painter;
	}

	public void setPainter(MolPainter p) {
		painter = p;
	}

	public void setReactionSupported(boolean r) {
		reactionSupported = r;
	}

	public boolean isReactionSupported() {
		return reactionSupported;
	}

	public void setChiralitySupport(int r) {
		chiralitySupport = r;
	}

	public int getChiralitySupport() {
		return chiralitySupport;
	}

	public int getLastBondFlags() {
		return lastBondFlags;
	}

	/**
	 * A stored query bond string takes precedence over the last bond flags.
	 */
	public MolBond getLastBond(MolAtom a1, MolAtom a2) {
		if (lastQueryBondString == null) {
			return new MolBond(a1, a2, getLastBondFlags());
		} else {
			return new QueryBond(a1, a2, lastQueryBondString);
		}
	}

	/**
	 * The index is taken in the graph union, under the molecule lock.
	 */
	public final int indexOf(MolAtom a) {
		Molecule m = getMol();

		synchronized (m.getLock()) {
			return m.getGraphUnion().indexOf(a);
		}
	}

	public final int indexOf(MolBond b) {
		Molecule m = getMol();

		synchronized (m.getLock()) {
			MoleculeGraph umol = m.getGraphUnion();

			return umol.indexOf(b);
		}
	}

	public synchronized boolean abEdit(int cmd, int index, int val) {
		Molecule mol = getMol();
		// Index -1 selects the first atom of the piece instead of the main molecule; the lock is
		// still taken on the main molecule.
		if (index == -1) {
			mol = getPiece();
			index = 0;
		}

		MolBond bond = null;
		MolAtom atom = null;
		boolean changed = false;

		synchronized (getMol().getLock()) {
			MoleculeGraph umol = mol.getGraphUnion();

			// The same index is looked up as both an atom and a bond; whichever is out of range
			// becomes null.
			atom = (index < umol.getAtomCount()) ? umol.getAtom(index) : null;
			bond = (index < umol.getBondCount()) ? umol.getBond(index) : null;
			switch (cmd) {
				case 20:
					if (atom != null) {
						atom.set(new MolAtom(val));
						ungroupSgroupOf(atom, true);
						changed = true;
						atom.valenceCheck();
					}
					break;
				case 21:
					if (atom != null) {
						// 0x1000 marks a preferred special isotope symbol
						atom.setMassno(val & ~0x1000);
						atom.setSpecIsotopeSymbolPreferred((val & 0x1000) != 0);
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 22:
					if (atom != null) {
						atom.setCharge(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, false);
						changed = true;
					}
					break;
				case 23:
					if (atom != null) {
						atom.setRadical(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 24:
					// Value 0 (Off) takes the R-group off: an R atom becomes a carbon, other atoms stay.
					if (atom != null && (val != 0 || atom.getAtno() == 134)) {
						// clear() resets the atom, so the link repetition counts are saved first
						// and restored afterwards.
						int lnkmin = atom.getMinRepetitions();
						int lnkmax = atom.getMaxRepetitions();
						atom.clear();
						atom.setMinRepetitions(lnkmin);
						atom.setMaxRepetitions(lnkmax);
						if (val != 0) {
							atom.setAtno(134);
							atom.setMassno(0);
							atom.setRgroup(val);
						}
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 25:
					if (atom != null) {
						// A zero chirality value is ignored; changed reflects whether setChirality
						// reported a change.
						if (val != 0) {
							ungroupSgroupOf(atom, true);
							changed = umol.setChirality(index, val);
						}
					}
					break;
				case 26:
					if (atom != null && atom.getAtomMap() != val) {
						atom.setAtomMap(val);
						changed = true;
					}
					break;
				case 27:
					// Link node creation is not historized here, so changed stays false.
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 28:
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 29:
					if (atom != null && atom.getReactionStereo() != val) {
						ungroupSgroupOf(atom, true);
						atom.setReactionStereo(val);
						changed = true;
					}
					break;
				case 30:
					if (atom != null) {
						// low 16 bits: stereo group type, high bits: group number
						int old = atom.getStereoGroupType() & 0xffff;
						if (old == 2 || old == 3) {
							old |= atom.getStereoGroupNumber() << 16;
						}
						if (old != val) {
							ungroupSgroupOf(atom, true);
							int g = val & 0xffff;
							atom.setStereoGroupType(g);
							// Only types 2 and 3 carry a group number; for other types the high
							// bits of val are ignored.
							if (g == 2 || g == 3) {
								atom.setStereoGroupNumber(val >> 16);
							}
							changed = true;
						}
					}
					break;
				// QUERY ATOM
				case 31:
					atom.setValenceProp(val);
					atom.valenceCheck();
					changed = true;
					break;
				case 32:
					atom.setQProp("X", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 33:
					atom.setQProp("D", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 34:
					atom.setQProp("H", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 35:
					atom.setQProp("h", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 36:
					atom.setQProp("R", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 37:
					atom.setQProp("r", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 38:
					atom.setQProp("a", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 39:
					atom.setQProp("s", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 40:
					atom.setQProp("rb", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 41:
					atom.setQProp("u", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 42:
					if (bond != null && bond.getFlags() != val) {
						ungroupSgroupOf(bond);
						// setBondFlags may return a different bond object, so the end atoms are
						// read from the returned one.
						bond = setBondFlags(bond, val);
						MolAtom a1 = bond.getAtom1();
						MolAtom a2 = bond.getAtom2();
						a1.valenceCheck();
						a2.valenceCheck();
						changed = true;
					}
					break;
			}

		}// end synchronized
		// History is recorded only after the molecule lock is released.
		if (changed) {
			historize();
		}
		return changed;
	}

	public synchronized boolean edit(int cmd) {
		// most edit methods are working on a selection doc only if it is not empty
		MDocument doc = document;
		Molecule mol = getMol();
		boolean changed = false;

		synchronized (mol.getLock()) {
			switch (cmd) {
				// Cases 10 to 15 return from inside the switch and never reach historize().
				case 10:
					reset0();
					return true;
				case 11:
					clearCurfrag();
					bondrawMode = false;
					return true;
				case 12:
					clearCurfrag();
					bondrawMode = false;
					// Reentrant call; this method and the molecule lock are already held by this
					// thread.
					edit(14);
					reset0();
					invokeSelectionChangedEvent();
					return true;
				case 13:
					clearSelection();
					sketchMode.reset();
					MoleculeGraph umol = mol.getGraphUnion();
					getSelectionMoleculeGraph().fuse(umol);
					List<MObject> list = doc.getAllObjects();
					// Every object except the structure holding the main molecule is copied,
					// because its atoms were already fused into the selection graph above.
					for (int i = list.size() - 1; i >= 0; --i) {
						MObject o = list.get(i);
						if (o instanceof MChemicalStruct) {
							MChemicalStruct mcs = (MChemicalStruct) o;
							if (mcs.getMoleculeGraph() != mol) {
								getSelectionDoc().addObject(o);
							}
						} else {
							getSelectionDoc().addObject(o);
						}
					}
					select();
					invokeSelectionChangedEvent();
					setLastSelectionToPrepareHistorizing();
					return true;
				case 14:
					unselect();
					select();
					invokeSelectionChangedEvent();
					clearLastSelectionToPrepareHistorizing();
					return true;
				case 15:
					MObject t = getTheSelectedMTextBox();
					clearSelection();
					getSelectionDoc().setObjectContainingSelection(getDocument().getObjectContainingSelection()); // propagate objectContainingSelection
					if (t != null) {
						getSelectionDoc().addObject(t);
					}
					getDocument().selectAllObjects(false);
					getSelectionDoc().selectAllObjects(true);
					setLastSelectionToPrepareHistorizing();
					return true;
				case 16:
				case 17:
				case 18:
				case 19:
				case 31:
				case 32:
					// Works on the selection when there is one, otherwise on the whole document.
					if (!getSelectionDoc().isEmpty()) {
						doc = getSelectionDoc();
					}
					if (!doc.isEmpty()) {
						flip_Mirror_Structure(cmd);
						changed = true;
					}
					break;
				case 20:
					if (!getSelectionDoc().isEmpty()) {
						deleteSelection(); // calls rebuildreaction.
						changed = true;
					}
					// The selection event fires even when nothing was deleted.
					invokeSelectionChangedEvent();
					clearLastSelectionToPrepareHistorizing();
					break;
				case 21:
					doc.clear();
					clearSelection();
					restoreNonReactionIfPossible();
					reset0();
					setIdentityTransform();
					invokeSelectionChangedEvent();
					changed = true;
					clearLastSelectionToPrepareHistorizing();
					break;
				case 22:
					changed = callBoolean("SgroupUtil.contractAll", null);
					break;
				case 23:
				case 24:
					changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(cmd));
					break;
				case 25:
				case 26:
					changed = callBoolean("AtomMapper.mapAtoms", new Integer(cmd));
					break;
				case 27:
				case 28:
				case 29:
					changed = callBoolean("AtomMapper.atomMappingMethod", new Integer(cmd));
					break;
				case 30:
					changed = flipSelection();
					break;
				case 33:
					changed = mirrorSelection();
					break;
				case 34:
					changed = plane3DFragment();
					break;
				case 35:
					changed = doDirectedMerge();
					break;
				case 36:
				case 37:
					changed = alignObjects(cmd);
					break;
				case 38:
				case 39:
					changed = distributeObjects(cmd);
					break;
				case 40:
				case 41:
					changed = alignAndDistributeObjects(cmd);
					break;
			}

		}
		if (changed) {
			historize();
		}
		return changed;
	}

	private void flip_Mirror_Structure(int cmd) {
		MDocument doc = document;// try to keep selection
		if (!getSelectionDoc().isEmpty()) {
			doc = getSelectionDoc();
		}
		if (!doc.isEmpty()){
			CTransform3D tr = getPainter().getRTransform();

			CTransform3D t = new CTransform3D();
			MoleculeGraph molg = doc.getMainMoleculeGraph();
			MoleculeGraph umol = molg.getGraphUnion();

			CTransform3D flip = new CTransform3D();
			// Two negated axes give a 180° rotation (determinant +1) that keeps chirality; one
			// negated axis (HMIRROR, VMIRROR, CANVASMIRROR) is a mirror that inverts it.
			if (cmd == HFLIP) {
				flip.m00 = -1;
				flip.m22 = -1;
			} else if (cmd == VFLIP) {
				flip.m11 = -1;
				flip.m22 = -1;
			} else if (cmd == FLIP_CANVAS) {
				flip.m00 = -1;
				flip.m11 = -1;
			} else if (cmd == HMIRROR) {
				flip.m00 = -1;
			} else if (cmd == VMIRROR) {
				flip.m11 = -1;
			} else if (cmd == CANVASMIRROR) {
				flip.m22 = -1;
			}

			List<MolAtom> atoms = getStructureJoinAtoms(doc);
			int na = atoms.size();

			// With exactly one join atom the whole document is flipped about that atom; for zero
			// or several, each fragment turns about its own center, and only fragment atoms move.
			if (na != 1) {
				// flip each fragment around its own center
				int fragC = umol.getFragCount(1);
				for (int i = 0; i < fragC; i++) {
					MoleculeGraph frag = new SelectionMolecule();
					umol.findFragById(i, 1, frag);
					DPoint3 o = frag.calcCenter();
					tr.transform(o);
					// Reset is needed because getInvRTransform overwrote t in the previous
					// iteration.
					t.setIdentity();
					t.setTranslation(-o.x, -o.y, -o.z);
					CTransform3D flipi = new CTransform3D();
					flipi.set(flip);
					flipi.setTranslation(o);
					// The composite is invR · T(o) · flip · T(-o) · R, so the flip happens in view
					// space about the center o and the result is mapped back to model coordinates.
					flipi.mul(t);
					flipi.mul(getPainter().getRTransformRef());
					getPainter().getInvRTransform(t);
					t.mul(flipi);
					frag.transform(t);
				}
			} else {
				DPoint3 o = atoms.get(0).getLocation();
				tr.transform(o);
				t.setTranslation(-o.x, -o.y, -o.z);
				flip.setTranslation(o);
				flip.mul(t);
				flip.mul(getPainter().getRTransformRef());
				getPainter().getInvRTransform(t);
				t.mul(flip);
				doc.transform(t);
			}
		}
	}

	private void deleteSelection() {
		// first delete the selected atoms
		RxnMolecule rxn = RxnMolecule.getReaction(getMol());
		List<Molecule> conncomps = new ArrayList<Molecule>();
		SelectionMolecule s = getSelectionMolecule();
		// Iterates backwards because atoms are removed while the selection is walked.
		for (int j = s.getAtomCount() - 1; j >= 0; --j) {
			MolAtom a = s.getAtom(j);

			// remove possibly broken Sgroups (e.g. a multicenter sgroups with no remaining atoms)
			removeBrokenSgroup(a);

			ungroupSgroupOf(a, true);
			// Must run before removal, while the atom still has its parent molecule.
			updateAttachmentPointOrder(a);
			removeAtom(document, a);
			if (rxn != null) {
				long rxnid = rxn.getComponentID(a);
				if (rxnid != (-1)) {
					Molecule m = rxn.getComponent(rxnid);
					if (!conncomps.contains(m)) {
						conncomps.add(m);
					}
				}
			}
		}
		s.removeAll();
		// now we may have empty connected components of the reaction
		// now delete graphical objects
		for (int i = getSelectionDoc().getObjectCount() - 1; i >= 0; --i) {
			MObject o = getSelectionDoc().getObject(i);
			// Chemical structures are skipped; their selected atoms were removed above.
			if (!(o instanceof MChemicalStruct)) {
				removeObject(document, o);
			}
		}
		// delete empty components of the reaction
		for (int i = conncomps.size() - 1; i >= 0 && rxn != null; --i) {
			Molecule m = conncomps.get(i);
			long rxnid = rxn.getComponentID(m);
			if (rxnid != (-1)) {
				rxn.splitDisconnectedComponent(rxnid);
			}
		}
		restoreNonReactionIfPossible();
		rebuildReaction();
		// An empty document gets the identity view transform back.
		if (document.isEmpty()) {
			setIdentityTransform();
		}
		reset0();
	}

	public void updateAttachmentPointOrder(MolAtom a) {
		if (a.getRgroupAttachmentPointOrder() > 0) {
			if (a.getParent() != null && a.getParent().isMolecule()) {
				int order = a.getRgroupAttachmentPointOrder();

				IteratorFactory factory = new IteratorFactory((Molecule) a.getParent()) {
					// Renumbers the remaining attachment points to stay contiguous: removing order
					// 2 from 1, 2, 3, 4 turns 3 and 4 into 2 and 3.
					@Override
					public boolean isExcludedAtom(MolAtom atom) {
						if (atom.getAtno() != 138 && atom.getRgroupAttachmentPointOrder() == 0) {
							return true;
						}
						return false;
					}

				};
				IteratorFactory.AtomIterator iterator = factory.createAtomIterator();
				while (iterator.hasNext()) {
					MolAtom atom = iterator.next();
					if (atom.getRgroupAttachmentPointOrder() > order) {
						atom.setRgroupAttachmentPointOrder(atom.getRgroupAttachmentPointOrder() - 1);
					}
				}
			}
		}
	}

	private void updateAtomObjects(MolAtom a, MDocument doc) {
		// objects have order values that might need decrement.
		for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
			MObject o = doc.getObject(i);
			if (o.containsAtom(a)) {
				if (o instanceof MAssigner) {
					updateObjects(o, doc);
				}
			}
		}
	}

	private void updateObjects(MObject obj, MDocument doc) {
		if (obj instanceof MAssigner) {
			Iterator<MObject> iterator = doc.getAllObjects().iterator();
			while (iterator.hasNext()) {
				MObject object = iterator.next();
				if (object instanceof MAssigner) {
					MAssigner assigner = (MAssigner) object;
					// Orders above the removed assigner's order move down by one, e.g. removing 2
					// from 1, 2, 3, 4 gives 1, 2, 3; order 1 is never decremented.
					if (assigner != obj && assigner.getOrder() > 1) {
						if (assigner.getOrder() > ((MAssigner)obj).getOrder()) {
							assigner.setOrder(assigner.getOrder() - 1);
						}
					}
				}
			}
		}
	}

	public void removeAtom(MDocument doc, MolAtom atom) {
		updateAtomObjects(atom, doc);
		doc.removeAtom(atom);
	}

	public void removeObject(MDocument doc, MObject o) {
		MObject obj = o;
		if (o.isInternalSelectable()) {
			// via touchtest we may get inner selected objects
			// get always the top object
			MObject co = getContainerMObject(o);
			// A contained line that is not an arrow is removed itself rather than its container.
			if (co.getClass().getName().contains("MPolyline") && !(((MPolyline) co).isArrow())) {
				// contained lines are not top level objects
			} else {
				obj = co;
			}
		}
		Sgroup sg = null;
		if (obj instanceof MBracket) {
			// The bracket's sgroup must be found before the bracket leaves the document.
			sg = findContainingSgroup(((MBracket) obj));
		}

		doc.removeObject(obj);
		getSelectionDoc().removeObject(obj);
		// objects have order values that might need decrement.
		updateObjects(obj,doc);
		if (sg != null) {
			if (sg.getType() == 2) {
				((RepeatingUnitSgroup) sg).removeStarAtoms();
			}
			// Empty type-10 children are ungrouped before the parent group.
			for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
				if (sg.getChildSgroup(i).getType() == 10
				&& sg.getChildSgroup(i).isEmpty()) {
					getMol().ungroupSgroup(sg.getChildSgroup(i), 0);
				}
			}
			getMol().ungroupSgroup(sg, 0);
		}

		// if arrow object is deleted then go back to non reaction.
		if (RxnMolecule.getReaction(getMol()) != null
		    && obj instanceof MRArrow) {
			restoreNonReactionIfPossible();
			rebuildReaction();
			simplifyToMolecule();
		}

	}

	public void removeBrokenSgroup(MolAtom a) {
		MoleculeGraph cg = a.getParent();
		if (cg != null && cg instanceof Molecule) {
			Molecule mol = (Molecule) cg;
			// For atomic number 137 the whole containing multicenter group is ungrouped; otherwise
			// only a multicenter group whose single atom is this one.
			if (a.getAtno() == 137) {
				MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a);
				mol.ungroupSgroup(sg);
			} else {
				Sgroup sg = mol.findSmallestSgroupContaining(a);
				if (sg instanceof MulticenterSgroup && sg.getAtomCount() == 1) {
					mol.ungroupSgroup(sg);
				}
			}
		}
	}

	public boolean hasMappedAtom() {
		boolean enable = false;
		MoleculeGraph sel = getSelectionMoleculeGraph();
		// Scans the selection if it has content, otherwise the whole molecule; only positive map
		// numbers count.
		MoleculeGraph m = (sel == null || sel.isEmpty())
				   ? getMol() : sel;
		for (int i = 0; !enable && i < m.getAtomCount(); ++i) {
			if (m.getAtom(i).getAtomMap() > 0) {
				enable = true;
			}
		}
		return enable;
	}

	/**
	 * With contract true this looks for expanded groups, otherwise for contracted ones; an
	 * SgroupAtom in the selection counts as contracted.
	 */
	public boolean hasContractableOrExpandableSgroup(boolean contract) {
		boolean enable = false;
		Molecule mol = getMol();
		MoleculeGraph sel = getSelectionMoleculeGraph();
		if (mol.getSgroupCount() != 0) {
			// Without a selection only the first expandable and first contractable groups are
			// checked.
			if (sel.isEmpty()) {
				// todo: if there are more groups we should have a selection
				boolean cg = mol.findExpandableSgroup() != null;
				boolean xg = mol.findContractableSgroup() != null;
				enable = cg && !contract || xg && contract;
			} else {
				boolean cg = false;
				boolean xg = false;
				for (int j = 0; j < sel.getAtomCount(); ++j) {
					MolAtom a = sel.getAtom(j);
					if (a instanceof SgroupAtom) {
						cg = true;
					} else {
						Sgroup g = mol.findSgroupContaining(a);
						if (g != null) {
							if (g instanceof Expandable) {
								cg |= !((Expandable) g).isExpanded();
							}
							if (g instanceof Expandable) {
								xg |= ((Expandable) g).isExpanded();
							}
						}
					}
				}
				enable = cg && !contract || xg && contract;
			}
		}
		return enable;
	}

	public boolean hasUngroupableGroup() {
		Set<MolAtom> set = getSetOfAllOrSelectedAtoms();
			return hasUngroupableGroup(set);
	}

	
	/**
	 * R-group containment, SgroupAtoms and any containing group other than data and multicenter
	 * groups count as ungroupable.
	 */
	public boolean hasUngroupableGroup(Set<MolAtom> atoms) {
		Molecule mol = getMol();
		if (mol instanceof RgMolecule) {
				if (((RgMolecule) mol).hasRgroupContainedBy(atoms)) {
					return true;
				}
		}
		Iterator<MolAtom> it = atoms.iterator();
		while (it.hasNext()) {
			MolAtom a = it.next();
			if (a instanceof SgroupAtom) {
				return true;
			}
			Sgroup sg = mol.findSgroupContaining(a);
			if (sg != null) {
				if (!(sg instanceof DataSgroup) && !(sg instanceof MulticenterSgroup)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only brackets with orientation 4 are collected.
	 */
	private ArrayList<MBracket> getBrackets() {
		List<MObject> list = getSelectionDoc().getAllObjects();
		ArrayList<MBracket> bcList = new ArrayList<MBracket>();
		if (list.size() != 0) {
			for (int i = 0; i < list.size(); ++i) {
				if (list.get(i) instanceof MBracket
				    && ((MBracket) list.get(i)).getBracketOrientation() == 4) {
					bcList.add((MBracket) list.get(i));
				}
			}
		}
		return bcList;
	}

	/**
	 * True only for exactly two such brackets of the same type-2 sgroup.
	 */
	public boolean isBracketMergePossible() {
		// there should be 2 selected objects that belong to the same sgroup
		ArrayList<MBracket> bcList = getBrackets();
		if (bcList.size() != 2) {
			return false;
		}

		Sgroup sg1 = findContainingSgroup(bcList.get(0));
		Sgroup sg2 = findContainingSgroup(bcList.get(1));
		if (sg1 == sg2 && sg1.getType() == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first sgroup, in sgroup order, whose bracket list holds an equal bracket; null
	 * input gives null.
	 */
	public Sgroup findContainingSgroup(MBracket connectedObject) {
		if (connectedObject == null) {
			return null;
		}
		Molecule mol = getMol();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			ArrayList<MBracket> brackets = sg.getBrackets();
			if (brackets != null) {
				for (int j = 0; j < brackets.size(); j++) {
					if (brackets.get(j).equals(connectedObject)) {
						return sg;
					}
				}
			}
		}
		return null;
	}

    /**
     * Returns the first Sgroup with exactly as many atoms as the array, all of them listed there.
     */
    public Sgroup findContainingSgroup(MolAtom [] atoms) {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() != atoms.length)
                continue;
            boolean contains = true;
            int j = 0;
            for (; j < atoms.length && contains; j++)
                contains &= sg.indexOf(atoms[j]) >= 0;
            if (contains)
                return sg;
        }
        return null;
    }

    /**Is Multicenter group creation possible. All atoms must have
     * the same parent graph.
     */
    private boolean isMulticenterCreationPossible() {
        // At least one atom must be selected, since atom 0 is read without a check.
        MoleculeGraph sel = getSelectionMoleculeGraph();
        int n = sel.getAtomCount();
        MoleculeGraph commonParent = sel.getAtom(0).getParent();
        for (int j = 1; j < n; j++)
            if (sel.getAtom(j).getParent() != commonParent)
                return false;
        return true;
    }

    /**
     * Two objects means a bracket of an atom-free selection or a rectangle point, resolved to its
     * rectangle. One object means a lone atom, or failing that a lone bond. Anything else gives
     * null.
     */
    public Object getDataSgroupObject(Object object) {
        Object selobject = null;
        MSelectionDocument selection = (object instanceof MSelectionDocument)
            ? (MSelectionDocument)object : null;
        if (selection.getObjectCount() == 2) {
            if (selection.getObject(1) instanceof MBracket
                && selection.getMainMoleculeGraph().getAtomCount() == 0
                && findContainingSgroup((MBracket)selection.getObject(1)) != null)
                // detect if a valid bracket has been selected
                selobject = selection.getObject(1);
            else if (selection.getObject(1) instanceof MRectanglePoint)
                // detect if a valid rectangle has been selected
                selobject = ((MRectanglePoint)(selection.getObject(1))).getParentRect();
        } else if (selection.getObjectCount() == 1) {
            if (selection.getMainMoleculeGraph().getAtomCount() == 1)
                selobject = selection.getMainMoleculeGraph().getAtom(0);
            else if (selection.getMainMoleculeGraph().getBondCount() == 1)
                selobject = selection.getMainMoleculeGraph().getBond(0);
        }
        return selobject;
    }

    /**Is Data Sgroup creation possible.
     */
    public boolean isDataSgroupCreationPossible(MSelectionDocument selection) {
        Object selobject = getDataSgroupObject(selection);
        // An empty result still allows creation when the argument is this editor's own selection.
        if (selection == getSelectionDocument() && selobject == null)
            return true;
        else
            return selobject instanceof MBracket || selobject instanceof MRectanglePoint
                || selobject instanceof MolAtom || selobject instanceof MolBond;
    }

    /**Is automatic atom mapping possible. It always is.
     */
    public boolean isAutoAtomMappingPossible() {
        return true;
    }

    public boolean hasDataSgroup() {
        DataSgroup dsg = getCurrentDataSgroup();
        return dsg != null;
    }

    /**
     * A Data Sgroup reached through the selection wins over the one under the pointer.
     */
    public DataSgroup getCurrentDataSgroup() {
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
            result = getPointedDataSgroup();
        return result;
    }

    /**
     * The Sgroup under the pointer position is checked first, then the pointed object. For a bond,
     * atom 1 is checked before atom 2.
     */
    public DataSgroup getPointedDataSgroup() {
        Molecule mol = getMol();
        DPoint3 pointerPos = getPointerPos();
        Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
        if (s instanceof DataSgroup)
            return (DataSgroup)s;

        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            AtomPO apo = (AtomPO)po;
            MolAtom ma = apo.getAtom();
            DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null)
                return dsg;
        } else if (po instanceof SgroupPO) {
            SgroupPO sgpo = (SgroupPO)po;
            if (sgpo.getSgroup() instanceof DataSgroup)
                return (DataSgroup)sgpo.getSgroup();
        } else if (po instanceof BondPO) {
            BondPO bpo = (BondPO)po;
            DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null)
                return dsg;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null)
                return dsg;
        }
        return null;
    }

    public DataSgroup getSelectedDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionMoleculeGraph();

        for (int j = 0; j < sel.getAtomCount(); j++) {
            DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null)
                return dsg;
        }
        return null;
    }

    /**
     * Sgroup atoms never belong to a Data Sgroup here. Otherwise the first Data Sgroup containing
     * the atom is returned.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol) {
        if (a instanceof SgroupAtom)
            return null;
        
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                return (DataSgroup)sgroup;
        }
        return null;
    }

    /**Is LinkNode creation possible. If there are one or three atoms
     * and form one connected fragment.
     */
    public boolean isLinkNodeCreationPossible() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        int n = sel.getAtomCount();
        // True for exactly one or three selected atoms forming a single fragment.
        return (n == 1 || n == 3) && sel.getFragCount(1) == 1;
    }

    /** Edits this molecule 
     *  This performs an editing of the molecule.
     *  @param editId      MolEditor edit id
     *  @param flag        a boolean flag
     *  @return            <CODE>true</CODE> if the edit was successful. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, boolean flag) {
        Molecule mol = getMol();
        switch (editId) {
        case 10: // restore the document from the history
            // The pending mouse action is finished first. The document is restored from history
            // only when flag is false.
            sketchMode.buttonUp(0, flag);
            dragged = false;
            mouseInside = true;
            if (!flag) {
                MDocument doc = history.getDocument().cloneDocument();
                setDocument(doc, false);
                sketchMode.reset();
            }
            return true;
        case 11: // add or remove hydrogens
            try {
                synchronized (mol.getLock()) {
                    if (!hydrogenize(flag))
                        return false;
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 12: // add or remove lone pairs
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph m = mol;
                    if (hasSelection())
                        m = getSelectionMolecule();
                    int na = m.getAtomCount();
                    if (flag)
                        Hydrogenize.addLonePairs(m, null);
                    else
                        Hydrogenize.removeLonePairs(m);
                    // Lone pair edits report failure when the atom count did not change, so no
                    // history entry is made for a no-op.
                    if (m.getAtomCount() == na)
                        return false;
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 13: // absolute stereo flag
            synchronized (mol.getLock()) {
                setAbsStereo(mol, flag);
                setToAlignNameTextBox();
            }
            break;
        case 14: // invert selection
            synchronized (mol.getLock()) {
                if (invertSelection(flag))
                    return false;
            }
            break;
        default:
            return false;
        }
        // Only cases that reach the end of the switch add a history entry. Early returns,
        // including all false results, leave the history unchanged.
        historize();
        return true;        
    }

    private void setAbsStereo(Molecule mol, boolean abs) {
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            mol.setAbsStereo(abs);
        } else {
            setAbsStereoInSelection (mol, sel, abs);
        }
    }

    /**
     * whether set absolute stereo mode is possible for the given
     * molecule or its selection part
     */ 
    public boolean canSetAbsStereo(boolean val) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            return canSetAbsStereoInSelection (mol, null, val);
        } else {
            return canSetAbsStereoInSelection (mol, sel, val);
        }
    }

    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule   rxmol  = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface   rgmol  = (mol instanceof RgMoleculeGraphIface)? (RgMoleculeGraphIface)mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null) {
                setAbsStereoForReactionComponent(rxmol, sel, abs);
            } else if (sel.contains(rootmol)) {
                rootmol.setAbsStereo(abs);
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; i++) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if (sel.contains(rgroup)) {
                        rgroup.setAbsStereo(abs);
                    }                        
                }
            }
        } else if (rxmol != null) {
            setAbsStereoForReactionComponent(rxmol, sel, abs);
        } else if (sel.contains(mol)) {
            mol.setAbsStereo(abs);
        }        
    }

    /**
     * sel is null when nothing is selected, and the whole molecule is then in scope. Returns true
     * as soon as any graph in scope has an absolute stereo flag different from abs, that is, when
     * setting it would change something.
     */
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule   rxmol  = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface   rgmol = (mol instanceof RgMoleculeGraphIface)? (RgMoleculeGraphIface)mol : null;
         
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            // With R-groups in a reaction, the root is not checked on its own; the reaction
            // components stand in for it before the R-group members are checked.
            if (rxmol != null) {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs))
                    return true;
                 
            } else if ((sel == null || sel.contains(rootmol))
                       && rootmol.isAbsStereo() != abs) {
                return true;                
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; i++) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup))
                        && rgroup.isAbsStereo() != abs) {
                        return true;                        
                    }                        
                }
            }
            return false;
        } else if (rxmol != null) {
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        } else {
            if (sel == null || sel.contains(mol)) {
                return mol.isAbsStereo() != abs;
            }
            return false;
        } 
    }

    private void setAbsStereoForReactionComponent(RxnMolecule rxmol,
                                                  SelectionMolecule sel,
                                                  boolean abs) {
        // Component types 0 to 2 are all visited, and only components in the selection are
        // changed.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule  m     = rxmol.getComponent(i, j);
                if (sel.contains(m)) {
                    m.setAbsStereo(abs);
                }
            }
        }        
    }

    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol,
                                                        SelectionMolecule sel,
                                                        boolean val) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule  m     = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && m.isAbsStereo() != val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no selection, the current piece is hydrogenized too, but only the result for m is
     * returned. The valence check runs even when nothing was added or removed.
     */
    private boolean hydrogenize(boolean add) {
        MoleculeGraph m = getMol();
        boolean success;
        if (hasSelection()) {
            m = getSelectionMolecule();
        } else if (piece != null) {
            // also hydrogenize the current piece
            if (add) Hydrogenize.addHAtoms(piece);
            else Hydrogenize.removeHAtoms(piece);
        }
        if (add) {
            success = Hydrogenize.addHAtoms(m);
        } else {
            success = Hydrogenize.removeHAtoms(m);
        }
        m.valenceCheck();
        return success;
    }

  
    /** Edits this molecule 
     *  This performs an editing of the molecule.
     *  @param editId      MolEditor edit id
     *  @param objIndex    the atom or bond index to edit, or another integer argument
     *  @return            <CODE>true</CODE> if the edit was successful. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, int objIndex) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        Object molLock = mol.getLock();
        switch (editId) {
        case 10: // remove atom
            {
                MolAtom a = umol.getAtom(objIndex);
                // Any Sgroup holding the atom is ungrouped before the removal is attempted, even
                // when the removal then fails.
                ungroupSgroupOf(a, true);
                if (!callBoolean("AtomActions.remove",a))
                    return false;                
            }
            break;
        case 11: // remove bond
            synchronized (molLock) {
                removeBond(umol, objIndex);
            }
            break;
        case 12: // change attachment point
            {
                MolAtom a = umol.getAtom(objIndex);
                ungroupSgroupOfAPO(a, true);
                changeAttach(objIndex);
            }
            break;
        case 13:
            alignToBond(objIndex, false);
            break;
        case 14:
            alignToBond(objIndex, true);
            break;
        case 15:
            rxnGroupFrags(objIndex, true);
            break;
        case 16:
            // Returns directly, without a history entry; success means branch returned a nonzero
            // value.
            return branch(umol.getAtom(objIndex)) != 0;
        case 17:
        case 18:
        case 19:
        case 20:
            {
                if (!callBoolean("SgroupUtil.editSgroup", new int[]{editId, objIndex}))
                    return false;
            }
            break;
        case 21:
        case 22:
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph m = mol;
                    if (hasSelection()) {
                        m = getSelectionMolecule();
                    }
                    // Id 21 passes objIndex as the aromatization argument, and 22 uses the boolean
                    // form with false, on the selection if there is one.
                    if (editId == 21)
                        m.aromatize(objIndex);
                    else
                        m.aromatize(false);
                    
                }
            } catch (Throwable ex) {
                internalError(ex);
                return false;
            }
            break;
        case 23:
            rxnGroupFrags(objIndex, false);
            break;
        default:
            return false;
        }
        historize();
        return true;
    }

    /**
     * The component id is read before the bond goes away. Once it is removed, the component may
     * have fallen into two pieces, which splitDisconnectedComponent separates.
     */
    private void removeBond(MoleculeGraph umol, int objIndex) {
        MolBond b = umol.getBond(objIndex);
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        long rxnid = -1;
        if (rxn != null) {
            rxnid = rxn.getComponentID(b);
        }
        ungroupSgroupOf(b);
        // The bond is dropped from the selection as well, so the selection does not keep a bond
        // that is no longer in the molecule.
        getSelectionMoleculeGraph().removeBond(b);
        getMol().removeBond(b);
        if (rxnid != -1 && rxn != null) {
            rxn.splitDisconnectedComponent(rxnid);
        }
    }

    private void rxnGroupFrags(int cmpType, boolean group) {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            RxnMolecule rxmol = RxnMolecule.getReaction(mol);
            if (rxmol == null)
                return;
            MoleculeGraph sel = getSelectionMoleculeGraph();
            if (group)
                rxmol.mergeComponentParts(sel, cmpType, true);
            else
                rxmol.splitComponentParts(sel, cmpType);
        
            // After components are merged or split, an R-group molecule is pointed at the reaction
            // again as its root.
            if (mol instanceof RgMolecule) {
                ((RgMolecule)mol).setRoot(rxmol);
            }
            sel.removeAll();
        }
    }		

 
    /**
     * Works on the whole fragment of the atom, found from fragment ids of the graph union, so
     * atomIndex must index that union.
     */
    private void changeAttach(int atomIndex) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        int [] fragIds = umol.getFragIds(1);
        int fragId = fragIds[atomIndex];
        MolAtom atom = umol.getAtom(atomIndex);
        Sgroup psg = mol.findSgroupContaining(atom);
        int apo = atom.getAttach();
        List<MolAtom> tocheck = new ArrayList<MolAtom>();
        tocheck.add(atom);
        if (apo != 0) {
            // Cycles the attachment value: 1 becomes 3, while 2 or 3 becomes 0. The new value is
            // kept in apo and decides how the loop below treats the other atoms of the same
            // fragment.
            atom.setAttach(apo = (apo == 1) ? 3 : 0, psg);
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != atomIndex) {
                    psg = mol.findSgroupContaining(atom);
                    MolAtom a = umol.getAtom(i);
                    int aapo = a.getAttach();
                    if (aapo > 0) {
                        // After this atom is cleared, a 2 on another atom of the fragment drops to
                        // 1 and a 1 or 3 stays. After it is set to 3, every other attachment point
                        // in the fragment is cleared.
                        if (apo == 0) {
                            if (aapo == 2)
                                aapo = 1;
                        } else
                            aapo = 0;
                        a.setAttach(aapo, psg);
                        tocheck.add(a);
                    }
                }
            }
        } else {
            int max = 0;
            MolAtom amax = null;
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != atomIndex) {
                    MolAtom a = umol.getAtom(i);
                    if ((apo = a.getAttach()) > max) {
                        max = apo;
                        amax = a;
                    }
                }
            }
            // An implicitizable H ligand is removed only when the atom has no implicit hydrogens
            // left.
            if (atom.getImplicitHcount() == 0) {
                MolAtom h = getHLigand(atom);
                if (h != null)
                    mol.removeAtom(h);
            }
            // With at most one other point in the fragment, this atom takes the next number: max 0
            // gives 1, max 1 gives 2. With max 2 or 3, the atom holding the highest value is
            // cleared and its number passes to this atom, with 3 becoming 1.
            if (max < 2) {
                atom.setAttach(max + 1, psg);
            } else if (amax != null) {
                amax.setAttach(0);
                atom.setAttach((max == 2) ? 2 : 1, psg);
                tocheck.add(amax);
            }
        }
        // Every atom whose attachment changed is valence-checked, not only the clicked one,
        // because changes spread across the fragment.
        atom.setImplicitHcount(0);
        for (int i = 0; i < tocheck.size(); ++i)
            tocheck.get(i).valenceCheck();
    }

    
    private static MolAtom getHLigand(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            MolAtom h = a.getLigand(i);
            if (h.isImplicitizableH(0))
                return h;
        }
        return null;
    }

    
    private void alignToBond(int bondIndex, boolean vertical) {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        synchronized (umol.getLock()) {
            MoleculeGraph sel = getSelectionMoleculeGraph();
            MolBond bond = umol.getBond(bondIndex);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            SelectionMolecule frag = new SelectionMolecule();
            // The bond's fragment and the fragment of every selected atom are gathered into frag,
            // so selected atoms are rotated along with the bond.
            umol.findFrag(umol.indexOf(a1), 1, frag);
            for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = sel.getAtom(i);
                umol.findFrag(umol.indexOf(a), 1, frag);
            }
            DPoint3 p1 = a1.getLocation(); 
            DPoint3 p2 = a2.getLocation();
            // Both bond ends are taken into view coordinates, so the bond ends up horizontal or
            // vertical on screen rather than in model space.
            CTransform3D tinv = getPainter().getRTransform();
            tinv.transform(p1);
            tinv.transform(p2);
            DPoint3 o = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            double cx, cy;
            // The direction is flipped as needed so that atan2 stays within a quarter turn and the
            // bond is never turned end over end. Example, horizontal with dx=1, dy=1: phi =
            // atan2(-1, 1) = -45 degrees. Vertical with the same bond: phi = atan2(1, 1) = +45
            // degrees, which brings a 45 degree bond to 90.
            if (vertical) {
                if (dy > 0) {
                    cx = dy;
                    cy = dx;
                } else {
                    cx = -dy;
                    cy = -dx;
                }
            } else {
                if (dx > 0) {
                    cx = dx;
                    cy = -dy;
                } else {
                    cx = -dx;
                    cy = dy;
                }
            }
            double phi = Math.atan2(cy, cx);
            CTransform3D T = new CTransform3D();
            // The rotation is about the z axis through the bond midpoint o, so the bond stays in
            // place on screen.
            T.setRotation(0, 0, 1, phi);
            T.setRotationCenter(o);
            // The view-space rotation is wrapped between the inverse and the forward view
            // transforms, and the result is applied to the model coordinates of frag.
            CTransform3D t2 = getPainter().getInvRTransform();
            t2.mul(T);
            t2.mul(getPainter().getRTransformRef());
            frag.transform(t2);
        }
    }

    
    /**
     * Unknown ids are ignored, and no history entry is made for these settings.
     */
    public synchronized void edit(int editId, double factor) {
        switch (editId) {
        case 10: atomSize = factor; break;
        case 11: bondSpacing = factor; break;
        case 12: mergedst = factor; break;
        case 13: stickdst = factor; break;
        }
    }

    private void extendMolGraph(MoleculeGraph molGraph, Molecule molecule) {
        MoleculeGraph umol = molecule.getGraphUnion();
        // The bound is read on each pass, so atoms added by findFrag are visited as well, and the
        // graph grows to whole fragments.
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            umol.findFrag(umol.indexOf(molGraph.getAtom(i)), 1, molGraph);
        }
    }

    /** Edits this molecule 
     *  This creates an Sgroup or changes data attachment.
     *  @param editId      MolEditor edit id
     *  @param phrase      name phrase; for some edit ids its first character is a type digit
     *  @return            <CODE>true</CODE> if the edit was performed. <CODE>false</CODE> otherwise.
     */
    public synchronized boolean edit(int editId, String phrase) {
        Molecule mol = getMol();
        Object molLock = mol.getLock();
        int type = -1;
        // For ids 11 and 15 to 31, the first character of phrase must be a single decimal digit
        // giving the type. For example, "3abc" gives type 3 and phrase "abc". An empty phrase or a
        // non-digit first character throws.
        if (editId == 11 ||
            (editId >= 15 && editId <= 31)) {
            type = Integer.valueOf(phrase.substring(0, 1));
            phrase = phrase.substring(1);
        }

        // In a reaction, the selection must resolve to one component type. Otherwise the edit
        // returns false before any group is made, and the selected parts are merged into that
        // component first.
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        if (rxnMol != null) {
            MoleculeGraph sel = getSelectionMoleculeGraph();
            int componentType = rxnMol.getType(sel);
            if (componentType == -1) {
                return false;
            }
            rxnMol.mergeComponentParts(sel, componentType, false);			
        }

        switch (editId) {
        case 10:
            synchronized (molLock) {
                createSuperatomSgroup(phrase);
            }
            return true;
        case 11: 
            synchronized (molLock) {
                createMultipleSgroup(phrase, type);
            }
            return true;
        case 12:
            synchronized (molLock) {
                createDataSgroup(phrase);
            }
            return true;
        // Ids 13 and 32 both go to attachData, and the id is passed on so it can tell them apart.
        case 13: // fall through
        case 32: synchronized (molLock) {
                return attachData(phrase, editId);
            }
        case 14: synchronized (molLock) {
                return createRgroup(phrase);
            }
        case 15: 
            synchronized (molLock) {
                createComponentSgroup(13, phrase, true, type);
            }
            return true;
        case 16:
            synchronized (molLock) {
                createComponentSgroup(8, phrase, false, type);
            }
            return true;
        case 17: 
            synchronized (molLock) {
                createComponentSgroup(9, phrase, false, type);
            }
            return true;
        case 18:
        case 19:	
        case 20:
        case 21:
        case 22:	
        case 23:
        case 24:	
        case 25:
        case 27:
        case 29:
        case 31:
            synchronized (molLock) {
                createPolymerSgroup(phrase, editId, type);
            }
            return true;
        case 26:
        case 28:
        case 30:
            synchronized (molLock) {
                createSimpleSgroup(phrase, editId, type);
            }
            return true;
        default:
            return false;
        }
    }

    
    private boolean createRgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        extendMolGraph(sel, p);
        MolAtom a = new MolAtom(134);
        int rgid = 0;
        if (!arg.equals("R")) {
            String s = (arg.startsWith("R"))?arg.substring(1):arg;
            rgid = Integer.parseInt(s);
        }
        a.setRgroup(rgid);
        Molecule m = new Molecule(null, a);
        boolean changed = callBoolean("ChangeSelection.changeSelection", m);
        if (changed) {
            unselect ();
            historize ();
        }
        return changed;
    }

    
    
    private void createSuperatomSgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SuperatomSgroup sg = new SuperatomSgroup(p);
        addToSgroupHierarchy(p, sg, null);
        sg.setSubscript(arg);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        setAttachmentPoints(sg);
        unselect ();
        historize ();
    }

    
    
    private void setAttachmentPoints(SuperatomSgroup sg) {
        ArrayList<MolAtom> attaches = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (sg.getAtom(i).getAttach() != 0)
                attaches.add(sg.getAtom(i));
        }
        
        // without explicit attachment points, derive them from two crossing bonds
        if (attaches.size() == 0) {
            MolBond[] bonds = sg.findCrossingBonds();
            MolAtom[] atoms = sg.getCrossingAtoms(bonds);
            if (bonds.length == 2 && atoms.length == 2) {
                if (atoms[0] == atoms[1]) {
                    atoms[0].setAttach(3, sg);
                } else {
                    atoms[0].setAttach(1, sg);
                    atoms[1].setAttach(2, sg);
                    sg.sortXBonds();
                }
            }
        }
    }

    
    
    private void createMultipleSgroup(String arg, int type) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToSubgraph(sel, getSelectionDoc(),p);
        MultipleSgroup sg = new MultipleSgroup(p, false);
        addToSgroupHierarchy(p, sg, null);
        sg.setSubscript(arg);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            sg.setRepeatingUnitAtom(a, true);
        }
        CleanUtil.generateBracketCoords (sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect ();
        historize ();
    }

    
    private void createSimpleSgroup(String arg, int cmd, int type) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        // The selection is widened before the sgroup is built, so the hierarchy placement and atom
        // membership below both see the widened set. Commands 28 and 30 widen to whole fragments
        // and 26 to a subgraph; other commands keep the selection as it is.
        if (cmd == 28 || cmd == 30) {
            SgroupUpdate.extendSgroupSelectionToWholeFragments(sel, getSelectionDoc(),p);
        } else if (cmd == 26) {
            SgroupUpdate.extendSgroupSelectionToSubgraph(sel, getSelectionDoc(),p);
        }
        Sgroup sg = new Sgroup(p, getSgroupType(cmd));
        addToSgroupHierarchy(p, sg, null);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        CleanUtil.generateBracketCoords (sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        // the last character of arg holds the charge location
        sg.setChargeLocation(Integer.valueOf(arg.substring(arg.length()-1, arg.length())));
        unselect ();
        historize ();
    }

    
    
    private void createPolymerSgroup(String arg, int cmd, int type) {
        int lenght = arg.length();
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        // The first three characters are the connectivity, so arg needs at least three characters.
        // For commands 28 and 30 the last character is the charge location, so a five-character
        // arg gives chars 0-2 as connectivity, char 3 as subscript and char 4 as charge location.
        String connectivity = arg.substring(0, 3);
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(p, connectivity, getSgroupType(cmd));
        addToSgroupHierarchy(p, sg, null);
        if (cmd == 28 || cmd == 30) {
            sg.setSubscript(arg.substring(3, lenght-1));
        } else {
            sg.setSubscript(arg.substring(3));
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        sg.addStarAtoms();
        sg.setSubType(getSgroupSubType(cmd));
        if (cmd == 31 || cmd == 19) {
            // The rectangle is read as x, y, width, height: the head line is its left edge and the
            // tail line is its right edge.
            double[] rectangle = sketchMode.getSelectUtil().getMolSelRect();
            if (rectangle != null) {
                MolBond[] head = GeomUtil.getCrossingBonds(sg.findCrossingBonds(),
                    new DPoint3(rectangle[0],  rectangle[1],                0),
                    new DPoint3(rectangle[0],  rectangle[1] + rectangle[3], 0), true);
                MolBond[] tail = GeomUtil.getCrossingBonds(sg.findCrossingBonds(),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1],                0),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1] + rectangle[3], 0), true);
                // Brackets are merged only when exactly two bonds cross each edge. This happens
                // before generateBracketCoords so the coordinates reflect the merged pairs.
                if (head.length == 2 && tail.length == 2) {
                    sg.mergeBrackets(head[0],head[1]);
                    sg.mergeBrackets(tail[0],tail[1]);
                }
            }
        }
        CleanUtil.generateBracketCoords(sg, type, !getPainter().getCommon().getImplicitH().equals("off"));
        if (cmd == 28 ||
            cmd == 30) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(lenght-1, lenght)));
        }
        unselect ();
        historize ();
    }

    
    private void createDataSgroup(String arg) {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // An empty selection falls back to the whole molecule.
        if (sel.getAtomCount()==0) sel = getMol();
        
        if (arg.endsWith("Atom")) {
            // suppose sel contains only unconnected atoms
            MolAtom[] atoms = sel.getAtomArray();
            for (int i=0; i<atoms.length; i++) {
                MoleculeGraph mol = new SelectionMolecule();
                mol.add(atoms[i]);
                createSgroupForMol(arg, mol);
                sel.removeAtom(atoms[i]);
            }
        } else if (arg.endsWith("Single Bond")) {
            createSgroupForBonds(arg, sel, true, MolBond.SINGLE);
        } else if (arg.endsWith("Double Bond")) {
            createSgroupForBonds(arg, sel, true, MolBond.DOUBLE);
        } else if (arg.endsWith("\u9999Bond")) {
            createSgroupForBonds(arg, sel, false, -1);
        } else if (arg.endsWith("Fragment")){
            Molecule mol = getMol();

            SelectionMolecule increasedSelection = new SelectionMolecule ();
            MoleculeGraph[] molfrags = mol.findFrags(SelectionMolecule.class, 1);
            MoleculeGraph[] selfrags = sel.findFrags(SelectionMolecule.class, 1);
            
            // A selected fragment is connected, so it lies inside a single molecule fragment.
            // Testing its first atom is enough to find that fragment, which is then copied in
            // whole.
            for (int i = 0; i < molfrags.length; i++) {
                for (int j = 0; j < selfrags.length; j++){
                    //if fragment contains any element from selfrag, then we add all fragment to selectionMolecule
                    MolAtom[] selFragAtoms = selfrags[j].getAtomArray();
                    if (selFragAtoms.length > 0 && molfrags[i].contains(selFragAtoms[0])) {
                        MolAtom[] atoms = molfrags[i].getAtomArray();
                        MolBond[] bonds = molfrags[i].getBondArray();
                        for (int k = 0; k < atoms.length; k++) {
                            increasedSelection.add(atoms[k]);
                        }
                        for (int k = 0; k < bonds.length; k++) {
                            increasedSelection.add(bonds[k]);
                        }
                    }
                }
            }
                
            selfrags = increasedSelection.findFrags(SelectionMolecule.class, 1);
            
            // Clearing the selection here does not affect the sgroups below, because
            // createSgroupForMol passes its own graph to addToSgroupHierarchy.
            unselect ();
            
            for (int i = 0; i < selfrags.length; i++) {
                MolAtom[] atoms = selfrags[i].getAtomArray();
                MolBond[] bonds = selfrags[i].getBondArray();
                MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.fuse(selfrags[i], false);
                createSgroupForMol(arg, molToAddData);
                for(int j = 0; j < atoms.length; j++) {
                    sel.removeAtom(atoms[j]);
                }
                for(int j = 0; j < bonds.length; j++) {
                    sel.removeBond(bonds[j]);
                }
            }
            sel = null;
        } else {
            createSgroupForMol(arg, sel);
        }
        unselect();
        historize();
    }

    
    
    private void createSgroupForBonds(String arg, MoleculeGraph sel, boolean restrict, int type) {
        // The work is done on a copy so that the removals below leave the caller's graph
        // untouched.
        SelectionMolecule mol = new SelectionMolecule();
        mol.fuse(sel, false);
        unselect();
        
        // drop bonds of other types, and their atoms unless a bond of the given type still needs them
        MolBond[] bonds = mol.getBondArray();
        for(int i = 0; i < bonds.length; i++) {
            if (restrict && bonds[i].getType() != type) {
                mol.removeBond(bonds[i]);
                boolean removeable = true;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount() && removeable; j++) {
                    if (mol.contains(bonds[i].getAtom1().getBond(j)) && bonds[i].getAtom1().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom1());
                }
                removeable = true;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount() && removeable; j++) {
                    if (mol.contains(bonds[i].getAtom2().getBond(j)) && bonds[i].getAtom2().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom2());
                }
            }
        }
        
        // Each remaining bond gets its own data sgroup holding the bond and both end atoms. An
        // atom shared by two bonds ends up in both sgroups. When restrict is false, every bond
        // qualifies.
        bonds = mol.getBondArray();
        for(int i = 0; i < bonds.length; i++) {
            if ((restrict && bonds[i].getType() == type) || !restrict) {
                MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.add(bonds[i]);
                molToAddData.add(bonds[i].getAtom1());
                molToAddData.add(bonds[i].getAtom2());
                createSgroupForMol(arg, molToAddData);
                mol.removeBond(bonds[i]);
                mol.removeAtom(bonds[i].getAtom1());
                mol.removeAtom(bonds[i].getAtom2());
            }
        }
    }

  
    
    private void createSgroupForMol(String arg, MoleculeGraph sel) {
        // Requires sel to hold at least one atom; the parent molecule is taken from the first
        // atom.
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        DataSgroup sg = new DataSgroup(p);
        fillDataSgroupFromString(sg, arg);
        addToSgroupHierarchy(p, sg, sel);
        // Middles of the data sgroups are collected before the new sgroup receives its atoms.
        Vector<DPoint3> middles = new Vector<DPoint3>();
        for (int i = 0; i < p.getSgroupCount(); i++) {
            if (p.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dsg = (DataSgroup)p.getSgroup(i);
                DPoint3 mid = new DPoint3();
                dsg.getObjectsMiddle(mid);
                middles.add(mid);
            }
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        if (sg.isDataDetached()) {
            // shift the label down for each nearby data sgroup to avoid overlaps
            DPoint3 middle = new DPoint3();
            sg.getObjectsMiddle(middle);
            double shift = 0;
            for (DPoint3 mid : middles) {
                // Each data sgroup whose middle lies within 1 unit moves the label down by 0.77.
                // With two such neighbours, y becomes middle + 1.0 - 1.54 = middle - 0.54.
                if (middle.distance2D(mid) < 1)
                    shift+=0.77;
            }
            middle.x+=0.77+sg.getSgroupGraph().calcWidth()/2;
            middle.y+=1.0-shift;
            sg.setAbsoluteXY(middle);
        }
    }

    
    
    private boolean attachData(String arg, int cmd) {
        // dataSgroupObject must be set before this is called.
        DataSgroup sg = dataSgroupObject;
        DPoint3 origPosition = null;
        boolean changed = fillDataSgroupFromString(sg, arg);
        // An existing absolute position is kept; only a detached sgroup without one is placed at
        // its middle plus 0.77 in x and y.
        if (sg.isDataDetached()) {
            origPosition = sg.getAbsoluteXY();
        }
        if (changed && sg.isDataDetached()) {
            if (origPosition == null) {
                origPosition = new DPoint3();
                sg.getObjectsMiddle(origPosition);
                origPosition.x+=0.77;
                origPosition.y+=0.77;
            }
            
            // With cmd 32, an atomless, absolutely placed data sgroup is stacked below its
            // parent's graph, one half-step of 0.77 per earlier data sibling. For example, with
            // three data children and a graph height of 2, y = centre - 1 - 1.54 - 2*0.77 = centre
            // - 4.08.
            if (sg.getAtomCount() == 0 && sg.getParentSgroup() != null && sg.isAbsolutePlacement() && cmd == 32) {
                Sgroup parent = sg.getParentSgroup();
                int shift = -1;
                for (int i=0; i<parent.getChildSgroupCount(); i++)
                    if (parent.getChildSgroup(i) instanceof DataSgroup)
                        shift++;
                SelectionMolecule sgraph = parent.getSgroupGraph();
                origPosition = sgraph.calcCenter();
                origPosition.x-=0.77;
                origPosition.y-=sgraph.calcHeight()/2+1.54+((double)shift)*1.54/2;
            }
            sg.setAbsoluteXY(origPosition);
        }
        
        // The selection is always cleared, but history is recorded only when
        // fillDataSgroupFromString reported a change.
        unselect ();
        if (changed) {
            historize ();
        }
        return changed;
    }

    
    private int getSgroupSubType(int cmd) {
        switch(cmd) {
            case 22:
                return 1;
            case 23:
                return 3;
            case 24:
                return 2;
            default:
                return 0;
        }
    }

    
    /** Maps a sketcher sgroup command to the type of the sgroup it creates. */
    public static int getSgroupType(int cmd) {
        switch(cmd) {
            case 10:
                return 0;
            case 11:
                return 1;
            case 15:
                return 13;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
            case 19:
            case 31:
                return 2;
            case 20:
                return 11;
            case 21:
            case 22:
            case 23:
            case 24:
                return 5;
            case 25:
                return 6;
            case 26:
                return 12;
            case 27:
                return 15;
            case 28:
                return 4;
            case 29:
                return 7;
            case 30:
                return 3;
            // Commands not listed give 0, the same as command 10.
            default:
                return 0;
        }
    }

    
    /**
     * The last character of arg is always dropped from the subscript. With hasCharge it is also
     * the charge location, so "n1" gives subscript "n" and charge location 1. With hasCharge, arg
     * must be non-empty and end in a digit.
     */
    private void createComponentSgroup(int type, String arg, boolean hasCharge, int bracketType) {
        int length = arg.length();
        MoleculeGraph sel = getSelectionMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToWholeFragments(sel, getSelectionDoc(), p);
        Sgroup sg = new Sgroup(p, type);
        addToSgroupHierarchy(p, sg, null);
        if (length > 0) {
            sg.setSubscript(arg.substring(0, length-1));
        }

        if (hasCharge) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(length-1, length)));
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        CleanUtil.generateBracketCoords (sg, bracketType, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect ();
        historize ();
    }

    
    /**
     * Walks from parent to the root, ungrouping each ancestor of type 0 or each expanded
     * MultipleSgroup. Returns the nearest ancestor that survives, or null if none does.
     */
    private Sgroup ungroupAncestors(Sgroup parent, Molecule molecule) {
        Sgroup parent_ = parent;
        boolean ungroupped = false;
        Sgroup ancestor = parent_;
        while(ancestor != null) {
            // The parent is read before ungrouping, since ungroupSgroup may detach the ancestor
            // from its parent.
            Sgroup ancestorParent = ancestor.getParentSgroup();
            if(ancestor.getType() == 0 || (ancestor.getType() == 1 && ((MultipleSgroup)ancestor).isExpanded())) {
                // If the current candidate is being ungrouped, the candidate moves one level up. A
                // chain of ungrouped ancestors keeps moving it up.
                if(parent_ == ancestor)
                    parent_ = ancestorParent;
                molecule.ungroupSgroup(ancestor, 0);
                ungroupped = true;
            }
            ancestor = ancestorParent;
        }
        if(ungroupped)
            removeUngroupedSgroups();
        return parent_;
    }

    
    /**
     * Places sg under the innermost sgroup that is partly selected by selection, or by the editor
     * selection when selection is null. Fully selected sgroups found there become children of sg.
     */
    public void addToSgroupHierarchy(Molecule p, Sgroup sg, MoleculeGraph selection) {
        MoleculeGraph molSelection;
        
        if (selection != null)
            molSelection = selection;
        else
            molSelection = getSelectionMoleculeGraph();
                
        // find the innermost sgroup that is partly selected
        int nSgroups = p.getSgroupCount();
        Sgroup parent = null;
        for (int i = 0; i < nSgroups; i++) {

            Sgroup psg = p.getSgroup(i);
            if (psg.isPartSelected(molSelection)) {
                // A later sgroup replaces the current candidate only if it is a descendant of it,
                // so unrelated partly selected sgroups do not displace the first one found.
                if(parent == null || psg.isDescendantOf(parent)) {
                    parent = psg;
                }
            }
        }
        
        if(parent != null && SgroupValidate.isStructureChanging(sg.getType()))
            parent = ungroupAncestors(parent, p);
            
        // The count is re-read because ungroupAncestors may have removed sgroups.
        nSgroups = p.getSgroupCount();
            
        if (parent != null) {
            for (int i = 0; i < parent.getChildSgroupCount(); i++) {
                Sgroup child = parent.getChildSgroup(i);
                // An sgroup of type 14 is never nested directly in another of type 14.
                if (child.isTotalSelected(molSelection) && !(sg.getType() == 14 && child.getType() == 14)) {
                    parent.removeChildSgroup(child);
                    sg.addChildSgroup(child);
                }
            }
            // When both are type 14, sg becomes a sibling under the grandparent. If there is no
            // grandparent, sg gets no parent.
            if(sg.getType() == 14 && parent.getType() == 14) {
                parent = parent.getParentSgroup();
                if(parent != null) {
                    parent.addChildSgroup(sg);
                }
            } else {
                parent.addChildSgroup(sg);
            }
        } else {
            for (int i = 0; i < nSgroups; i++) {
                Sgroup psg = p.getSgroup(i);
                if (psg.isTotalSelected(molSelection)) {
                    Sgroup psgParent = psg.getParentSgroup();
                    // Only the outermost fully selected sgroups are adopted; their fully selected
                    // descendants stay under them.
                    if (psgParent == null || !psgParent.isTotalSelected(molSelection)) {
                        if(!(sg.getType() == 14 && psg.getType() == 14)) {
                            sg.addChildSgroup(psg);
                        }
                    }
                }
            }
        }
    }

    
    private boolean canHaveSameBrackets(Sgroup oldSgroup, Sgroup newSgroup) {
        if(newSgroup.getType() == 0 || oldSgroup.getType() == 0) {
            return false;
        } else if(!(newSgroup instanceof RepeatingUnitSgroup) && (oldSgroup instanceof RepeatingUnitSgroup) && (oldSgroup.getBracketCount() != 1)) {
            return false;
        } else if(newSgroup instanceof RepeatingUnitSgroup && !(oldSgroup instanceof RepeatingUnitSgroup)) {
            return false;
        }
        return true;
    }


    /**
     * Rebuilds the S-group when its type or subtype changes and then applies the charge location,
     * subscript, bracket type and polymer superscript. It returns the group now in the molecule,
     * which is a new object whenever the type or subtype changed. If any structural value changed,
     * the ancestor groups are ungrouped.
     */
    public Sgroup replaceGroup(Sgroup sg, int type, int subtype, String subscriptText, String textfieldLeft, int charge, int brackets) {

        int chargePos = charge;

        Molecule mol = sg.getParentMolecule();
        boolean needsValidation = false;
        // A type change needs validation if either the old or the new type changes structure. A
        // subtype change alone checks only the current type.
        if (sg.getType() != type) {
            needsValidation = SgroupValidate.isStructureChanging(type) ||
                    SgroupValidate.isStructureChanging(sg.getType());
        } else if (sg.getSubType() != subtype) {
            needsValidation = SgroupValidate.isStructureChanging(sg.getType());
        }

        // star atoms are removed while the group is rebuilt and added back below
        if (sg instanceof RepeatingUnitSgroup){
            ((RepeatingUnitSgroup)sg).removeStarAtoms();
        }

        // The new group takes over the old group's graph, so its atoms stay the same while its
        // kind changes.
        if (sg.getType() != type || sg.getSubType() != subtype) {
            Sgroup newSg = null ;
            switch (type) {
                case 0:
                    newSg = new beldetia.struc.sgroup.SuperatomSgroup(mol);
                    break;
                case 1:
                    newSg = new beldetia.struc.sgroup.MultipleSgroup(mol, false);
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 11:
                case 15:
                    newSg = new RepeatingUnitSgroup(mol, type);
                    newSg.setSubType(subtype);
                    break;
                default:
                    newSg = new Sgroup(mol, type);
                    break;
            }
            newSg.setSgroupGraph(sg.getSgroupGraph());

            // Every atom of a new multiple group is marked as a repeating unit atom.
            if (newSg.getType() == 1) {
                for (int i = 0; i < newSg.getAtomCount(); i++) {
                    MolAtom atom = newSg.getAtom(i);
                    ((MultipleSgroup) newSg).setRepeatingUnitAtom(atom, true);
                }
            }

            if (newSg.getType() == 0) {
                setAttachmentPoints((SuperatomSgroup) newSg);
            }

            // Brackets are reused only when both groups can carry the same kind. Otherwise new
            // bracket coordinates are generated.
            if (canHaveSameBrackets(sg, newSg)) {
                ArrayList list = sg.getBrackets();
                for (int i = 0; i < sg.getBracketCount(); i++) {
                    newSg.addBracket((MBracket) list.get(i));
                }
            } else {
                if (newSg instanceof RepeatingUnitSgroup) {
                    MolBond[] bonds = newSg.findCrossingBonds();
                    // The left and right edges of the enclosing box are tested for crossing bonds.
                    // Brackets are merged only when exactly two bonds cross each edge; any other
                    // count leaves them separate.
                    DPoint3[] cube = sg.getSgroupGraph().getEnclosingCube();
                    DPoint3 cornerBL = cube[0];
                    DPoint3 cornerTR = cube[1];
                    DPoint3 cornerTL = new DPoint3(cornerBL.x, cornerTR.y, 0);
                    DPoint3 cornerBR = new DPoint3(cornerTR.x, cornerBL.y, 0);
                    MolBond[] blBonds = GeomUtil.getCrossingBonds(bonds, cornerBL, cornerTL, true);
                    MolBond[] rBonds = GeomUtil.getCrossingBonds(bonds, cornerBR, cornerTR, true);
                    if (blBonds.length == 2 && rBonds.length == 2) {
                        ((RepeatingUnitSgroup) newSg).mergeBrackets(blBonds[0], blBonds[1]);
                        ((RepeatingUnitSgroup) newSg).mergeBrackets(rBonds[0], rBonds[1]);
                    }
                }
                CleanUtil.generateBracketCoords(newSg, 1);
            }
            // From here on, sg refers to the group now in the molecule, so later settings apply to
            // the new group.
            mol.replaceSgroup(sg, newSg);
            sg = newSg;
        }

        if (sg.getChargeLocation() != chargePos) {
            sg.setChargeLocation(chargePos);
            needsValidation = true;
        }

        String subscript = subscriptText;
        type = sg.getType();

        String st = subscript;
        // For this type the subscript gets a "c" prefix: "2" becomes "c2" and "none" becomes "c".
        if (type == 13) {
            st = "c" + (st.equals("none") ? "" : st);
        }

        if (SgroupValidate.canHaveSubScript(type)) {
            if (!sg.getSubscript().equals(st)) {
                sg.setSubscript(st);
                needsValidation = true;
            }
        }

        // Star atoms come back only after the subscript is set, which balances their removal at
        // the start.
        if (sg instanceof RepeatingUnitSgroup){
            ((RepeatingUnitSgroup)sg).addStarAtoms();
        }

        // The bracket type is applied to every bracket, even when it is unchanged, and does not by
        // itself trigger validation.
        int bracketType = brackets;
        ArrayList bracketList = sg.getBrackets();
        for (int i = 0; i < sg.getBracketCount(); i++) {
            MBracket mb = (MBracket) bracketList.get(i);
            mb.setType(bracketType);
        }

        if (SgroupValidate.canHavePolymerSuperScript(sg.getSgroupGraph(), sg.getType())) {
            String st2 = textfieldLeft;
            beldetia.struc.sgroup.RepeatingUnitSgroup rsg =
                    (beldetia.struc.sgroup.RepeatingUnitSgroup) sg;
            int connectivity = rsg.getConnectivity();
            // The prefix of the superscript picks the connectivity: "ht" gives 2, "hh" gives 1 and
            // "eu" gives 0. Any other prefix keeps the current value.
            if (st2.startsWith("ht")) {
                connectivity = 2;
            } else if (st2.startsWith("hh")) {
                connectivity = 1;
            } else if (st2.startsWith("eu")) {
                connectivity = 0;
            }
            if (rsg.getConnectivity() != connectivity) {
                rsg.setConnectivity(connectivity);
                needsValidation = true;
            }
            // A trailing "f" sets flipped and a trailing "n" clears it. Any other ending leaves it
            // as it is.
            if (st2.endsWith("f") && !rsg.isFlipped()) {
                rsg.setFlipped(true);
                needsValidation = true;
            } else if (st2.endsWith("n") && rsg.isFlipped()) {
                rsg.setFlipped(false);
                needsValidation = true;
            }
        }

        if (needsValidation) {
            ungroupAncestors(sg.getParentSgroup(), mol);
        }

        return sg;
    }

    /**
     * Reads twelve fields, in fixed order, from one delimited string: absolute placement, data,
     * detached, displayed chars, displayed lines, field name, query code, query op, tag, unit
     * displayed, units and context. It returns true if any field changed. Too few tokens throws
     * NoSuchElementException, and a non-integer count throws NumberFormatException.
     */
    private boolean fillDataSgroupFromString(DataSgroup dsg, String detailedInfo) {
        // StringTokenizer skips empty tokens, so a field left empty would shift every later field.
        // Fields that may be blank therefore use placeholder values.
        StringTokenizer st =
                new StringTokenizer(detailedInfo, "\u9999", false);
        boolean changed = false;
        String nextVal = st.nextToken(); // absolute
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text reads as
        // false.
        boolean b = Boolean.parseBoolean(nextVal);
        if (dsg.isAbsolutePlacement() != b) {
            dsg.setAbsolutePlacement(b);
            changed = true;
        }

        int i;
        nextVal = st.nextToken();
        if (nextVal.equals("\u9998")) { // empty data, as for the units below
            nextVal = "";
        }
        if (dsg.getData() == null || !dsg.getData().equals(nextVal)) {
            dsg.setData(nextVal);
            changed = true;
            if (TextUtils.isURL(nextVal)) {
                dsg.setFieldType(4);
            }
        }
        nextVal = st.nextToken();
        b = Boolean.parseBoolean(nextVal);
        if (dsg.isDataDetached() != b) {
            dsg.setDataDetached(b);
            changed = true;
        }
        nextVal = st.nextToken();
        i = Integer.parseInt(nextVal);
        if (dsg.getDisplayedChars() != i) {
            dsg.setDisplayedChars(i);
            changed = true;
        }
        nextVal = st.nextToken();
        i = Integer.parseInt(nextVal);
        if (dsg.getDisplayedLines() != i) {
            dsg.setDisplayedLines(i);
            changed = true;
        }
        nextVal = st.nextToken();
        if (dsg.getFieldName() == null || !dsg.getFieldName().equals(nextVal)) {
            dsg.setFieldName(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // query code
        // "none" leaves the existing query code in place and does not clear it.
        if (!nextVal.equals("none")) {
            if (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(nextVal)) {
                dsg.setQueryCode(nextVal); // query code
                changed = true;
            }
        }
        nextVal = st.nextToken(); // query op
        // Unlike the query code, "none" here clears the query operator to null.
        if (nextVal.equals("none")) {
            nextVal = null;
        }
        if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(nextVal)) {
            dsg.setQueryOp(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // tag
        // Only the first character of the token is kept.
        if (dsg.getTag() != nextVal.charAt(0)) {
            dsg.setTag(nextVal.charAt(0));
            changed = true;
        }
        nextVal = st.nextToken(); // unit displayed (boolean)
        b = Boolean.parseBoolean(nextVal);
        if (dsg.isUnitDisplayed() != b) {
            dsg.setUnitDisplayed(b);
            changed = true;
        }
        nextVal = st.nextToken(); // units
        // This placeholder stands for empty units, because an empty token could not reach this
        // point.
        if (nextVal.equals("\u9998")) {
            nextVal = "";
        }
        if (dsg.getUnits() == null || !dsg.getUnits().equals(nextVal)) {
            dsg.setUnits(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // context
        // A null context always counts as a change.
        if (!nextVal.equals(dsg.getContext())) {
            dsg.setContext(nextVal);
            changed = true;
        }
        return changed;
    }

    /**
     * A null molecule is replaced by an empty RgMolecule. If the molecule already belongs to a
     * document, that document is reused. Loading clears the edited flag, so it does not count as a
     * user edit.
     */
    public synchronized void setMol(Molecule mol) {
        if (mol == null) {
            mol = new RgMolecule();
        }
        if (mol.getDocument() != null) {
            setDocument(mol.getDocument(), false);
        } else {
            setDocument(new MDocument(mol), false);
        }
        reset0();
        historize();
        documentEdited = false;
    }


    public synchronized boolean edit(int cmd, SketchMode so) {
        switch (cmd) {
            case 0:
                return setSketchMode(so, false);
            case 1:
                return setSketchMode(so, true);
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, int flags) {
        int i = document.indexOf(mo);
        // Removal goes ahead even when the object is not in the document. Every other command
        // needs an index.
        if (cmd != 1 && i < 0) {
            return false;
        }
        switch (cmd) {
            case 1:
                removeObject(document, mo);
                reset0();
                // Once the document is empty, the view transform is reset.
                if (document.isEmpty()) {
                    setIdentityTransform();
                }
                historize();
                return true;
            default:
                // The commands act on the connected object at that index, not on the one passed
                // in. Casts to MPolyline or MTextBox throw for other kinds, except the rectangle
                // commands, which check the type first.
                mo = document.getConnectedObject(i);
                if (mo != null) {
                    switch (cmd) {
                        case 0:
                            document.moveObject(mo, flags);
                            break;
                        case 2:
                            ((MPolyline) mo).setArrowFlags(0, flags);
                            break;
                        case 3:
                            ((MPolyline) mo).setArrowFlags(1, flags);
                            break;
                        case 4:
                            ((MPolyline) mo).setFlags(flags);
                            break;
                        case 5:
                            ((MTextBox) mo).setBaseFontStyle(flags);
                            break;
                        case 6:
                            if (mo instanceof MRectangle) {
                                ((MRectangle) mo).setTOption(flags);
                            }
                            break;
                        case 7:
                            if (mo instanceof MRectangle) {
                                ((MRectangle) mo).setTCenter(flags);
                            }
                            break;
                        case 8:
                            ((MTextBox) mo).setHorizontalAlignment(flags);
                            break;
                        case 9:
                            ((MTextBox) mo).setVerticalAlignment(flags);
                            break;
                    }
                    // History is recorded even for an unknown command.
                    historize();
                    return true;
                }
                break;
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, Color color) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    mo.setColor(color);
                    break;
                case 1:
                    mo.setLineColor(color);
                    break;
                case 2:
                    mo.setBackground(color);
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, double value) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    ((MPolyline) mo).setThickness(value);
                    break;
                case 1:
                    if (!(mo instanceof MPolyline)) {
                        break;
                    }
                    MPolyline pl = (MPolyline) mo;
                    // An arc angle applies only to a two-point polyline.
                    if (pl.getPointCount() == 2) {
                        pl.setArcAngle(value);
                    }
                    break;
                case 2:
                case 3:
                    // Commands 2 and 3 map to end index 0 and 1. Lengths and widths below follow
                    // the same pattern.
                    i = cmd - 2;
                    ((MPolyline) mo).setSkip(i, value);
                    break;
                case 4:
                case 5:
                    i = cmd - 4;
                    ((MPolyline) mo).setArrowLength(i, value);
                    break;
                case 6:
                case 7:
                    i = cmd - 6;
                    ((MPolyline) mo).setArrowWidth(i, value);
                    break;
                case 8:
                    ((MTextBox) mo).setFontScale(value);
                    break;
                default:
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    void select() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            getSelectionDoc().selectAllObjects(true);
            rationalizeSelection();
        }
    }


    public synchronized boolean edit(int cmd, MObject mo, String s) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        // Unlike the other edit overloads, this one uses the object itself and not its connected
        // object.
        mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    ((MTextBox) mo).setBaseFontFamily(s);
                    break;
                default:
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    public void unselect() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            // Focus is dropped only when the selected text box is the focused one.
            if (t != null && t == document.getFocus()) {
                setFocus(null);
            }
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
        }
    }

    /**
     * Clearing the focus also removes a focused text box that is empty.
     */
    public void updateFocus() {
        MTextBox t = null;
        setFocus(t);
    }


    public void setFocus(MObject mo) {
        MDocument doc = document;
        MObject old = doc.getFocus();
        // An empty text box that loses focus is removed from both documents. Setting old to null
        // keeps that removal out of the text history below.
        if (old != null && old != mo && old instanceof MTextBox && old.isEmpty()) {
            doc.removeObject(old);
            getSelectionDoc().removeObject(old);
            old = null;
        }
        doc.setFocus(mo);
        MTextBox t = (mo != null && mo instanceof MTextBox) ? (MTextBox) mo : null;
        doc.setObjectContainingSelection((t != null && t.hasSelection() ? t : null));

        if (old != null && old != mo && old instanceof MTextBox) {
            String s = ((MTextBox) old).getText();
            int i = doc.indexOf(old);
            MDocument prevdoc = history.getPreviousDocument(1);
            // The text is compared with the text box at the same index in the previous history
            // state. If no comparable box exists there, history is recorded anyway.
            if (prevdoc == null || i >= prevdoc.getObjectCount()
                    || !(prevdoc.getObject(i) instanceof MTextBox)) {
                historize();
            } else {
                // ignore invisible changes
                String prevs = ((MTextBox) prevdoc.getObject(i)).getText();
                if (!prevs.equals(s)) {
                    historize();
                }
            }
        }
    }


    private MTextBox getTheSelectedMTextBox() {
        MObject o = getTheSelectedMObject();
        return (o != null && o instanceof MTextBox) ? (MTextBox) o : null;
    }


    /**
     * Returns the only selected object that is not a chemical structure. It returns null when
     * atoms are selected, when more than one such object is selected, when two or more empty
     * structures are present, or when nothing is selected.
     */
    MObject getTheSelectedMObject() {
        int nm = 0;
        MObject o = null;
        for (int i = 0; i < getSelectionDoc().getObjectCount(); i++) {
            MObject mo = getSelectionDoc().getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (!mo.isEmpty()) {
                    return null; // contains atoms
                }
                nm++;
            } else {
                if (o != null) {
                    return null; // more than one object
                }
                o = mo;
            }
        }
        return (nm < 2) ? o : null;
    }

    public MObject[] getSelectedMObjects() {
        return getMObjects(getSelectionDoc());
    }


    public MObject[] getMObjects() {
        return getMObjects(document);
    }


    public static MObject[] getMObjects(MDocument document) {
        List<MObject> objects = new ArrayList<MObject>();
        List<MObject> list = document.getAllObjects();
        // Walking backwards returns the objects in reverse document order. Chemical structures are
        // left out; lines, arrows and boxes (internally selectable) are graphics objects too.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            if (o instanceof MChemicalStruct) {
                continue;
            }
            objects.add(o);
        }
        MObject[] objs = new MObject[objects.size()];
        objects.toArray(objs);
        return objs;
    }


    public int getSelectedPointCount() {
        MDocument seldoc = getSelectionDocument();
        int npoints = 0;
        for (int i = 0; i < seldoc.getObjectCount(); i++) {
            npoints += seldoc.getObject(i).getPointCount();
        }
        return npoints;
    }


    public MDocument join(MolJoin j, MDocument gdoc, int flags) {
        MoleculeGraph g = (gdoc == null ? null : gdoc.getMainMoleculeGraph());
        SelectionMolecule sg = (j != null ? j.join(g, flags) : null);
        // If the join gives nothing, an empty selection molecule still lets the document's other
        // objects be carried over.
        if (sg == null && gdoc != null && gdoc.getObjectCount() > 1) {
            sg = new SelectionMolecule();
        }
        if (sg != null && gdoc != null) {
            MDocument doc = new MSelectionDocument(sg);
            for (int i = 0; i < gdoc.getObjectCount(); i++) {
                MObject o = gdoc.getObject(i);
                if (o instanceof MChemicalStruct || o.isInternalSelectable()) {
                    continue;
                }
                doc.addObject(o);
            }
            MoleculeGraph sel = getSelectionMoleculeGraph();
            Molecule mol = getMol();
            // drop selected atoms that are no longer in the molecule
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeAtom(i);
                }
            }
            return doc;
        }
        return null;
    }


    void rationalizeSelection() {
        MDocument seldoc = getSelectionDoc();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        // Once more than one object or any atom is selected, no single object holds the selection.
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
            getDocument().setObjectContainingSelection(null);
            getSelectionDoc().setObjectContainingSelection(null);
        }

        updateFocus();
    }


    /**
     * Adds an atom to the selection graph, together with its bonds to
     * atoms that are already selected.
     */
    public static void selectAtom(MolAtom node, MoleculeGraph sel) {
        if (!sel.contains(node)) {
            sel.add(node);
        }

        // A bond is added only if its other atom is already selected. Adding atoms one by one
        // therefore picks up every bond among them.
        for (int j = 0; j < node.getBondCount(); j++) {
            MolBond edge = node.getBond(j);
            MolAtom a = edge.getOtherAtom(node);
            if (!sel.contains(a)) {
                continue;
            }
            if (!sel.contains(edge)) {
                sel.add(edge);
            }
        }
    }


    void unselectAtom(MolAtom a) {
        getSelectionDoc().removeAtomFromGraphs(a);
        a.setSelected(false);
    }


    public DPoint3 getO() {
        return document.getMainMoleculeGraph().getLocation();
    }


    public Object getObjectAtPointer() {
        PointedObject so = getPointedObject();
        return so != null ? so.getContainedObject() : null;
    }


    public MPoint getMPointerPos(boolean objectOnly) {
        PointedObject so = getPointedObject();
        MPoint p = so != null ? so.getContainedObjectMPointerPos() : null;
        // Falls back to the raw pointer position unless objectOnly is set, in which case it
        // returns null.
        return p == null && objectOnly ? null : p != null ? p : new MPoint(getPointerPos());
    }

    public int rgroupIdOf(MolAtom atom) {
        Molecule mol = getMol();
        if (mol instanceof RgMolecule && atom != null) {
            RgMolecule rmol = (RgMolecule) mol;
            synchronized (mol.getLock()) {
                return rmol.rgroupIdOf(atom);
            }
        }
        // Returns -1 for a null atom or for a molecule without R-groups.
        return -1;
    }

    public Molecule getMol() {
        MDocument doc = document;
        Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        // While R-group definitions are hidden, only the root molecule is returned.
        if (!getPainter().getCommon().isRgDefinitionVisible() &&
                mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();
        }
        return mol;
    }


    public MDocument getDocument() {
        return document;
    }


    private void setDocument(MDocument doc, boolean keepView) {
        // The transform reset happens before the same-document check, so it applies even when the
        // document does not change.
        if (!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }
        MDocument olddoc = document;
        if (olddoc == doc) {
            return;
        }
        MDocument oldsel = getSelectionDoc();
        document = doc;
        MSelectionDocument sel = createSelectionDoc(doc);
        List<MObject> moList = doc.getAllObjects();
        // Selected objects that are not structures are carried into the new selection document.
        for (MObject mo : moList) {
            if (!(mo instanceof MChemicalStruct) && mo.isSelected()) {
                sel.addObject(mo);
            }
        }
        setSelectionDoc(sel);
        // The old selection is cleared only after the new one is set.
        if (oldsel != null) {
            oldsel.clear();
        }
    }


    private void addExtraObjects(MDocument doc, List<MObject> list) {
        // The list holds the objects last-first, so adding in reverse restores their original
        // relative order.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            doc.addObject(o);
        }
    }

    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol) {
        List<MObject> list = new ArrayList<MObject>(); // store removed extra objects
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject o = doc.getObject(i);
            // Reaction arrows and brackets that belong to an S-group are taken out of the
            // document. The caller can put them back with addExtraObjects.
            if (o.isReactionArrow(mol) ||
                    o instanceof MBracket && findContainingSgroup((MBracket) o) != null) {
                doc.removeObject(i);
                list.add(o);
            }
        }
        return list;
    }


    private void deselectReactionArrow(Molecule mol, List<MObject> list) {
        if (mol instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) mol;
            List<MRArrow> arrows = r.getReactionArrowList();
            for (Iterator<MRArrow> sIter = arrows.iterator(); sIter.hasNext();) {
                MPolyline arrow = sIter.next();
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
        for (Iterator<MObject> sIter = list.iterator(); sIter.hasNext();) {
            MObject next = sIter.next();
            if (next instanceof MPolyline) {
                ((MPolyline) next).setSelected(false);
            }
        }
    }


    //------------------------------------------------------------------------------------------------
    // getMolSelection + support methods
    //-------------------------------------------------------------------------------------------------

    /**
     * Returns the structures selected: atoms and bonds selected + Sgroups containing only selected atoms
     * @return            selected atoms grouped into a molecule
     */
    public Molecule getMolSelection() {
        if (getSelectionDoc().isEmpty()) {
            return new Molecule();
        }
        Molecule mol = getMol();

        // Extra objects are taken out before the molecule is processed and put back at the end,
        // after the reaction arrow is deselected.
        List<MObject> extraObjects = removeExtraObjects(getSelectionDoc(), mol);


        Molecule s = mol.cloneMolecule();
        removeUnselectedSgroup(s);

        MoleculeGraph us = s.getGraphUnion();


        //...removing unselected atoms...
        for (int i = us.getAtomCount() - 1; 0 <= i; --i) {
            MolAtom a = us.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                // Counting down means removing atom i does not shift the atoms still to be
                // visited.
                s.removeAtom(a);
            }
        }

        //..removing empty components in RxnMolecules and converting to Molecule if arrow is not selected...
        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;

        if (s instanceof RgMolecule) {
            rgmol = (RgMolecule) s;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }

        } else if (s instanceof RxnMolecule) {
            rxmol = (RxnMolecule) s;
        }

        if (rxmol != null) {
            rxmol.removeEmptyComponents();

            //converting a single-step reaction to molecule - if the arrow is not selected
            if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null &&
                !rxmol.getReactionArrow(false).isSelected()) {
                Molecule m = new Molecule();
                Molecule mm = rxmol.simplifyToMolecule();
                mm.clonelesscopy(m);
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    s = m;
                }
            }

            //converting a more-than-one-step reaction to molecule
            else if (!rxmol.isSingleStepReaction()) {
                Molecule m = rxmol.simplifyToMolecule();
                if (s instanceof RgMolecule) {
                    rgmol = (RgMolecule) s;
                    if (rgmol.getRoot() instanceof RxnMolecule) {
                        rgmol.setRoot(m);
                    }
                } else if (s instanceof RxnMolecule) {
                    s = m;
                }
            } else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null &&
                       rxmol.getReactionArrow(false).isSelected()) {
                rxmol.getReactionArrow(false).setSelected(false);
            }
        }

        MDocument sdoc = new MDocument(getSelectionDoc());

        ColorSetUtil.copySets(sdoc, document);

        sdoc.setMainMoleculeGraph(s);


        for (int i = 0; i < sdoc.getObjectCount(); i++) {
            sdoc.getObject(i).setSelected(false);
        }

        deselectReactionArrow(mol, extraObjects);
        addExtraObjects(getSelectionDoc(), extraObjects);
        return s;
    }


    /**
     * Removes unselected s-groups
     * @param molecule                  the molecule to clean up
     */
    private void removeUnselectedSgroup(Molecule molecule) {

        if (molecule instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) molecule;
            Molecule m = rgmol.getRoot();
            removeSgroups(m);
            IteratorFactory.RgComponentIterator rci = new IteratorFactory(molecule).createRgComponentIterator();
            while(rci.hasNext()) {
                removeSgroups(rci.next());
            }
        } else {
            removeSgroups(molecule);
        }
    }


    /**
     * Removes sgroup if not selected (if not every atom is selected), except types 1 and 0
     * @param m                 molecule which contains sgroups
     */
    private void removeSgroups(Molecule m) {
        // Counting down keeps the remaining indices valid when an Sgroup is ungrouped. Types 0 and
        // 1 are kept even when only partly selected.
        for(int i = m.getSgroupCount() - 1; i>=0; i--) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType()!= 1 && sg.getType()!= 0) {
                if(!isSelectedSgroup(sg)){
                    m.ungroupSgroup(sg,0);
                }
            }
        }
    }


    /**
     * Returns true if sgroup is selected (every atom is selected)
     * @param sg                s-group which contain a molecule
     * @return                  if every atom selected return true
     */
    private boolean isSelectedSgroup(Sgroup sg) {
        // An Sgroup with no atoms counts as selected. For a multicenter Sgroup the central atom
        // must be selected as well.
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            if (!a.isSelected()) {
                return false;
            }
        }
        if (sg instanceof MulticenterSgroup) {
            MolAtom center = ((MulticenterSgroup) sg).getCentralAtom();
            if (center != null) {
                return center.isSelected();
            }
        }
        return true;
    }

    //========================================    end of getMolSelection() and its methods   =================================



    public MSelectionDocument getSelectionDocument() {
        return getSelectionDoc();
    }

    /**
     * Returns true when all objects and all atoms in document are selected
     * @return          true if all selected
     */
    public boolean isAllSelected() {
        MDocument doc = document;
        MDocument sel = getSelectionDoc();
        // Only the object counts and the atom counts are compared, not which atoms are selected.
        if (doc.getConnectedObjectCount() == sel.getObjectCount()) {

            //...molecule equality check...
            MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return (m.getAtomCount() == sm.getAtomCount());
        }
        return false;
    }

    /**
     * Sets a fragment or other object that is ready to put in.
     * The previous one is cleared.
     * @param doc            object ready cotaining for the object
     */
    public void setCurfrag(MDocument doc) {
        // curfrag must already be set: the previous document is cleared after being replaced, and
        // setting the same document again leaves it untouched.
        MDocument old = curfrag;
        if (old != doc) {
            curfrag = doc;
            old.clear();
        }
    }


    /**
     * Returns the object to be put in if any.
     * @return            document or null
     */
    public MDocument getCurfrag() {
        return curfrag;
    }

    
    
    /**
     * Returns the join atom information on a cloned 'curfrag' Molecule
     * @return            the join atom information on a cloned 'curfrag' Molecule
     */
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }

    
    /**
     * Sets the join atom information on a cloned 'curfrag' Molecule
     * @param j  the join atom information on a cloned 'curfrag' Molecule
     */
    public void setCurfragJoin(MolJoin j) {
        curfragJoin = j;
    }


    /**
     * Returns the current move mode
     * @return        current move mode
     */
    public int getMoveMode() {
        return moveMode;
    }


    /**
     * Sets the appropriate move mode
     * @param mode          the move mode
     * @param persistent    persistent transformation
     */
    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        persistentMoveMode = persistent;
        rotMethod = 0;
        if (mode == 3) {

            // adjusting the rotation centre for the selection
            if(getStructureJoinAtoms(getSelectionDocument()).size() == 2) {
                setRotationAxisPoint();
            }
            // initalize rotation in 3D
            setActualRotate3dPhiX_Y(false);
            setRotate3direction(0);
        }
        // Leaving to mode 0 always resets the 3D rotation mode to -1 and clears
        // persistentMoveMode, overriding the persistent argument stored above.
        if(mode == 0) {
            set3DRotationMode(-1, false);
        }
    }

    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }

    /**
     * Orientation transformation .
     * @return          Orientation Transformation type
     */
    public int get3DRotationMode() {
        return rotation3DMode;
    }

    /**
     * Sets  Move Mode and adjusts rotation centre
     * @param rot3dMode     rotation centre
     * @param b             persistent
     */
    public void set3DRotationMode(int rot3dMode, boolean b) {
        rotation3DMode = rot3dMode;
        persistentMoveMode = b;

        switch(rot3dMode) {
            case -1:
                // An axis point set explicitly (isAxisSet) survives the reset.
                if(!isAxisSet) {
                    rotAxisPoint = null;
                }
                break;
            case 0:
                // if selected only one atom turn move mode and adjust rotO on it
                List<MolAtom> jal = getStructureJoinAtoms(getSelectionDoc());

                int na = jal.size();
                if(na == 1) {
                    setAtomSelectionMode(2);
                    SelectionMolecule selmol = getSelectionMolecule();
                    MolAtom a = jal.get(0);
                    selectAtom(a, selmol);
                    rotO = a.getLocation();
                    // setMoveMode(0, ...) calls set3DRotationMode(-1, false), so after this branch
                    // rotation3DMode is -1 and persistentMoveMode is false, not the values set at
                    // the top.
                    setMoveMode(0, false);
                    rotAxisPoint = null;
                } else if(na == 0) {
                    setAtomSelectionMode(2);
                    setMoveMode(0, false);
                    rotAxisPoint = null;
                } else if(na == 2) {
                    rotO = jal.get(0).getLocation();
                    rotAxisPoint = jal.get(1).getLocation();
                    setActualRotate3dPhiX_Y(false);
                }
                break;
            case 1:
                rotAxisPoint = null;
                rotate3dPhiY = 0;
                rotate3dPhiX = 1;
                rotate3direction = 1;
                break;
            case 2:
                rotAxisPoint = null;
                rotate3dPhiY = 1;
                rotate3dPhiX = 0;
                rotate3direction = -1;
                break;
            case 3:
                // This assigns moveMode directly and skips the side effects of setMoveMode.
                moveMode = 2;
                break;
            case 4:
                // if only one join atom, adjust rotO on it
                jal = getStructureJoinAtoms(getSelectionDoc());

                if(jal.size() == 1) {
                    rotO= jal.get(0).getLocation();
                }
                rotAxisPoint = null;
                break;
            case 5:
                setActualRotate3dPhiX_Y(false);
                // The axis is marked unset only after the rotation angles have been reset.
                isAxisSet = false;
                break;
        }
    }


    /**
     * Returns the main molecule graph of the selection document.
     * @return selected atoms
     */
    public SelectionMolecule getSelectionMolecule() {
       return (SelectionMolecule)getSelectionMoleculeGraph();
    }


    private MoleculeGraph getSelectionMoleculeGraph() {
        return getSelectionDoc().getMainMoleculeGraph();
    }


    /**
     * Returns the set of atoms in molecule, could be all or selected
     * @return all or selected atoms in molecule
     */
    public Set<MolAtom> getSetOfAllOrSelectedAtoms() {
        Set<MolAtom> set = new HashSet<MolAtom>();
        MoleculeGraph m = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();
        for (int i = 0; i < m.getAtomCount(); i++) {
            set.add(m.getAtom(i));
        }
        return set;
    }


    /**
     * Returns {xmin, ymin, zmin, xmax, ymax, zmax} in molecule coordinates.
     * Returned array is null for empty display.
     */
    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            // Emptiness is checked under the molecule's lock, together with the bounds
            // calculation.
            if (getDocument().isEmpty()) {
                return null;
            }
            double[] borders = getPainter().preCalcBounds(mol);
            return borders;
        }
    }

    
    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }

    private synchronized double[] getCachedMolBounds() {
        if (cachedMolBounds != null && getMol() != null && getMol().getGrinvCC() == cachedMolBoundsInvCC) {
            // The cache is valid only while the molecule's grinvCC is unchanged, and a clone is
            // returned so callers cannot alter the cached array.
            return (double [])cachedMolBounds.clone();
        } else {
            return null;
        }
    }

    private synchronized void setCachedMolBounds(long invCC, double [] bounds) {
        cachedMolBoundsInvCC = invCC;
        // The argument is cloned for the same reason. Null is stored for an empty document, so an
        // empty document recomputes its bounds on every call.
        cachedMolBounds = bounds == null ? null : (double [])bounds.clone();
    }


    /**
     * This is the union of pixel-cover rectangles of all molecule objects in the document.
     */
    public Rectangle calcMolBoundingRectangle() {

        double [] borders = getCachedMolBounds();
        if (borders == null) { 
            borders = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), borders);
        }
        if (borders == null) {
            // An empty document gives an empty rectangle at the origin, never null.
            return new Rectangle(0, 0, 0, 0);
        }

        Point corner = getCorner();
        DPoint3 p1 = new DPoint3(borders[0], borders[1], borders[2]);
        DPoint3 p2 = new DPoint3(borders[3], borders[4], borders[5]);
        getPainter().calcGP(p1); //converting to screen coords
        getPainter().calcGP(p2);

        // Worked example: with p1.x = 10.4, p2.x = 50.6 and corner.x = 5, xmin = round(15.4) = 15
        // and width = round(40.2) = 40.
        int xmin = (int) Math.round(p1.x + corner.x);
        int width = (int) Math.round(p2.x - p1.x);
        int ymin = (int) Math.round(p1.y + corner.y);
        int height = (int) Math.round(p2.y - p1.y);

        return new Rectangle(xmin, ymin, width, height);
    }


    /**
     * Returns the rotation centre (an atom or a point) and, unless the document
     * has a single point, the root mean square distance of the points from it.
     */
    private Object[] calcRotGeom(MDocument doc) {
        double x = 0;
        double y = 0;
        double z = 0;
        MolAtom aa = null;
        // n counts atoms plus non-structure objects for the average; n2 counts atoms plus the
        // points of the other objects for the RMS distance.
        int nrotc = 0;

        //... usually it is either a single atom or a molecule...

        int n = 0;
        int n2 = 0;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); j++) {
                    MolAtom a = u.getAtom(j);
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                    for (int k = a.getBondCount() - 1; 0 <= k; --k) {
                        if (!u.contains(a.getLigand(k))) {
                            aa = a;
                            ++nrotc;
                            // Setting k to 0 ends the bond loop, so each atom counts at most once
                            // toward nrotc.
                            k = 0;
                        }
                    }
                    ++n;
                    ++n2;
                }
            } else {
                DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                x += p.x;
                y += p.y;
                z += p.z;
                ++n;
                n2 += o.getPointCount();
            }
        }
        // A document with no atoms and no objects has no rotation centre.
        if (n == 0) {
             return null;
        }
        x /= n;
        y /= n;
        z /= n;
        Object[] g = new Object[n2 == 1 ? 1 : 2];
        // If exactly one atom has a bond leading outside the document's structures, the rotation
        // centre is that atom, not the average position.
        if (nrotc == 1 && aa != null) {
            x = aa.getX();
            y = aa.getY();
            z = aa.getZ();
            g[0] = aa;
        } else {
            g[0] = new DPoint3(x, y, z);
        }

        double x2 = 0;
        double y2 = 0;
        double z2 = 0;

        //... this works regardless of 2D or 3D ...

        CTransform3D trot = getPainter().getRTransformRef();
        CTransform3D tinvrot = getPainter().getInvRTransformRef();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                // Points are read in rotated coordinates and transformed back, so the distances
                // are in molecule coordinates whether the structure is 2D or 3D.
                DPoint3 p = o.getPoint(j).getLocation(trot);
                tinvrot.transform(p);
                double dx = p.x - x;
                double dy = p.y - y;
                double dz = p.z - z;
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }
        }
        if (n2 != 1) {
            // Worked example: points (0,0,0) and (2,0,0) give the centre (1,0,0) and the RMS
            // distance sqrt((1 + 1) / 2) = 1.
            g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
        }
        return g;
    }


    DPoint3 getScreenFromMolPos(DPoint3 p) {
        // The point is transformed in place; the returned point is the argument itself.
        getPainter().getRTransformRef().transform(p);
        return p;
    }


    public boolean isEmpty() {
        // The document is empty only if it also has no unconnected objects.
        return document.isEmpty() &&
            document.getObjectCount() == document.getConnectedObjectCount();
    }


    /**
     * true if there is an active selection or moving object in the document.
     */
    public boolean hasSelection() {
        return !getSelectionDoc().isEmpty();
    }

    public double getAtomSize() {
        return atomSize;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        DPoint3 p = getScreenPointerPos();
        getPainter().getInvRTransformRef().transform(p);
        return p;
    }

    /**
     * Screen coordinates of the current pointer position.
     */
    public DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }


    /**
     * Returns the position of the pointer at the previous pointerchange
     */
    public DPoint3 getPrevPointerPos() {
        DPoint3 p = getPrevScreenPointerPos();
        getPainter().getInvRTransformRef().transform(p);
        return p;
    }

    /**
     * Screen coordinates of the previous pointer position.
     */
    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    /**
     * Returns the difference between the current and previous pointer position
     *  after a pointer move/drag.
     */
    public DPoint3 getPointerPosDiff() {
        DPoint3 p = getPointerPos();
        DPoint3 q = getPrevPointerPos();
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    /**
     * Difference between the current and previous pointer position's
     * angle from the rotation centre.
     */
    public double getPointerAngleDiff() {
        DPoint3 o = new DPoint3(rotO);
        getPainter().getRTransformRef().transform(o);
        // The result is not normalised and lies in (-2*PI, 2*PI); when the pointer crosses the
        // negative x axis around the centre, it jumps by about 2*PI.
        return Math.atan2(ptrY - o.y, ptrX - o.x) - Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
    }

    public double getAngleDiffTo15Degrees() {

        //1. centre
        DPoint3 o = new DPoint3(rotO);

        //2. calculate the argument vector atom

        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        // Returns 0 unless curfrag has at least two atoms, contains jointAtom, and the clone of
        // the joint atom has a bond.
        if(cmg != null && cmg.getAtomCount() > 1 && cmg.contains(jointAtom)) {
            MolAtom cja = cmg.findAtomClone(jointAtom);
            MolBond cb = cja != null && cja.getBondCount() > 0 ? cja.getBond(0) : null;
            if(cb != null) {
                DPoint3 pc = cb.getOtherAtom(cja).getLocation();
                double beta = pc.angle2D(o.x, o.y);

                // IEEEremainder by 15 degrees (PI/12) lies in [-7.5, 7.5] degrees, so the negated
                // value is the turn that aligns the bond onto the nearest 15-degree step. For
                // example, beta = 20 degrees gives a remainder of 5 degrees and a result of -5
                // degrees.
                return (-1.0)*Math.IEEEremainder(beta, Math.PI/12);

            }
        }
        return 0.0;
    }

    /**
     * Difference between the current and previous pointer position's
     * angle from the rotation centre rounded to closest 15 degrees.
     */
    public double getPointerAngleDiffBy15Degrees(boolean nojoin) {
        DPoint3 pa = getScreenPointerPos();

        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        DPoint3 pc;
        if(nojoin && !cmg.isEmpty()) {
            // When nojoin is set, the rotated reference point is the atom at indexToRot, or the
            // point pointIndexToRot of the object at indexToRot when the graph is empty. A missing
            // atom falls back to the origin.
            MolAtom ca = curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            pc = ca != null ? ca.getLocation() : new DPoint3(0,0,0);
        } else if(nojoin) {
            MObject mo = curfrag.getObject(indexToRot);
            pc = mo.getPointRef(pointIndexToRot, getPainter().getRTransform()).getLocation();
        } else {
            pc = curfrag.calcCenter();
        }

        // rotO is converted to screen coordinates in place so both angles are measured on screen,
        // then converted back below; nothing may read rotO between the two transforms.
        getPainter().getRTransformRef().transform(pc);
        getPainter().getRTransformRef().transform(rotO);
        double alpha = pa.angle2D(rotO.x, rotO.y);
        double beta = pc.angle2D(rotO.x, rotO.y);

        double df = Math.PI/12;
        getPainter().getInvRTransformRef().transform(rotO);
        // The angle difference is snapped to whole 15-degree steps. For example, 0.3 rad / 0.2618
        // = 1.146, which rounds to 1 and gives 0.2618 rad.
        return Math.round((alpha - beta)/df) * df;
    }


    /**
     * Sets the pointer position given in molecule coordinates.
     */
    public boolean setPointerPos(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
    }


    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        return setScreenPointerPos0(x, y, z);
    }

    /**
     * Updates the current/prev pointer location, calling initAtNewPos(), too.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        // ptrHist holds x,y pairs with the newest pair at index 0; each call shifts the history
        // back by one pair and drops the oldest, while ptrHistLen grows up to ptrHist.length / 2.
        // Being transient, ptrHist must be allocated again after deserialization before this runs.
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        if (ptrHistLen < ptrHist.length / 2) {
            ++ptrHistLen;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;

        int i;
        // ptrPhi is taken from the newest history point lying more than one screen unit away
        // (squared distance above 1), so jitter of a single pixel does not change the direction.
        for (i = 1; i < ptrHistLen; ++i) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            double r = dx * dx + dy * dy;
            if (r > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // No history point was far enough, so the oldest point is used instead; if either offset
        // is zero, ptrPhi keeps its previous value.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double px = ptrHist[2 * ptrHistLen - 2] - ptrX;
            double py = ptrHist[2 * ptrHistLen - 1] - ptrY;
            if (px != 0 && py != 0) {
                ptrPhi = Math.atan2(py, px);
            }
        }

        boolean initAtNewPos;
        // initAtNewPos runs under the main molecule graph's lock.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            initAtNewPos = initAtNewPos();
        }
        return initAtNewPos;
    }


    /**
     * same as setScreenPointerPos0 but works with molecule coords
     */
    public boolean setPointerPos0(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
    }


    /**
     * called after the pointer location changed - during drag, or after a click.
     */
    private boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainter().getRTransformRef();

        // The join is rebuilt on every pointer change, and it is null while curfrag is empty. Both
        // stick and merge distances are scaled by the same factor.
        curfragJoin = curfrag.isEmpty() ?
            null : new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, trot);

        if (piece == null) { // no active selection
            return pntAB(true);
        } else { // active selection

            MoleculeSM.moveTo(getPointerPos(), piece);

            // While a selection is being moved, the pending fragment can be neither moved nor
            // rotated.
            canMovCurfrag = false;
            canRotCurfrag = false;

            if (bondrawMode) {
                if (piece != null &&
                    (piece.isBond() || ChainSM.isChain(piece) || (atomBranchPiece != null && atomBranchPiece.isAtom()))) {

                    //if the selection is a bond we change the bond type
                    if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0) {
                        // The selected bond's type is copied to both the flying bond and curfrag's
                        // first bond; true is returned only when the type actually changed.
                        int t = piece.getBond(0).getType();
                        MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                        if (b.getType() != t) {
                            flyingBondMol.getBond(0).setType(t);
                            b.setType(t);
                            return true;
                        }
                    }
                } else {
                    // A selection that is neither a bond, a chain nor an atom branch ends bond
                    // drawing and discards the pending fragment.
                    clearCurfrag();
                    bondrawMode = false;
                }
            }
            return false;
        }
    }

    /**
     * calling one of the pointerX methods
     */
    public synchronized int command(int cmd, int mod) {
        return command0(cmd, mod);
    }

    /**
     * Dispatches a pointer or modifier key command.
     * non-private methods here shall not be synchronized
     */
    private int command0(int cmd, int mod) {
        // An unknown command returns -1.
        int ret = -1;
        switch (cmd) {

            case 1: { // pointer moved
                ret = pointerMove0(mod);
                break;
            }

            case 2: { // pointer dragged
                ret = pointerDrag0(mod);
                break;
            }

            case 3: { // pointer entered
                ret = pointerEnterExit0(true);
                break;
            }

            case 4: { // pointer exited
                ret = pointerEnterExit0(false);
                break;
            }

            case 5: { // button down
                ret = buttonDown0(false, mod);
                break;
            }

            case 6: { // double click
                ret = buttonDown0(true, mod);
                break;
            }

            case 7: { // button up
                ret = sketchMode.buttonUp(mod, true);
                // dragged is reset only after the sketch mode has handled the release.
                dragged = false;
                break;
            }

            case 8: { // modifier key change
                ret = sketchMode.modkeyChange(mod);
                // The field is updated after modkeyChange, so the sketch mode still sees the
                // previous modifiers in it.
                modifiers = mod;
                break;
            }
        }
        return ret;
    }

    /**
     * To be invoked when the pointer is moved into the Drawable area
     * this is a terminal method.
     * @return    1 if the sketch mode's pointerMove returned true, 0 otherwise
     */
    private int pointerMove0(int mod) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return sketchMode.pointerMove(mod) ? 1 : 0;
        }
    }

	
    boolean moveOrRotateCurfrag(boolean preferRotation, int mod) {
        if (!curfrag.isEmpty()) {
            DPoint3 dptr = getPointerPosDiff();
            // No pointer movement means no transform is applied; false reports that nothing
            // changed.
            if (dptr.x == 0 && dptr.y == 0) {
                return false;
            }
            CTransform3D t = transformMatrix;
            t.setIdentity();

            if (moveMode == 2) {
                prepareToRotateCurfrag(t, mod);

                // Sandwiches the screen-space rotation between the inverse and forward view
                // transforms so that it acts in molecule coordinates about rotO.
                CTransform3D t2 = getPainter().getInvRTransform();

                t2.mul(t);
                t2.mul(getPainter().getRTransformRef());
                t2.setRotationCenter(rotO);
                t = t2;
            } else if (moveMode == 3) {
                prepare3DRotateCurfrag(t, mod);
                Molecule m = getMol();
                // A 3D rotation creates z coordinates, so a 2D molecule is promoted to 3D first.
                if (m.getDim() < 3) {
                    m.setDim(3);
                }
            } else if (moveMode != 1 && preferRotation) {
                prepareToRotateCurfrag(t, mod);
            } else {
                prepareToMoveCurfrag(t, dptr);
            }

            int opts = 0;
            // Option bit 1 is set only for exactly two objects and an empty main molecule graph.
            if (curfrag.getObjectCount() == 2
                && curfrag.getMainMoleculeGraph().isEmpty()) {
                // a text with a comment
                opts |= 1;
            }
            // turn off auto-sizing of the text boxes being transformed
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                // Auto-size must be off before the transform; otherwise the boxes would resize
                // themselves to their text.
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect() instanceof MTextBox) {
                        (((MTextBox) ((MRectanglePoint) curfrag.getObject(i))
                                  .getParentRect()))
                            .setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(t, opts, getPainter().getRTransformRef());
            curfragMoved = true;

            return true;
        }
        return false;
    }

    public void setRotate3direction(int i) {
        rotate3direction = i;
    }

    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        if (rotAxisPoint != null && !toVertical) {
            DPoint3 o = (DPoint3) rotO.clone();
            DPoint3 a = (DPoint3) rotAxisPoint.clone();

            CTransform3D tr = getPainter().getRTransform();
            tr.transform(o);
            tr.transform(a);
            rotate3dPhiX = a.x - o.x;
            rotate3dPhiY = -(a.y - o.y);
        } else {
            rotate3dPhiX = 1;
            rotate3dPhiY = 0;
        }
    }

    private void prepare3DRotateCurfrag(CTransform3D t, int mod) {
        double phi = 0;
        // Modifier bit 1 clear means free or axis rotation. Bit 1 set locks rotation to a single
        // screen axis.
        if ((mod & 1) == 0) {
            // The pointer delta is halved, so a y drag of 4 gives xphi = 2.
            double xphi = (ptrY - prevPtrY) / 2.0;
            double yphi = (ptrX - prevPtrX) / 2.0;

            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();
            } else {
                switch (rotation3DMode) {
                case -1:
                case 4:
                case 5:
                    // free rotation around the rotation center
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0, phi);
                    t.setRotationCenter(rotO);

                    // Exponential smoothing with weight 0.05: a previous value of 1 and xphi = 2
                    // give 0.95 + 0.1 = 1.05.
                    rotate3dPhiX = (rotate3dPhiX * 0.95) + (xphi * 0.05);
                    rotate3dPhiY = (rotate3dPhiY * 0.95) + (yphi * 0.05);
                    rotate3direction = 0;
                    break;
                case 1:
                    {
                        DPoint3 o = rotO;
                        DPoint3 a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);

                        phi = xphi;

                        // now convert them back to the coord system
                        // belonging to the molecule, not to the screen.
                        CTransform3D tinv = getPainter().getInvRTransform();
                        // This builds a transform that subtracts o, applies the inverse view
                        // rotation, and adds o back. The screen-space axis point a is mapped into
                        // molecule coordinates while o stays fixed.
                        CTransform3D tt = new CTransform3D();
                        tt.setTranslation(-o.x, -o.y,
                                          -o.z);
                        tinv.setTranslation(o);
                        tinv.mul(tt);
                        tinv.transform(a);

                        Rotate.rotate(curfrag.getMainMoleculeGraph(), o, a, phi);
                        break;
                    }
                case 2:
                    {
                        DPoint3 o = rotO;
                        DPoint3 a = new DPoint3(rotO.x, 1.0 - rotO.y, rotO.z);
                        phi = yphi;

                        // now convert them back to the coord system
                        // belonging to the molecule, not to the screen.
                        CTransform3D tinv = getPainter().getInvRTransform();
                        CTransform3D tt = new CTransform3D();
                        tt.setTranslation(-o.x, -o.y, -o.z);
                        tinv.setTranslation(o);
                        tinv.mul(tt);
                        tinv.transform(a);

                        Rotate.rotate(curfrag.getMainMoleculeGraph(), o, a, phi);
                        break;
                    }
                }
            }
        } else {
            phi = rot3DX_YAxis();
        }

        CTransform3D t2 = getPainter().getInvRTransform();

        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        t2.setRotationCenter(rotO);
        t = t2;

        rotate3dPhi += phi;
    }

    private double rot3DX_YAxis() {

        if (!hasSelection()) {
            return 0;
        }

        double yphi, xphi;
        double phi = 0;

        // Direction state: 0 means undecided, 1 means drag y drives rotation, -1 means drag x
        // drives it. The direction is fixed once the summed drag passes 0.2, and y is tested
        // first, so y wins if both pass.
        if (rotate3direction == 0) {
            xphi = ptrX - prevPtrX;
            yphi = ptrY - prevPtrY;
            rotate3dx += xphi;
            rotate3dy += yphi;

            if (Math.abs(rotate3dy) > 0.2) {
                rotate3direction = 1;
            } else if (Math.abs(rotate3dx) > 0.2) {
                rotate3direction = -1;
            }
        } else {
            MDocument doc = getSelectionDoc();

            MoleculeGraph sel = doc.getMainMoleculeGraph();
            DPoint3 o = rotO;
            yphi = ptrY - prevPtrY;
            xphi = ptrX - prevPtrX;
            DPoint3 a = null;
            // In mode -1, x-dominant moves rotate about the vertical axis through o. Y-dominant
            // moves accumulate, and once their sum passes 1.0 the mode flips to 1. Equal deltas
            // count as rotation.
            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi)) {
                    rotate3dy += yphi;
                } else {
                    rotate3dy = 0;

                    a = new DPoint3(o.x, o.y - 1.0, o.z);
                    phi = -xphi;
                    rotate3dPhiY = (rotate3dPhiY * 0.95) + (xphi * 0.05);
                    rotate3dPhiX = 0;
                }
                if (Math.abs(rotate3dy) > (1.0)) {
                    rotate3direction = 1;
                    rotate3dy = 0;
                }
            } else {

                if (Math.abs(xphi) > Math.abs(yphi)) {
                    rotate3dx += xphi;
                } else {
                    rotate3dx = 0;

                    a = new DPoint3(o.x - 1.0, o.y, o.z);
                    phi = yphi;
                    rotate3dPhiX = (rotate3dPhiX * 0.95) + (yphi * 0.05);
                    rotate3dPhiY = 0;
                }
                if (Math.abs(rotate3dx) > (1.0)) {
                    rotate3direction = -1;
                    rotate3dx = 0;
                }
            }

            // A zero angle leaves the selection unchanged, and 0 is returned.
            if (phi != 0) {
                // now convert them back to the coord system
                // belonging to the molecule, not to the screen.
                CTransform3D tinv = getPainter().getInvRTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-o.x, -o.y,
                                 -o.z);
                tinv.setTranslation(o);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, o, a, phi);
            }
        }
        return phi;
    }

    /**
     * Turns a drag into a rotation about the rotO–rotAxisPoint axis. Requires rotAxisPoint to be
     * non-null. Only the drag component perpendicular to the axis on screen counts, and the angle
     * grows with the axis's projected length.
     */
    private double rot3DAtomAxis() {
        DPoint3 o = (DPoint3) rotO.clone();
        DPoint3 a = (DPoint3) rotAxisPoint.clone();

        CTransform3D tr = getPainter().getRTransform();
        tr.transform(o);
        tr.transform(a);

        double yphi = ptrY - prevPtrY;
        double xphi = ptrX - prevPtrX;
        // they have to be rotated by 90 degrees
        rotate3dPhiX = -(a.x - o.x);
        rotate3dPhiY = a.y - o.y;

        // Worked example: a screen axis direction of (1,0) gives rotate3dPhiX = -1 and
        // rotate3dPhiY = 0, so df = -yphi, and a vertical drag of 2 gives -2.
        double df = xphi * rotate3dPhiY + yphi * rotate3dPhiX;

        Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, rotAxisPoint, df);
        return df;
    }

    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        // rotO is shifted in place so a later rotation still pivots on the moved fragment.
        DPoint3 o = rotO;
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
    }

    private void prepareToRotateCurfrag(CTransform3D t, int mod) {
        // The rotation center is computed only once per rotation. It is kept if calcRotGeom gives
        // no DPoint3.
        if (rotMethod != 1) {
            Object[] g = calcRotGeom(curfrag);
            if (g[0] instanceof DPoint3) {
                rotO = (DPoint3) g[0];
            }
            rotMethod = 1;
            if (g.length == 2) {
            }
        }
        // From now on the fragment stays in rotate mode, even if the mode was auto.
        moveMode = 2;
        if ((mod & 1) == 0) {
            // snap in 15 degree steps
            double df = getPointerAngleDiff();
            // Steps of 20 degrees or more are ignored as jumps. Smaller steps accumulate until
            // they pass 15 degrees; then exactly ±15 degrees is applied and the rest is dropped.
            // For example, three steps of 6 degrees give 18, so one 15-degree turn is made and the
            // accumulator resets to 0.
            if (Math.abs(df) < Math.PI / 9) {
                rotatePhi += df;
                double d = Math.PI / 12;
                if (rotatePhi > d || rotatePhi < -d) {
                    df = Math.signum(rotatePhi);
                    t.setRotation(0, 0, 1, df * d);
                    t.setRotationCenter(rotO);
                    rotatePhi = 0;
                    rotateZPhi += df * d;
                }
            }
        } else {
            // Distances are measured in units of 1.54. If both are 0.77, the factor is 0.5 * 0.5 =
            // 0.25, so small circles near the center turn slowly; the factor is capped at 1.
            double r1 = rotO.distance(getPointerPos()) / 1.54;
            double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
            // weight the angle by the distance from the rotation center
            double df = getPointerAngleDiff() * Math.min(r1 * r2, 1.0);
            if (Math.abs(df) < Math.PI / 9) {
                t.setRotation(0, 0, 1, df);
                t.setRotationCenter(rotO);
                rotateZPhi += df;
            }
        }
    }

    // Snaps the current fragment, the flying bond or the shown molecule
    // to a multiple of 15 degrees.
    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
            if (flyingBondMol != null) {
                MolAtom fa = flyingBondMol.getAtom(1);
                MolAtom fo = flyingBondMol.getAtom(0);
                if (fa != null && fo != null) {
                    DPoint3 pa = fa.getLocation();
                    DPoint3 po = fo.getLocation();
                    double beta = pa.angle2D(po.x, po.y);
                    // The IEEE remainder lies within ±7.5 degrees, so negating it turns to the
                    // nearest 15-degree line. For example, 50 degrees gives a remainder of 5 and a
                    // turn to 45; 55 degrees gives -5 and a turn to 60.
                    double df = (-1) *
                                Math.IEEEremainder(beta, Math.PI / 12);
                    t.setRotation(0, 0, 1, df);
                    // The flying bond pivots on its atom 0.
                    t.setRotationCenter(po);
                    flyingBondMol.transform(t);
                }
            } else {
                // With no joint atom and no rotate mode, df stays 0 and an identity transform is
                // applied, but the fragment is still flagged as moved.
                double df = 0.0;
                if (jointAtom != null) {
                    df = getAngleDiffTo15Degrees();
                } else if (moveMode == 2) {
                    df = (-1) * Math.IEEEremainder(rotateZPhi,
                                                   Math.PI / 12);
                }
                t.setRotation(0, 0, 1, df);
                t.setRotationCenter(rotO);
                rotateZPhi += df;
                curfrag.transform(t);
                curfragMoved = true;
            }
        } else if (showMolecule != null) {
            DPoint3[] p = getPointsForRotationAngle();
            double beta = p[1].angle2D(p[0].x, p[0].y);
            double gamma = (-1) * Math.IEEEremainder(beta, Math.PI / 12);
            t.setRotation(0, 0, 1, gamma);
            t.setRotationCenter(p[0]);
            showMolecule.transform(t);

        }
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    public void setIndexesToRot() {
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        double min;
        int k = -1;
        boolean success = false;
        if (cmg != null && !cmg.isEmpty()) {
            MolAtom[] atoms = cmg.getAtomArray();
            double rmax = Double.MAX_VALUE;

            min = Double.MAX_VALUE;

            // find the non-hydrogen atom closest to the pointer
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // Hydrogens are never picked as the handle atom.
                if (a.getAtno() == 1) {
                    continue;
                }
                DPoint3 pa = a.getLocation();
                // The comparison is made in screen coordinates, the same space as ptrX and ptrY.
                getPainter().getRTransformRef().transform(pa);
                double r = Math.hypot(pa.x - ptrX, pa.y - ptrY);

                if (r < min) {
                    k = i;
                    min = r;
                }
            }
            if (min < rmax) {
                indexToRot = k;
                success = true;
            }
        }
        // Falls back to the nearest graphical object only when no heavy atom was found and there
        // is more than one object. pointIndexToRot is set only here.
        if (!success && curfrag.getObjectCount() > 1) {
            int[] indexes = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = indexes[0];
            pointIndexToRot = indexes[1];
        }
    }

    private int pointerDrag0(int mod) {
        MoleculeGraph mol = document.getMainMoleculeGraph();
        boolean dirty = false;
        // The sketch mode runs under the molecule lock. A dirty result is returned as 1, otherwise
        // 0.
        synchronized (mol.getLock()) {
            dirty = sketchMode.pointerDrag(mod);
            dragged = true;
        }
        return dirty ? 1 : 0;
    }

    // Ctrl on other systems, Alt (Option) on Mac
    public boolean isCopyDrag(int mod) {
        // The modifier is mask 2 on other systems and mask 8 on macOS. && binds tighter than ||,
        // so each platform tests only its own bit.
        return (!Environment.MACOS && (mod & 2) != 0 || Environment.MACOS && (mod & 8) != 0);
    }

    /**
     * Builds a standalone molecule for a copy drag from the selection, or from the pointed atom,
     * bond or graphical object. Returns null when there is nothing to copy.
     */
    public SketchMode ctrlOptDrag(int x, int y) {

        PointedObject po = getPointedObject();
        Molecule mol = null;
        MDocument doc = null;
        SketchMode sm = null;
        if ((hasSelection() && maybeDnDDrag()) ||
            (po != null && po instanceof AtomPO) ||
            (po != null && po instanceof BondPO) ||
            (po != null && po instanceof MObjectPO)) {

            if (hasSelection() && maybeDnDDrag()) {
                mol = getMolSelection();
                sm = createSM(mol);
            } else if (po != null && po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                MolAtom ma = (MolAtom) a.clone();
                ma.valenceCheck();
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(this, mol);
            } else if (po != null && po instanceof BondPO) {

                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(this, mol);

            } else if (po != null && po instanceof MObjectPO) {
                MObject object = ((MObjectPO) po).getMObject();
                // Control points are resolved to their owning rectangle or line. For other points,
                // the first document object they belong to is used; if there is none, no drag
                // happens.
                if (object instanceof MRectanglePoint) {
                    object = ((MRectanglePoint) object).getParentRect();
                } else if (object instanceof MMidPoint) {
                    object = ((MMidPoint) object).getParentLine();
                } else if (object instanceof MPoint) {
                    MObject parentObject = null;
                    List<MObject> list = document.getAllObjects();
                    for (int i = 0;
                         i < list.size() && parentObject == null; i++) {
                        parentObject = object.isChildOf(list.get(i)) ?
                                       list.get(i) : null;
                    }
                    if (parentObject == null) {
                        return null;
                    } else {
                        object = parentObject;
                    }
                }

                // Extra objects of the document are not copied.
                if (getDocument().isExtraObject(object)) {
                    return null;
                }

                // Highlight, drag and focus are cleared before the clone is made.
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);

                MObject mo = (MObject) object.clone();
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                sm = (SketchMode)getSketchCanvas().callback("createMsm", mol);
            }

            doc = (mol != null ? mol.getDocument() : null);
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                // A graphical object is placed at the pointer, while structures keep their own
                // center.
                if (po instanceof MObjectPO) {
                    p = getPainter().calcMolP(x, y);
                } else {
                    p = doc != null ? doc.calcCenter() : mol.calcCenter();
                }
                mol.setLocation(p);
            }

            return sm;
        } else {
            return null;
        }
    }

    /**
     * Leaving or entering clears all pointed state. Bond and chain pieces also get pntAB(false).
     * The method always returns 1.
     */
    private int pointerEnterExit0(boolean enter) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = enter;

            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];
            if (piece != null &&
                (piece.isBond() || ChainSM.isChain(piece))) {
                pntAB(false);
            }
        }
        return 1;
    }

    private int buttonDown0(boolean dblClick, int mod) {
        // Reset before the mode handles the press, so moves from the previous gesture are not
        // counted.
        curfragMoved = false;

        return sketchMode.buttonDown(dblClick, mod);
    }

    public void rebuildReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.rebuildStructures();
        }
    }

    /**
     * Ordinary atoms always qualify. A superatom qualifies only while it has free legal attachment
     * atoms.
     */
    public boolean canHaveMoreBonds(MolAtom a0) {
        if (!(a0 instanceof SgroupAtom)) {
            return true;
        }
        SgroupAtom sa = (SgroupAtom) a0;
        SuperatomSgroup ss = sa.getSgroup();
        MolAtom[] free = ss.getFreeLegalAttachAtoms();
        return (free.length != 0);
    }

	/**
	 * Returns 0 when the module or its answer is missing.
	 */
	int branch(MolAtom a0) {
        CallbackIface c = loadModule("AtomActions", null);
        if (c != null) {
            Integer i = (Integer) c.callback("branch", a0);
            if (i != null) {
                return i.intValue();
            }
        }
        return 0;
    }

    public boolean isBranchable(MolAtom a0) {
        if (a0 instanceof SgroupAtom) {
            return canHaveMoreBonds(a0);
        }
        // An atom without implicit hydrogens cannot branch.
        if (a0.getImplicitHcount() == 0) {
            return false;
        }
        double x0 = a0.getX();
        double y0 = a0.getY();
        double z0 = a0.getZ();
        // Squared distances are compared with the squared epsilon to avoid square roots, so any
        // neighbour or second neighbour closer than 0.0154 counts as overlapping.
        double epsilon = 0.0154;
        epsilon *= epsilon;

        // not branchable if a neighbour or second neighbour overlaps the atom
        for (int i = 0; i < a0.getBondCount(); i++) {
            MolAtom a1 = a0.getLigand(i);

            double x1 = a1.getX();
            double y1 = a1.getY();
            double z1 = a1.getZ();

            double dx10 = x1 - x0;
            double dy10 = y1 - y0;
            double dz10 = z1 - z0;
            if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon) {
                return false;
            }

            for (int j = 0; j < a1.getBondCount(); j++) {
                MolAtom a2 = a1.getLigand(j);
                if (a2 == a0) {
                    continue;
                }

                double x2 = a2.getX();
                double y2 = a2.getY();
                double z2 = a2.getZ();

                double dx20 = x2 - x0;
                double dy20 = y2 - y0;
                double dz20 = z2 - z0;
                if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon) {
                    return false;
                }
            }

        }

        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * The menu atom comes first. The pointed atom is used only when nothing is selected.
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            PointedObject po = (getSelectionDoc().isEmpty() ?
                                getPointedObject() : null);
            apo = (po instanceof AtomPO ? (AtomPO) po : null);
        }
        return apo;
    }

    public BondPO getBondPO() {
        BondPO bpo = getBondPOForMenu();
        if (bpo == null) {
            PointedObject po = (getSelectionDoc().isEmpty() ?
                                getPointedObject() : null);
            bpo = (po instanceof BondPO ? (BondPO) po : null);
        }
        return bpo;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }

    /**
     * Returns the Sgroup of the first selected object that resolves to one, or null.
     */
    private SgroupPO getSgroupPOForObjects() {
        List<MObject> list = getSelectionDoc().getAllObjects();

        for (MObject mObject : list) {
            SgroupPO result = getSgroupPOFor(mObject);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private SgroupPO getSgroupPOFor(MObject mObject) {
        if (mObject instanceof MRectanglePoint) {
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        } else if (mObject instanceof MBracket) {
            return createPOFor(findContainingSgroup((MBracket) mObject));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return (sg != null ? new SgroupPO(sg) : null);
    }

    public SgroupPO getSgroupPOfor(BondPO bpo) {
        MolBond bond = bpo.getBond();
        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    public SgroupPO getSgroupPO() {
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

    /**
     * Returns null whenever something is selected. Otherwise it returns the sgroup for the pointed
     * atom, bond or object.
     */
    private SgroupPO getPointedSgroupPO() {
        if (!getSelectionDoc().isEmpty()) {
            return null;
        }
        PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }


    /**
     * returns an atom only if the selection consists of one single atom alone
     */
    public AtomPO getAtomPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionMoleculeGraph();
            if (m.isAtom()) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    /**
     * returns a bond only if the selection consists of one single 2 atom alone
     */
    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionMoleculeGraph();
            // Up to two atoms and exactly one bond count as a single bond.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }

    public SgroupPO getSgroupPOForMenu() {
        MoleculeGraph m = getSelectionMoleculeGraph();
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;
    }

    /**
     * returns an sgroup only if the selected mole graph can create a single one
     */
    public SgroupPO getSgroupPO(MoleculeGraph m) {
        Sgroup sg = null;
        Molecule mol = getMol();
        for (int i = 0; i < m.getAtomCount(); i++) {
            Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));

            if (i == 0) {
                sg = g;
            }
            else {
                if (sg != g) {
                    if (g != null && sg != null && sg.isDescendantOf(g)) {
                        sg = g;
                    }
                    else if (g != null && sg != null && g.isDescendantOf(sg)) {
                        //keep sg;
                    }
                    else {
                        return null;
                    }
                }
            }
        }

        return sg != null ? new SgroupPO(sg) : null;
    }


    /**
     * returns the pointed object for menu handling: the focused text box if the
     * selection is empty, a single selected atom, bond or sgroup, or the one
     * non-molecule object of a two-object selection without a molecule;
     * otherwise returns null
     */
    public PointedObject getObjectForMenu() {
        MDocument seldoc = getSelectionDoc();
        if (seldoc.isEmpty()) {
            //MTextBox objects can be selected in the editor; show popup menu for them
            MTextBox tbox = getFocusedMTextBox();
            return tbox != null ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) {
            PointedObject po = null;
            if ((po = getAtomPOForMenu()) != null) {
                return po;
            }
            if ((po = getBondPOForMenu()) != null) {
                return po;
            }
            if ((po = getSgroupPOForMenu()) != null) {
                return po;
            }
        }
        else {

            // With two objects and an empty main molecule, the first one that is not a chemical
            // structure is returned.
            if (seldoc.getObjectCount() == 2 && seldoc.getMainMoleculeGraph().isEmpty()) {
                for (int i = 0; i < 2; i++) {
                    MObject mo = seldoc.getObject(i);
                    if (!(mo instanceof MChemicalStruct)) {
                        return createMObjectPO(mo);
                    }
                }
            }
        }
        return null;
    }

    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        else {
            // Falls back to the pointed object only when nothing is selected.
            return getSelectionDoc().isEmpty() ? getPointedObject() : null;
        }
    }

    synchronized public void paint(Graphics2D g, Dimension d, int dispopts, boolean popvis, boolean saveImage,
                                   double relScale) {
        // Returns before any painter state is changed, so nothing needs restoring.
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        synchronized (this) {

            Point corner = getCorner();
            double origScale = getPainter().getScale();
            // For a saved image, scale and corner are multiplied by relScale and put back at the
            // end of paint. The corner is rounded, so x = 3 with relScale 1.5 gives 4.5 + 0.5 = 5.
            if (saveImage) {
                getPainter().setScale(origScale * relScale);
                getPainter().setCorner(new Point((int) (corner.x * relScale + 0.5),
                                                 (int) (corner.y * relScale + 0.5)));
            }
            else {
                g.setColor(getPainter().getColors().getBackground());
                g.fillRect(0, 0, d.width, d.height);
            }
            sketchMode.prepareMolPaint();

            // Display options are swapped for this paint and restored after all overlays. Any
            // return added between here and the restore would leave them changed.
            int prevdispopts = getPainter().getCommon().getDispopts();
            getPainter().getCommon().setDispopts(dispopts);

            alignNameTextBox(g, getMol().getDocument());

            // With no clip set, painting is clipped to the given size.
            if (g.getClip() == null) {
                g.setClip(0, 0, d.width, d.height);
            }
            PointedObject po = getPointedObject();

            //MolGraph paintShadow
            if (isInAtomSelectionMode() && !prevCurfrag.isEmpty()) {
                Color c = new Color(153, 255, 102);
                paintShadowOnDocument(g, prevCurfrag, c);
            }

            //when moving fragment over an atom then I check the atoms hydrogens
            MolAtom pnta = null;
            if (po != null && po instanceof AtomPO && showMolecule != null) {
                pnta = ((AtomPO) po).getAtom();
            }

            // The join preview is painted on a clone, so the real molecule is not changed while
            // the fragment hovers over an atom.
            if (showMolecule != null && pnta != null
                && (pnta.getImplicitHcount() - pnta.getBondCount() <= 2)) {

                Molecule clonem = getMol().cloneMoleculeWithDocument();
                MDocument mdoc = clonem.getDocument();

                MolAtom cpnta = clonem.findAtomClone(pnta);
                if (cpnta != null) {
                    MolJoin j = null;

                    // On the clone, an sgroup atom is replaced by the show molecule's first atom.
                    // An sgroup show molecule is joined, and otherwise the implicit hydrogens are
                    // zeroed.
                    if (cpnta instanceof SgroupAtom) {
                        cpnta.set(((Molecule) showMolecule.clone()).getAtom(0));
                    }
                    else {

                        if (showMolecule.isSgroup()) {
                            MoleculeGraph mcf = MoleculeSM.cloneMol(showMolecule);
                            j = new MolJoin(clonem, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom,
                                            getPainter().getRTransformRef());
                            j.join(mcf, 0x20);
                        }
                        else {
                            cpnta.setImplicitHcount(0);
                        }
                    }

                    // Checker marks belong to the real document, so they are copied onto the clone
                    // to stay visible.
                    MDocument.CheckerMark[] marks = getMol().getDocument().getCheckerMarks();
                    if (marks != null) {
                        for (MDocument.CheckerMark mark : marks) {
                            mdoc.addCheckerMark(mark);
                        }
                    }

                    getPainter().paintDocument(g, mdoc, getSelectionDoc());
                }
                else {
                    getPainter().paintDocument(g, getMol().getDocument(), getSelectionDoc());
                }
            }
            else {
                getPainter().paintDocument(g, getMol().getDocument(), getSelectionDoc());
            }

            //this a MolJoin class to hilight atom and bonds during paint
            MolJoin j = null;

            getPainter().paintMultipage(g, getMol().getDocument());
            getPainter().paintMultipageHeader(g, getMol().getDocument());

            // Overlays are drawn only while the pointer is inside or dragging, never into a saved
            // image, and only when none of the 0x38 display bits are set.
            if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
                getPainter().getCommon().setErrorVisible(false);

                // The current fragment wins over the piece in hand. frag is null when there is
                // neither.
                MoleculeGraph frag = !curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() :
                                     (piece != null) ? piece : null;
                MoleculeGraph curfragmol = curfrag.getMainMoleculeGraph();

                if (frag != null && sketchMode.isCurrentJoinHighlighted() &&
                    (piece == null || !piece.isBond() ||
                     curfragmol.isBond() || ChainSM.isChain(curfragmol))) {

                    MolAtom joint = null;
                    // The join keeps the joint atom only in move mode 2 or when the fragment can
                    // be rotated.
                    if (moveMode == 2 || canRotCurfrag) {
                        joint = jointAtom;
                    }
                    //blank all corners
                    for (int i = 0; i < frag.getAtomCount(); i++) {
                        frag.getAtom(i).setCorners(0, 0, 0, 0);
                    }
                    j = new MolJoin(getMol(), frag, stickdst * 1.54, mergedst * 1.54, joint,
                                    getPainter().getRTransformRef());
                }
                // The branches are exclusive. The show-molecule preview over a pointed atom or
                // bond while dragging takes priority over the other overlays.
                if (po != null && ((po instanceof AtomPO && ((AtomPO) po).getAtom() != null) || (po instanceof BondPO && ((BondPO)po).getBond() != null)) &&
                    showMolecule != null && dragged) {

                    paintShowMoleculeWhileDrawing(g, showMolecule);
                }

                else if (curfrag.isEmpty()) {
                    paintAnythingOverSomethingElse(g, frag, j, popvis);
                }
                else if (piece != null && ((piece.isBond() && curfragmol.isBond()) ||
                                           (ChainSM.isChain(piece) && ChainSM.isChain(curfragmol)) ||
                                            atomBranchPiece != null)) {
                    paintBondWhileDrawing(g, frag, j, popvis);
                }
                else if (j != null && !popvis) {
                    sketchMode.hilitJoins(j, getPainter(), getMol(), frag,
                                   stickdst * 1.54, g);
                }
                getPainter().getCommon().setErrorVisible(true);

                if(sketchMode.isTemporaryObjectPaintingNeeded()) {
                    sketchMode.paintTemporaryObject(g);
                }
            }

            if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
                MObject mo = null;
                if (getPointedObject() != null && getPointedObject() instanceof MObjectPO) {
                    mo = ((MObjectPO) getPointedObject()).getMObject();
                }
                // The move and rotate pictures are not drawn while the pointer is on the focused
                // object or on an internally selectable object.
                if (mo == null || (mo != document.getFocus() && !mo.isInternalSelectable()) ) {
                    // Mode 2, or mode 0 with a rotatable fragment, draws the 2D rotation picture.
                    // Mode 3 draws the 3D one. Mode 1, or mode 0 with a movable fragment, draws
                    // the move picture.
                    if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
                        getPainter().rot2dPic(rotO, curfragR, rotateZPhi, g, dragged);
                    }
                    else if (moveMode == 3) {
                        DPoint3 o = rotO;
                        if (rotAxisPoint != null) {
                            // With an axis point, the 3D picture is centred halfway between it and
                            // the rotation origin.
                            o = new DPoint3((rotAxisPoint.x + rotO.x) / 2,
                                            (rotAxisPoint.y + rotO.y) / 2,
                                            (rotAxisPoint.z + rotO.z) / 2);
                        }
                        getPainter().rot3dPic(o, curfragR, rotate3dPhiX,rotate3dPhiY, rotate3dPhi, g, dragged, rotate3direction);
                    }
                    else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
                        getPainter().movPic(rotO, curfragR, g);
                    }
                }
                sketchMode.paintTemps1(g);
            }

            getPainter().getCommon().setDispopts(prevdispopts);
            if (saveImage)
            {
                    getPainter().setScale(origScale);
                    getPainter().setCorner(corner);
            }

        }
    }

    /**
     * paints the surrounding of atom and bond when it come over an other drawing
     * (atom or bond)
     */
    private void paintShadowOnDocument(Graphics2D g, MDocument doc, Color c) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        MolAtom[] atoms = molg.getAtomArray();
        MolBond[] bonds = molg.getBondArray();
        if (atoms != null){
           for (MolAtom atom : atoms){
               getPainter().paintAtomShadow(g, atom, c);
           }
        }
        if (bonds != null){
           for (MolBond bond : bonds){
               getPainter().paintBondShadow(g, bond, c);
           }
        }

    }

    /**
     * paints over something on a place where already something lies
     * @param   g   painter device
     * @param   frag    the fragment that stands for over the underneath molecule
     * @param   j   the remnant of a MolJoin object (the object on which this mol
     * fragment makes a joint with an atom of the undderneath molecule)
     * @param   popvis  if the fragment creating popup visible -> true
     */
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph frag, MolJoin j, boolean popvis) {
        Molecule mol = getMol();
        PointedObject po = getPointedObject();
        MolPainterCommon common = getPainter().getCommon();
        if (po != null) {
            // Only non-MObject targets highlight themselves, and the highlight may replace the
            // join passed in.
            if (!(po.getContainedObject() instanceof MObject)){
                    j = po.highlightMe(g, sketchMode, j, piece, this);
                }
        }

        if (pntSgroups != null) {
            // Walking from the end leaves the lowest-index sgroup without children. If no sgroup
            // is a leaf, the first one stays.
            Sgroup smallest = pntSgroups.length > 0 ? pntSgroups[0] : null;
            for (int i = pntSgroups.length - 1; i >= 0; i--) {
                if (pntSgroups[i].getChildSgroupCount() == 0) {
                    smallest = pntSgroups[i];
                }
            }
            if (smallest != null && smallest.getType() != 14) {
                getPainter().hilitSgroup(mol, smallest, g);
            }
        }

        if (piece != null && po == null && !popvis) {
            MolBond bond = piece.isBond() ? piece.getBond(0) : null;
            if (bondDraggedAlong) {
                if (bond != null) {
                    //the method does not move the already drawn bond (flyingBondMol)
                    if (flyingBondMol == null) {
                        double l = 1.54;
                        // ptrPhi + PI turns the pointer angle around by half a turn. The length is
                        // fixed at 1.54.
                        regularize(piece.getAtom(0), piece.getAtom(1), l, ptrPhi + Math.PI);
                    }
                }
                else if (sketchMode instanceof ChainSM && ChainSM.isChainInHand(piece)) {
                    ChainSM sm = (ChainSM) sketchMode;
                    sm.regularizeChainInHand(piece, ptrPhi);
                }
            }

            common = getPainter().getCommon();
            int dispopts = common.getDispopts();
            int dispoptsExt = common.getDispoptsExt();

            int o = dispopts;
            int o2 = dispoptsExt;
            // A lone atom or bond is drawn with some display bits cleared. Both option words are
            // restored after painting.
            if (piece.isAtom() || piece.isBond()) {
                o &= ~0x2a00;
                o2 &= ~8;
            }
            if (sketchMode.isFloatingObjectPainted()){
                common.setDispopts(o);
                common.setDispoptsExt(o2);
                MDocument piecedoc = piece.getDocument();
                if (piecedoc != null) {
                    getPainter().paintDocument(g, piecedoc, null);
                }
                else {
                    boolean lpvisible = common.areLonePairsVisible();
                    // Lone pair visibility is set to the opposite of auto-calc only for this
                    // paint, then put back.
                    if (common.areLonePairsAutoCalc()) {
                        common.setLonePairsVisible(false);
                    }
                    else {
                        common.setLonePairsVisible(true);
                    }

                    getPainter().paintMolecule(g, piece);
                    common.setLonePairsVisible(lpvisible);

                }
                common.setDispopts(dispopts);
                common.setDispoptsExt(dispoptsExt);
            }
        }

        if (j != null && !popvis) {
            double sr = stickdst * 1.54;
            sketchMode.hilitJoins(j, getPainter(), mol, frag, sr, g);
        }

    }

    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph frag, MolJoin j, boolean popvis) {
        Molecule mol = getMol();
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;

        // The flying bond's join replaces the given one when that has no primary atoms or its
        // second primary is the fragment's first atom.
        if (sketchMode.isCurrentJoinHighlighted() && flyingBondMol != null) {
            MolAtom[] p = null;
            MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, getPainter().getRTransformRef());
            p = j.getPrimary();
            MolAtom[] p2 = j2.getPrimary();
            if (p == null || (p.length == 2 && p[1] == frag.getAtom(0))) {
                frag = flyingBondMol;
                j = j2;
                p = p2;
            }
        }
        MolAtom a = frag.getAtom(0);
        DPoint3 pa = a.getLocation();
        getPainter().getRTransformRef().transform(pa);

        double dx = ptrX - pa.x;
        double dy = ptrY - pa.y;
        // Squared distances avoid a square root. Within the stick radius of the first atom, with
        // at most two atoms, an atom is highlighted instead of the bond, and the join highlight is
        // dropped.
        if (dx * dx + dy * dy < (sr * sr) && frag.getAtomCount() <= 2) {
            PointedObject po = getPointedObject();
            MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
            if(pnta != null){
               getPainter().hilitAtom(mol, pnta, sr, g);
            }else{
               getPainter().hilitAtom(mol, a, sr, g);
            }
            j = null;
        }
        else {
            MolPainterCommon common = getPainter().getCommon();
            int dispopts = common.getDispopts();
            int dispoptsExt = common.getDispoptsExt();
            // Display options are narrowed only while the fragment is painted, then restored.
            int o = dispopts & ~0xa00;
            int o2 = dispoptsExt & ~8;
            common.setDispopts(o);
            common.setDispoptsExt(o2);

            getPainter().paintMolecule(g, frag);

            if (frag.getAtomCount() > 2 && ChainSM.isChain(frag)) {
                paintChainSize(g, frag);
            }

            common.setDispopts(dispopts);
            common.setDispoptsExt(dispoptsExt);
        }
        if (j != null && !popvis) {
            sketchMode.hilitJoins(j, getPainter(), mol, frag, sr, g);
        }
    }

    private void paintChainSize(Graphics2D g, MoleculeGraph m) {
        DPoint3 p = getPointerPos();
        int[] n = countAtomsInChain(m, mergedst * 1.54);
        // The count in parentheses only appears when index 1 is positive.
        String chainSizeString = (n[1] > 0) ? new String(String.valueOf(n[0])
            + "(" + String.valueOf(n[1]) + ")") : String.valueOf(n[0]);
        getPainter().drawTextNoSubscript(g, p, chainSizeString);
    }

    /**
     * Index 0 is the atom count minus one for each atom lying closer than mr to another, so
     * overlapping atoms count once. Index 1 is the number of such atoms minus one, so it is -1
     * when none overlap. For 7 atoms where atoms 5 and 6 lie on atoms 0 and 1, the result is {5,
     * 1}, shown as "5(1)".
     */
    private int[] countAtomsInChain(MoleculeGraph mcf, double mr) {
        int[] chainSize = new int[2];
        chainSize[0] = mcf.getAtomCount();
        MolAtom[] atoms = mcf.getAtomArray();
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        for (MolAtom atom: atoms){
            // Atoms already counted as overlaps are not used as the outer atom again, so a
            // coinciding pair is subtracted only once.
            if (!atomList.contains(atom)){
                MolAtom[] ratoms = mcf.getAtomArray();
                for (MolAtom a: ratoms){
                    if (a != atom){
                         double d = a.getLocation().distance2D(atom.getLocation());
                        if (d < mr){
                            chainSize[0]--;
                            atomList.add(a);

                        }
                    }
                }
            }
        }
        chainSize[1] = atomList.size()-1;
        return chainSize;
    }

    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph frag) {
        MolPainterCommon common = getPainter().getCommon();
        // Attachment points are hidden only during this call.
        common.setAttachmentPointsVisible(false);
        double sr = stickdst * 1.54;
        PointedObject po = getPointedObject();
        boolean pointtoSgroup = false;
        if (po != null) {
            if (po instanceof AtomPO && ((AtomPO) po).getAtom() != null) {
                MolAtom ha = ((AtomPO) po).getAtom();
                pointtoSgroup = ha instanceof SgroupAtom;
                pointtoSgroup = true;
                getPainter().hilitAtom(getMol(), ha, sr, g);
            }
            else if (po instanceof BondPO && ((BondPO) po).getBond() != null) {
                MolBond b = ((BondPO) po).getBond();
                getPainter().hilitBond(document.getMainMoleculeGraph(), b, sr, g);
            }
        }
        //paint the fragment molecule
        boolean skippainting = false;
        // A contracted sgroup fragment is not drawn while an atom is pointed.
        if (((Molecule) frag).isSgroup()) {
            boolean iscontracted = ((Molecule) frag).isGUIContracted();
            skippainting = iscontracted && pointtoSgroup;
        }

        if (!skippainting) {
            if (paintOnlyShowMolecule) {
                int dispopts = common.getDispopts();
                // The extra display bit is set only for this paint and then cleared again.
                int o = dispopts | 0x40000000;
                common.setDispopts(o);
                getPainter().paintMolecule(g, frag);
                common.setDispopts(dispopts);
            }
            else {
                getPainter().paintMolecule(g, frag);
            }
        }
        common.setAttachmentPointsVisible(true);
    }

    public int getMolDim() {
        Molecule mol = getMol();
        int d = mol != null ? mol.getDim() : 0;
        // Never below 2, also when there is no molecule.
        return d >= 2 ? d : 2;
    }

    /**
     * to limit the undo list
     */
    public int getUndo() {
        return history.getCapacity();
    }

    /**
     * The capacity is applied before the current state is historized.
     */
    public void setUndo(int l) {
        history.setCapacity(l);
        historize();
    }

    public void clearHistory() {
        history.clear();
    }

    public void setHistory(History hist) {
        history = hist;
    }

    public History getHistory() {
        return history;
    }

    public boolean hasChanged() {
        return history.hasChanged();
    }

    public boolean isDocumentEdited() {
        return documentEdited;
    }

    public void setDocumentEdited(){
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }

    synchronized public boolean isRedoEnabled() {
        return history.isRedoable();
    }

    /**
     * Only steps the history back. The document is not reloaded here.
     */
    synchronized public boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    synchronized  public boolean undo() {
        // A pending keyboard move is historized first, so it can be undone too.
        if (!isNewKeyboardMotion()) {
            historize();
            setNewKeyboardMotion(true);
        }
        MObject focusedo = document.getFocus();
        // A non-empty focused text box is historized so the text being edited can be undone.
        if (focusedo != null && focusedo instanceof MTextBox
                && !focusedo.isEmpty()) {
            historize();
        }
        // The old corner and scale are read before stepping back, so the view change can be
        // measured.
        Point oldCorner = history.getCorner();
        double oldScale = history.getScale();

        if (history.isUndoable()) {
            // Holds the molecule before and after the undo for the property change event.
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();

            MDocument doc = history.back();

            Point newCorner = history.getCorner();
            getPainter().setCorner(newCorner);

            double newScale = history.getScale();
            getPainter().setScale(newScale);

            setDocument(doc, true);
            edit(10);

            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1], true);
            //keep historized the not null selection at doing undo/redo
            //in order to take the correct action at copy after undo/redo
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            scrollBarVals = history.getScrollBarHist();
            //reset the transformation matrix to the historized one
            getPainter().setRTransform(history.getRotationMatrix());
            // The corner shift is measured in model units. Corners (0,0) and (3,4) at scale 20
            // give 5 / 20 = 0.25, which is over 0.1, so the previous matrix is set.
            double dist = oldCorner.distance(newCorner) / newScale;
            if (dist > .1 || oldScale != newScale) {
                setPreviousTransfMatrForUndo();
            }

            return true;
        }

        return false;
    }

    /**
     * Undo helper that restores the view of the current history entry. If that entry has no zoom
     * target, it walks back through history, loading each earlier document, until an entry with a
     * selection or molecule zoom target is found. It fits the bounds to that target, then steps
     * forward the same countBack steps so the history position is unchanged. If no entry has a
     * target, the bounds are zeroed and the transform is reset to identity.
     */
    private void setPreviousTransfMatrForUndo() {
		MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
		boolean selectionToZoom = history.getSelectionToZoom();
		MoleculeGraph[] mg;
		if (!selectionToZoom && molgToZoom == null) {
			//search for most recent molgToZoom, which not null
			boolean hadRGroupOrSelect = false;
			MoleculeGraph[] prevMolG = null;
			int countBack = 0;
			MDocument doc;
			while (history.isUndoable() && hadRGroupOrSelect == false) {
				doc = history.back();
				setDocument(doc, true);
				prevMolG = history.getMolGraphToZoom();
				if (history.getSelectionToZoom() == true) {
					prevMolG = new MoleculeGraph[1];
					// Because the earlier document was just loaded, the selection read here
					// belongs to that entry.
					prevMolG[0] = getSelectionMolecule();
				}
				hadRGroupOrSelect = prevMolG != null;
				countBack++;
			}
			if (! hadRGroupOrSelect) { 
				getPainter().setBoundsXYRR(0,0,0,0);
				getPainter().setIdentityTransform();
			}else{
				getPainter().setBoundsFor(prevMolG);
			}
			// This must come after setBoundsFor, because the bounds are taken from the earlier
			// document before it is replaced.
			doc = history.forwardWith(countBack);
			// restoring transformational matrix
			getPainter().setRTransform(history.getRotationMatrix());
			setDocument(doc, true);
		}else{
			if (selectionToZoom) {
				mg = new MoleculeGraph[1];
				mg[0] = getSelectionMolecule();
			}else{
				mg = molgToZoom;	
			}
			getPainter().setBoundsFor(mg);
		}
	}

	
	public void setScrollBarValuesToHist(int xmin, int xmax, int ymin, int ymax) {
		if (historizeEnabled)
			history.setScrollBarHist( xmin, xmax, ymin,ymax);
	}

	public void saveScaleToHistory(double scale) {
		if (historizeEnabled)
			history.setScale(scale);
	}

	
	public int[] getScrollBarVals() {
		// This returns the live array. redo() replaces it with the history's array.
		return scrollBarVals;
	}

	
	public MolAtom getPreviousAtom(int i, int delta) {
		// i indexes the graph union of the document delta steps back in history.
		MoleculeGraph m = history.getPreviousDocument(delta).getMainMoleculeGraph();
		m=m.getGraphUnion();
		return m.getAtom(i);
	}

    public synchronized boolean redo() {
        if (history.isRedoable()) {
        	// Corner and scale are read before forward() so they can be compared with the redone
        	// entry's values below.
        	Point oldCorner = history.getCorner();
        	double oldScale = history.getScale();
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();
            MDocument doc = history.forward();
            Point newCorner = history.getCorner();
            getPainter().setCorner(newCorner);
            double newScale = history.getScale();
			getPainter().setScale(newScale);
			scrollBarVals = history.getScrollBarHist();
            setDocument(doc, true);
            edit(10);
            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1], true);
            
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
			MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
			boolean selectionToZoom = history.getSelectionToZoom();
				// restoring transformational matrix
				getPainter().setRTransform(history.getRotationMatrix());
				// Bounds are re-fitted only when the redone entry changed the view, so a plain
				// structure redo keeps the current zoom.
				if (!oldCorner.equals(newCorner) || (! (oldScale == newScale))) { 
					if (selectionToZoom || molgToZoom != null) {
						MoleculeGraph[] mg;
						if (selectionToZoom) {
							mg = new MoleculeGraph[1];
							mg[0] = getSelectionMolecule();
						}else{
							mg = molgToZoom;	
						}
						getPainter().setBoundsFor(mg);

					}
				}
            return true;
        }
        return false;
    }

    /** propagates the name of the given molecule into its name boxes
     * @param always update the name boxes even if the structure is unchanged
     */    
    public void updateName(Molecule mol, boolean always) {
        MDocument doc = mol.getDocument();
        for (int i = doc.getObjectCount() - 1;  i >= 0;  --i) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                // Without always, a box is updated only when the molecule's positive grinv differs
                // from the stored one. A grinv of 0 or less never triggers an update.
                if (always ||
                    mol.getGrinvCC() != textBox.getGrinv() && mol.getGrinvCC() > 0)
                {
                    textBox.setGrinv(mol.getGrinvCC());      
                    String name;
                    try {
                    	name = MolExporter.exportToFormat(mol, "name");
                    } catch (IOException e) {
                        // On export failure the box shows this fixed text instead of a name.
                        name = "A name cannot be generated for this structure";
                    }
                    textBox.setText(name);
                    setToAlignNameTextBox();
                }
            }
        }
    }

    private void fireMolPropertyChange(Molecule[] propChangeArgs) {
        clearCachedMolBounds();
        getSketchCanvas().callback("fireMolPropertyChange", propChangeArgs);
    }

    public void internalError(Throwable ex) {
        // The view falls back to a clone of the current history document, so later edits do not
        // alter the stored entry.
        setDocument(history.getDocument().cloneDocument(), true);
        getSketchCanvas().callback("internalError", ex);
    }    

    
    public boolean setHistorizeEnabled(boolean v) {
        // The old value is returned so callers can restore it afterwards.
        boolean old = historizeEnabled;
        historizeEnabled = v;
        return old;
    }

    
    public void historizeAfterZoom(boolean isSel,MoleculeGraph[] molg) {
        if (! historizeEnabled)
            return;
    	historize();
        // These flags are set after historize(), which clears them, so they apply to the entry
        // just added.
        history.setSelectionToZoom(isSel);
        history.setMolGraphToZoom(molg);
	}

    
    
    public void clearLastSelectionToPrepareHistorizing() {
        lastSelectionDoc = null;
		lastSelectionCorner = null;
		lastSelectionScale = 0.0D;
    	selectionHistorized  = false; 
    }

    public void setLastSelectionToPrepareHistorizing() {
        if (! historizeEnabled)
            return;
    	lastSelectionDoc = document.cloneDocument();
		lastSelectionCorner = getPainter().getCorner();
		lastSelectionScale = getPainter().getScale();
    	// The flag is set only while historizing is enabled. Disabled historizing leaves any older
    	// snapshot in place.
    	selectionHistorized  = lastSelectionDoc != null; 	
    }

    public void setHistorizeUnSelection(boolean histUnSel) {
    	historizeUnSelection = histUnSel;
    }

    public boolean getHistorizeUnSelection() {
    	return historizeUnSelection;
    }

    public void historize() {
        if (! historizeEnabled)
            return;
        Molecule[] propChangeArgs = new Molecule[2];
        propChangeArgs[0] = history.getMolecule();
        propChangeArgs[1] = getMol();

        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        double scale = getPainter().getScale();
        
        // A snapshot taken before the selection was made is pushed as its own entry first, so undo
        // can return to the unselected state. Its zoom flags are cleared so it does not re-fit the
        // view.
        if (hasSelection() && selectionHistorized) {
            history.historize(
                    lastSelectionDoc, 
					lastSelectionCorner, 
					0, 
					lastSelectionScale,
					getPainter().getRTransform()
					);
    		history.setSelectionToZoom(false);
    		history.setMolGraphToZoom(null);
    		setHistorizeUnSelection(true);
        }
    	// The snapshot is always dropped, so it is stored at most once.
    	clearLastSelectionToPrepareHistorizing();

        synchronized(mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainter().getRTransform());
    		history.setSelectionToZoom(false);
    		history.setMolGraphToZoom(null);
        }

        // do not fire property change during deserialization
        if (! deserializing)
            fireMolPropertyChange(propChangeArgs);
        updateName(propChangeArgs[1], false);
        // Edited means at least one undo or redo step exists, so a history with no steps reads as
        // unedited.
        documentEdited = history.isUndoable() || history.isRedoable();
    }

    public void unhistorize() {
        history.unhistorize();
        setNewKeyboardMotion(true);
    }

    public void savePerformed() {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean v) {
        bondDraggedAlong = v;
    }

    
    public void setDragged(boolean v) { dragged = v; }

    
    public boolean isDragged() { return dragged; }

    
    public int getModifiers() { return modifiers; }

    
    public boolean maybeDnDDrag() {
        // Drag-and-drop is possible in move mode 1, or in mode 0 when the fragment can be moved,
        // but never while it can be rotated.
        return (moveMode == 1 ||
        		canMovCurfrag && moveMode == 0) &&
        		! canRotCurfrag;
    }

    
    public SketchMode createSM(Molecule m) {
    	MDocument doc = m.getDocument();
    	boolean nodoc = doc == null || doc.isSimpleMolecule();
    	// A single atom or bond counts only when it has no document or a simple one. An S-group
    	// atom is cloned and contracted first, so the caller's molecule is left as it was.
    	if (m.isAtom() && nodoc) {
    	    if (m.isSgroup()) {
    	        m = m.cloneMolecule();
    	        m.contractSgroups();
    	    }
    		return new AtomSM(this, m.getAtom(0));
    	}else if (m.isBond() && nodoc)
    		return new BondSM(this, m.getBond(0));
    	else if (ChainSM.isChain(m) && nodoc) {
    		return new ChainSM(this);
    	}else{
    		return new MoleculeSM(this,m);
    	}
    }

    public SketchMode loadSM(String name, HourglassHandler hourglass) {
    	SketchMode so = null;
    	// Names starting with "beldetia." are full class names. Other names are resolved under the
    	// "sketch." module prefix. The mode is initialized only if loading succeeded.
    	if (name.startsWith("beldetia."))
    		so = (SketchMode)MarvinModule.loadClass(name, hourglass);
    	else
    		so = (SketchMode)MarvinModule.load("sketch." + name, hourglass);
    	if (so != null)
    		so.initSketchMode(this);
    	return so;
    }

    public MObjectSM loadSM(String name, MObject mo, HourglassHandler hourglass) {
    	MObjectSM so = (MObjectSM)loadSM(name, hourglass);
    	if (so != null)
    		so.initMObject(mo);
    	return so;
    }

    private CallbackIface getObjectOverwriter() {
        CallbackIface o = objectOverwriter;
        // The overwriter is cached after the first successful load. A null result is not cached,
        // so loading is retried on the next call.
        if (o == null)
            objectOverwriter = o = loadModule("ObjectOverwriter", null);
        return o;
    }

    private CallbackIface loadModule(String name, HourglassHandler hourglass) {
        String modname = "sketch." + name;
        CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
        if (c != null)
            c.callback("init", this);
        return c;
    }

    private Object callMethod(String modmethod, Object arg) {
        // modmethod must contain a dot. The split uses the last dot, so
        // "ChangeSelection.changeSelection" gives module "ChangeSelection" and method
        // "changeSelection". The module is loaded and initialized again on every call.
        int i = modmethod.lastIndexOf('.');
        String modname = modmethod.substring(0, i);
        CallbackIface mod = loadModule(modname, null);
        if (mod != null) {
            String method = modmethod.substring(i + 1);
            return mod.callback(method, arg);
        }
        return null;
    }

    public boolean callBoolean(String modmethod, Object arg) {
        // This returns false when the module cannot be loaded or the callback returns null.
        Boolean r = (Boolean)callMethod(modmethod, arg);
        return r != null && r.booleanValue();
    }

    
    public int callInteger(String modmethod, Object arg) {
        Integer r = (Integer)callMethod(modmethod, arg);
        // This returns 0 when the module cannot be loaded or the callback returns null.
        return r != null ? r.intValue() : 0;
    }

    public SketchMode getSketchMode() { return sketchMode; }

    public boolean setSketchMode(SketchMode so, boolean changeSel) {
        return setSketchMode(so, changeSel, false);
    }

    public boolean setSketchMode(SketchMode so, boolean changeSel, boolean modchanged) {
        boolean changed = false;
        Molecule m = so != null ? so.getMol() : null;
        clearCurfrag();
        bondrawMode = false;
        atomBranchPiece = null;
        showMolecule = null;
        if (m != null && ! m.isEmpty() || so instanceof MoleculeSM) {
            // r[0] means the pointed atom or bond was overwritten in place, so the sketch mode is
            // not switched. r[1] means the document changed.
            boolean[] r = pointToObjectAndChangeItsType(m, modchanged);
            changed |= r[1];
            // r[0]: the pointed object itself was redefined
            if (! r[0]) {
                sketchMode = so;
                setPiece0(MoleculeSM.cloneMol(m), m);
                MDocument mdoc = m != null? m.getDocument() : null;
                if (mdoc == null || mdoc.isSimpleMolecule()) {
                    m = piece;
                    if (m.isAtom() || m.isBond()) {
                        if (m.isBond()) {
                            MolAtom a1 = piece.getAtom(0);
                            MolAtom a2 = piece.getAtom(1);
                			DPoint3 p = piece.getLocation();
                			a1.setXY(p.x, p.y);
                			// A bond template is laid out horizontally, with the second atom 1.54
                			// units along x from the first.
                			a2.setXY(p.x + 1.54, p.y);
                			int f = m.getBond(0).getFlags();
                			// query bonds are kept by their query string
                			if (m.getBond(0) instanceof QueryBond) {
                				lastQueryBondString = m.getBond(0).getQuerystr();		
                			}else{
                				lastQueryBondString = null;
                				lastBondFlags = f;
                			}
                        }
                        if (changeSel && hasSelection())
                            changed = callBoolean("ChangeSelection.changeSelection", m);
                    }
                }
            }
        } else {
            sketchMode = so;
            setPiece0(null, null);
            int dispopts = getPainter().getCommon().getDispopts();
            // Selection handling applies only when none of the 0x38 display option bits are set.
            if ((dispopts & 0x38) == 0 && so != null) {
                if (so.isRubber()) {
                    if (changeSel && ! getSelectionDoc().isEmpty()) {
                        bondrawMode = false;
                        clearCurfrag();
                        edit(20);
                        // This returns early, so initAtNewPos, historize and setNotifiy are
                        // skipped in this case.
                        return true;
                    }
                } else if (! so.isSelector()) {
                    // Modes that are neither rubber nor selector drop the current selection.
                    unselect();
                }
            }
            document.unhighlightAll();
            setFocus(null);
        }
        initAtNewPos();
        // A history entry is recorded only when the document actually changed.
        if (changed)
            historize();
        if (sketchMode != null)
        	sketchMode.setNotifiy();
        return changed;
    }

    private boolean[] pointToObjectAndChangeItsType(Molecule m, boolean modchanged) {
        MDocument mdoc = m.getDocument();
        boolean handled = false; 
        boolean changed = false;
        PointedObject pnto = getPointedObject();
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;
            
			// An S-group atom replacing a pointed atom after a mode change is not overwritten. The
			// caller then installs it as the sketch mode instead.
			if (m.isAtom() && m.getAtom(0) instanceof SgroupAtom && pnto instanceof AtomPO && modchanged) {
				handled = false;
				ret = Boolean.FALSE;
			}else if (m.isAtom() && pnto instanceof AtomPO) {
                ret = getObjectOverwriter().callback("overwriteAtom",
                                                     new Object[] {pnto, m.getAtom(0)});
                handled = true;
            }
            else if (m.isBond() && pnto instanceof BondPO) {
                ret = getObjectOverwriter().callback("overwriteBond",
                                                     new Object[] {pnto, m.getBond(0)});
                pntAB(false);
                handled = true;
            }
            if (ret != null)
                changed = ((Boolean) ret).booleanValue();
        }
        return new boolean[]{handled, changed};
    }

    void setPiece0(Molecule p, Molecule orig) {
        // The piece is moved by the inverse rotation into unrotated board coordinates. orig is
        // kept untransformed.
        if (p != null)
            p.transform(getPainter().getInvRTransformRef());
        piece = p;
        pieceOriginalObject = orig;
    }

    public void setPntbond(MolBond b) {
        PointedObject po = getPointedObject();
        BondPO bpo = po instanceof BondPO ? (BondPO) po : null;
        // null clears the pointed object only if it is a bond. The same bond keeps its existing
        // BondPO.
        if (b == null && bpo != null)
            setPointedObject(null);
        else if (b != null) {
            if (bpo == null || bpo.getBond() != b)
                setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() { return pntObject; }

    public void setPointedObject(PointedObject po) { pntObject = po; }

    private void reset0() {
        setPointedObject(null);
        setPntbond(null);
        // This is reset to an empty array, never null.
        pntSgroups  = new Sgroup[0];
        if (sketchMode != null)
        	sketchMode.reset();
        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(0, false);
        jointAtom = null;
        dragged = false;
        setAtomSelectionMode(0);
        if (prevCurfrag != null)
            prevCurfrag.clear();
    }

    public void clearCurfrag() {
    	curfrag.clear();
    	flyingBondMol = null;
        clearIndexesToRot();
    }

    private void convertBoardMolecule() {
        // This applies only when the piece is a reaction and the board is not. The board molecule,
        // or the root of an RgMolecule, is wrapped into a reaction using the piece's arrow.
        if ((RxnMolecule.getReaction(piece) != null) && (RxnMolecule.getReaction(document.getMainMoleculeGraph()) == null)){
            RxnMolecule pieceRxn = RxnMolecule.getReaction(piece);
            MoleculeGraph molecule = document.getMainMoleculeGraph(); 
            if (molecule instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)molecule;
                Molecule m = rgmol.getRoot();
                RxnMolecule rxmol = RxnMolecule.createReaction(m, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                rgmol.setRoot(rxmol);
            }else if (molecule instanceof Molecule){
                RxnMolecule rxmol = RxnMolecule.createReaction((Molecule)molecule, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                document.setMainMoleculeGraph(rxmol);
            }
        }
    }



    void putPiece() {
        convertBoardMolecule();
        Molecule mol;
        mol = getMol();
        synchronized (mol.getLock()) {
            if (piece == null) {
                return;
            }

            if (! piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }

            // With S-group ligands present, the piece is rebuilt from the original object and
            // moved to the pointer before it is used.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);

                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule mcf = MoleculeSM.cloneMol(piece);


            String sgrs = MPropHandler.convertToString(
                            mcf.properties(), "sgroupState");

            // A null sgroupState leaves the S-groups as they are, "expand" expands them, and any
            // other value contracts them.
            if (piece.isSgroup() && sgrs != null) {
                if (sgrs.equals("expand")) {
                    mcf.expandSgroups();
                } else {
                    mcf.contractSgroups();
                }
            }

            MDocument mcfdoc = mcf.getDocument();

            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            setCurfrag(mcfdoc);
            // remove attachment points in molecules if required
            removeSuperfluousAttachmentPoints(mcf);

            if (mol.getDocument() != null && mcf.getDocument() != null) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }

            MolJoin j = new MolJoin(mol, mcf,
                    stickdst * 1.54,
                    mergedst * 1.54,
                    jointAtom,
                    getPainter().getRTransformRef());

            curfragJoin = j;

            MolAtom[] pri = j.getPrimary();

            boolean isAtom = piece.isAtom();

            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();

                // A wildcard or R-group atom with nothing to join to is not placed. The state is
                // cleared and the method returns, releasing the lock.
                if ((atno == 0
                        || atno == 209
                        || atno == 210
                        || (atno == 138 && a.getRgroupAttachmentPointOrder() == -1)
                    )
                        && pri == null)
                // no atom to join w/ and the placed is a "wildcard"/rgroup
                {
                    bondrawMode = false;
                    clearCurfrag();
                    curfragJoin = null;
                    mcf = null;
                    return;
                }
            }

            MolAtom atom = null;
            MolAtom patom = null;

            if (isAtom) {
                atom = pri != null ? pri[0] : mcf.getAtom(0);
                patom = pri != null ? pri[1] : mcf.getAtom(0);
            }

            // Single-atom pieces add 8 to the join flags.
            int flag = piece.isAtom() ? 1 + 8 : 1;

            MDocument scf = join(j, curfrag, flag);


            if (scf != null) {
                setCurfrag(scf);
                restoreNonReactionIfPossible();

                // The R-group attachment is added only when the join produced a fragment.
                if (patom != null && isAttachmentPointChanged(patom, atom)) {
                    addRgroupAttachment(atom);
                }
            } else {
                if (atom != null) {
                    atom.valenceCheck();
                }
            }

            if (isAtom) {
                // Use whichever of the two atoms ended up in the main molecule.
                MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;
                PointedObject po = getPointedObject();


                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();

                    // Re-point to the joined atom when another atom now shares its location.
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }

            // Reset first; the mode stays 0 when nothing was joined or calcRotGeom returns no
            // radius.
            setMoveMode(0, false);

            MolAtom[] sec;
            if (pri != null) {
                // find geometrical center and radius
                Object[] g = calcRotGeom(curfrag);

                if (g.length > 1) {
                    boolean is3D = mol.getDim() == 3 || getPainter().getRTransform().is3d();


                    sec = j.getSecondary();
                    // Mode choice: 2 for two primary atoms in 2D with no secondary atoms, 1 for
                    // other 2D joins with no secondary atoms, and 3 for 3D or when secondary atoms
                    // exist. Modes 2 and 3 rotate around pri[1].
                    if (pri.length == 2 && sec == null && ! is3D) {
                        setMoveMode(2, false);
                    } else if (! is3D && sec == null) {
                        setMoveMode(1, false);
                    } else {
                        setMoveMode(3, false);

                        MolAtom center = pri[1];

                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();

                        if (pri.length == 2 && sec == null) {
                            setRotAxisPoint(curfrag, pri[1]);
                            setActualRotate3dPhiX_Y(false);
                        } else if (pri.length == 2 && sec != null && sec.length == 2) {
                            MolAtom axis = sec[1];

                            rotAxisPoint = new DPoint3(
                                        axis.getX(), axis.getY(), axis.getZ());
                            setActualRotate3dPhiX_Y(false);
                        }
                    }

                    // Mode 2 starts its z rotation from zero around the joined atom, which also
                    // becomes the joint atom for the next placement.
                    if (moveMode == 2) {
                        rotMethod = 0;
                        MolAtom center = pri[1];

                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();

                        rotateZPhi = 0;

                        jointAtom = center;
                    } else

                    if (moveMode != 3) {
                        // The center from calcRotGeom may be a point or an atom; for any other
                        // type the previous rotO is kept.
                        if (g[0] instanceof DPoint3) {
                            DPoint3 p = (DPoint3) g[0];

                            rotO.x = p.x;
                            rotO.y = p.y;
                            rotO.z = p.z;
                        } else if (g[0] instanceof MolAtom) {
                            MolAtom a = (MolAtom) g[0];

                            rotO.x = a.getX();
                            rotO.y = a.getY();
                            rotO.z = a.getZ();
                        }
                    }
                    // The second element must be a Double holding the fragment radius.
                    curfragR = ((Double) g[1]).doubleValue();
                }
            }
        }
    }


    private boolean isAttachmentPointChanged(MolAtom patom, MolAtom atom) {
        return (patom.getAtno() == 134 && (rgroupIdOf(atom) == patom.getRgroup())) ||
                (patom.getRgroupAttachmentPointOrder() == -1 && patom.getAtno() == 138);
    }


    /**
     * Clears the attachment points of the atoms that are not contained
     * in an S-group of the molecule.
     * @param g the molecule graph
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        // Every atom of the graph union is checked. Attachment points are cleared, and the valence
        // rechecked, only for atoms outside any S-group; a non-Molecule graph therefore loses all
        // of them.
        Molecule mol = (g instanceof Molecule) ? ((Molecule) g) : null;

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);

            if (a.getAttach() != 0) {
                boolean inSg = (mol != null && mol.findSgroupContaining(a) != null);

                if (! inSg) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }
        }
    }


    public void setPaintOnlyShowMolecule(boolean onlyShow) {
        this.paintOnlyShowMolecule = onlyShow;
    }


    /** Shows a molecule dragged over the editor, rotated to fit the pointed atom. */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
        showPossibleMolecule(showMol, onlyShow, false);
    }


    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
        PointedObject po = getPointedObject();

        // A spiro S-group, or a pointer not on an atom, skips the initial rotation.
        if ((po instanceof AtomPO) && ! spiroSg) {
            MolAtom a = ((AtomPO) po).getAtom();
            MolAtom a1 = showMol.getAtom(0);
            DPoint3 pa1 = a1.getLocation();
            double phi = getInitialRotationAngle(a, a1);
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(pa1);

            showMol.transform(t);

        }

        dragged = onlyShow;

        paintOnlyShowMolecule = onlyShow;

        showMolecule = showMol;
        // The current piece is kept so that endShowMoleculeDrawing can put it back at the pointer.
        atomBranchPiece = getPiece();

    }

    public boolean beginPossibleMoleculeDrawing(int mod) {
        DPoint3 pa = getPointerPos();
        if (showMolecule != null) {
            dragged = true;
            paintOnlyShowMolecule = false;
            DPoint3[] p = getPointsForRotationAngle();
            //global transform
            CTransform3D tinv = getPainter().getRTransform();
            CTransform3D t = new CTransform3D();

            // Shifting by -p[0] and composing with a translation by p[0] makes the view rotation
            // act around p[0], so the anchor keeps its place while the points enter view space.
            t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
            tinv.setTranslation(p[0]);
            tinv.mul(t);
            // transform the points into the rotated view
            tinv.transform(pa);
            tinv.transform(p[0]);
            tinv.transform(p[1]);


            // alpha is the pointer's angle and beta the bond's angle around p[0], so rotating by
            // alpha - beta turns the bond toward the pointer. For example, 100 and 40 degrees give
            // 60, which is already a 15 degree step (4 * 15) when snapped.
            double alpha = pa.angle2D(p[0].x, p[0].y);
            double beta = p[1].angle2D(p[0].x, p[0].y);
            CTransform3D t1 = new CTransform3D();


            if ((mod & 1) != 0) {
                t1.setRotation(0, 0, 1, alpha - beta);
            } else {

                double df = (Math.PI / 12.0);

                // snap the angle to 15 degree steps
                t1.setRotation(0, 0, 1,
                        Math.round((alpha - beta) / df) * df);
            }
            t1.setRotationCenter(p[0]);


            // The rotation was measured in view space. Wrapping it between the inverse view
            // transform and the view transform applies it to the molecule's own coordinates.
            CTransform3D t2 = getPainter().getInvRTransform();
            t2.mul(t1);
            t2.mul(getPainter().getRTransformRef());
            t2.setRotationCenter(p[0]);
            t1 = t2;

            showMolecule.transform(t1);

            return true;
        } else {
            return false;
        }

    }

    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];
        Molecule showMol = showMolecule.cloneMolecule();
        MolAtom ao = showMol.getAtom(0);
        // The shown molecule needs at least two atoms, because atoms 0 and 1 define the default
        // bond direction.
        MolAtom a = showMol.getAtom(1);

        if ((showMol.getSgroupCount() > 0)) {
            int sgatno = showMol.getSgroup(0).getAtomCount();
            int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();

            // the sgroup holds every atom of the dragged molecule
            if (paratno == sgatno) {
                SuperatomSgroup sg = (SuperatomSgroup) showMol.getSgroup(0);
                MolAtom[] attach = sg.getFreeLegalAttachAtoms();
                ao = attach[0];
                a = ao.getLigand(0);
            }
        }

        points[0] = ao.getLocation();
        points[1] = a.getLocation();

        return points;
    }


    /**
     * Returns 0 when no molecule was shown, else 2 after the join.
     */
    public int endShowMoleculeDrawing() {
        if (showMolecule == null) {

            if (atomBranchPiece != null) {
                atomBranchPiece.moveTo(getPointerPos());
                setPiece0(atomBranchPiece, null);
                atomBranchPiece = null;
            }

            return 0;
        }

        // The stick and merge radii use the same 1.54 scaling as putPiece.
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;
        Molecule mol;

        mol = getMol();
        synchronized (mol.getLock()) {

            CTransform3D trot = getPainter().getRTransformRef();

            PointedObject po;
            MolJoin j;
            MolAtom pnta;

            int options = 1 + 4;


            if (showMolecule.getSgroupCount() > 0) {
                SuperatomSgroup sas = (SuperatomSgroup) showMolecule.getSgroup(0);

                //contract the superatom already in expand state
                if (sas.isExpanded()) {
                    po = getPointedObject();
                    pnta = (po instanceof AtomPO) ?
                            ((AtomPO) po).getAtom() : null;


                    // Only a pointed atom with exactly one bond gets the centered, moved-to-atom
                    // contraction before joining.
                    if (pnta != null && (pnta.getBondCount() == 1)) {
                        if (! dragged) {
                            showMolecule.contractSgroups();
                            DPoint3 center = new DPoint3();
                            showMolecule.calcCenter(center);
                            showMolecule.setLocation(center);
                            showMolecule.moveTo(pnta.getLocation());
                            j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                            j.join(showMolecule, options);
                            int sgn = mol.getSgroupCount();
                            ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);
                        } else // if dragged, the expanded coordinates are saved and restored
                        {
                            double[] savedmcoords = CleanUtil.createSavedCoordsArray(
                                    showMolecule);
                            CleanUtil.saveCoords(showMolecule, savedmcoords);

                            //contract superatom
                            showMolecule.contractSgroups();
                            DPoint3 center = new DPoint3();
                            showMolecule.calcCenter(center);
                            showMolecule.setLocation(center);
                            showMolecule.moveTo(pnta.getLocation());

                            j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                            j.join(showMolecule, options);
                            int sgn = mol.getSgroupCount();
                            ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);

                            // The saved coordinates are written into the joined S-group's graph
                            // after it has been expanded again.
                            CleanUtil.restoreCoords(mol.getSgroup(sgn - 1).getSgroupGraph(),
                                    savedmcoords);
                        }

                    } else {


                        showMolecule.contractSgroups();

                        j = new MolJoin(mol, showMolecule, sr, mr, null, trot);


                        j.join(showMolecule, options);
                        int sgn = mol.getSgroupCount();
                        ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);
                    }

                } else { // superatom in compressed state

                    j = new MolJoin(mol, showMolecule, sr, mr, null, trot);


                    j.join(showMolecule, options);
                }
            } else // showMolecule has no superatom group
            {

                j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                j.join(showMolecule, options);
            }

        }

        // restore the piece saved when the molecule was shown
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }

        dragged = false;

        showMolecule = null;

        return 2;
    }


    public void clearShowMolecule() {
        showMolecule = null;
    }

    public boolean isShowMoleculeSet() {
        return (showMolecule != null);
    }

    void beginBondDrawing(MolAtom a1, MolAtom a2) {
        beginBondDrawing (a1, a2, null);
    }

    void beginBondDrawing(Molecule bondMol) {
           beginBondDrawing (bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    private void beginBondDrawing(MolAtom a1, MolAtom a2, Molecule bondMol) {
        // A piece without bonds gives nothing to draw; piece must not be null here.
        if (piece.getBondCount() < 1) {
            return;
        }

        Molecule mol = getMol();
        MolBond pb = piece.getBond(0);
        int atno2 = a2.getAtno();

        // An atomic number of 0 is looked up as carbon (6) for the desired bond length.
        atno2 = atno2 == 0 ? 6 : atno2;

        PointedObject po = getPointedObject();


        if (po != null && (po instanceof AtomPO)) {
            MolAtom a = ((AtomPO) po).getAtom();

            a1.setLocation(a.getLocation());
            thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());

        } else {
            thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }


        if (bondMol == null) {
            bondMol = BondSM.createMolFromBond(pb, a1, a2);
        }

        setCurfrag(new MDocument(bondMol));
        flyingBondMol = bondMol.cloneMolecule();
        bondrawMode = true;
        doBondDrawing(0);
    }

    boolean doBondDrawing(int mod) {

        // Atom 1 of the fragment is the end that follows the pointer, so two atoms are required.
        if (curfrag.getMainMoleculeGraph().getAtomCount() < 2) {
            return false;
        }

        MolAtom a = curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(getPointerPos());


        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();

        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }

        CTransform3D trot = getPainter().getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);

        double dx = pa.x - pa1.x;
        double dy = pa.y - pa1.y;
        // When the pointer sits exactly on the start atom, the direction is taken as 0 instead of
        // asking atan2 for the angle of a zero-length vector.
        double f = (dx == 0 && dy == 0) ? 0 : Math.atan2(dy, dx);
        double df = (Math.PI / 12.0);
        double l = thisBondlen;


        if ((mod & 1) != 0) {
            regularize(a1, flyingBondMol.getAtom(1), l, f);
        } else {
            // Without modifier bit 1 the bond angle snaps to 15 degree steps (PI/12). For example,
            // f = 0.30 rad gives 0.30 / 0.2618 = 1.15, which rounds to 1, so the bond is drawn at
            // 0.2618 rad.
            regularize(a1, flyingBondMol.getAtom(1), l,
                    Math.round(f / df) * df);
        }

        // Reports whether the pointer moved since the previous position.
        return (ptrX != prevPtrX || ptrY != prevPtrY);
    }

    /* remove duplicated atoms in a molecule within the given radius and
     * put the connecting bonds back to one atom */
    private void removeDuplicatedAtomsAndBondsInMol(MoleculeGraph mcf,
            double mr) {
        // Atoms are compared pairwise by 2D distance against mr, strictly less. atomlist records
        // removed atoms so they are not used again as the atom that is kept.
        MolAtom[] atoms = mcf.getAtomArray();
        List<MolAtom> atomlist = new ArrayList<MolAtom>();

        for (int ii = 0; ii < atoms.length; ii++) {
            MolAtom atom = atoms[ii];

            if (atomlist.contains(atom)) {
                continue;
            }

            // The array is fetched again on each outer pass, so atoms removed earlier are not
            // revisited.
            MolAtom[] ratoms = mcf.getAtomArray();

            for (int ii2 = 0; ii2 < ratoms.length; ii2++) {
                MolAtom a = ratoms[ii2];

                if (a == atom) {
                    continue;
                }

                if (a.getLocation().distance2D(atom.getLocation()) < mr) {
                    // duplicated
                    int bcount = a.getBondCount();
                    List<MolBond> bondlista = new ArrayList<MolBond>();

                    // The bonds are collected before removeAtom, since removing the atom takes its
                    // bonds with it.
                    for (int i = 0; i < bcount; i++) {
                        bondlista.add(a.getBond(i));
                    }

                    mcf.removeAtom(a);

                    List<MolBond> bondlistatom = new ArrayList<MolBond>();
                    int bn = atom.getBondCount();

                    for (int i = 0; i < bn; i++) {
                        bondlistatom.add(atom.getBond(i));
                    }

                    // Each neighbor of the removed atom is bonded to the kept atom, unless the
                    // kept atom already has a different neighbor within mr of it.
                    for (MolBond bond : bondlista) {
                        MolAtom othera = bond.getOtherAtom(a);
                        boolean addbond = true;

                        for (MolBond b : bondlistatom) {
                            MolAtom otheratom = b.getOtherAtom(atom);

                            if (otheratom != othera) {
                                if (otheratom.getLocation().distance2D(
                                         othera.getLocation()) < mr) {
                                    addbond = false;
                                }
                            }
                        }

                        if (addbond) {
                            MolBond b = new MolBond(othera, atom);

                            mcf.add(b);
                        }
                    }

                    atomlist.add(a);
                }
            }
        }
    }

	
    /**
     * finish atom drawing, or bond drawing(possibly with a fragment) or
     * the change of the bond type
     * @return whether anything done
     */
    public boolean endBondOrChainDrawing() {
        boolean changed = false;
        // Both radii scale the relative stick and merge distances by the 1.54 bond length also
        // used as the default in beginChainDrawing.
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;

        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MoleculeGraph mcf = curfrag.getMainMoleculeGraph(); // it contains the draft of edge-drawn bond
            CTransform3D trot;
            trot = getPainter().getRTransformRef();
            int jopts = 0;
            if (sketchMode instanceof ChainSM && mcf.getAtomCount() > 2) {
                removeDuplicatedAtomsAndBondsInMol(mcf, mr);
                removeDuplicatedAtomsAndBondsInMol(flyingBondMol, mr);
            }
            MolJoin j = new MolJoin(mol, mcf, sr, mr, jointAtom, trot, jopts);
            MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, trot, jopts);
            MolAtom[] pri, pri2;
            pri = j.getPrimary();
            pri2 = j2.getPrimary();

            MolAtom[] atoms = mcf.getAtomArray(); // these are the terminating atoms
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            // Drawn in empty space or not joined: use the flying bond molecule instead
            if (pri == null || pri.length == 2 && pri[1] == a1) {
                setCurfrag(new MDocument(flyingBondMol));
                mcf = flyingBondMol;
                j = j2;
                pri = pri2;
            }

            checkRgroupAttachmentpoints(mol);

            if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                return false; // no action if own fragment added to non-changeable atom

            }

            atoms = mcf.getAtomArray(); // must get these after the above reconstruction of curfrag!
            if (mcf.getBondCount() < 1) {
                return false; // one atom only, nothing to bond
            }
            MolBond b = mcf.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 pa1 = a1.getLocation();
            DPoint3 pa2 = a2.getLocation();
            trot.transform(pa1);
            trot.transform(pa2);
            double lscr = pa1.distance(pa2);
            double dx1 = ptrX - pa1.x;
            double dy1 = ptrY - pa1.y;
            double drsq1 = dx1 * dx1 + dy1 * dy1;
            // pri holds two entries per join, so its length halved is the number of joined atom
            // pairs (0, 1 or 2).
            int connections = pri != null ? pri.length / 2 : 0;
            boolean a2isjoin = false;
            if (connections != 0 && pri != null) {
                a2isjoin = pri[1] == a2 || (connections == 2 && pri[3] == a2);
            }
            if (!(drsq1 > 0.25 * lscr) && dragged && sketchMode instanceof ChainSM
                    && mcf.getAtomCount() > 2) {
            }
            // Unset end atoms become carbons
            if (connections == 0) { // new fragment, not a new bond
                if (a1.getAtno() == 0) {
                    a1.setAtno(6);
                }
                if (a2.getAtno() == 0) {
                    a2.setAtno(6);
                    PointedObject po = getPointedObject();

                    /*
                     * If the pointer stayed close to a1 and no atom is pointed,
                     * place a2 at a 30 degree angle from a1.
                     */
                    if (drsq1 < sr * sr && (po == null || !(po instanceof AtomPO))
                            && (!(sketchMode instanceof ChainSM) || mcf.getAtomCount() <= 2)
                            ) {
                        // These two lines move a2 by (-(1-cos30°)·lscr, +sin30°·lscr). That turns
                        // a point lying lscr to the right of a1 by 30 degrees. For lscr 1.54, a2
                        // moves about 0.21 left and 0.77 up in screen space, and is then mapped
                        // back to model coordinates.
                        pa2.x -= lscr - Math.cos(Math.PI / 6) * lscr;
                        pa2.y += Math.sin(Math.PI / 6) * lscr;
                        getPainter().getInvRTransformRef().transform(pa2);
                        a2.setLocation(pa2);
                    }
                }
            } else { // a new bond on existing fragment

                // So if pri[1]!=a1, and at that a1 happens to be new, it needs to be assigned 6:
                if (pri != null && pri[1] != a1 && (connections == 1 || pri[3] != a1)) {
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                }
                if (!a2isjoin) {
                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }
                }
            }

            // The other atoms:
            if (atoms.length > 2) {
                for (int i = 1; i < atoms.length; i++) {
                    if (atoms[i].getAtno() == 0) {
                        atoms[i].setAtno(6);
                    }
                }
            }

            int i;
            MolBond[] corrupt = j.getCorrupt();
            boolean okay = true;
            if (corrupt != null) {
                for (i = 0; i < corrupt.length; i++) {
                    // If the drawn bond is among the corrupt bonds of the join, the drawing is
                    // discarded.
                    if (corrupt[i] == b) {
                        okay = false;
                        break;
                    }
                }
            }
            if (okay) {
                // Bonds shorter on screen than the sticking radius are not added, and changed
                // stays false.
                if (lscr > sr) {
                    int options = 4;
                    MDocument scf = join(j, curfrag, options);
                    if (scf != null) {
                        setCurfrag(scf);
                    }

                    restoreNonReactionIfPossible();

                    for (i = 0; i < atoms.length; i++) {
                        atoms[i].valenceCheck();
                    }

                    // When only a2 is joined and a1 is still at z 0, a1 takes a2's z so the new
                    // bond stays in a2's plane.
                    if (!j.isJoin(a1) && a1.getZ() == 0.0 && j.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }
                    if (pri != null) {
                        for (i = 0; i < pri.length; i++) {
                            MolAtom a = pri[i];
                            // Existing atoms that got joined have their implicit hydrogen count
                            // reset and their valence recomputed. The two bond ends were already
                            // checked above.
                            if (a != a1 && a != a2 && a.getParent() != mcf) {
                                a.setImplicitHcount(0);
                                a.valenceCheck();
                            }
                        }
                    }
                    ungroupSgroupOf(b);
                    changed = true;
                }
            }
        }
        // A 2D molecule is promoted to 3D when the view carries a 3D transform.
        if (mol.getDim() < 3) {
            if (isTransform3D()) {
                mol.setDim(3);
            }
        }
        if(changed) historize();
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        bondrawMode = false;
        // A pending branch piece is re-armed at the pointer once the bond is finished.
        if(atomBranchPiece != null){
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        return changed;
    }

    /**
     * Gives every atom of atomic number 138 in the flying bond that has no attachment point order
     * (-1) the next free order after the molecule's maximum. For example, with a maximum of 2 and
     * two such atoms, they get 3 and 4.
     */
    private void checkRgroupAttachmentpoints(MoleculeGraph molecule){
    	if(flyingBondMol == null) return;
    	
    	int order = molecule.getMaxRgroupAttachmentPointOrder();
    	MolAtom[] atoms = flyingBondMol.getAtomArray();
    	for (MolAtom atom: atoms){
    		if(atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == -1){
    			atom.setRgroupAttachmentPointOrder(++order);
    		}
    	}
    }

    
    void beginChainDrawing(MolAtom a1) {
        PointedObject po = getPointedObject();
        // a2 is cloned before a1 is snapped, so it keeps a1's original position.
        MolAtom a2 = (MolAtom) a1.clone();
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
        }
        thisBondlen = 1.54;
        int bt = 1;
        Molecule chainMol = BondSM.createBondMol(bt, a1, a2);
        setCurfrag(new MDocument(chainMol));
        // The flying copy must match the chain atom for atom. doChainDrawing relies on equal
        // indices.
        flyingBondMol = (MoleculeGraph) chainMol.cloneMolecule();
        bondrawMode = true;
        doChainDrawing();
    }

    public boolean doChainDrawing() {
        return doChainDrawing(false);
    }

    /**
     * @param curvedchainTool must be true when curved chain tool is drawing
     * @return whether anything done
     */
    boolean doChainDrawing(boolean curvedchainTool) {
        DPoint3 p = getPointerPos();
        DPoint3 pprev = getPrevPointerPos();
        Molecule chainMol = (Molecule) curfrag.getMainMoleculeGraph();

        int n = chainMol.getAtomCount();
        CTransform3D trot = getPainter().getRTransformRef();
        CTransform3D tinvrot = getPainter().getInvRTransformRef();
        if (!curvedchainTool) {
            ChainSM.regenerateChain(chainMol, p, pprev, trot, tinvrot);
        } else {
            MoleculeGraph mol = getDocument().getMainMoleculeGraph();
            ChainSM.regenerateChain(mol, chainMol, p, pprev, trot, tinvrot);
        }

        // With an unchanged atom count, positions are copied in place. Otherwise the flying copy
        // is rebuilt, so its atoms change identity.
        if (chainMol.getAtomCount() == n) { // atom count didn`t change
            for (int i = 0; i < n; i++) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                flyingBondMol.getAtom(i).setLocation(pi);
            }
        } else { // atom count changed
            flyingBondMol = (MoleculeGraph) chainMol.cloneMolecule();
        }
        // Reports whether the pointer moved since the previous event.
        return ptrX != prevPtrX || ptrY != prevPtrY;
    }

    /**
     * World coords are determined by polyline and endpoint coordinates are
     * only used to link in the correct atoms as reactants and products.
     *
     * @return always 2
     */
    public int endArrowDrawing(MRArrow polyline, DPoint3 startPoint, DPoint3 endPoint) {
        RxnMolecule rxmol;
        MoleculeGraph mol = getDocument().getMainMoleculeGraph();
        rxmol = null;
        DPoint3[] pos = { startPoint, endPoint };

        // If an R-group molecule holds the structure, the reaction replaces its root instead of
        // the document's main graph.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) { // The root is already a reaction
                rxmol = (RxnMolecule) m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else { // Make a reaction from the root
                if (mol instanceof RgMolecule)
                    mol = ((RgMolecule) mol).getRoot();
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) { // Already a reaction
            rxmol = (RxnMolecule) mol;
            int type = ((ArrowSM.Reaction) sketchMode).getType();
            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);    // Create a reaction from the molecule.
            rxmol.setReactionArrow(polyline);  // Save the reference of the MRArrow shape in the reaction
            rxmol.setReactionArrowType(((ArrowSM.Reaction) sketchMode).getType());
            document.setMainMoleculeGraph(rxmol);  // Put this reaction in the document
        }

        return 2;
    }

    /**
     * Only in 2D. Front checks bonds after b in the union's bond order, and back checks the ones
     * before it.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
        if (getMolDim() != 2)
            return false;
        MoleculeGraph m = getMol().getGraphUnion();
        if (how == ARRANGE_FRONT)
            return hasCrossing(b, m, m.indexOf(b)+1, m.getBondCount());
        else if (how == ARRANGE_BACK)
            return hasCrossing(b, m, 0, m.indexOf(b));
        return false;
    }

    /**
     * Checks bonds in the half-open index range [start, end).
     */
    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
        boolean res = false;
        for (int i = start; i < end; i++){
            MolBond bb = m.getBond(i);
            DPoint3 p = MolPainter.crossing(m, b, bb);
            if (p != null) return true;
        }
        return res;
    }

    
    public void arrangeCrossingBond(MolBond bond, int how) {
        MoleculeUtil.arrangeCrossingBonds(bond, getMol(), how == ARRANGE_FRONT);
        historize();
	}

    


    public
    boolean
    pntAB(boolean sel)
    // Find the object nearest to the mouse pointer and set it as the pointed object. Returns whether a repaint is needed.
    {
        Molecule mol = getMol();

        double sr = stickdst * 1.54;
        boolean dirty = false;

        synchronized (mol.getLock()) {
            // These values are snapshotted before the search resets them. They are compared at the
            // end to decide whether a repaint is needed.
            boolean rc = canRotCurfrag;
            boolean mc = canMovCurfrag;
            double rf = rotateZPhi;
            double cfr = curfragR;
            double rox = rotO.x;
            double roy = rotO.y;
            double roz = rotO.z;


            PointedObject prevObject = getPointedObject();
            int nPrevSgroups = pntSgroups.length;

            /* Reset the painting of the object under pointer if needed */
            setPointedObject(null);
            document.unhighlightAll(); // Previously pointed object may had other painting

            MObject pobj = null;
            MObject parent_pobj = null;
            MolAtom patom = null;
            MolBond pbond = null;
            MolAtom[] p2atoms = null;
            Sgroup psgroup = null;

            canMovCurfrag = false;
            canRotCurfrag = false;

            SelectUtil selectUtil = sketchMode.getSelectUtil();
            if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
                CTransform3D trot = getPainter().getRTransformRef();

                MolAtom patom_nl = null;
                // Two atom searches are run with the boolean flag set differently. When the
                // flag-false search finds an atom, bond, atom pair and rotation grip lookups are
                // all skipped.
                if (sketchMode.canPointToAtom()) {
                    // pick up an atom:
                    MolAtom[] pa = sketchMode.getPointableAtoms(mol);
                    patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
                    patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
                }
                if (patom_nl == null) {
                    if (patom == null && sketchMode.canPointToBond()) {
                        // pick up a bond:
                        MolBond[] pb = sketchMode.getPointableBonds(mol);
                        pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
                    }
                    // pick up a pair of atoms
                    if (pbond == null && sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
                        double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2, trot);
                        // A found atom pair replaces a found atom. With neither found, p2atoms
                        // stays null.
                        if (patom == null || a2 != null) {
                            patom = null;
                            p2atoms = a2;
                        }
                    }

                    if (patom == null && sel && !dragged) {
                        // In a selection pick up a rotational mouse grip, if any:
                        Object[] g = calcRotGeom(getSelectionDoc());
                        // The rotation grip is only looked up inside a selection, when no atom is
                        // pointed and nothing is dragged. While an axis is set, the pivot stays
                        // where it was.
                        if (g != null && g.length == 2) {
                            rotateZPhi = 0.0;
                            if (g[0] instanceof DPoint3 && !isAxisSet) {
                                DPoint3 p = (DPoint3) g[0];
                                rotO.x = p.x;
                                rotO.y = p.y;
                                rotO.z = p.z;
                                jointAtom = null; // may originate from previous pointing
                            } else if (g[0] instanceof MolAtom && !isAxisSet) {
                                MolAtom p = (MolAtom) g[0];
                                rotO.x = p.getX();
                                rotO.y = p.getY();
                                rotO.z = p.getZ();
                                jointAtom = p;
                            }

                            double dx = ptrX - rotO.x;
                            double dy = ptrY - rotO.y;
                            double rsq = Math.sqrt(dx * dx + dy * dy), Rsq = ((Double) g[1]).doubleValue();

                            curfragR = Math.sqrt(Rsq);
                            if (getTheSelectedMTextBox() == null) {
                                // Within half of the grip value the selection is moved. Beyond
                                // that but still within the value it is rotated, if the structure
                                // may be transformed. A selected text box disables both.
                                canMovCurfrag = rsq < 0.5 * Rsq;
                                canRotCurfrag = rsq < Rsq && !canMovCurfrag && canTransformStructure();
                            }
                            if (canRotCurfrag || canMovCurfrag) {
                                pbond = null;
                                p2atoms = null;
                            }
                        }
                    }
                }

                MObject focus = document.getFocus(); // objects are pointable only if there is no focus or the focused object is selected
                if (sketchMode.canPointToMObject() && (focus == null || focus.isSelected())) {
                    double[] dist = new double[1];
                    // An object at exactly zero distance is not taken as pointed.
                    if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null && dist[0] != 0.0) {
                        MObject o = findPointAt(pobj, ptrX, ptrY);
                        if (o != null && o.isTransformable()) {
                            parent_pobj = pobj;
                            pobj = o;
                        }
                        dirty = true;
                    }

                    List<MObject> rrList = findRoundedRectanglesPointerIn(ptrX, ptrY);
                    // Rounded rectangles containing the pointer override any object found above,
                    // but only when a transformable point is hit. The loop runs from last to
                    // first, so the first entry of rrList, which is the last such rectangle in the
                    // document, wins.
                    for (int i = rrList.size() - 1; i >= 0; i--) {
                        MObject po = rrList.get(i);
                        if (po != null) {
                            MObject o = findPointAt(po, ptrX, ptrY);
                            if (o != null && o.isTransformable()) {
                                parent_pobj = po;
                                pobj = o;
                            }
                            dirty = true;
                        }
                    }

                }

                if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag)
                    psgroup = findSgroupAt(ptrX, ptrY);
            }

            // Clear joint atom if it's not relevant
            if (!canRotCurfrag && moveMode != 2)
                jointAtom = null;


            /*
             * In case both an MObject and a bond have been found and the object
             * is a bracket, prefer the bracket so that it can be moved even if
             * there are bonds there.
             */
            if (pobj != null && pbond != null && (pobj instanceof MBracket || parent_pobj instanceof MBracket)) {
                pbond = null;
                psgroup = null;
            }

            // Priority: atom, then bond, then atom pair, then S-group, then graphical object.
            PointedObject po = null;
            if (patom != null) {
                po = new AtomPO(patom);
            } else if (pbond != null) {
                po = new BondPO(pbond);
            } else if (p2atoms != null) {
                po = new AtomPairPO(p2atoms, sketchMode.getAtomPairLocationWeights());
            } else if (psgroup != null) {
                po = new SgroupPO(psgroup);
                if (isDataSgroupLabelPointed)
                    ((SgroupPO) po).isDataLabelPointed = true;
            } else if (pobj != null) {
                po = createMObjectPO(pobj);
                document.highlight(pobj);
                if (parent_pobj != null) {
                    // A reaction arrow's midpoint points at the whole arrow. Both the point and
                    // the arrow are highlighted so the handles show.
                    if (isReactionArrowMidPoint(pobj)) {
                        po = createMObjectPO(parent_pobj);
                    }
                    document.highlight(parent_pobj); // for handles. these get highlighted even for midpoint.
                }
            }
            // Repaint whenever the pointed object, the number of pointed S-groups or any part of
            // the rotation grip state differs from the snapshot taken before the search.
            if (((prevObject == null && po != null)
                || (prevObject != null && (po == null ||
                                           prevObject.getContainedObject() != po.getContainedObject())))
                || (nPrevSgroups != pntSgroups.length)
                || rc != canRotCurfrag || mc != canMovCurfrag || rf != rotateZPhi
                || rox != rotO.x || roy != rotO.y || roz != rotO.z || cfr != curfragR) {
                dirty = true;
            }

        /* Prepare for drag'n'drop: */
            setPointedObject(po);
            if (po != null && po instanceof BondPO) {
                setPntbond(pbond);
            } else {
                setPntbond(null);
            }
        }
        return dirty;
    }

    private MObjectPO createMObjectPO(MObject mo) {
        return new MObjectPO(mo);
    }

    public
    void setFreePieceMap()
    {
        // The same map number goes to the piece, its original and the atom tool's atom. This needs
        // sketchMode to be an AtomSM.
        int map = findFreeAtomMap();
        piece.getAtom(0).setAtomMap(map);
        pieceOriginalObject.getAtom(0).setAtomMap(map);
        ((AtomSM) sketchMode).getAtom().setAtomMap(map);
    }

    

    /**
     * Counts the atom map numbers used in the molecule and returns
     * the smallest unused positive one, or 0 if there is none.
     */

    public
    int findFreeAtomMap() {
        Molecule mol = getMol();
        MoleculeGraph umol = mol.getGraphUnion();
        int i;
        for (i = 0; i < atomAtomMaps.length; i++)
            atomAtomMaps[i] = 0;
        for (i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            // Counts the atoms using each map number. Slot 0 counts unmapped atoms and is skipped
            // below. For maps {0, 1, 2, 4}, the result is 3.
            atomAtomMaps[a.getAtomMap()]++;
        }
        /*
         * Pick up the order of an unused map, i.e. an unused number, the value
         * of whose ...map is 0.
         */
        for (i = 1; i < atomAtomMaps.length; i++)
            if (atomAtomMaps[i] == 0)
                return i;
        return 0;
    }

    public MTextBox getFocusedMTextBox() {
        MObject mo = document.getFocus();
        if (mo != null && mo instanceof MTextBox) {
            MTextBox res = (MTextBox) mo;
            if (res.isEditable()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Looks for a MObject located at a given position. Gives preference to objects
     * not being dragged. The smallest distance found is stored in dist[0].
     */
    public
    MObject findObjectAt(double x, double y, double[] dist) {
        MDocument doc = getDocument();
        MObject draggedObj = doc.getDraggedObject();
        MObject closest = null;
        MObject closestNonDragged = null;
        double dmin = Double.MAX_VALUE;
        double dminNonDragged = Double.MAX_VALUE;
        CTransform3D trot = getPainter().getRTransformRef();
        List<MObject> list = doc.getAllObjects();
        // The list is scanned from last to first, and ties keep the earlier hit, so later objects
        // win equal distances. Only objects within the sticking radius count.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = (MObject) list.get(i);
            double d = o.distanceFrom(x, y, trot);

            if (d < dmin && d < stickdst * 1.54) {
                dmin = d;
                closest = o;
                if (doc.getDraggedObject() != o)
                    closestNonDragged = o;
            }
            // Objects other than the dragged one and its ancestors are tracked separately. They
            // are returned in preference to the dragged object.
            if (draggedObj != null && o != draggedObj && !draggedObj.isChildOf(o)) {
                if (d < dminNonDragged && d < stickdst * 1.54) {
                    dminNonDragged = d;
                    closestNonDragged = o;
                }
            }
        }
        // dist[0] is the overall minimum, possibly from the dragged object. It is Double.MAX_VALUE
        // when nothing is near.
        if (dist != null)
            dist[0] = dmin;
        return closestNonDragged != null ? closestNonDragged : closest;
    }


    /**
     * Looks for all MRoundedRectangle objects containing a given position.
     */
    public
    List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = getDocument();
        CTransform3D trot = getPainter().getRTransformRef();
        List<MObject> list = doc.getAllObjects();
        List<MObject> rectList = new ArrayList<MObject>();
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = (MObject) list.get(i);
            if (o instanceof MRoundedRectangle && o.containsPoint(new DPoint3(x,y,0), trot)){
                rectList.add(o);
            }
        }
        return rectList;
    }

    public
    MObject getContainerMObject(MObject o) {
        MDocument doc = getDocument();
        List<MObject> allObjects = doc.getAllObjects();
        // Returns the first object in document order that contains o, or o itself.
        for (MObject actObj : allObjects) {
            if (o.isChildOf(actObj))
                return actObj;
        }
        return o;
    }

    public
    boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC) {
        MoleculeGraph parent = a.getParent();
        if (parent instanceof Molecule) {
            Molecule mol = (Molecule) parent;
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            // Ungroups only when the smallest S-group containing the atom has type 1.
            if (sg != null && sg.getType() == 1)
                return ungroupSgroupOf(a, ungroupMC);
        }
        return false;
    }

    public
    boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC)
    {
        Molecule mol = getMol();
        Sgroup[] removableSgroups = MolJoin.getRemovableSgroups(a, mol);
        if (removableSgroups != null) {
            MolJoin.ungroupSgroupOf(mol, removableSgroups);
        }

        // A multicenter S-group is removed independently of the return value, which only tells
        // whether removable S-groups were found.
        Sgroup sg = mol.findContainingMulticenterSgroup(a);
        if (sg != null && ungroupMC) {
            mol.ungroupSgroup(sg);
        }
        removeUngroupedSgroups();
        return removableSgroups != null;
    }

    public
    void ungroupSgroupOf(MolBond b) { // Called from endBondOrChainDrawing
        MolAtom atom1 = b.getAtom1();
        MolAtom atom2 = b.getAtom2();
        ungroupSgroupOf(atom1, false);
        ungroupSgroupOf(atom2, false);
    }

    //----------------------- INTERNALS -----------------------------------------
    private void removeUngroupedSgroups() {
        // Drops references to Sgroups that are no longer in the molecule. It clears the pointed
        // object if that was one of them, and keeps the order of the rest.
        Molecule mol = getMol();
        PointedObject po = getPointedObject();
        if (po != null && po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO) po).getSgroup();
            if (mol.indexOf(sg) < 0) {
                setPointedObject(null);
            }
        }
        List<Sgroup> v = new ArrayList<>();
        for (int i = 0; i < pntSgroups.length; i++) {
            if (mol.indexOf(pntSgroups[i]) >= 0) {
                v.add(pntSgroups[i]);
            }
        }
        v.toArray(pntSgroups = new Sgroup[v.size()]);
    }

    /**
     * Returns {object index, point index} of the point nearest to (x, y), compared by squared
     * distance. Objects are scanned from last to first and only a strictly smaller distance
     * replaces the best, so on a tie the higher object index wins. With no objects or no points
     * the result is {0, 0}.
     */
    public int[] findClosestObjectTo(MDocument doc, double x, double y) {
        double dmax = Double.MAX_VALUE;
        int k = 0;
        int l = 0;
        CTransform3D trot = getPainter().getRTransformRef();

        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject tempo = doc.getObject(i);
            // Only the first 8 point references of a rounded rectangle are candidates.
            int n = tempo instanceof MRoundedRectangle ? 8 : tempo.getPointRefCount();
            for (int j = 0; j < n; j++) {
                MPoint p = tempo.getPointRef(j, trot);
                // Midpoints are never picked, so a drag grabs a real corner or end point.
                if (p instanceof MMidPoint) {
                    continue;
                }
                DPoint3 pp = p.getLocation(trot);
                double dx = pp.x - x;
                double dy = pp.y - y;
                double dsq = dx * dx + dy * dy;
                if (dsq < dmax) {
                    k = j;
                    l = i;
                    dmax = dsq;
                }

            }
        }
        int[] ind = new int[2];
        ind[0] = l;
        ind[1] = k;
        return ind;
    }

    /**
     *  For finding arrow point object
     */
    MPoint findPointAt(MObject o, double x, double y) {
        // The pick radius is 1.54 times stickdst, then squared to match dsq. For example, stickdst
        // 10 gives a radius of 15.4 and a limit of 237.16. Returns null when no point lies
        // strictly inside.
        double dmaxsq = stickdst * 1.54;
        // *1.54 to tolerant
        // point recognition
        dmaxsq *= dmaxsq;
        MPoint q = null;
        CTransform3D trot = getPainter().getRTransformRef();

        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint p = o.getPointRef(i, trot);
            DPoint3 pp = p.getLocation(trot);
            double dx = pp.x - x;
            double dy = pp.y - y;
            double dsq = dx * dx + dy * dy;
            if (dsq >= dmaxsq) {
                continue;
            }
            q = p;
            dmaxsq = dsq;
        }
        return (q);
    }

    /**
     * Returns the smallest-area visible Sgroup whose padded box contains (x, y), or null. As a
     * side effect it rebuilds pntSgroups and resets isDataSgroupLabelPointed.
     */
    private Sgroup findSgroupAt(double x, double y) {

        isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double minxi, minyi, maxxi, maxyi;
        double area, smallestarea = Double.MAX_VALUE;
        Sgroup smallest = null;
        pntSgroupsV.clear();

        // The Sgroup list is read under the molecule lock so it cannot change during the scan.
        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            CTransform3D trot = getPainter().getRTransformRef();

            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);

                if (!sg.isVisible()) {
                    continue;
                }
                // A superatom Sgroup whose superatom is in the molecule is skipped, because its
                // members are not shown separately.
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sg;
                    if (mol.contains(supsg.getSuperAtom())) {
                        continue;
                    }
                }

                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sg;
                    if (isInDataSgroupLabel(dsg, x, y)) {
                        // A label hit sets the area to 0, so no later box hit can replace it. A
                        // later label hit still can.
                        smallestarea = 0.0;
                        smallest = sg;
                        pntSgroupsV.add(sg);
                        isDataSgroupLabelPointed = true;
                    }
                }

                // For an Sgroup with no atoms the bounds stay at plus and minus MAX_VALUE, so the
                // box test below never succeeds.
                minxi = minyi = Double.MAX_VALUE;
                maxxi = maxyi = -Double.MAX_VALUE;
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    MolAtom a = sg.getAtom(j);
                    a.getLocation(p); // DPoint3's!
                    trot.transform(p); // into pane coordinates!
                    if (p.x < minxi) {
                        minxi = p.x;
                    }
                    if (p.y < minyi) {
                        minyi = p.y;
                    }
                    if (p.x > maxxi) {
                        maxxi = p.x;
                    }
                    if (p.y > maxyi) {
                        maxyi = p.y;
                    }
                }
                // The box is padded by the same tolerance as point picking. The bounds are in pane
                // coordinates because of the transform above.
                double d = stickdst * 1.54;
                minxi -= d;
                minyi -= d;
                maxxi += d;
                maxyi += d;

                if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
                    pntSgroupsV.add(sg);
                    area = (maxxi - minxi) * (maxyi - minyi);
                    // Strict comparison: on equal areas the earlier Sgroup is kept.
                    if (area < smallestarea) {
                        smallestarea = area;
                        smallest = sg;
                    }
                }
            }
            pntSgroupsV.toArray(pntSgroups = new Sgroup[pntSgroupsV.size()]);
            Sgroup.sort(pntSgroups, 2);
            return smallest;
        }
    }

    /**
     * A detached label is tested at its absolute position. An attached label is tested at every
     * atom of the group, and a hit at any one counts. An attached group with no atoms never
     * matches.
     */
    public boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {

        DPoint3 p = new DPoint3();
        boolean isInDsgLabel = false;
        Rectangle labelBounds = MolPainter.getDataLabelBounds(
                dsg, getPainter().getNormalFontMetrics());

        if (dsg.isDataDetached()) {
            p = dsg.getAbsoluteXY();
            if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                isInDsgLabel = true;
            }
        } else {
            for (int j = 0; j < dsg.getAtomCount(); j++) {
                MolAtom atom = dsg.getAtom(j);
                atom.getLocation(p);
                if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                    isInDsgLabel = true;
                }
            }
        }

        return isInDsgLabel;
    }

    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle labelBounds, double x, double y) {

        CTransform3D trot = getPainter().getRTransformRef();
        // Transforms p in place into pane coordinates, so the caller's point is changed.
        trot.transform(p);

        // Label bounds are in pixels and are divided by scale / 1.54 to get pane units. For
        // example, scale 30.8 gives a divisor of 20, so a 40 px offset becomes 2 units. The y
        // offsets are subtracted because pixel y and pane y point opposite ways.
        double scale = getPainter().getScale() / 1.54;
        DPoint3 p1 = new DPoint3(p.x + labelBounds.x / scale, p.y - labelBounds.y / scale, 0.);
        double p2x = p.x + (labelBounds.x + labelBounds.width) / scale;
        double p2y = p.y - (labelBounds.y + labelBounds.height) / scale;
        DPoint3 p2 = new DPoint3(p2x, p2y, 0.);

        // Edges are excluded. The test needs p2.y below p1.y, which holds for a positive label
        // height.
        boolean insideLabel = p1.x < x && x < p2.x && p2.y < y && y < p1.y;
        return insideLabel;
    }

    //---"set" operations --------------------------------------------------------
    public MolBond setBondFlags(MolBond oldb, int flags) {
        // Replaces the bond with a new one carrying flags. The swap is made in both the molecule
        // and the selection so the selection does not keep the removed bond.
        MolAtom a1 = oldb.getAtom1(), a2 = oldb.getAtom2();
        MolBond b = new MolBond(a1, a2, flags);
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();

        mol.replaceBond(oldb, b);
        sel.replaceBond(oldb, b);
        return b;
    }

    /**
     * Places a2 at distance l and angle phi from a1, measured in pane coordinates, then maps it
     * back with the inverse transform. The z value is taken from a1.
     */
    private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
        DPoint3 pa1 = a1.getLocation();
        getPainter().getRTransformRef().transform(pa1);
        DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi),
                pa1.y + l * Math.sin(phi), pa1.z);
        getPainter().getInvRTransformRef().transform(pa2);
        a2.setLocation(pa2);
    }

    /**
     * Each angle is element 0 plus half of element 1 from getLargestBondAngle2D. Adding PI makes
     * the two directions point opposite. For example, beta0 = 0.5 and beta1 = 1.0 give about 2.64.
     */
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0] + largest0[1] / 2;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1] / 2;
        return Math.PI + beta0 - beta1;
    }

    /**
     * A single-step reaction is flattened by fusing products, then agents, then reactants into one
     * cloned molecule. That molecule replaces the R-group root, or else the main graph. Other
     * reactions only get their structures rebuilt. Non-reactions are left unchanged.
     */
    public void restoreMolFromReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            if (rxmol.isSingleStepReaction()) {
                Molecule m = new Molecule();
                for (int i = 0; i < rxmol.getProductCount(); i++) {
                    m.fuse(rxmol.getProduct(i));
                }
                for (int i = 0; i < rxmol.getAgentCount(); i++) {
                    m.fuse(rxmol.getAgent(i));
                }
                for (int i = 0; i < rxmol.getReactantCount(); i++) {
                    m.fuse(rxmol.getReactant(i));
                }
                m = m.cloneMolecule();
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            } else {
                rxmol.rebuildStructures();
            }
        }
    }

    public void simplifyToMolecule() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        // Only single-step reactions are simplified, and the root or main graph is replaced.
        if (rxmol != null && rxmol.isSingleStepReaction()) {
            Molecule m = rxmol.simplifyToMolecule();
            if (rgmol != null) {
                rgmol.setRoot(m);
            } else {
                document.setMainMoleculeGraph(m);
            }
        }
    }

    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            // A single-step reaction is simplified only when it has no components and no arrow.
            if (rxmol.isSingleStepReaction()) {
                // rxmol contains at most 1 reaction step
                if (rxmol.getReactantCount() == 0
                        && rxmol.getProductCount() == 0
                        && rxmol.getAgentCount() == 0
                        && rxmol.getReactionArrow(false) == null) {
                    Molecule m = rxmol.simplifyToMolecule();
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            } else {
                // A reaction with exactly one step becomes a molecule made by fusing all its
                // fragments directly.
                if (rxmol.getReactionSteps().size() == 1) {
                    Molecule m = new Molecule();
                    List<Molecule> frags = rxmol.getAllFragments();
                    for (Iterator<Molecule> fIter = frags.iterator(); fIter.hasNext();) {
                        m.fuse(fIter.next());
                    }
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            }
        }
    }

    // ================== TRANSFORM TOOL FUNCTIONS ======

    public void setIdentityTransform() {
        // The painter transform and the stored matrix are reset together so they stay consistent.
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }

    static SelectionMolecule createSelectionMol(MoleculeGraph m) {
        // A Molecule is replaced by its graph union, so selected atoms of every part are
        // collected.
        if (m instanceof Molecule) {
            m = m.getGraphUnion();
        }
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.isSelected()) {
                selectAtom(a, sel);
            }
        }
        return sel;
    }

    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule smol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(smol);
    }

    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        // Only the terms that couple z with x or y are checked. A rotation within the plane leaves
        // all four at zero.
        return t.m02 != 0 || t.m12 != 0 || t.m20 != 0 || t.m21 != 0;
    }

    /**
     * Initialize the transient members. This must be invoked also from
     * deserializer.
     */
    private void initTransient() {
        ptrHistLen = 0;
        // Pointer history holds up to 100 x/y pairs.
        ptrHist = new double[2 * 100];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<>();
    }

    /**
     * Transient fields are null after default deserialization, so they must be rebuilt here before
     * use.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        deserializing = true;
        initTransient();
        deserializing = false;
    }

    /**
     * With index -1 the link atom is the selected atom bonded to all other selected atoms. Its two
     * outer ligands come from the first two other selected atoms. Otherwise the atom at index is
     * used with default outers.
     */
    public void createLinkNode(int cmd, int index, int val) {

        MolAtom linkAtom = null;

        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;
        int[] outers = new int[]{-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;

        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();
            linkAtomIdx = umol.indexOf(linkAtom);
            int k = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && k < 2; i++) {
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }

        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // cmd 27 sets the minimum to val and keeps the maximum. cmd 28 sets the maximum and keeps
        // the minimum. Any other cmd leaves both at 1.
        switch (cmd) {
            case 27:
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            case 28:
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
        }

        boolean changed = false;
        // Default outers need at least two bonds. Otherwise the outers must form a valid link
        // node, or IllegalArgumentException is thrown before anything is stored.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else if (umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                changed = true;
            }
            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                changed = true;
            }

        } else {
            throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
        }

        if (linkAtom != null && linkAtom.getMaxRepetitions() != val) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }
        if (linkAtom != null && linkAtom.getMinRepetitions() != val) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }
        // History is recorded only when something was actually changed.
        if (changed) {
            historize();
        }
    }

    /**
     * Returns the first selected atom bonded to every other selected atom. A lone selected atom
     * qualifies. Returns null for an empty selection or when no atom qualifies.
     */
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);
            boolean isMiddleAtom = true;
            for (int i1 = 0; i1 < selectionMol.getAtomCount(); i1++) {
                MolAtom atom = selectionMol.getAtom(i1);
                if (atom != linkAtomCandidate && !atom.isBoundTo(linkAtomCandidate)) {
                    isMiddleAtom = false;
                    break;
                }
            }

            if (isMiddleAtom) {
                linkAtom = linkAtomCandidate;
                return linkAtom;
            }
        }
        return linkAtom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Returns false when the pointer has not moved. Needs dataSgroupObject to be set.
     */
    public boolean moveDataSgroupLabel() {

        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0. && dptr.y == 0.) {
            return false;
        }

        DPoint3 o = dataSgroupObject.getAbsoluteXY();
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
        dataSgroupObject.setAbsoluteXY(o);

        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            getPainter().updateMultipage(document.getPageSettings(), size);
        }
    }

    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getHeightFitScale(size, document);
        }
        // Without multipage the fixed 1.54 is returned.
        return 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getSelectedMultipageCell(ps);
        }
        return new DPoint3(0., 0., 0.);
    }

    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getWidthFitScale(size, document);
        }
        return 1.54;
    }

    public Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * With zero columns or rows only the molecule rectangle is returned. Otherwise the page grid
     * spans count times size from the upper-left point; for example, 2 columns of width 10 from x
     * = 0 reach x = 20. It is converted to pixels, shifted by the corner and joined with the
     * molecule rectangle.
     */
    public Rectangle calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        Rectangle t = calcMolBoundingRectangle();
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        } else {
            Point corner = getCorner();
            DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x,
                    ps.getUpperLeftPoint().y, 0.0);
            DPoint3 point2 = new DPoint3(
                    ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
                    ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
                    0.0);
            getPainter().calcGP(point1);
            getPainter().calcGP(point2);
            int xmin = (int) Math.round(point1.x + corner.x);
            int width = (int) Math.round(point2.x - point1.x);
            int ymin = (int) Math.round(point1.y + corner.y);
            int height = (int) Math.round(point2.y - point1.y);

            int xmax = Math.max(xmin + width, t.x + t.width);
            int ymax = Math.max(ymin + height, t.y + t.height);
            xmin = Math.min(xmin, t.x);
            ymin = Math.min(ymin, t.y);
            return new Rectangle(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
        }
    }

    public boolean isMultipageEnabled() {
        // With no document, multipage is treated as off.
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    public void mergeBrackets() {
        ArrayList<MBracket> brackets = getBrackets();
        // Brackets are merged only when there are exactly two and each crosses exactly one bond,
        // measured between its points 0 and 3. The containing Sgroup must be a
        // RepeatingUnitSgroup. Selection is cleared and history recorded in every case.
        if (brackets.size() == 2) {
            Sgroup sg = findContainingSgroup(brackets.get(0));
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] xbonds = rsg.findCrossingBonds();
            MBracket br1 = brackets.get(0);
            MBracket br2 = brackets.get(1);
            MolBond[] crs1 = GeomUtil.getCrossingBonds(xbonds,
                    br1.getPoint(0).getLocation(),
                    br1.getPoint(3).getLocation(), true);
            MolBond[] crs2 = GeomUtil.getCrossingBonds(xbonds,
                    br2.getPoint(0).getLocation(),
                    br2.getPoint(3).getLocation(), true);
            if (crs1.length == 1 && crs2.length == 1) {
                rsg.mergeBrackets(crs1[0], crs2[0]);
                rsg.removeObject(br1);
                rsg.removeObject(br2);
                DrawingUtil.generateLadderBrackets(rsg, crs1[0], crs2[0], br1.getType());
            }
        }
        this.unselect();
        historize();
    }

    public void createMulticenter() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // The parent is read before the check, so the selection must not be empty.
        Molecule p = (Molecule) sel.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg, null);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atomic number 137 are not made members.
                if (a.getAtno() != 137) {
                    p.setSgroupParent(a, sg, true);
                }
            }
            // The central atom is added only after all members are set.
            sg.addCentralAtom();
        }
        this.unselect();
        historize();
    }

    /**
     * Adds markush bond to the current selection when it is possible.
     */
    public void addMarkushBond() {
        MoleculeGraph sel = getSelectionMoleculeGraph();
        // getAtom(0) requires a non-empty selection.
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg, null);

            for (int i = 0; i < sel.getAtomCount(); ++i) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atomic number 137 are not put into the new group.
                if (a.getAtno() != 137) {
                    p.setSgroupParent(a, sg, true);
                }
            }

            GroupUtil.addMarkushBond(sg);
        }
        // History is recorded even when no group was created.
        historize();
    }

    /**
     * Aligns NameTextBox if it is adjusted (after molecule movements)
     * @param g graphics used for the alignment
     * @param doc the document holding the name text boxes
     */
    public void alignNameTextBox(Graphics2D g, MDocument doc) {
        if (doc == null) {
            return;
        }

        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if (molg != null && molg instanceof Molecule) {
            Molecule mol = (Molecule)molg;

            for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
                // The flag is set after the first box found, so each request aligns only the box
                // with the highest index.
                if (doc.getObject(i) instanceof MNameTextBox && !nameTextBoxAligned) {
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    getPainter().alignNameBox(g, mol, textBox);
                    nameTextBoxAligned = true;
                }
            }
        }
    }

    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }
        MolBond result = null;
        Set<MolAtom> atoms = new HashSet<MolAtom>(
            Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray())
        );
        for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            for (int i = 0; i < atom.getBondCount(); ++i){
                MolBond b = atom.getBond(i);
                // Only one end of a crossing bond is in the set, so each such bond is met exactly
                // once.
                if (!atoms.contains(b.getAtom1()) || !atoms.contains(b.getAtom2())) {
                    // A second crossing bond makes the result ambiguous, so null is returned for
                    // zero or several crossing bonds.
                    if (result != null) {
                        return null;
                    }
                    result = b;
                }
            }
        }
        return result;
    }

    /**
     * Invokes the <tt>fireSelectionPropertyChange</tt> callback if the selection became empty or
     * non-empty, or if there are changes while something is selected.
     */

    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !getSelectionDoc().isEmpty();
        // && binds tighter than ||. The event fires on a change while something is selected, or
        // whenever the selected state flips.
        if (hasChanged() && hasSelection || hadSelection != hasSelection) {
            String s = hasSelection ? "selected" : "unselected";
            // The new state is stored before the callback, so a call made from inside the callback
            // sees it.
            hadSelection = hasSelection;
            // Select all objects on canvas
            if (hasSelection) {
                getSelectionDoc().selectAllObjects(true);
            }
            getSketchCanvas().callback("fireSelectionPropertyChange", s);
        }
    }

    /**
     * Returns <b>true</b> if the given arrow-component is the middle part of a reaction arrow,
     * <b>false</b> otherwise.
     * @param o arrow-component object
     * @return true if it is the middle part of a reaction arrow, false otherwise
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = (((MMidPoint) o).getParentLine());
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                if (docMol instanceof RgMolecule) {
                    docMol = (((RgMolecule)docMol).getRoot());
                }

                isRMidPoint = parentLine instanceof MRArrow;
            }
        }
        return isRMidPoint;
    }

    /**
     * Structure Tranformation is allowed (enabled) if the selection is empty, if the selection
     * holds one fragment with at most one atom having outgoing bonds, or if it holds more
     * fragments none of which has outgoing bonds.
     */
    public boolean canTransformStructure() {
        // if there is nothing selected
        if (!hasSelection()) {
            return true;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        // One fragment may have at most one join atom. Several fragments must have none, e.g. two
        // fragments with one join atom are rejected.
        return fragCount > 1 ? na == 0 : na <= 1;
    }


    /**
     * 3D Structure Tranformation is allowed (enabled) if the selection holds one fragment with at
     * most 2 atoms that have outgoing bonds, or more fragments none of which has outgoing bonds.
     */
    public boolean can3DRotateStructure() {
        // if there is nothing selected
        if (!hasSelection()) {
            return false;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        return fragCount > 1 ? na == 0 : na <= 2;
    }

    /**
     * 3D rotation is allowed (enabled) if the selection contains only one group with 1 or 2 atoms
     * that have outgoing bonds.
     */
    public boolean can3DRotateGroup() {
        // if there is nothing selected
        if (!hasSelection()) {
            return false;
        }

        MoleculeGraph sel = getSelectionMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        if (fragCount > 1) {
            return false;
        }

        List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();
        return na == 1 || na == 2;
    }

    /**
     * Returns the atoms of the selection having an outgoing bond.
     */

    public List<MolAtom> getSelectedStructureJoinAtoms() {
        return getStructureJoinAtoms(getSelectionDocument());
    }

    /**
     * Returns the atoms of the given document having a bond to an atom outside of it.
     */
    public List<MolAtom> getStructureJoinAtoms(MDocument doc) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();

        MoleculeGraph molg = doc.getMainMoleculeGraph();

        for (int j = 0; j < molg.getAtomCount(); j++) {
            MolAtom a = molg.getAtom(j);
            for (int k = a.getBondCount() - 1; k >= 0; k--) {
                if (!molg.contains(a.getLigand(k))) {
                    atoms.add(a);
                    // Setting k to 0 ends the inner loop, so each atom is added at most once.
                    k = 0;
                }
            }
        }

        return atoms ;
    }

    /**
     * Sets the Rotation Origo Point.
     * @param p Rotation Origo Point
     */
    public void setRotationOrigoPoint(DPoint3 p) {
        rotO = p;
    }

    /**
     * Returns the Rotation Origo Point.
     * @return Rotation Origo Point.
     */
    public DPoint3 getRotationOrigoPoint() {
        return rotO;
    }

    /**
     * Sets the Rotation Axis Point.
     * @param p Rotation Axis Point
     */
    public void setRotationAxisPoint(DPoint3 p) {
        rotAxisPoint = p;
    }

    /**
     * Returns the Rotation Axis Point.
     * @return Rotation Axis Point.
     */
    public DPoint3 getRotationAxisPoint() {
        return rotAxisPoint;
    }

    /**
     * Sets rotO and rotAxisPoint properly. RETURNING: the count of selected atoms with outgoing
     * bonds, -1 if the single such atom has 3 or more outgoing bonds, 0 if the axis is already set.
     */
    public int setRotationAxisPoint() {
        // Once a directed merge has fixed the axis, it is kept and 0 is returned.
        if (isAxisSet) {
            return 0;
        }
        if (getSelectionDoc() != null) {
            List<MolAtom> al = getStructureJoinAtoms(getSelectionDoc());
            int na = al.size();
            if (na == 1) {
                rotO = al.get(0).getLocation();
                // rotO stays at the join atom even when -1 is returned.
                int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));

                if (nb >= 3) {
                    return -1;
                }
            }
            // With two join atoms they define the axis directly. With three or more, both points
            // are left unchanged but the count is still returned.
            if (na == 2) {
                rotO = al.get(0).getLocation();
                rotAxisPoint = al.get(1).getLocation();
            }
            return na;
        }
        return 0;
    }

    /**
     * Sets rotAxisPoint from the outgoing bonds of the given atom. RETURNING: returns the count of
     * outgoing bonds.
     */

    private int setRotAxisPoint(MDocument doc, MolAtom a) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int k = a.getBondCount() - 1; k >= 0; k--) {
            if (!molg.contains(a.getLigand(k))) {
                bonds.add(a.getBond(k));
            }
        }

        int nb = bonds.size();
        // With three or more outgoing bonds, rotAxisPoint is left unchanged and only the count is
        // returned.
        if (nb == 1) {
            MolAtom oa = bonds.get(0).getOtherAtom(a);
            rotAxisPoint = oa.getLocation();
        } else if (nb == 2) {
            MolAtom oa0 = bonds.get(0).getOtherAtom(a);
            MolAtom oa1 = bonds.get(1).getOtherAtom(a);

            // scale the second neighbour to the distance of the first one,
            // so that the axis point is taken midway between equal length bonds
            DPoint3 pa = a.getLocation();
            DPoint3 pa0 = oa0.getLocation();
            DPoint3 pa1 = oa1.getLocation();

            double d0 = pa.distance(pa0);
            double d1 = pa.distance(pa1);
            if (d0 != d1) {
                // Scale the second neighbour along its bond to the first bond's length. Example:
                // atom at (0,0,0), neighbours at (1,0,0) and (0,2,0) give d0=1, d1=2, so pa1
                // becomes (0,1,0) and the axis point is (0.5,0.5,0).
                double p1x = pa.x + (pa1.x - pa.x) * d0 / d1;
                double p1y = pa.y + (pa1.y - pa.y) * d0 / d1;
                double p1z = pa.z + (pa1.z - pa.z) * d0 / d1;
                pa1.set(new DPoint3(p1x, p1y, p1z));
            }

            rotAxisPoint =
                    new DPoint3((pa0.x + pa1.x) / 2.0, (pa0.y + pa1.y) / 2.0, (pa0.z + pa1.z) / 2.0);
        }
        return nb;
    }

    /**
     * Checks whether the selection contains exactly 3 atoms that belong to the same fragment. If
     * so, <code>canFragmentPlanedIn3D</code> returns true.
     */
    public boolean canFragmentPlanedIn3D() {
        if (!hasSelection()) {
            return false;
        }
        MolAtom[] aa = getSelectionDocument().getMainMoleculeGraph().getAtomArray();
        if (aa.length != 3) {
            return false;
        }

        // Fragment ids are computed on the graph union, so the selected atoms are looked up by
        // their index there.
        MoleculeGraph molg = getMol().getGraphUnion();
        int[] fragIds = molg.getFragIds(1);

        int ind1 = molg.indexOf(aa[0]);
        int ind2 = molg.indexOf(aa[1]);
        int ind3 = molg.indexOf(aa[2]);

        if (fragIds[ind1] == fragIds[ind2] && fragIds[ind2] == fragIds[ind3]){
            return true;
        }
        return false;
    }

    /**
     * Transforms the fragment of the three selected atoms so that these atoms lie in the plane
     * of the screen.
     * @return <code>true</code> when success.
     */

    private boolean plane3DFragment() {
        CTransform3D t = new CTransform3D();

        MolAtom[] aa = getSelectionMoleculeGraph().getAtomArray();
        MoleculeGraph umol = getMol().getGraphUnion();

        SelectionMolecule frag = new SelectionMolecule();
        umol.findFrag(umol.indexOf(aa[0]), 1, frag);

        // Getting the atoms position and orientating
        CTransform3D tinv = getPainter().getRTransform();

        DPoint3[] p = new DPoint3[3];
        // Choosing the reference atom by its z value and shifting it to z = 0
        double minz = Double.MAX_VALUE;
        int mini = 0;
        for (int i = 0; i < 3; ++i){
            p[i] = aa[i].getLocation();
            tinv.transform(p[i]);

            // The reference atom is chosen by the smallest absolute depth in screen coordinates.
            if (Math.abs(p[i].z) < minz){
                minz = p[i].z;
                mini = i;
            }
        }

        // Shift the fragment along the view axis so the reference atom gets depth 0.
        t.setTranslation(0, 0, -minz);

        // Sandwiching t between the inverse view transform and the view transform applies a shift
        // given in screen coordinates to model coordinates. Every later step uses the same
        // pattern.
        CTransform3D t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // The second point is one of the other atoms
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        // ind1 is any selected atom other than the reference one. With ind2 below, the three
        // indices are always distinct, e.g. mini=2 gives ind1=0, ind2=1.
        int ind1 = mini != 0 ? 0 : 1;

        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        // Getting the angle between the x axe and the bond
        double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);

        // Keep the angle between -pi/2 and pi/2
        if (phi > Math.PI / 2.0){
            phi -=Math.PI;
        }
        else if (phi < -Math.PI / 2.0){
            phi +=Math.PI;
        }

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 1, 0, phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t1);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Getting the positions again to set the z rotation
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);

        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        // Rotating by -alpha lays the first pair along the x axis, so the following x rotation
        // keeps both of them in the plane.
        double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);

        t.setIdentity();
        t.setRotation(0, 0, 1, -alpha);
        t.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Getting the third atom to set the x rotation
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);

        int ind2 = mini == 2 ? 1 : 2;
        p[2] = aa[ind2].getLocation();
        tinv.transform(p[2]);

        // Getting the angle between the y axe and the bond
        phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);

        // Keep the angle between -pi/2 and pi/2
        if (phi > Math.PI / 2.0){
            phi -=Math.PI;
        }
        else if (phi < -Math.PI / 2.0){
            phi +=Math.PI;
        }

        t1.setIdentity();
        // The rotation about x through p[0] leaves the first pair on the x axis in place and moves
        // only the third atom into the plane.
        t1.setRotation(1, 0, 0, -phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t1);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        // Rotating back around the z axis

        t.setIdentity();
        // Undoes the -alpha rotation so the first pair gets back its on-screen direction.
        t.setRotation(0, 0, 1, alpha);
        t.setRotationCenter(p[0]);

        t2 = getPainter().getInvRTransform();
        t2.mul(t);
        t2.mul(getPainter().getRTransformRef());
        frag.transform(t2);

        return true;
    }

    public boolean canMirror(int cmd) {
        switch (cmd) {
        case 33:
            return canMirrorSelection();
        case 18:
        case 19:
        case 32:
            return canTransformStructure();
        default:
            // Any command code not listed is rejected.
            throw new IllegalArgumentException();
        }
    }

    public boolean canMirrorSelection() {
        if (!hasSelection()) {
            return false;
        }
        SelectionMolecule sel = getSelectionMolecule();
        // Mirroring needs a single fragment joined to the rest by exactly one bond.
        if (sel.getFragCount(1) != 1) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean mirrorSelection() {
        SelectionMolecule sel = getSelectionMolecule();
        MolAtom[] plane = new MolAtom[3];
        if (createMirrorPlane(sel, plane)) {
            Mirror.mirror(sel, plane);
            return true;
        }
        return false;
    }

    private boolean createMirrorPlane(SelectionMolecule sel, MolAtom[] plane) {
        MolBond bond = findOutgoingBond();
        if (bond == null) {
            return false;
        }
        plane[0] = bond.getAtom1();
        plane[1] = bond.getAtom2();
        MolAtom selatom = sel.contains(plane[0])
                ? plane[0] : sel.contains(plane[1]) ? plane[1] : null;
        if (selatom == null) {
            return false;
        }
        for (int i = selatom.getBondCount(); i > 0; --i) {
            MolBond b = selatom.getBond(i - 1);
            if (b != null && b != bond) {
                // The neighbour is cloned so that the rotation below moves only the plane point,
                // not an atom of the molecule.
                plane[2] = (MolAtom)b.getOtherAtom(selatom).clone();
                if (bond.isCollinear(plane[2])) {
                    plane[2] = null;
                }
            }
        }
        if (plane[2] == null) {
            Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(sel.getAtomArray()));
            for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
                MolAtom atom = it.next();
                if (!bond.isCollinear(atom)) {
                    plane[2] = (MolAtom)atom.clone();
                }
            }
        }
        if (plane[2] != null) {
            MoleculeGraph m = new MoleculeGraph();
            m.add(plane[2]);
            // Turning the third point by 90 degrees about the bond gives a mirror plane that
            // contains the bond and is perpendicular to the plane of the bond and that point.
            Rotate.rotate(m, plane[0].getLocation(), plane[1].getLocation(), Math.PI / 2);
            return true;
        } else {
            return false;
        }
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean flipSelection() {
        MolBond bond = findOutgoingBond();
        if (bond == null) {
            return false;
        }
        MoleculeGraph molecule = getDocument().getMainMoleculeGraph();
        // A half turn about the single outgoing bond flips the selected part onto its other side.
        CTransform3D rotation =
                CleanUtil.createRotationAboutBond(bond, Math.PI);
        // The selected atoms and bonds are collected into a fresh SelectionMolecule, which is what
        // gets transformed.
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); ++i) {
            sel.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); ++i) {
            sel.add(getSelectionMolecule().getBond(i));
        }
        sel.transform(rotation);
        molecule.setDim(molecule.getDim());
        return true;
    }

    /**
     * Returns the super/functional group in the molecule, to which the atom belong. For a
     * multicenter node atom it returns the containing multicenter group; otherwise it returns the
     * parent superatom group of the smallest group containing the atom, if that group meets the
     * requirements. Only one level of the group hierarchy is handled.
     *
     * @param atom the atom to check
     * @return Functional or Superatom group
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        Molecule mol = getMol();

        Sgroup hsg = null;
        if (atom.getAtno() == 137) {
            //MultiCenter Group
            MulticenterSgroup sg = mol.findContainingMulticenterSgroup(atom);
            hsg = sg;
        } else {
            Sgroup sg = mol.findSmallestSgroupContaining(atom);

            if (sg != null) {
                Sgroup psg = sg.getParentSgroup();

                if (psg instanceof SuperatomSgroup) {
                    //if multicenter contained in superatom, then the superatom will be the extra sgroup
                    if (sg.getType() == 14) {
                        if (psg.containsAllAtomsOf(sg)) {
                            if (psg.indexOf(((MulticenterSgroup)sg).getCentralAtom()) > -1) {
                                hsg = sg.getParentSgroup();
                            }
                        }
                    } else if (!(sg instanceof Expandable)) {
                        //functional group in superatom
                        if (sg.containsAllAtomsOf(psg)) {
                            hsg = sg.getParentSgroup();
                        }
                    }
                }
            }
        }

        return hsg;
    }

    public void updateMolecule() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    public void setToAlignNameTextBox() {
        // The next alignNameTextBox call will align a name box.
        nameTextBoxAligned = false;
    }

    public CallbackIface getCanvas() {
        return getSketchCanvas();
    }

    /*
     *  Merges the fragment onto the fixed structure along the assigned atom pairs.
     *
     *  @return true if the merge was performed
     */
    private boolean doDirectedMerge() {
        SelectionMolecule fixed = new SelectionMolecule();
        SelectionMolecule fragment = new SelectionMolecule();
        Vector<MolAtom[]> atomPairs = getAssignments(fixed, fragment, true);
        // Without assigned pairs nothing is moved and false is returned.
        if (atomPairs.size() > 0) {
            return doDirectedMerge(fixed, fragment, atomPairs);
        }
        return false;
    }

    private boolean doDirectedMerge(MoleculeGraph fixed, MoleculeGraph fragment, Vector<MolAtom[]> atomPairs) {
        Molecule molg = getMol();

        if (atomPairs.size() == 1) {
            MolAtom pairFirst = atomPairs.get(0)[0];
            MolAtom pairSecond = atomPairs.get(0)[1];
            DPoint3 startPoint = pairFirst.getLocation();
            DPoint3 endPoint = pairSecond.getLocation();

            // The fragment is shifted by first minus second, so the second atom of the pair lands
            // on the first before they are merged.
            DPoint3 dptr = new DPoint3(startPoint.x - endPoint.x, startPoint.y - endPoint.y, startPoint.z - endPoint.z);
            CTransform3D tr = new CTransform3D();
            tr.setTranslation(dptr);

            curfrag = fragment.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(fragment);
            }
            curfrag.transform(tr, 0, getPainter().getRTransformRef());
            molg.mergeAtoms(pairSecond, pairFirst);
            selectFragment(curfrag);
        } else if (atomPairs.size() > 1) {
            curfrag = fragment.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(fragment);
            }

            double d = DirectedMerge.align(fixed, curfrag.getMainMoleculeGraph(), atomPairs);
            // Both distances are scaled by the same factor before they are passed to MolJoin.
            double sr = stickdst * 1.54;
            double mr = mergedst * 1.54;

            if (atomPairs.size() == 2) {
                boolean aromatized = prepareJoinForMerge(fixed, fragment);

                MolAtom pairFirst = atomPairs.get(0)[0];
                MolAtom pairSecond = atomPairs.get(0)[1];
                rotO = pairFirst.getLocation();
                molg.mergeAtoms(pairSecond, pairFirst);

                pairFirst = atomPairs.get(1)[0];
                pairSecond = atomPairs.get(1)[1];
                rotAxisPoint = pairFirst.getLocation();
                // Marking the axis as set makes later setRotationAxisPoint calls keep these two
                // points.
                isAxisSet = true;
                molg.mergeAtoms(pairSecond, pairFirst);
                MolAtom a = molg.findAtomClone(pairSecond);
                a.setLocation(pairFirst.getLocation());

                // Dearomatize only when the fixed part had no aromatic bond beforehand, so a
                // structure that started that way is brought back to that form.
                if (!aromatized) {
                    molg.dearomatize();
                }

                selectFragment(curfrag);
            } else if (atomPairs.size() == 3) {
                // When the aligned pairs are close enough, MolJoin does the join. Otherwise only
                // the first two pairs are merged and the third is left as it is.
                if (d < mr) {
                    MolJoin j =
                            new MolJoin(molg, curfrag.getMainMoleculeGraph(), sr, mr, null,
                                    getPainter().getRTransformRef(), 40);
                    SelectionMolecule sj = j.join(curfrag.getMainMoleculeGraph(), 0);
                    if (sj == null) {
                        // On a failed join the document is restored from history and the fragment
                        // is dropped.
                        setDocument(history.getDocument(), true);
                        clearCurfrag();
                        return false;
                    }
                } else {
                    boolean aromatized = prepareJoinForMerge(fixed, fragment);

                    MolAtom firstAtom = atomPairs.get(0)[0];
                    MolAtom firstOther = atomPairs.get(0)[1];
                    molg.mergeAtoms(firstOther, firstAtom);

                    MolAtom secondAtom = atomPairs.get(1)[0];
                    MolAtom secondOther = atomPairs.get(1)[1];
                    molg.mergeAtoms(secondOther, secondAtom);
                    MolAtom a = molg.findAtomClone(secondOther);
                    a.setLocation(secondAtom.getLocation());

                    rotO = firstAtom.getLocation();
                    rotAxisPoint = secondAtom.getLocation();
                    isAxisSet = true;

                    if (!aromatized) {
                        molg.dearomatize();
                    }

                    selectFragment(curfrag);
                }
            } else {
                setDocument(history.getDocument(), true);
                clearCurfrag();
                return false;
            }
        }
        // True only for one to three pairs that reached this point without an early return.
        return atomPairs.size() >= 1 && atomPairs.size() <= 3;
    }


    /**
     *  Aromatizes the fixed part (if it has no aromatic bond) and the fragment before merging.
     *  Returns whether the fixed part already had an aromatic bond.
     */
    private boolean prepareJoinForMerge(MoleculeGraph fixed, MoleculeGraph fragment) {
        boolean isAromatic = false;
        for (int i = 0; i < fixed.getBondCount(); ++i) {
            // The first bond of type 4 settles the answer.
            if (fixed.getBond(i).getType() == 4) {
                isAromatic = true;
                break;
            }
        }
        if (!isAromatic) {
            fixed.aromatize();
        }
        // The fragment is always aromatized, whatever the state of the fixed part.
        fragment.aromatize();
        return isAromatic;
    }

    /**
     * Replaces the current selection with the atoms of the given fragment document, if it is not
     * empty.
     */
    private void selectFragment(MDocument fragDocument) {
        if (fragDocument == null || fragDocument.isEmpty()) {
            return;
        }
        clearSelection();
        MoleculeGraph selmol = getSelectionMoleculeGraph();

        MoleculeGraph m = fragDocument.getMainMoleculeGraph();
        int na = m.getAtomCount();
        for (int j = 0; j < na; ++j) {
            selectAtom(m.getAtom(j), selmol);
        }
        // Listeners are notified once, after the whole fragment has been selected.
        invokeSelectionChangedEvent();
    }

    
    /**
     * Returns a vector of 2-element MolAtom arrays whose 
     * elements belong to the same assignment. Moreover fills the
     * <code>molg1</code> and 
     * <code>molg2</code> parameters with the fragments containing
     * the first and the second atom of the first assignment.
     * @param molg1 filled with the fragment of the first 
     * atom of the first assignment atom pair (if an assignment exists)
     * @param molg2 filled with the fragment of the second 
     * atom of the first assignment atom pair (if an assignment exists)
     * @param rmv if true the assignments are removed from 
     * the document.
     */
    public Vector<MolAtom[]> getAssignments(SelectionMolecule molg1, SelectionMolecule molg2, boolean rmv) {
        Vector<MolAtom[]> res = new Vector<MolAtom[]>();       
        MDocument doc = getMol().getDocument();
        Iterator<MObject> iter = doc.getAllObjects().iterator();
        ArrayList<MAssigner> rmvobjs = new ArrayList<MAssigner>();
        while (iter.hasNext()) {            
            MObject obj = iter.next();
            if (obj instanceof MAssigner) {
                // Every assigner is queued for removal, including those that yield no atom pair.
                rmvobjs.add((MAssigner) obj);
                MolAtom as[] = null;
                // Points are read last to first. The last single-atom point fills element 0, and
                // each earlier one overwrites element 1, so element 1 ends as the earliest such
                // point. With only one such point, element 1 stays null.
                for (int i = obj.getPointCount() - 1; i >= 0; i--) {
                    MPoint mp = obj.getPoint(i);
                    if (mp instanceof MAtomSetPoint) {
                        MolAtom[] ma = ((MAtomSetPoint) mp).getAtoms();
                        if (ma.length == 1) {
                            if (as == null) {
                                as = new MolAtom[2];
                                as[0] = ma[0];
                            } else {
                                as[1] = ma[0];
                            }
                        }
                    }
                }
                if (as != null){
                    res.add(as);
                }                    
            }
        }
        
        if (res.size() > 0) {
            // Both fragments are searched in the parent graph of the first atom of the first pair.
            MoleculeGraph m = res.get(0)[0].getParent();
            m.findFrag(m.indexOf(res.get(0)[0]), 1, molg1);
            m.findFrag(m.indexOf(res.get(0)[1]), 1, molg2);        
        }
        // Removal happens after the walk, so the object list is not changed while it is being
        // iterated.
        if (rmv) {
            for (Iterator<MAssigner> iterarrs = rmvobjs.iterator(); iterarrs.hasNext();) {
                doc.removeObject(iterarrs.next());
            }

        }
        return res;
    }    

    
    public boolean isDirectedMergeEnabled() {
        MDocument doc = getMol().getDocument();
        Iterator<MObject> iter = doc.getAllObjects().iterator();
        int  asno = 0;
        while (iter.hasNext()) {
            MObject obj = iter.next();
            if (obj instanceof MPolyline) {
                MPolyline l = (MPolyline) obj;
                if (l instanceof MAssigner) {
                    asno++;
                }                
            }
        }
        // Enabled only for one to three assigners.
        return asno > 0 && asno < 4;
    }

    
    
    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }

    
    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    public void addRgroupAttachment(MolAtom atom) {
        CallbackIface c = loadModule("AtomActions", null);
        if (c != null) {
            c.callback("rAttachmentBranch", atom);
        }
        // Recorded in history whether or not the module loaded.
        historize();
    }

    
    public void setRgroupAttachmentPointOrder(MolAtom atom, int order) {
        GroupUtil.changeAttachmentPointOrder(atom, order);
        historize();
    }

    
    /**
     * Sets the atom selection mode. Entering it from the normal mode saves
     * and clears the current selection.
     * @param mode 0 for none, 1 for selecting one atom, 2 for selecting two atoms.
     */
    private void setAtomSelectionMode(int mode) {
        if (atomSelectionMode == mode) {
            return;
        }
        // The selection is saved only when leaving normal mode; switching between modes 1 and 2
        // keeps the copy saved first.
        if (!isInAtomSelectionMode()) {
            prevCurfrag = getSelectionDoc().cloneDocument();
            clearSelection();            
        }
        atomSelectionMode = mode;
    }

    
    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1 : return 1;
            case 2 : return 2;
        }
        return 0;
    }

    boolean isInAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    boolean canEndAtomSelectionMode() {
        return getMaxSelectedAtomCount() == getSelectionMolecule().getAtomCount();
    }

    void addToAtomSelection(MolAtom... atoms) {
        // The whole batch is rejected if it would exceed the limit. In normal mode the limit is
        // zero, so no atom is added.
        if (atoms.length + getSelectionMolecule().getAtomCount()  > getMaxSelectedAtomCount()) {
            return;
        }
        for (MolAtom a : atoms) {
            selectAtom(a, getSelectionMolecule());
        }
        getDocument().setObjectContainingSelection(null);
        getSelectionDocument().setObjectContainingSelection(null);
        clearCurfrag();
    }

    
    void endAtomSelectionMode() {
        if (atomSelectionMode == 0) {
            return;
        }
        // Runs under the molecule lock, and the mode is reset only after the lock is released. Any
        // mode other than 1 or 2 throws.
        synchronized(getMol().getLock()) {
            switch(atomSelectionMode) {
                case 1 : endCenterSelection(); break;
                case 2 : 
                    endAxisSelection(); 
                    break;
                default: throw new IllegalStateException();
            }
        }
        setAtomSelectionMode(0);
    }

    
    private void endCenterSelection() {
        // The picked atom is read before fusePrevCurf refills the selection molecule with the
        // earlier selection. Exactly one picked atom is expected, which canEndAtomSelectionMode
        // checks.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        fusePrevCurf();
        Mirror.mirror(getSelectionMolecule(), aa[0]);
    }

    
    private void endAxisSelection() {
        // The two picked atoms, read before the fuse, become the rotation origin and the axis
        // point.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        fusePrevCurf();
        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }

    
    private void fusePrevCurf() {
        MDocument prevCurf = prevCurfrag;
        // Unselect before fusing and select after, so the restored fragment is what ends up marked
        // as selected.
        unselect();
        MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
        getSelectionMolecule().fuse(prevsel);
        setCurfrag(prevCurf);
        select();
    }

    
    private boolean invertSelection(boolean arbitary) {
        // The arbitrary case only enters single-atom selection; the mirror is applied in
        // endCenterSelection once the center atom is picked.
        if (arbitary) {
            setAtomSelectionMode(1);
        } else {
            // With more than one selected fragment, each one is mirrored on its own.
            MoleculeGraph[] arr = getSelectionMolecule().getFragCount(1) > 1
                    ?  getSelectionMolecule().findFrags(SelectionMolecule.class, 1)
                    : new MoleculeGraph[]{getSelectionMolecule()};
            for (MoleculeGraph fragment : arr) {
                Mirror.mirror(fragment);
            }
        }
        return arbitary;
    }

    
    /**
     * Changes the ligand order of the bond at the given atom to the specified
     * position (1-based).
     */
    public void changeLigandOrder(MolAtom a, MolBond b, int newPos) {
        if (a == null || b == null) {
            return;
        }
        // Each invalid case returns with no change and no history entry: atom outside the
        // molecule, bond not on the atom, unchanged position, or position outside 1 to the bond
        // count.
        if (indexOf(a) == -1 || a.indexOf(b) == -1) {
            return;
        }        
        if (a.getLigandOrder(b.getOtherAtom(a)) == newPos) {
            return;            
        }
        if (newPos < 1 || newPos > a.getBondCount()) {
            return; 
        }
        GroupUtil.changeLigandOrder(b, a, newPos);
        historize();  
    }    

    
    /**
     * Checks if the command can currently be executed.
     * @param cmd the align command constant.
     * @return <code>true</code> if more than one item is selected,
     * <code>false</code> otherwise.
     */
    public boolean canAlign(int cmd) {
        switch (cmd) {
            case 36:
            case 37:
                // Selected fragments plus selection document objects, less one. Two fragments and
                // one object give 2, which is more than 1, so alignment is allowed.
                return (getSelectionMolecule().getFragCount(2) + getSelectionDoc().getObjectCount() - 1)
                        > 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    
    /**
     * Checks if the command can currently be executed.
     * @param cmd the distribute command constant.
     * @return <code>true</code> if more than two items are selected,
     * <code>false</code> otherwise.
     */
    public boolean canDistribute(int cmd) {
        switch (cmd) {
            case 38:
            case 39:
            case 40:
            case 41:
                // At least three items are needed, since distribution keeps the two outer ones
                // fixed.
                return (getSelectionMolecule().getFragCount(2) + getSelectionDoc().getObjectCount() - 1)
                        > 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    
    private boolean alignObjects(int cmd) {
        if (getSelectionMolecule() == null || (cmd != 36 && cmd != 37
                                          && cmd != 40  && cmd != 41)) {
            return false;
        }
        boolean horizontally = cmd == 36 || cmd == 40;

        MoleculeGraph mol = getMol();
        // For R-group molecules the fragments are looked up in the graph union; getMol() is
        // restored below for the reaction lookup.
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getGraphUnion();
        }
        // fill each selected fragment with its whole fragment of the molecule
        MoleculeGraph[] fragments =
                getSelectionMolecule().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        
        List<MObject> objects = getSelectionDoc().getAllObjects();
        MoleculeGraph[] agents = null;
        boolean hasAgent = false;
        boolean hasReactArrow = false;
        DPoint3[] arrowPoints = new DPoint3[2];
        
        mol = getMol();
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // getting reaction arrow(s), that define agents
        if (rxnMol != null) {
            for (MObject mo : objects) {
                if (mo instanceof MRArrow) {
                    hasReactArrow = true;
                    // With several arrows selected, the last one in the list defines the agent
                    // area.
                    arrowPoints[0] = mo.getPoint(0).getLocation(getPainter().getRTransformRef());
                    arrowPoints[1] = mo.getPoint(1).getLocation(getPainter().getRTransformRef());
                }
            }
            agents = rxnMol.getAgents();
            if (agents.length > 0 && hasReactArrow) {
                hasAgent = true;
            }
        }
        
        double minCoord = Double.MAX_VALUE;
        double maxCoord = -Double.MAX_VALUE;
        //reaction agents, the fragments of which are coupled with the selection mol
        List<MoleculeGraph> selAgents = new ArrayList<MoleculeGraph>(); 
        //reaction agents' text groups, which are coupled with the selection mol
        List<MObject> selAgentText = new ArrayList<MObject>(); 
        
        for (MoleculeGraph fragment : fragments) {
            if (hasAgent && rxnMol != null //reaction agents always aligned with respect to themselves
                    && rxnMol.getType(fragment) == 2) {
                selAgents.add(fragment);
                continue;
            }
            // The negated flag makes horizontal alignment measure the y range, since aligning
            // along a horizontal line equalizes y centers.
            double[] minmax = calcFragmentMinMaxCoord(fragment, !horizontally);
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);
            double centerCoord = horizontally ? p.y : p.x;
            // Widens the range until the center sits in its middle, so the overall span holds each
            // item's reach on both sides of its center. A range of 0..10 with center 7 becomes
            // 0..14; with center 3 it becomes −4..10.
            if (centerCoord > (minmax[0] + minmax[1]) / 2) {
                minmax[1] = minmax[0] + 2 * (centerCoord - minmax[0]);
            } else {
                minmax[0] = minmax[1] - 2 * (minmax[1] - centerCoord);
            }

            minCoord = Math.min(minmax[0], minCoord);
            maxCoord = Math.max(minmax[1], maxCoord);
            
        }
        // Saving information of the objects having width or height (text groups and pluses)
        for (MObject mobj : objects) {
            if (mobj instanceof MChemicalStruct) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            // text boxes in the agent area of the reaction arrow move with the arrow
            if (mobj instanceof MTextBox && hasReactArrow
                    && RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2) {
                selAgentText.add(mobj);
                continue;
            }
            // Starts at the extremes so the first bounding update replaces them; the order is x
            // min, y min, x max, y max.
            double[] xyminm = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            mobj.updateBoundingRect(xyminm, getPainter().getRTransformRef());
            double centerC;
            double minC;
            double maxC;
            if (horizontally) {
                centerC = p.y;
                minC = xyminm[1];
                maxC = xyminm[3];
            } else {
                centerC = p.x;
                minC = xyminm[0];
                maxC = xyminm[2];
            }
            if (centerC > (minC + maxC) / 2) {
                maxC = minC + 2 * (centerC - minC);
            } else {
                minC = maxC - 2 * (maxC - centerC);
            }
            minCoord = Math.min(minC, minCoord);
            maxCoord = Math.max(maxC, maxCoord);

        }
        // Counts items other than agents and agent text, less one as in canAlign. Fewer than two
        // returns before anything has moved.
        if (fragments.length - selAgents.size() + objects.size() - selAgentText.size() - 1 < 2) {
            return false;
        }
        // Every remaining item's center is moved onto the midpoint of the combined span.
        double avCoord = (maxCoord + minCoord) / 2;
        CTransform3D t = null;
        CTransform3D ttrans = new CTransform3D();
        for (MoleculeGraph fragment : fragments) {
            if (selAgents.contains(fragment)) {
                continue;
            }
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);
            // Reset on each pass, since ttrans still holds the previous item's composed transform.
            ttrans.setIdentity();
            if (horizontally) {
                ttrans.setTranslation(0, avCoord - p.y, 0);
            } else {
                ttrans.setTranslation(avCoord - p.x, 0, 0);
            }
            // The translation is set in rotated view coordinates and combined with the view
            // rotation and its inverse, so the item moves along the screen axis whatever the
            // current 3D rotation.
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;

            fragment.transform(ttrans);
        }
        for (MObject mobj : objects) {
            if (mobj instanceof MChemicalStruct || selAgentText.contains(mobj)) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            ttrans.setIdentity();
            if (horizontally) {
                ttrans.setTranslation(0, avCoord - p.y, 0);
            } else {
                ttrans.setTranslation(avCoord - p.x, 0, 0);
            }
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;
            // Moving an arrow carries the selected agents and agent text boxes by the same amount,
            // so they stay in the arrow's agent area; this is why they were left out of the span.
            if (mobj instanceof MRArrow) {
                for (MoleculeGraph agent : selAgents) {
                    agent.transform(ttrans);
                }
                for (MObject mo : selAgentText) {
                    mo.transform(ttrans, 0, getPainter().getRTransformRef());
                }
            }

            mobj.transform(ttrans, 0, getPainter().getRTransformRef());
        }
        return true;
    }

    
    private double[] calcFragmentMinMaxCoord(MoleculeGraph fragment, boolean horizontally) {
        Rectangle rect = getPainter().getBoundsFor(new MoleculeGraph[]{fragment}, getPainter().getScale());
        DPoint3 minP = getPainter().calcMolP((int) rect.getMinX(), (int) rect.getMinY());
        getPainter().getRTransformRef().transform(minP);
        DPoint3 maxP = getPainter().calcMolP((int) rect.getMaxX(), (int) rect.getMaxY());
        getPainter().getRTransformRef().transform(maxP);
        // Screen y runs opposite to molecule y, so the lower y bound comes from the rectangle's
        // maximum corner and the upper bound from its minimum corner.
        double min = horizontally ? minP.x : maxP.y;
        double max = horizontally ? maxP.x : minP.y;
        return new double[]{min, max};
    }   

    

    private boolean distributeObjects(int cmd) {
        if (getSelectionMolecule() == null || (cmd != 38 && cmd != 39
                                          && cmd != 40  && cmd != 41)) {
            return false;
        }
        boolean horizontally = cmd == 38 || cmd == 40;

        MoleculeGraph mol = getMol();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getGraphUnion();
        }
        // fill each selected fragment with its whole fragment of the molecule
        MoleculeGraph[] fragments =
                getSelectionMolecule().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        
        List<MObject> mobjects = getSelectionDoc().getAllObjects();
        MoleculeGraph[] agents = null;
        boolean hasAgent = false;
        boolean hasReactArrow = false;
        DPoint3[] arrowPoints = new DPoint3[2];
        
        mol = getMol();
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // getting reaction arrow(s), that define agents
        if (rxnMol != null) {
            for (MObject mo : mobjects) {
                if (mo instanceof MRArrow) {
                    hasReactArrow = true;
                    arrowPoints[0] = mo.getPoint(0).getLocation(getPainter().getRTransformRef());
                    arrowPoints[1] = mo.getPoint(1).getLocation(getPainter().getRTransformRef());
                }
            }
            agents = rxnMol.getAgents();
            if (agents.length > 0 && hasReactArrow) {
                hasAgent = true;
            }
        }
        
        int n = agents != null && hasAgent
                ? fragments.length + mobjects.size()  - 1 - agents.length
                : fragments.length + mobjects.size()  - 1; 
        Vector<MyObjectDataMap> objdatas = new Vector<MyObjectDataMap>(n);
        //reaction agents, the fragments of which are coupled with the selection mol
        List<MoleculeGraph> selAgents = new ArrayList<MoleculeGraph>(); 
        //reaction agents' text groups, which are coupled with the selection mol
        List<MObject> selAgentText = new ArrayList<MObject>(); 
        double minCoord = Double.MAX_VALUE;
        double maxCoord = -Double.MAX_VALUE;
        // Saving information of the fragments
        for (MoleculeGraph fragment : fragments) {
            if (hasAgent && rxnMol != null //reaction agents always aligned with respect to themselves
                    && rxnMol.getType(fragment) == 2) {
                selAgents.add(fragment);
                continue;
            }
            DPoint3 p = fragment.calcCenter();
            getPainter().getRTransformRef().transform(p);            
            double[] minmax = calcFragmentMinMaxCoord(fragment, horizontally);
            if (horizontally) {
                objdatas.add(new MyObjectDataMap(p.x, minmax[1] - minmax[0], p.x - minmax[0], fragment));
            } else { // vertical y is upside down
                objdatas.add(new MyObjectDataMap(p.y, minmax[1] - minmax[0], p.y - minmax[0], fragment));
            }
            minCoord = Math.min(minmax[0], minCoord);
            maxCoord = Math.max(minmax[1], maxCoord);
            
        }
        // Saving information of the objects having width or height (text groups and pluses)
        for (MObject mobj : mobjects) {
            if (mobj instanceof MChemicalStruct) {
                continue;
            }
            DPoint3 p = new DPoint3();
            mobj.calcCenter(p, getPainter().getRTransformRef());
            // text boxes in the agent area of the reaction arrow move with the arrow
            if (mobj instanceof MTextBox && hasReactArrow
                    && RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2) {
                selAgentText.add(mobj);
                continue;
            }
            double[] xyminm = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            mobj.updateBoundingRect(xyminm, getPainter().getRTransformRef());            
            if (horizontally) {
                objdatas.add(new MyObjectDataMap(p.x, xyminm[2] - xyminm[0], p.x - xyminm[0], mobj));
            } else { // vertical y is upside down
                objdatas.add(new MyObjectDataMap(p.y, xyminm[3] - xyminm[1], p.y - xyminm[1], mobj));
            }
            minCoord = horizontally ? Math.min(xyminm[0], minCoord) : Math.min(xyminm[1], minCoord);
            maxCoord = horizontally ? Math.max(xyminm[2], maxCoord) : Math.max(xyminm[3], maxCoord);

        }
        // The count started as fragments plus objects minus one, less all reaction agents, and now
        // less the agent text boxes. It equals the number of collected items only when the
        // MChemicalStruct objects, minus one, match the reaction agents left out of the selection.
        // With one MChemicalStruct, every agent must be selected. Fewer than three items leaves
        // nothing between the ends to move.
        n = n - selAgentText.size();
        if (n != objdatas.size() || n < 3) {
            return false;
        }
        
        // Sorted ascending by center; this order decides which items stay fixed at the ends.
        Collections.sort(objdatas, new Comparator<MyObjectDataMap>() {

            @Override
            public int compare(MyObjectDataMap o1, MyObjectDataMap o2) {
                if (o1.center <= o2.center) {
                    return -1;
                } else if (o1.center > o2.center) {
                    return 1;
                } else {
                    throw new IllegalArgumentException("centers equal at sorting");
                }
            }
        });

        // The gap is the span left after all widths, shared over n − 1 intervals: a span of 30
        // with widths 4, 6 and 5 gives (30 − 15) / 2 = 7.5.
        double space = maxCoord - minCoord;
        for (MyObjectDataMap odata : objdatas) {
            space -= odata.width;
        }
        space /= (double) (n - 1);
        double ncenter = objdatas.firstElement().center;
        CTransform3D t = null;
        CTransform3D ttrans = null;
        // The first and last items in center order keep their place; only the n − 2 items between
        // them move.
        for (int i = 1; i < n - 1; i++) {
            MyObjectDataMap odata = objdatas.elementAt(i);
            // Each new center is the previous item's right edge, which is its center plus (width −
            // part1), then the gap, then this item's left part. With a first item at center 2,
            // width 4 and part1 2, a gap of 7.5 and a next part1 of 3, the new center is 2 + 2 +
            // 7.5 + 3 = 14.5. Width and part1 do not change under translation, so reading them
            // from items already moved still gives the right edges.
            ncenter += objdatas.elementAt(i - 1).width - objdatas.elementAt(i - 1).part1 + space + odata.part1;
            ttrans = new CTransform3D();
            if (horizontally) {
                ttrans.setTranslation(ncenter - odata.center, 0, 0);
            } else { // vertical y is upside down
                ttrans.setTranslation(0, ncenter - odata.center, 0);
            }
            t = getPainter().getInvRTransform();
            t.mul(ttrans);
            t.mul(getPainter().getRTransformRef());
            ttrans = t;

            if (odata.myObject instanceof MoleculeGraph) {
                MoleculeGraph molg = (MoleculeGraph) odata.myObject;
                molg.transform(ttrans);
            } else if (odata.myObject instanceof MObject) {
                MObject mobj = (MObject) odata.myObject;

                if (mobj instanceof MRArrow) {
                    for (MoleculeGraph agent : selAgents) {
                        agent.transform(ttrans);
                    }
                    for (MObject mo : selAgentText) {
                        mo.transform(ttrans, 0, getPainter().getRTransformRef());
                    }

                }

                mobj.transform(ttrans, 0, getPainter().getRTransformRef());
            }

        }
        return true;
    }

    
    private boolean alignAndDistributeObjects(int cmd) {
        // Short-circuit: distribution runs only after a successful alignment, and only commands 40
        // and 41 pass both methods.
        return alignObjects(cmd) && distributeObjects(cmd);
    }

        
    private static class MyObjectDataMap {
        double center;
        double width;
        double part1;
        Object myObject;

        public MyObjectDataMap(double center, double width, double part1, Object o) {
            this.center = center;
            this.width = width;
            this.part1 = part1;
            this.myObject = o;
        }
    }

    
    private void clearSelection() {
        getSelectionDoc().clear();
    }

        
    private CallbackIface getSketchCanvas() {
        return sketchCanvas;
    }

    private void setSketchCanvas(CallbackIface sketchCanvas) {
        this.sketchCanvas = sketchCanvas;
    }

    private MSelectionDocument getSelectionDoc() {
        return selectionDoc;
    }

    private void setSelectionDoc(MSelectionDocument docsel) {
        this.selectionDoc = docsel;
        // Assigning a selection document turns the new keyboard motion back on.
        setNewKeyboardMotion(true);
    }

    
    public boolean isNewKeyboardMotion() {
        return newKeyboardMotion;
    }

    public void setNewKeyboardMotion(boolean newKeyboardMotion) {
        this.newKeyboardMotion = newKeyboardMotion;
    }

}
