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
    public transient Sgroup[] pntSgroups;

    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false; // whether the move mode will be overwritten

    private int rotMethod = MOV_NONE;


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
    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;

    private int modifiers;

    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    private transient List<Sgroup> pntSgroupsV;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi;

    private transient int[] atomAtomMaps = null;

    private History history;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private transient CTransform3D transformMatrix;

    private MDocument curfrag;
    private MDocument prevCurfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private int atomSelectionMode = NO_SELECTION_MODE;

    

    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private double rotateZPhi;
    private double rotatePhi = 0.0;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx;
    private double rotate3dy;
    private int rotate3direction;

    private int indexToRot = -1;
    private int pointIndexToRot = -1;

    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;

    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;

    
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    private int lastBondFlags;

    // the query string of the last bond query
    private String lastQueryBondString = null;

    boolean newSelection = true;

    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;
    private boolean historizeEnabled = true;

    private boolean documentEdited = false;

    private transient boolean deserializing = false;

    // Brief - the pointed object is a data sgroup label
    private boolean isDataSgroupLabelPointed = false;
    // Brief - the data sgroup label is being moved now
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;

    private transient CallbackIface objectOverwriter = null;

    private boolean hadSelection = true;

    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1;

    private transient boolean nameTextBoxAligned = true;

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

}
