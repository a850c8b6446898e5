/*
 * Hosts the structure editor: a canvas with its own scroll bars inside a dock pane that holds the
 * toolbars, an optional status bar below it, and menus, popups and dialogs supplied by a GUI
 * module that is built on first use. The constructor builds the layout. molInit reads the
 * component parameters and binds the GUI module. molStart starts loaders whose results return
 * through molLoaderFinished into molLoaded and setMol, which gives the canvas a cloned molecule on
 * the event dispatch thread. Scroll bar ranges follow the content bounds and the canvas corner
 * through setScrollbars, and the scrlpos flag decides whether the next call keeps the current
 * position or recenters. Most editing actions run under the panel lock, call the editor, then
 * repaint and refit the small button preview. In applet use the panel can switch between that
 * button, a separate frame and the docked view, and it hands its molecule back to a
 * MoleculeProvider on close or transfer.
 */
package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.PluginActionStub;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MObject;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.NetUtil;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MNameTextBox;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import javax.swing.SwingUtilities;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.LinkedHashSet;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MoleculeGraph;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.struc.graphics.MTextBox;
import javax.swing.JToolBar;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import java.beans.PropertyChangeListener;
import java.io.ObjectInputStream;
import java.util.Collections;
import javax.swing.JPopupMenu;

/**
 * Sketcher component implementation.
 */
public class SketchPanel extends MolPanel 
  implements 
    MouseListener, 
    AdjustmentListener, 
    PreferencesDialogProvider.ServiceContainer, 
    PreferencesDialogProvider.CheckerContainer, 
    ComponentListener, 
    WindowListener, 
    ChangeListener 
{

    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform ids used by isSelectionTransformModeEnabled, getSelectionTransformMode
     * and doSetSelectionMove. NONE, TRANSLATE, ROTZ and ROT3D map to editor move modes 0, 1, 2 and
     * 3, and nextSelectionTransformMode cycles through them in this order.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * 3D rotation ids used by doSetSelection3DRotationMode and getRotation3DTransformMode. The
     * values 0 to 5 go to the editor's 3D rotation mode unchanged and -1 turns rotation off. Value
     * 5 (the group axis) first asks the editor for an axis point and can fall back to a chooser
     * dialog.
     */
    public static final int TRANSFORMSEL_ROT3D_NONE = -1;   
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;

    /**
     * Scale at which the view counts as 100 percent (see getScale). molInit, doResetView and
     * setMagnification use the same 28 as a literal, so a change here must be made there too.
     */
    public static final double DEFAULT_SCALE = 28;

    /**
     * Editor object ids for setEditorMode: 0 means no object editor and 1 means the text box
     * editor. The method compares against the literals 0 and 1, not these names.
     */
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

	
	/**
	 * Bundle looked up by this class's name; supplies dialog titles and messages such as the exit,
	 * transfer and axis chooser texts.
	 */
	public static final ResourceBundle RESOURCES = 
		getResourceBundle(SketchPanel.class.getName());

    /**
     * Instance counters reported by getTotalInstanceNumber and getLiveInstanceNumber. The
     * constructor increments both, and finalize decrements live when the panel is collected.
     */
    private static long total = 0;
    private static long live = 0;


    /**
     * The component doing the actual drawing.
     */
    private SketchCanvas sketchCanvas = null;

    /**
     * Only direct child of this panel at first. The dock pane sits in its center with empty labels
     * at the west and east edges. setStatusBarVisible places the status bar one grid row below
     * whichever component was added last.
     */
    public JPanel mainPanel = null;

    /**
     * Holds the toolbars and, as its content, the panel with the canvas and both scroll bars. The
     * status bar is created on first use by getStatusBar.
     */
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;

    /*
     * Object to synchronize abbr. group actions.
     */
    private transient Object abbrevGroupLock = new Object();
    /**
     * Transient, so after deserialization initAbbrevGroups and initUserTemplates create a new
     * instance when they find it null.
     */
    private transient KeyboardInput keyboardInput;

    /**
     * Created at the end of molInit. setEditorMode passes it the text box editor once that editor
     * has been loaded.
     */
    private SketchKeyBindings sketchKeyBindings;

    /**
     * Set from the menubar, buttonmenubar, statusBar and undetachByX parameters in molInit.
     * undetachByX lets closing the detached frame put the sketcher back into the applet.
     */
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    /**
     * Separate frame for detached window mode, created by makeMyFrame. windowClosing acts only on
     * events whose source is this frame.
     */
    private JFrame mframe = null; //view button mode frame

    /**
     * The button for docked mode
     */
    private MolButton mbutton = null;

    /**
     * The painter instance of this SketchPanel
     */

    private MolPainter mpainter = null;

    /**
     * Toggled through the moreEnabled parameter. Disabling it also closes an open periodic system
     * dialog.
     */
    private boolean periodicSystemEnabled = true;

    private TemplateHandler templateHandler;
    /*
     * predefined abbreviation groups
     */
    private AbbrevGroupCollection abbrevGroups = null;

    /**
     * Resource path of the predefined abbreviation groups. molInit sets the default and may
     * replace it with the abbrevgroups parameter. startLoadingAbbreviations loads nothing while it
     * is null.
     */
    private String abbrevGroupsFile = null;
    /*
     * user-defined abbreviation groups
     */
    private AbbrevGroupCollection[/*groupId*/] usrAbbrevGroups = new AbbrevGroupCollection[128];
    /*
     * snapshot of predefined and user-defined abbreviation groups
     */
    private AbbrevGroupCollection allAbbrevGroups = null;
    /*
     * true if predefined and user-defined abbreviation groups are allowed to use
     */
    private boolean abbrevGroupsAllowed = true;

    /** Original MenuBar of sketch (for toggle MenuBar/ButtonMenuBar functionality) */
    private JMenuBar currentSketcherMenuBar = null;

    /** Button style MenuBar of sketch (for toggle MenuBar/ButtonMenuBar functionality) */
    private JMenuBar viewButtonMenuBar = null;

    /**
     * Editor of a context dependent object at current edit location.
     */
    private MObjectEditor objectEditor = null;

    /**
     * Loaded once through MarvinModule on the first switch to editor mode 1 and reused afterwards;
     * getTextEditor exposes it when it is a TextEditor.
     */
    private MObjectEditor textBoxEditor = null;

    /**
     * Null until first opened. It is reset to null when the dialog window closes or when this
     * panel stops showing, so the next open builds a new dialog.
     */
    private PeriodicSystemDialog periodicSystemDialog;
    
    // scrollbars

    private JScrollBar   hscrollbar;

    /**
     * Both scroll bars are listened to by this panel. setScrollbars and setScrollbarsAfterUndo
     * detach the listener while they set values, so only user scrolling reaches
     * adjustmentValueChanged.
     */
    private JScrollBar vscrollbar;
    /**
     * When false, the next setScrollbars call ignores the passed position, centers on the content
     * and sets the flag back to true.
     */
    private boolean scrlpos; //true if scrollbars must be moved to selection center

    /**
     * Current view scale, where 28 is 100 percent. molInit sets it to 28 and then to the scale
     * parameter if that parameter is given.
     */
    private double sketchScale = 0f;
    /**
     * Upper limit for autoScale from the maxscale parameter; 0 means no limit. buttonMaxScale does
     * the same for the button preview through the maxscale= part of the detach parameter.
     */
    private double maxScale = 0f;  // implementing zoom
    private double buttonMaxScale = 0f; // implementing buttonview zoom

    /**
     * Index of the molecule in the parent panel, negative if not embedded
     */
    private int mvindex;

    /**
     * Root pane of the enclosing window. The dock handler attaches the menubar to it when the
     * sketcher is docked, and updateModuleActionMap takes its action map when component actions
     * are used.
     */
    private JRootPane rootPane;
    
    // classes which load dialogs at runtime
    
    private transient DnD sketchDnD = null;

    /**
     * Module handles cached after their first MarvinModule load. closeRlogicDialog clears the
     * rlogic handle so the next doRlogic loads the module again; readObject re-sends the molecule
     * to both handles.
     */
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;

    /**
     * Template group types to hide, filled from the disabledGroupTypesOnUI parameter or
     * setDisabledGroupTypes; null means none.
     */
    private List<String> disabledGroupTypes = null;

    /** The script to run after a molecule has been loaded (applet only)
     */
    private String molLoaderFinishedJs = null;

    /**
     * Starts at -1000 so the first isExitCanceled call is outside its 100 ms window. The answer
     * starts as CANCEL_OPTION (2), which is above NO_OPTION (1), so the first close shows the
     * dialog.
     */
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    // Whether an exit confirmation dialog must be shown.
    private boolean confirmExit = true;

    /**
     * Operation codes for clipboardOp, which also uses 0 for paste, 3 for cut and 4 for copy in a
     * format chosen in a dialog.
     */
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;

    /**
     * Created on first use by getGUIModule. listenerList holds the SketchChangeListeners, and
     * changeEvent is one shared event reused for plain change notifications.
     */
    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;

    /** storage of toolbar visibility state: a toolbar is visible or hidden */
    private boolean toolbarVisible = true;
    /**
     * Last selection mode chosen. pressButton and setSketchMode return to it, and getLastSelectSM
     * creates a rectangle selection mode when it is still null.
     */
    private SketchMode lastSelectSM;
    private boolean personalizationEnabled = true;
    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;
    /**
     * Static, so all panels share these loader threads and schedulers. They are created and
     * started in static synchronized methods, and startstop interrupts them when any panel stops.
     */
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;
    /**
     * Non-repeating 15 second timer with this panel as listener. stateChanged restarts it on each
     * dock change, so a burst of changes leads to one save in actionPerformed after a quiet
     * period.
     */
    private Timer configurationSaveTimer;
    /**
     * Set by markMenuDirty and cleared by savePersonalisation, both under saveLock, so a save
     * happens only after a change.
     */
    private boolean menuChanged;

	/**
	 * A serialized configuration resource.
	 */
	private String serializedConfigurationURL = null;
    /**
     * From the valenceCheckEnabled parameter. When false, valence checking is turned off on each
     * molecule set by molStart, doNew, molLoaded and setMol.
     */
    private boolean isValenceCheckEnabledParameter = true;
    /**
     * From the transferSelection parameter. transfer clears the selection when it is false and
     * otherwise always reports the molecule as changed.
     */
    private boolean transferSelection = true;
    private boolean useComponentActions = false;

    /**
     * Maps the defaultTool parameter to a tool. ATOM and BOND are built directly from a numeric
     * flag, and every other constant names a GUI action that is run.
     */
    private enum Mode { 
        ATOM("atom", true),
        BOND("bond", true),
        SELECT("rectangleSelectMode"),
        LASSO_SELECT("lassoSelectMode"),
        STRUCTURE_SELECT("moleculeSelectMode"),
        ERASE("eraseMode"),
        BOLD("boldMode"),
        CHAIN("insertChain"),
        ELECTRON_FLOW_1("insertElectronFlow"),
        ELECTRON_FLOW_2("insertElectronFlow2"),
        REACTION_ARROW("reactionArrow0"),
        RETROSYNTHETIC_ARROW("reactionArrow1"),
        RESONANCE_ARROW("reactionArrow2"),
        EQUILIBRIUM_ARROW("reactionArrow3"),
        INCREASE_CHARGE("increaseCharge"),
        DECREASE_CHARGE("decreaseCharge"),
        ASSIGN_ATOM("Merge3DMapping"),
        SWITCH_RADICAL("radical.radN"),
        RADICAL_OFF("radical.rad0"),
        MONOVALENT_RADICAL("radical.rad1"),
        INCREASE_LONE_PAIRS("lonePair.lpN");


        /**
         * Action id looked up in the GUI module's action table for constants other than ATOM and
         * BOND.
         */
        private final String actionID;
        /**
         * True for ATOM and BOND, which match by prefix because their ids carry a ":number"
         * suffix.
         */
        private final boolean partial;

        Mode(String id) {
            this(id, false);
        }

        Mode(String id, boolean partial) {
            this.actionID = id;
            this.partial = partial;
        }

        /**
         * Returns action ID of this mode.
         */
        public String getActionID() {
            return actionID;
        }

        /**
         * Constant name without underscores, e.g. LASSO_SELECT gives "LASSOSELECT"; forName
         * compares the upper-cased parameter against this.
         */
        private String getID() {
            return name().replace("_", "");
        }

        /**
         * Expects an upper-cased id. Partial constants accept anything starting with their id,
         * e.g. "ATOM:6" matches ATOM; others need an exact match.
         */
        private boolean isValidID(String id) {
            if (partial) {
                return id.startsWith(getID());
            }
            return id.equals(getID());
        }

        /**
         * Tests constants in declaration order and returns the first match. For example
         * "lassoSelect" becomes "LASSOSELECT" and matches LASSO_SELECT; null or an unknown id
         * gives null.
         */
        public static Mode forName(String id) {
            if (id == null) {
                return null;
            }
            String uID = id.toUpperCase();
            for (Mode mode : values()) {
                if (mode.isValidID(uID)) {
                    return mode;
                }
            }
            return null;
        }

        /**
         * Reads the number after the first colon, e.g. "bond:2" gives 2. "atom", "atom:" (split
         * drops the trailing empty part) and "atom:x" give -1, and "atom:6:1" gives 6.
         */
        public static int getFlag(String s) {
            String[] t = s.split(":");
            if (t.length == 1) {
                return -1;
            }
            try {
                return Integer.parseInt(t[1]);
            } catch(NumberFormatException ignored) {
                return -1;
            }
        }
    }

    /**
     * @param dim clean dimension
     * @param mvindex multiview index, or -1 if not used
     * @param rootPane rootPane of the enclosing Dialog
     */
    public SketchPanel(Component parent, int dim, int mvindex, JRootPane rootPane, UserSettings userSettings) {
        // Instance counters are updated before anything else so that they count every constructed
        // panel.
        super(parent, userSettings);
        total++;
        live++;

        // make sure that at startup we turn off all the globally set dispopts
        // let the user turn them on explicitly
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
        
        // The timer fires actionPerformed on this panel, which tells it apart from plugin commands
        // by its source.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        // Must exist before any fireChangeEvent call, because the later setup steps may notify
        // listeners.
        listenerList = new EventListenerList();
        this.painterCommon.setErrorVisible(true);
        // The canvas has to come first. setCleanDim reads the background through getEditor, which
        // asks the canvas for its editor, and the keyboard input and template handler also use the
        // editor.
        this.sketchCanvas = new SketchCanvas(this);
        this.templateHandler = new TemplateHandler(this);
        this.setCleanDim(dim);
        this.setToolbarVisible(true);
        // Creates the abbreviation lock again; readObject calls the same method so that
        // deserialized panels get a lock too.
        initTransient();

        this.mvindex = mvindex;
        this.rootPane = rootPane;

        // Created after the canvas, since it is built from the editor the canvas owns.
        keyboardInput = new KeyboardInput(getEditor(), this);

        // The panel uses one grid cell that fills both directions for the main panel;
        // setStatusBarVisible later adds a row below it.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        
        gbl.setConstraints(add(mainPanel = new JPanel()), gbc);
        mainPanel.setLayout(new BorderLayout());
        dockPane = new DockPane
            (1,  // initial position (where is it docked)
             0,
             0, 
             0);
        sketchCanvas.setFocusable(true);
        
        // Scroll bars are not focusable, so keyboard input stays with the canvas. The listener
        // lets user scrolling move the canvas corner.
        vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        vscrollbar.addAdjustmentListener(this);
        vscrollbar.setFocusable(false);
        hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        hscrollbar.addAdjustmentListener(this);
        hscrollbar.setFocusable(false);

        // ScrollBar & SketchCanvas should be inside of a panel
        // so that DockPane can take it.
        JPanel canvpan = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();

        // Drop target setup for the dock pane and the canvas panel; it is skipped in headless
        // environments.
        initDnD(dockPane, canvpan);

        // Canvas and vertical bar share the first row, the canvas stretching in both directions
        // and the bar only vertically. The horizontal bar fills the second row under the canvas
        // with no vertical weight.
        canvpan.setLayout(cgbl);
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
        cgbc.fill = GridBagConstraints.BOTH;
        cgbc.gridwidth = 1;
        cgbc.gridheight = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 1.0;
        canvpan.add(sketchCanvas);
        cgbl.setConstraints(sketchCanvas, cgbc);
        cgbc.fill = GridBagConstraints.VERTICAL;
        cgbc.gridx = 1;
        cgbc.weightx = 0.0;
        canvpan.add(vscrollbar);
        cgbl.setConstraints(vscrollbar, cgbc);
        cgbc.fill = GridBagConstraints.HORIZONTAL;
        cgbc.gridheight = GridBagConstraints.REMAINDER;
        cgbc.gridx = 0;
        cgbc.gridy = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 0.0;
        canvpan.add(hscrollbar);
        cgbl.setConstraints(hscrollbar, cgbc);

        // The canvas panel becomes the dock pane's content, so toolbars docked on the pane
        // surround canvas and scroll bars together.
        dockPane.setContent(canvpan);
        mainPanel.add(dockPane, BorderLayout.CENTER);
        mainPanel.add(new JLabel(), BorderLayout.WEST);
        mainPanel.add(new JLabel(), BorderLayout.EAST);
        
        // The editor starts in single bond drawing mode.
        initBondSM();

        // The panel listens to its own property changes; propertyChange reacts to ancestor,
        // chiralitySupport and terminalBondDeletionStyle.
        addPropertyChangeListener(this);
        
        // Clears the field so getDnD, which only builds a handler while the field is null, creates
        // one.
        sketchDnD = null;
        getDnD();

        // Resize and show events of the canvas go to componentResized and componentShown, which
        // refit the scroll bars to the new size.
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);

        // Both URL fields are still null here, so this passes true, subject to read and write
        // access. molInit may disable personalization later from its parameters.
        setPersonalizationEnbaled(shortcutURL == null && configurationURL == null);
        addMouseListener(this);
        // Focus that reaches the panel itself is passed on to the canvas, which handles keyboard
        // input.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                changeFocus2Canvas();
            }
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        // Clicking a scroll bar also gives the focus back to the canvas.
        MouseAdapter mlistener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(mlistener);
        vscrollbar.addMouseListener(mlistener);
    }

    /**
     * Registers the dock drop target through its callback interface with this panel, the dock pane
     * and the canvas panel. A SecurityException is shown as a firewall error, and the hourglass is
     * ended in every case.
     */
    private void initDnD(DockPane pane, JPanel canvpan) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        beginHourglass();
        try {
            CallbackIface f = new DockDropTarget();
            f.callback("init", new Object[] {this, pane, canvpan});
        } catch(SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Creates a new BondSM bond single and selects it to be the
     * active sketch mode.
     */
    private void initBondSM() {
        // Bond mode with order 1, applied without centering, resizing or releasing the periodic
        // system buttons.
        BondSM sm = new BondSM(getEditor(), 1);
        setSketchMode(sm, false, false, false, false);
    }

    /**
     * Adds the services submenu only when the superclass actually created a tools menu.
     */
    @Override
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        JMenu result = super.addToolsMenu(parentMenu, target);
        if (result != null) {
            addServicesMenu(result);
        }
        return result;
    }

    /**
     * The sketcher's plugin entries run the action a PluginActionStub gets from the panel, which
     * goes through the panel's actionPerformed.
     */
    @Override
    protected JMenuItem createPluginMenuItem(String id, String name) {
        // Falls back to the superclass item when the stub cannot create an action.
        Action a = new PluginActionStub(this, id).newInstance();
        return a != null ? new JMenuItem(a) : super.createPluginMenuItem(id, name);
    }

    /**
     * Updates the services.
     */
    @Override
    public void updateServices() {
        super.updateServices();
    }

    /**
     * Non-atom and non-bond modes just run their GUI action with a null event. For example
     * "atom:6" sets an atom mode for element 6 only if 6 is between 1 and the element count, and
     * "bond:2" sets bond mode 2 without a range check; a missing or unreadable flag does nothing.
     */
    private void setSketchMode(String s) {
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        int flag = Mode.getFlag(s);
        if (flag == -1) {
            return;
        }

        SketchMode sm = null;
        if (mode == Mode.ATOM) {
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sm = new AtomSM(getEditor(), new MolAtom(flag));
        } else if (mode == Mode.BOND) {
            sm = new BondSM(getEditor(), flag);
        } else {
            return;
        }

        setSketchMode(sm, false, false, false, true);
    }

    /**
     * The panel is passed for all three arguments; it implements both container interfaces the
     * provider works with.
     */
    @Override
    protected final void showPreferencesDialog(PreferencesDialogProvider provider) {
        provider.show(this, this, this);
    }

    /**
     * Created on first use with this panel and the GUI module cast to its sketch type.
     */
    private SketchStatusBar getStatusBar() {
        if (theStatusBar == null) {
            theStatusBar = new SketchStatusBar(this, (SketchGUIModule)getGUIModule());
        }
        return theStatusBar;
    }

    /**
     * Returns this SketchPanel's MoleculeProvider instance.
     * @return this SketchPanel's MoleculeProvider instance.
     */
    public MoleculeProvider getMoleculeProvider() {
        return moleculeProvider;
    }

    /**
     * Sets this SketchPanel's MoleculeProvider instance.
     * Loads the provider's molecule if non null instance has been set.
     *
     * @param provider the new MoleculeProvider instance.
     */
    public void setMoleculeProvider(MoleculeProvider provider) {
        // The property change is fired before the load. A non-null provider's molecule at this
        // panel's index is then loaded with id 0, which makes it the edited molecule.
        MoleculeProvider oldValue = moleculeProvider;
        moleculeProvider = provider;
        firePropertyChange("moleculeProvider", oldValue, provider);
        if (provider != null) {
            molLoaded(new Molecule[] {provider.getMolecule(mvindex)}, 0L);
        }
    }

    /**
     * Swing can call updateUI before the GUI module exists, since the module is only created by
     * getGUIModule, hence the null check.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (guiModule != null) {
            guiModule.updateUI();
        }
    }

    /**
     * Adds a SketchChangeListener.
     */
    public synchronized void addSketchChangeListener(SketchChangeListener listener) {
        listenerList.add(SketchChangeListener.class, listener);
    }

    /**
     * Removes a SketchChangeListener.
     */
    public synchronized void removeSketchChangeListener(SketchChangeListener listener) {
        listenerList.remove(SketchChangeListener.class, listener);
    }

    /**
     * Calls each registered SketchChangeListener on the calling thread with the given event.
     */
    protected void fireChangeEvent(SketchChangeEvent e) {
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(e);
        }
    }

    /**
     * Reuses one event instance for plain notifications; callers that need a specific event type
     * build their own SketchChangeEvent instead.
     */
    protected void fireChangeEvent() {
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    public void doSetStatusBarVisible(boolean val) {
        setStatusBarVisible(val);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    /**
     * To show it, copies the grid constraints of the last child, moves them one row down and fills
     * horizontally without vertical weight, so the status bar sits under the main panel. Hiding
     * removes the bar only if it was ever created. The property event uses the previous flag.
     */
    public void setStatusBarVisible(boolean val) {
        boolean old = hasStatusBar;
        if (val) {
            GridBagLayout gbl = (GridBagLayout)getLayout();
            Component c = getComponent(getComponentCount() - 1);
            GridBagConstraints gbc = gbl.getConstraints(c);
            gbc.gridy += 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0;
            gbl.setConstraints(add(getStatusBar()), gbc);
            getStatusBar().update();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else if (theStatusBar != null) {
            remove(getStatusBar());
        }
        revalidate();
        hasStatusBar = val;
        changeListeners.firePropertyChange("statusBarVisible", old, val);
    }
    
    /**
     * Left empty on purpose, so the superclass transform switching does not apply to the sketcher.
     */
    @Override
    protected void nextTransformMode() {
        // does nothing
    }

    /**
     * Needs a selection with at least one point, otherwise nothing changes. The loop moves past
     * the current mode and stops at the first enabled one after it. For example, current TRANSLATE
     * with ROTZ disabled and ROT3D enabled selects ROT3D; from ROT3D the loop reaches the end and
     * index 0 gives NONE.
     */
    public void nextSelectionTransformMode() {
        if (!isSelectionTransformModeEnabled(SketchPanel.TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int[] modes = new int[] {
                SketchPanel.TRANSFORMSEL_NONE, SketchPanel.TRANSFORMSEL_TRANSLATE,
                SketchPanel.TRANSFORMSEL_ROTZ, SketchPanel.TRANSFORMSEL_ROT3D};
        int currentMode = getSelectionTransformMode();
        int i = 0;
        boolean afterCurrent = false;
        while (i < modes.length && (!afterCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            afterCurrent |= (modes[i] == currentMode);
            i++;
        }
        // having reached the end of the mode list we return to the first mode.
        doSetSelectionMove(modes[i < modes.length ? i : 0]);
    }

    /**
     * Empty override, so read permission does not enable or disable actions in the sketcher.
     */
    @Override
    protected void checkReadEnableActions(boolean v) {
    }

    /**
     * Opens a non-modal dialog with a second sketch panel whose parent is this panel. It works in
     * 2D, is not embedded (index -1) and shows a transfer button. The SubstituentMoleculeProvider
     * receives what that panel transfers. Exit confirmation is off, so closing the dialog never
     * asks to save. Nothing happens without a parent dialog or frame.
     */
    public void doAddNewSubstituent() {
        JDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new JDialog(getParentDialog(), false);
        } else if (getParentFrame() != null) {
            dialog = new JDialog(getParentFrame(), false);
        }
        if (dialog != null) {
            SketchPanel panel = new SketchPanel(this, 2, -1, dialog.getRootPane(), getUserSettings());//sketcherPanel is the parent!
            panel.setTransferButtonVisible(true);
            panel.init();
            panel.init();
            panel.startstop(false);
            panel.setScrollbars();
            panel.setMoleculeProvider(new SubstituentMoleculeProvider(this, panel, dialog));
            panel.setConfirmExit(false);
            dialog.add(panel);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setTitle(RESOURCES.getString("newSubstituentDialog.title"));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    @Override
    public String getAppletInfo() {
        return "MarvinSketch ".concat(mver).concat(", (C) 1998-2011 Example Labs");
    }

    @Override
    public String getProgName() {
        return "MarvinSketch";
    }

    @Override
    @Deprecated
    public String getAboutPath() {
        return "";
    }

    @Override
    public String getHelpSetLocation() {
        return "help/sketch_set.hs";
    }

    @Override
    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    @Override
    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    @Override
    protected void molInit() throws Throwable {
        // Default scale before the superclass init; the scale|mag parameter below may replace it,
        // and the value is applied through setScale near the end.
        sketchScale = 28;
        super.molInit();
        // Default stick and merge distances, replaced by the stickdst and mergedst parameters and
        // applied after all parameters are read.
        double sr = 0.3; // default
        double mr = 0.1; // default

        //
        // customization
        //
        String s;
        if ((s = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("confirmTransfer")) != null) {
            showTransferDialog = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("shortcuts")) != null) {
            shortcutURL = s;
        }

        if ((s = getParameter("menuconfig")) != null) {
            configurationURL = s;
        }

        if ((s = getParameter("serializedMenuconfig")) != null) {
            serializedConfigurationURL = s;
        }

        if ((s = getParameter("customizationDirectory")) != null) {
            customizationDirectory = s;
        }

        // "withAtom" makes deleting a terminal bond remove its end atom too. The parameter value
        // is stored in the user settings; without the parameter the stored setting decides.
        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(s.equals("withAtom"));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(
                        userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }

        // updateModuleActionMap only has an effect once both the GUI module and the root pane
        // exist; getGUIModule calls it again on creation.
        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }

        if ((s = getParameter("transferSelection")) != null) {
            transferSelection = isTrue(s);
        }

        // Parsed with Double.parseDouble, so a malformed value throws NumberFormatException out of
        // molInit.
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }
        if ((s = getParameter("maxscale")) != null) {
            maxScale = Double.parseDouble(s);
            userSettings.setProperty("maxScale", s, false);
        }

        // The dock handler exists only if it was requested earlier; otherwise it takes the flag
        // when getDockHandler creates it.
        if ((s = getParameter("menubar")) != null) {
            hasmenubar = isTrue(s);
            if (dockHandler != null) {
                dockHandler.setHandleMenuBar(hasmenubar);
            }
        }

        if ((s = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(s);
        }


        // Adds or removes the status bar right away instead of only storing the flag.
        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }

        // Applied now if the GUI module already exists; otherwise getGUIModule applies the stored
        // value when it creates the module.
        if ((s = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(s);
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }

        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }

        if ((s = getParameter("stickdst")) != null) {
            sr = Double.valueOf(s).doubleValue();
        }

        if ((s = getParameter("mergedst")) != null) {
            mr = Double.valueOf(s).doubleValue();
        }

        // Default undo depth, replaced by the undo parameter and passed to setUndo below.
        int undo = 50;
        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        // The greedy ".*" makes the group capture the last separator character in the value. For
        // example "Generic,Multiple" gives "," and the list [Generic, Multiple], while "a,b;c"
        // splits on ";" into [a,b] and [c]. A value with no separator character does not match,
        // and the list stays null.
        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            if (m.matches() && m.groupCount() > 0) {
                String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(separator));
            }
        }


        // Each editor restriction gets its parameter as it is; an absent parameter is passed as
        // null. Any atoms are allowed whenever the anyatom parameter is present, whatever its
        // value.
        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"),
                                          getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        // Atom size comes from the user settings, bond spacing from the panel.
        sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(),
                                         getBondSpacing());
        setStickdst(sr);
        setMergedst(mr);
        setUndo(undo);
        // The scale is zeroed before setScale so the fired scale property change carries an old
        // value different from the new one. A change event whose old and new values are equal is
        // not delivered by PropertyChangeSupport.
        double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(s));
        }

        // Help pages are resolved against the applet's code base.
        if (applet != null) {
            URL base = applet.getCodeBase();
            defaultHelpURL = new URL(base, "help/sketch/sketch-index.html");
            defaultQuickHelpURL = new URL(base, "help/sketch/sketch.html");
        }

        // Parses the lower-cased detach parameter. "show" detaches and opens the window and "hide"
        // keeps only the button. "size=400x300" reads the width up to the 'x' and the height up to
        // the next comma or the end, giving a 400 by 300 canvas. maxscale= takes the rest of the
        // string, so it has to come last, e.g. "hide,maxscale=2".
        boolean buttononly = false;
        boolean showwindow = false;
        if ((s = getParameter("detach")) != null) {
            s = s.toLowerCase();
            setDetached(showwindow = s.indexOf("show") != -1);
            buttononly = showwindow || (s.indexOf("hide") != -1);
            int i = s.indexOf("size=");
            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }
                int h = Integer.parseInt(s.substring(j, i));
                sketchCanvas.setPrefsize(new Dimension(w, h));
            }
            String maxS = "maxscale=";
            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }

        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }

        // View-only mode swaps in the bundled configuration resource. Because configurationURL is
        // then set, isPersonalizationEnabled returns false as well.
        if ((s = getParameter("viewonly")) != null && isTrue(s)) {
            configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }

        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }

        if ((s = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        // The default file is used even when abbreviation groups are not allowed; initAbbrevGroups
        // then discards what is loaded.
        abbrevGroupsFile = "/beldetia/marvin/templates/default.abbrevgroup";

        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(s).booleanValue();
        }
        if (abbrevGroupsAllowed && (s = getParameter("abbrevgroups")) != null) {
            abbrevGroupsFile = s;
        }

        // Creates the GUI module through getGUIModule and loads its configuration before templates
        // are set up and the component is bound to the module.
        loadPersonalization();

        templateHandler.init();
        templateHandler.setProperties();
        getGUIModule().bindComponent(this);
        // The timer-based save is wired only when personalization may be saved; stateChanged then
        // restarts the timer on each dock change.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }

        // With a menubar the dock handler attaches it to the enclosing root pane, and menubar
        // listeners learn the initial bar.
        if (hasmenubar) {
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null) {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }

        // Runs after the GUI module is bound, since non-atom tools are looked up among its
        // actions.
        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        }

        // Applies only in an applet that is not embedded; otherwise setButtonmode returns at once.
        setButtonmode(buttononly);

        if (showwindow) {
            setWinmode(true);
        }

        // Normally null is passed as the text box editor here; setEditorMode gives the bindings
        // the editor once it is loaded.
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        // Layout is validated first so the canvas has a size; setScrollbars does nothing while the
        // canvas is zero-sized.
        validate();
        setScrollbars();
    }


    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    /**
     * Lets SketchChangeListeners refresh their template window state.
     */
    public void templateWindowStatusChanged() {
        fireChangeEvent();
    }

    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }

    public void addToMyTemplates(Molecule m) {
        templateHandler.addToMyTemplates(m);
    }

    public void removeMyTemplate(Template t) {
        templateHandler.removeMyTemplate(t);
    }

    public boolean isTemplateWindowVisible() {
        // Null-safe because the template handler is created in the constructor and may be queried
        // before it exists.
        return (templateHandler != null) &&
               templateHandler.isTemplateLibraryManagerVisible();
    }

    public void setTemplateWindowVisible(boolean b) {
        // When shown, a window listener fires a type 0 change event when the template manager
        // window later closes. A type 0 event is also fired right away for the change itself.
        beginHourglass();
        try {
            templateHandler.setTemplateLibraryManagerVisible(b);
            if (b) {
                templateHandler
                        .getTemplateLibraryManager()
                        .addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
                    }
                });
            }
            fireChangeEvent(new SketchChangeEvent(this, 0));

        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

        } finally {
            endHourglass();
        }
    }

    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    @Override
    public void setProperties(Properties p) {
        // The merged properties are read back with getProperties, so the template handler sees the
        // full set and not only the passed one. Abbreviations are then reloaded if loading is
        // enabled.
        super.setProperties(p);
        p = getProperties();
        templateHandler.setProperties(p);
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();
        }
    }

    /**
     * Returns the input format of the (last) molecule loaded into the sketcher. Returns
     * <tt>DEFAULT</tt> if the input format is unknown.
     */
    @Override
    public String getFormat() {
        // A null or "DEFAULT" superclass format falls back to the document's input format when
        // there is one. For example, superclass null and document "mrv" gives "mrv"; superclass
        // null and no document format gives "DEFAULT".
        String fmt = super.getFormat();

        if (fmt == null) {
            fmt = "DEFAULT";
        }

        if (fmt.equals("DEFAULT")) {
            //then we try to read the format information from the sketcher
            MDocument doc = sketchCanvas.getEditor().getDocument();
            String f = doc.getInputFormat();
            if (f != null) {
                return f;
            }
        }
        return fmt;
    }

    public void undo() {
        // Undo and repaint run under the panel lock so they cannot interleave with other editing
        // on the panel.
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
            repaint();
        }
    }

    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
            repaint();
        }
    }

    @Override
    public void molStart() {
        // Starts the abbreviation load (finished in molLoaderFinished), stores the script for the
        // load-finished event and starts the mol parameter load with id 0, which molLoaded treats
        // as a new edited molecule.
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();

            String s;
            if ((s = getParameter("molLoaderFinishedEvent")) != null) {
                molLoaderFinishedJs = s;
            }

            if ((s = getParameter("mol")) != null) {
                startLoader(s, null, 0L, false);
            }

            // Applies only to the molecule already in the editor; a molecule still being loaded is
            // handled in molLoaded.
            if (getMol() != null && !isValenceCheckEnabledParameter) {
                getMol().setValenceCheckEnabled(false);
            }
        }
    }

    @Override
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            // On stop: stop the canvas and the save timer, write any pending personalization at
            // once, then interrupt the shared loader threads. Where interrupting is refused by a
            // SecurityException, the thread is only lowered to minimum priority.
            super.startstop(stopped);
            if (sketchCanvas != null && stopped) {
                sketchCanvas.stop();
                configurationSaveTimer.stop();
                savePersonalisation();
                // interrupt schedulers
		if(preloader != null && preloader.isAlive()) 
		{
		    try {
			preloader.interrupt();
		    }
		    catch (SecurityException e){
			preloader.setPriority(Thread.MIN_PRIORITY);// For security policies 
		    }
		}

		if ( bgloader != null && bgloader.isAlive() ) 
		{
		    try {
			bgloader.interrupt();
		    }
		    catch(SecurityException e){
			bgloader.setPriority(Thread.MIN_PRIORITY);// For security policies
		    }
		}

            }
        }
	// Runs outside the panel lock. In an applet, starting triggers the isotope table load and,
	// unless bgloadEnabled is false, starts background module loading. Modules named in
	// bgloadPriority are moved up.
	if( !stopped && Environment.APPLET ) {
	    // Initialize the isotope table
	    PeriodicSystem.getIsotopeCount();
	    String s = getParameter("bgloadEnabled");
	    boolean bgloadEnabled = true;
	    if(s != null)
		bgloadEnabled = Boolean.parseBoolean(s);
	    if(bgloadEnabled)
	    {
		initBgscheduler();
		s = getParameter("bgloadPriority");
		if (s != null) 
		{
		    StringTokenizer stk = new StringTokenizer(s, ",");
		    while( stk.hasMoreTokens() ) {
			String nickname = stk.nextToken();
			String mod = SketchModuleLoaderTask.getModuleByNickname( nickname );
			bgscheduler.putHigher(mod);
		    }
		}
		startBackgroundScheduledLoader(bgscheduler);
	    }
	}
    }


    /**
     * Builds the shared background schedule only once and fills it with the default background
     * modules.
     */
    private static synchronized void initBgscheduler() {
	if( bgscheduler == null ) {
	    bgscheduler = new Scheduler(true);
	    Collection<String> mods = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();
	    for(String m : mods) {
		bgscheduler.put(m);
	    }
	}
    }

     
    /**
     * Starts a new loader thread only if none exists or the previous one has ended; the thread
     * runs at minimum priority.
     */
    private static synchronized void startBackgroundScheduledLoader(Scheduler schedule)  {
						       
	if ( bgloader == null || !bgloader.isAlive() ) {
	    bgloader = new ScheduledLoader(6000L, Thread.MIN_PRIORITY);
	    bgloader.setScheduler(schedule);
	    bgloader.start();
	}
    }

    /**
     * Creates the scheduler of the modules listed in the <code>preload</code> parameter.
     */
    private static synchronized void initPreloadscheduler() {
	// Created once and shared by all panels.
	if( preschedule == null )
	    preschedule = new Scheduler();
    }


    /**
     * Same rule as the background loader: a new thread only when no live one exists.
     */
    private static synchronized void startPreLoader()  {
	if ( preloader == null || !preloader.isAlive() ) {
	    preloader = new ScheduledLoader();
	    preloader.setScheduler(preschedule);
	    preloader.start();
	}
    }

    /**
     * Reads the comma separated <code>preload</code> parameter, schedules the listed modules and
     * starts the preloader with {@link #startPreLoader()}.
     */
    public void startPreload() {
	final String s = getParameter("preload");
	if (s != null) {
	    initPreloadscheduler();
	    StringTokenizer stk = new StringTokenizer(s, ",");
	    while (stk.hasMoreTokens()) {
		final String token = stk.nextToken();
		// The value is the module name looked up from the nickname in the parameter, and that
		// module is scheduled.
		final String nickname = SketchModuleLoaderTask.getModuleByNickname(token );
		preschedule.put(nickname);
	    }
	    startPreLoader();
	}
    }


    @Override
    public void closeWindows() {
        // The periodic system dialog is closed first, since the superclass only knows about its
        // own windows.
        setPeriodicSystemVisible(false);

        super.closeWindows();
    }

    private int showIsSaveDialog() {
        // Returns YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION if the dialog was closed
        // without choosing.
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("exitQuestion"),
                                             RESOURCES.getString("exitQuestionTitle"),
                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }

    private int showConfirmTransferDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("transferQuestion"),
                                             RESOURCES.getString("transferQuestionTitle"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    @Override
    public boolean isExitCanceled() {
        // Asks only in stand-alone use (no applet), with confirmation on, for a top-level panel
        // and an edited non-empty document. The dialog appears only if 100 ms have passed since
        // the last one and the last answer was above NO_OPTION. Otherwise the last answer is
        // reused, and only a stored CANCEL_OPTION blocks the exit.
        if (applet == null && isConfirmExit() && getParentMolPanel() == null) {
            MolEditor med = sketchCanvas.getEditor();
            if (med.isDocumentEdited() && !med.isEmpty()) {
                int r = JOptionPane.YES_OPTION;

                // this block will be executed only in swing-applications (applet == null)
                // the result of the last dialog is kept so that close events arriving
                // within a short delay do not open another saving dialog
                if (System.currentTimeMillis() - lastExitDialogTime >= 100 && lastExitDialogAnswer > JOptionPane.NO_OPTION) {
                    r = showIsSaveDialog();
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;
                    // No means exit without saving.
                    if (r == JOptionPane.NO_OPTION) {
                        return false;
                    } else if (r == JOptionPane.YES_OPTION) {
                        // isSavedBeforeExit is set by the savePerformed callback, so it tells
                        // whether this save really completed.
                        saveMolfile(getFile(), null, "save", med.getMol(),
                                    med.getPainter(), false, false);
                        if (isSavedBeforeExit) {
                            return false;
                        }

                        //if there has been an error during the saving then we set lastExitDialogAnswer to CANCEL_OPTION
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        return true;
                    }
                    return true;
                }
                // Repeated close events within 100 ms get the same decision as the dialog just
                // answered.
                return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // The canvas stops listening to this panel's property changes. In an applet the key
        // listener and the applet and root pane references are dropped before superclass teardown.
        removePropertyChangeListener(sketchCanvas);
        if (applet != null) {
            applet.removeKeyListener(this);
            rootPane = null;
            applet = null;
        }
        super.destroy();

        // The dock handler is disposed before the GUI module it was created with.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }

    @Override
    public void exit() {
        exit(true);
    }

    @Override
    public  void exit(boolean destroy) {
        // Editor mode 0 ends any text box editing first, so unfinished text is committed before
        // settings are stored.
        setEditorMode(0);

        UserSettings settings = getUserSettings();
        // The background is stored as the default for the current clean dimension; the color
        // scheme only when it was changed from the GUI.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }
        settings.setSketchImplicitH(getImplicitH());

        removeMouseListener(this);
        super.exit(destroy);
    }


    @Override
    public void paint(Graphics g) {
        // Layout is validated on every paint so added or removed children such as the status bar
        // are laid out before drawing.
        validate();
        super.paint(g);
    }

    /**
     * ChangeListener implementation
     *
     * @param e - state change
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Each dock change marks the menu dirty and restarts the 15 second timer, so a series of
        // changes is saved once, in actionPerformed.
        markMenuDirty();
	// the configuration is saved after a short delay
	configurationSaveTimer.restart();
    }

    @Override
    public void windowOpened(WindowEvent ev) {
    }

    @Override
    public void windowClosing(WindowEvent ev) {
        // Only the panel's own detached frame is handled. Closing it leaves window mode and, if
        // undetachByX is set and the applet is large enough, puts the sketcher back into the
        // applet page. In an applet the panel then runs exit(false).
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();

            if (o == mframe) {
                setWinmode(false);
                if (undetachByX && canDockWindowSketcher()) {
                    setButtonmode(false);
                }
                if (applet != null) {
                    exit(false);
                }
            }
        }
    }

    @Override
    public void windowClosed(WindowEvent ev) {
    }

    @Override
    public void windowIconified(WindowEvent ev) {
    }

    @Override
    public void windowDeiconified(WindowEvent ev) {
    }

    @Override
    public void windowActivated(WindowEvent ev) {
    }

    @Override
    public void windowDeactivated(WindowEvent ev) {
    }

    public void closeRlogicDialog(Window w) {

        // Clearing the cache makes the next doRlogic load a new dialog module.
        unregWindow(w);
        rlogicDialog = null;
    }

    public void closeGroupCreationDialog(Window w) {

        // After disposal the selection transform mode is reset (-1) and controls are refreshed;
        // the module handle stays cached for reuse.
        w.dispose();
        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    public void doNew() {
        // Editor command 21 clears the document as one undoable step.
        MolEditor med = getEditor();
        // clear the current document
        med.edit(21);
        // The stereo flag reset belongs to the clear's undo step, so one Undo brings the drawing back.
        boolean hist = med.setHistorizeEnabled(false);
        med.edit(13, false);
        med.setHistorizeEnabled(hist);
        MDocument doc = med.getDocument();
        if (doc != null) {
            PageSettings ps = doc.getPageSettings();
            Molecule molecule = med.getMol();
            if (molecule != null) {
                // Clears the name and sets each property value to null on the primary molecule,
                // then resets multi-page settings and refreshes the status bar.
                molecule.setName("");
                for (int i = 0; i < molecule.getPropertyCount(); i++) {
                    String key = molecule.getPropertyKey(i);
                    molecule.setProperty(key, null);
                }
            }
            if (ps.isMultiPageEnabled()) {
                ps.reset();
                if (hasStatusBar) {
                    getStatusBar().update();
                }
            }
        }
        if (getMol() != null && !isValenceCheckEnabledParameter) {
            getMol().setValenceCheckEnabled(false);
        }
        // Scroll bars stay disabled for the empty document until setScrollbars finds content
        // again.
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
        sketchCanvas.repaint();
        mbuttonfit();
        updateControls();
    }

    // -----
    // Actions called by GUI
    // -----
    public void doOpen() {
        // openMolfile with a null file and options leaves the choice of file to the open routine.
        beginHourglass();
        try {
            openMolfile(null, null);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doOpenImage() {
        // Starts in the last load directory. The two filters check lowercase suffixes only, so
        // "scan.PNG" is not listed.
        JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "PS and PDF files (*.ps, *.pdf)";
            }

            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String filename = f.getName();
                return filename.endsWith(".ps") || filename.endsWith(".pdf");
            }
        });
        jfc.addChoosableFileFilter(new FileFilter() {

            public String getDescription() {
                return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg)";
            }

            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String filename = f.getName();
                return filename.endsWith(".bmp") || filename.endsWith(".jpg") ||
                        filename.endsWith(".jpeg") || filename.endsWith(".png") ||
                        filename.endsWith(".gif") || filename.endsWith(".svg");
            }
        });

        boolean approved = jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
        if (approved) {
            userSettings.setSketchLoadWorkingDir(
                    jfc.getSelectedFile().getAbsolutePath());
        }
        try {
            // The import runs only when the dialog was approved with a file selected. The
            // working directory above is stored only on approval.
            if (approved && jfc.getSelectedFile() != null) {
                // the structures OSRA recognizes in the image (it says so when it is missing)
                MolImporter importer = new MolImporter(new java.io.ByteArrayInputStream(beldetia.marvin.io.util.OSRA
                        .readSDFFromStream(new FileInputStream(jfc.getSelectedFile())).getBytes("UTF-8")));
                Molecule mol =  importer.read();
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);                    
                }
                this.setMol(mol, false);
                importer.close();
            }
        } catch (IOException e) {
            // Read errors are shown to the user and printed.
            getErrorDisplay().error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void doOpenWithChemicalizeOrg() {
        // Empty molecules are refused before any dialog. The chooser needs a parent dialog or
        // frame; without one nothing happens.
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
            return;
        }
        AbstractDialog dialog = null;
        List<String> options = new ArrayList<String>();
        options.add("Exact search (with properties)");
        options.add("Substructure search");
        options.add("Similarity search (>50%)");
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(null, options, getParentDialog(), "Search in chemicalize.org", true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(null, options, getParentFrame(), "Search in chemicalize.org", true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                int result = ((RadioChooserDialog)dialog).getSelectedIndex();
                String urlForChmicalize = "";
                String molstr = "";
                // A failed SMILES export leaves an empty string, so the search runs with an empty
                // query.
                try {
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch (IOException ex) {
                }
                // Index 0 builds the exact search link, index 1 the substructure search and any
                // other index the similarity search.
                if (result == 0) {
                    urlForChmicalize = "http://www.chemicalize.org/?mol=" + molstr + "&source=marvin";
                } else if (result == 1) {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m=" + molstr + "/t=s/h=0";
                } else {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m=" + molstr + "/t=t/h=0";
                }

                // The link is opened in the default browser; failures are reported with a message
                // dialog.
                try {
                    NetUtil.openURL(urlForChmicalize);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                    e.printStackTrace();
                }
            }
        }
    }

    public void doOpenWithPubChem() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
            return;
        }
        // A parent dialog or frame is needed for the modal chooser; without one an error message
        // is shown instead.
        try {
            PubChemDialog pcd = null;
            if (getParentDialog() != null) {
                pcd = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
            } else if (getParentFrame() != null) {
                pcd = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
            } else {
                JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
                return;
            }

            pcd.open();
            if (!pcd.isCanceled()) {
                String query = "";
                String molstr = "";
                try {
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch (IOException ex) {
                }
                // Choice 0 and any unknown choice use the full search type, 1 similarity with the
                // chosen percentage, 2 substructure and 3 superstructure.
                switch (pcd.getChoice()) {
                    case 0:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=fs";
                    break;
                    case 1:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=" + pcd.getPercentage();
                    break;
                    case 2:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=subsch";
                        break;
                    case 3:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=supsch";
                        break;
                    default:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp=fs";
                }
                NetUtil.openURL(query);

            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
        }
    }

    public void doOpenWithChemSpider() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
            return;
        }
        try {
            // The structure is sent as SMILES; an export failure sends an empty query.
            String molstr = "";
            try {
                molstr = MolExporter.exportToFormat(getMol(), "smiles");
            } catch (IOException ex) {
            }
            // The form fields are URL-encoded, so the body is plain ASCII and its character count
            // equals the Content-Length in bytes.
            String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(molstr, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
            
            String hostname = "www.chemspider.com";
            int port = 80;

            // A hand-written HTTP/1.0 POST over a plain socket on port 80, with the form body
            // after an empty line.
            InetAddress addr = InetAddress.getByName(hostname);
            Socket socket = new Socket(addr, port);
            String path = "/Search.asmx/SimpleSearch";
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            wr.write("POST "+path+" HTTP/1.0\r\n");
            wr.write("Content-Length: "+data.length()+"\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = null;
            boolean found = false;
            // Response lines are skipped up to the one starting with "<ArrayOfInt"; the next line
            // carries the first result id.
            while (!found && (line = rd.readLine())!=null) {
                if (line.startsWith("<ArrayOfInt")){
                    found = true;
                }
            }
            if (found) {
                line = rd.readLine();
                if (line != null && line.startsWith("  <int>")) {
                    // Strips the 7 character "  <int>" prefix and the 6 character "</int>" suffix,
                    // e.g. "  <int>2157</int>" gives 2157, which is used to open the structure
                    // page.
                    int id = Integer.parseInt(line.substring(7, line.length()-6));
                    NetUtil.openURL("http://www.chemspider.com/Chemical-Structure." + id + ".html");
                } else {
                    JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                }
            } else {
                JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }

            // Closing the streams also closes the socket they belong to.
            wr.close();
            rd.close();
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();

        }
    }

    public void doTransfer() {
        // With close enabled, the window is closed with transfer forced, so no confirmation is
        // asked. Otherwise the molecule is transferred while the window stays open. Listeners then
        // get a "transfer" action event.
        if (isCloseEnabled()) {
            doCloseImpl(true);
        }
        else {
            transfer(true);
        }
        forwardEvent("transfer");
    }

    public void doClose() {
        // Closing without the transfer flag lets transfer ask for confirmation when that is
        // enabled; listeners then get a "close" action event.
        doCloseImpl(false);
        forwardEvent("close");
    }

    private void doCloseImpl(boolean transfer) {
        beginHourglass();
        try {
            // Leaves window mode only when isExitCanceled allows it, which may involve the save
            // dialog.
            if (!isExitCanceled()) {
                setWinmode(false, transfer);
            }
        } catch (java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    private void forwardEvent(String command) {
        // A throwaway menu item named after the command serves as the event source, so listeners
        // see both the name and the command.
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
    }

    public void doSave() {
        MolEditor med = sketchCanvas.getEditor();
        beginHourglass();
        try {
            // The "save" command with no file given; doSaveAs below differs only in passing
            // "saveAs".
            saveMolfile(null, null, "save", med.getMol(), med.getPainter(), false);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doSaveAs() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "saveAs", med.getMol(), med.getPainter(), false);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doPrint() {
        beginHourglass();
        // Printing runs on its own thread. The hourglass begun here is ended by startPrint just
        // before the print callback.
        Thread thread = new Thread() {
            public void run() {
                startPrint();
            }
        };
        thread.start();
    }

    public void doUndo() {
        synchronized (getMolPanelLock()) {
            // Unlike undo(), no repaint is requested here.
            sketchCanvas.undo();
        }
    }

    public void doRedo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    public void doCut() {
        beginHourglass();
        try {
            // Operation 3 copies the selection and then deletes it.
            clipboardOp(3);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doDeleteSelection() {
         beginHourglass();
         try {
            synchronized (getMolPanelLock()) {
                // Deletion, canvas reset and button refit run under one lock so no other edit
                // slips between them.
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
        } catch (java.lang.SecurityException sex) {
            sex.printStackTrace();
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally { endHourglass(); }
    }

    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            // Switches to the last selection mode before selecting, so the selection is shown in a
            // mode that can act on it; the menus are updated after the lock is released.
            pressButton(false);
            sketchCanvas.selectAll();
        }
        updateSketcherMenus();
    }

    public void doHflip() {
        doFlip(16);
    }

    public void doVflip() {
        doFlip(17);
    }

    public void doGroupFlip() {
        doFlip(30);
    }

    public void doCanvasFlip() {
        doFlip(31);
    }

    /**
     * Flip, mirror and distribute all follow this pattern: run the editor command, repaint, then
     * refit the button preview.
     */
    private void doFlip(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doMirror(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doDirected3DMerge() {
        backToSketching(false);
        // Editor command 35 returns whether a merge took place. Only then is the last selection
        // mode restored and 3D rotation about the group axis (mode 5) chosen.
        boolean merged = getEditor().edit(35);
        if (merged) {
            SketchMode selsm = getLastSelectSM();
            setSketchMode(selsm, false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    public void doPlane3D() {
        backToSketching(false);
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void doAlign(int cmd) {
        getEditor().edit(cmd);
        // Alignment can move the content bounds, so the scroll bar ranges are recomputed before
        // repainting.
        setScrollbars();
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doDistribute(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }


    public void doCreateGroup(int group_type) {
        MolEditor med = getEditor();

        beginHourglass();
        try {
            // The group creation module is loaded once, bound to this panel and cached; each call
            // passes the group type, the "create" mode and the molecule.
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }

            f.callback("groupType", group_type);
            f.callback("mode", "create");
            f.callback("show", med.getMol());

        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doEditSgroup(Object ppo) {
        doSgroupAction("editSgroup", ppo);
    }

    public void doMergeBrackets() {
        MolEditor med = getEditor();
        med.mergeBrackets();
        sketchCanvas.repaint();
    }

    @Override
    public void doExpandSgroup(Object ppo) {
        doSgroupAction("expandSgroup", ppo);
    }

    @Override
    public void doContractSgroup(Object ppo) {
        doSgroupAction("contractSgroup", ppo);
    }

    public void doUngroupSgroup(Object ppo) {
        doSgroupAction("ungroupSgroup", ppo);
    }

    public void doRemoveSgroup(Object ppo) {
        doSgroupAction("removeSgroup", ppo);
    }

    private void doSgroupAction(String cmd, Object target) {
        // Several sources are checked in turn, and later matches override earlier ones. An sgroup
        // pointed at by the editor comes first, then the one found for a pointed bond or atom. The
        // group of an SgroupAtom or of a pointed SgroupPO wins last.
        PointedObject ppo = (PointedObject)target;
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        Sgroup sgroup = null;
        if (ppo != null) {
            SgroupPO spo = med.getSgroupPO();
            if (spo != null) {
                sgroup = spo.getSgroup();
            }

            if (spo == null && ppo instanceof BondPO) {
                spo = med.getSgroupPOfor((BondPO) ppo);
                sgroup = spo.getSgroup();
            }
            if (spo == null && ppo instanceof AtomPO) {
                sgroup = getMol().findSgroupOf(((AtomPO) ppo).getAtom());
            }

            if (ppo instanceof AtomPO) {
                MolAtom atom = ((AtomPO) ppo).getAtom();
                if (atom instanceof SgroupAtom) {
                    sgroup = ((SgroupAtom)atom).getSgroup();
                }
            } else if (ppo instanceof SgroupPO) {
                sgroup = ((SgroupPO)ppo).getSgroup();
            }
        }
        
        // With an sgroup, commands 17 to 20 act on its index in the molecule and editing opens the
        // group dialog.
        if (sgroup != null) {
            int i = mol.indexOf(sgroup);
            if (cmd.equals("contractSgroup")) {
                med.edit(17, i);
            } else if (cmd.equals("expandSgroup")) {
                med.edit(18, i);
            } else if (cmd.equals("ungroupSgroup")) {
                med.edit(19, i);
            } else if (cmd.equals("removeSgroup")) {
                med.edit(20, i);
            } else if (cmd.equals("editSgroup")) {
                openEditGroup(sgroup);
            }
        } else if (cmd.equals("ungroupSgroup")) {
            if (med.hasSelection()) {
                mol = med.getMolSelection();
            }
            med.edit(24);
            String inf = mol.getInputFormat();
            if (inf != null && inf.startsWith("peptide")) {
                mol.setInputFormat("mrv");
            }
        } else {
            // Other commands without a target use editor command 23 for expand and 22 otherwise.
            med.edit(cmd.equals("expandSgroup") ? 23 : 22);
        }
        
        // Menus, view, scroll bar ranges and button preview are refreshed after every sgroup
        // command, since any of them can change the structure's extent.
        updateSketcherMenus();
        sketchCanvas.repaint();
        setScrollbars();
        mbuttonfit(); 
    }

    public void openEditGroup(Sgroup sgroup) {
        beginHourglass();
        try {
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }
            // For type 10 the parent group is edited instead; without a parent nothing opens.
            if (sgroup.getType() == 10) {
                if (sgroup.getParentSgroup() != null) {
                    f.callback("edit", sgroup.getParentSgroup());
                }
            } else {
                f.callback("edit", sgroup);
            }
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doAttachData(Object object) {

        // When the target is the selection document and no data group is found for it, editor
        // action 12 is used; in every other case action 32 is used.
        Object selObject = getEditor().getDataSgroupObject(object);
        int editorAction = (object == getEditor().getSelectionDocument() && selObject == null) ? 12 : 32;

        createAttachData(null, selObject, editorAction);       
    }

    private void createAttachData(DataSgroup dataSgroup, Object selection, int action) {
        AttachDataDialog dialog = null;
        try {
            // The dialog comes from a factory loaded by class name. A SecurityException is
            // reported and leaves the dialog null, so nothing opens.
            DialogFactory df = (DialogFactory) MarvinModule.load(
                    "beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl",
                    this);
            if (df != null) {
                df.setSketchPanel(this);
                dialog = (AttachDataDialog) df.createDialog();
            }
        } catch (java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        }

        if (dialog != null) {
            dialog.setDataSgroup(dataSgroup);
            dialog.setSelection(selection);
            dialog.setEditorAction(action);
            dialog.open();
        }            
    }   

    public void doEditData() {
        // The data group comes from the editor and may be null; it is then edited with action 13.
        DataSgroup currentDataSgroup = getEditor().getDataSgroupObject();

        doEditData(currentDataSgroup);
    }

    public void doEditData(DataSgroup currentDataSgroup) {
        createAttachData(currentDataSgroup, null, 13);
    }

    public void doDeleteData() {
        doDeleteData(getEditor().getDataSgroupObject());
    }

    public void doDeleteData(DataSgroup dsg) {
        if (dsg != null) {
            Molecule m = getEditor().getMol();
            // Deletion uses editor command 19 with the data group's index in the molecule; a null
            // group does nothing.
            int i = m.indexOf(dsg);
            getEditor().edit(19, i);
            updateSketcherMenus();
            sketchCanvas.repaint();
        }
    }    

    public void doFormat() {
        MObject[] objects;
        SelectionMolecule mol = null;

        // Takes the selected objects and selection molecule if there is a selection, otherwise all
        // objects with a null molecule.
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = getEditor().getSelectionMolecule();
        } else {
            objects = getEditor().getMObjects();
        }
        assert objects != null;

        // No objects opens the molecule format dialog. A selection that holds objects but no
        // structure opens the object properties. Any other case opens the combined format dialog.
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else {
            if (mol != null && mol.isEmpty()) {
                getCanvas().showObjectPropertiesDialog(objects);
            } else {
                showFormatDialog(mol, objects);
            }
        }
    }

    private void showFormatDialog(Object molForFormat, MObject[] objs) {
        beginHourglass();
        try {
            // The module gets this panel, the objects and the molecule before it is shown.
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
            if (mm != null) {
                mm.callback("setSketchPanel", this);
                mm.callback("setMObjects", objs);
                mm.callback("setMolecule", molForFormat);
                mm.callback("show", null);
            }
            repaint();
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doFormatMolecule() {
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionMolecule() : null);
    }

    public void showFormatMoleculeDialog(Object target) {
        beginHourglass();
        try {
            CallbackIface mm =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.FormatMoleculeDialog", this);
            mm.callback("setSketchPanel", this);
            mm.callback("setMolecule", target);
            mm.callback("show", null);
            repaint();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void showAtomPropertyEditorDialog(MolAtom target) {
        try {
            CallbackIface aped =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.AtomPropertyEditorDialog", this);
            if (aped != null) {
                aped.callback("setSketchPanel", this);
                aped.callback("setAtom", target);
                aped.callback("show", null);
                repaint();
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }

    /**
    * Maps atoms with the given mapping method.
    * @param method the mapping method
    * @see #getMol()
    * @see #doUnmapAtoms()
    */
    public void doMapAtoms(int method) {
        beginHourglass();
        try {
            // Listeners are told about the mapping change so that their controls can update.
            sketchCanvas.mapAtoms(method);
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doUnmapAtoms() {
        beginHourglass();
        try {
            sketchCanvas.unmapAtoms();
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
    * absolut stereocenter
    */
    public void doAbsc() {
        MolEditor med = getEditor();
        // Editor command 13 with true marks the structure as absolute stereo; doDelabsc passes
        // false.
        med.edit(13, true);
        updateControls();
    }

    /**
    * delete absolut stereocenter
    */
    public void doDelabsc() {
        MolEditor med = getEditor();
        med.edit(13, false);
        updateControls();
    }

    public void doRlogic() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface f;
        try {
            // The rlogic module is loaded and cached once. "show" runs after the hourglass ends,
            // and a failed load returns before it.
            if ((f = rlogicDialog) == null) {
                f = (CallbackIface) MarvinModule.load(
                        "sketch.swing.RlogicDialog", this);
                f.callback("setSketchPanel", this);
                rlogicDialog = f;
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        f.callback("show", med.getMol());
    }

    public void doOpenMView() {
        setMarvinViewVisible(false);
    }

    public void doOpenMView3D() {
        setMarvinViewVisible(true);
    }

    @Override
    public void doOpenMSpace() {
        try {
            // Any failure opening the 3D viewer is shown as an error, including one passed back by
            // the viewer's callback.
            openMSpace();
        } catch (Throwable th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    public void doDocumentSettings() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            // The module receives the document, this panel and the canvas before being shown.
            CallbackIface mm =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.DocumentSettings", this);
            if (mm != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
                mm.callback("show", null);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }

    public void doPreviousPage() {
        MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    public void doNextPage() {
        MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    public void doFirstPage() {
        MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    public void doLastPage() {
        MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    public void doGoToPageFromMenu() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface mm;
        try {
            // Module setup runs inside the hourglass; "show" runs after it has ended.
            if ((mm =
                    (CallbackIface) MarvinModule.load(
                    "common.swing.IntegerDialog", this)) != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        if (mm != null) {
            mm.callback("show", null);
        }
    }

    public void doFit() {
        beginHourglass();
        CallbackIface mm;
        try {
            if ((mm =
                    (CallbackIface) MarvinModule.load("common.swing.Fit", this)) !=
                    null) {
                mm.callback("setSketchPanel", this);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        if (mm != null) {
            mm.callback("show", null);
        }
    }

    public void doSetDetachMode(boolean s) {
        // Window and button mode switch together. The parent is revalidated, the applet menubar
        // repainted, and a detachMode event is fired even if the state did not change.
        synchronized (getMolPanelLock()) {
            setWinmode(s);
            setButtonmode(s);

            Container p = getParent();
            if (p != null) {
                p.validate();
            }

            if (applet != null) {
                JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }

            setDetached0(s);
        }
    }

    public void doSetToolbarVisible(boolean visible) {
        setToolbarVisible(visible);
    }

    /**
    * @return true if transform mode <code>mode</code> is enabled for selection.
    * @param mode SelectionTransformEditViewModeID:
    *   transform , move and 3D rotation.
    */
    public boolean isSelectionTransformModeEnabled(int mode) {
        // No selection means no transform mode, not even NONE. TRANSLATE needs one selected point,
        // ROTZ and ROT3D at least two plus editor support, NONE is always allowed, and other ids
        // are refused.
        if (!getEditor().hasSelection()) {
            return false;
        }

        int npts = getEditor().getSelectedPointCount();
        if (mode == 0) {
            // Called for its effect on the editor before the point count is reported.
            getEditor().pntAB(true);
            return npts > 0;
        } else if (mode == 1) {
            return (npts > 1) && getEditor().canTransformStructure();
        } else if (mode == 2) {
            return (npts > 1) && getEditor().can3DRotateStructure();
        } else if (mode == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * @return transform mode ID of the current selection mode.
    * @see #isSelectionTransformModeEnabled
    */
    public int getSelectionTransformMode() {
        // Inverse of doSetSelectionMove: editor move modes 1, 2 and 3 give 0, 1 and 2; anything
        // else gives -1.
        if (getEditor().getMoveMode() == 1) {
            return 0;
        } else if (getEditor().getMoveMode() == 2) {
            return 1;
        } else if (getEditor().getMoveMode() == 3) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
    * @param i SelectionTransformEditViewModeID:
    *   transform , move and 3D rotation.
    */
    public void doSetSelectionMove(int i) {
        // Ids -1, 0, 1 and 2 map to editor move modes 0, 1, 2 and 3; any other id is ignored.
        int moveMode;
        if (i == 0) {
            moveMode = 1;
        } else if (i == 1) {
            moveMode = 2;
        } else if (i == 2) {
            moveMode = 3;
        } else if (i == -1) {
            moveMode = 0;
        } else {
            return;
        }

        // Clears the 0x38 display option bits without saving them. The editor's second argument is
        // true for any mode other than none. A type 4 change event follows.
        backToSketching(false);
        getEditor().setMoveMode(moveMode, moveMode != 0);

        // don't autoscale, selection itself only is transformed:
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }

    /**
    * @return true if the 3D rotation mode <code>mode</code> is enabled.
    * @see #getMol
    * @see #getEditor()
    */
    public boolean isRotation3DTransformModeEnabled(int mode) {
        // Needs ROT3D to be allowed first. Group rotation (5) also needs two selected points and
        // editor support; other modes need nothing more.
        if (!isSelectionTransformModeEnabled(2)) {
            return false;
        }

        if (mode == 5) {
            return (getEditor().getSelectedPointCount() > 1) &&
                   getEditor().can3DRotateGroup();
        } else {
            return true;
        }
    }

    /**
    * @return ID of the current 3D rotation mode or -1 if there is none
    */
    public int getRotation3DTransformMode() {
        // Passes editor rotation modes 0 to 5 through unchanged; anything else gives -1.
        if (getEditor().get3DRotationMode() == 0) {
            return 0;
        } else if (getEditor().get3DRotationMode() == 1) {
            return 1;
        } else if (getEditor().get3DRotationMode() == 2) {
            return 2;
        } else if (getEditor().get3DRotationMode() == 3) {
            return 3;
        } else if (getEditor().get3DRotationMode() == 4) {
            return 4;
        } else if (getEditor().get3DRotationMode() == 5) {
            return 5;
        } else {
            return -1;
        }
    }

    /**
    * @param mode ID of the 3D rotation mode;
    * if <code>mode</code> is not enabled or not valid the call has no effect
    */
    public void doSetSelection3DRotationMode(int mode) {
        if (!isRotation3DTransformModeEnabled(mode)) {
            return;
        }

        int rot3DMode;
        // Mode 0 first tells the user how many joining atoms the selection has, since that decides
        // how the axis gets defined.
        if (mode == 0) {
            rot3DMode = 0;
            showAxisChooserModeInformation(getEditor().getSelectedStructureJoinAtoms().size());
        } else if (mode == 1) {
            rot3DMode = 1;
        } else if (mode == 2) {
            rot3DMode = 2;
        } else if (mode == 3) {
            rot3DMode = 3;
        } else if (mode == 4) {
            rot3DMode = 4;
        } else if (mode == 5) {
            // If the editor cannot place an axis point (-1), the user chooses an axis mode from a
            // dialog; cancelling gives -1, which turns rotation off.
            int nb = getEditor().setRotationAxisPoint();
            if (nb == -1) {
                rot3DMode = showAxisChooserDialog();
            } else {
                rot3DMode = 5;
            }
        } else if (mode == -1) {
            rot3DMode = -1;
        } else {
            return;
        }

        backToSketching(false);
        // Move mode 3 is used while any rotation mode is active, otherwise 0; a type 6 change
        // event follows.
        getEditor().setMoveMode(rot3DMode != -1 ? 3 : 0,
                                rot3DMode != -1);
        getEditor().set3DRotationMode(rot3DMode, rot3DMode != -1);

        // don't autoscale, selection itself only is transformed:
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    /**
    * invert actually selected atoms structure.
    */
    public void invertSelection(boolean arbitary) {
        // For an arbitrary center the user is told to pick it before editor command 14 runs.
        if (arbitary) {
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, arbitary);
        sketchCanvas.repaint();
        updateControls();
    }

    private void showAxisChooserModeInformation(int na) {
        // Counts above two get no message.
        if (na == 0) {
            JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\n" +
                    "Please define axis by selecting two atoms!");
        } else if (na == 1) {
            JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\n" +
                    "Please define the second point of the axis by selecting an atom!");
        } else if (na == 2) {
            JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\n" +
                    "Please start the rotation!");
        }
    }

    private int showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        // Option i has resource key optionName.i and value i, so the selected index is the
        // rotation mode. Cancel or a missing parent gives -1.
        int[] rotmodes = {0, 1, 2, 3, 4};
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < rotmodes.length; i++) {
            options.add(rotmodes[i], RESOURCES.getString(
                    "rotate.axischooser.optionName." + rotmodes[i]));
        }
        AbstractDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, options,
                    getParentDialog(), title, true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, options,
                    getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                return ((RadioChooserDialog) dialog).getSelectedIndex();
            }
        }
        return -1;
    }

    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    private void doSource(boolean naming) {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            // The source editor gets the whole document, cell 0, the painter and whether it names
            // the molecule.
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // Whether to adjust the scale is decided before pasting, from whether the editor was
            // empty.
            boolean adjustScale = getEditor().getMol() == null ||
                           getEditor().getMol().isEmpty();

            clipboardOp(0);

            if (adjustScale) {
                Runnable r =
                        new Runnable() {
                    @Override
                    public void run() {
                        // R-group molecules keep their scale. Otherwise the bounds at the default
                        // scale of 28 are compared with the canvas size, and only content that
                        // does not fit triggers autoScale. The scale is then stored in the
                        // history.
                        if ((getEditor().getMol() instanceof RgMoleculeGraphIface) &&
                                (((RgMoleculeGraphIface) getEditor().getMol()).
                                getRgroupCount() > 0)) {
                            return;
                        }
                        Rectangle bounds = getEditor().getPainter().getBoundsFor(
                                getEditor().getDocument(), 28.);

                        Dimension screen = sketchCanvas.getSize();
                        if (bounds.width > screen.width ||
                            bounds.height > screen.height) {
                            autoScale();
                        }

                        getEditor().saveScaleToHistory(getScale());
                    }
                };
                // Runs at once on the event dispatch thread, otherwise it is queued there.
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doAromatize(boolean v) {
        beginHourglass();
        try {
            if (v) {
                // Aromatizing uses the method from the user settings; false dearomatizes.
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }

    @Override
    public void doHydrogenize(boolean v) {
        beginHourglass();
        try {
            // Command 11 with the flag adds (true) or removes (false) explicit hydrogens.
            sketchCanvas.hydrogenize(11, v);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doClean(int dim) {
        cleanActionPerformed(dim, 0);
    }

    public void clean2D() {
        cleanActionPerformed(2, 0);
    }

    public void clean3D() {
        cleanActionPerformed(3, 0);
    }

    @Override
    public void doClean2dWedgeBonds() {
        Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    @Override
    protected void showConformers(int icell, Molecule m) {
        try {
            // Loads the conformer viewer by reflection with a constructor taking cell index,
            // molecule, panel and error display. Each reflective failure is reported through the
            // error display.
            MarvinModule mm = (MarvinModule)
                    MarvinModule.load("view.swing.ShowConformers",
                                      new Class[] {
                                              int.class,
                                              Molecule.class,
                                              MolPanel.class,
                                              ErrorDisplay.class
                                      },

                                      new Object[] {
                                              Integer.valueOf(icell),
                                              m,
                                              this,
                                              errorDisplay
                                      },
                                      this);
            mm.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        } catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }

    @Override
    public void doClean3dSelConf() {
        Molecule m = getMol();
        clean3dSelConf(0, m);
    }

    @Override
    public void doResetView() {
        MolEditor med = sketchCanvas.getEditor();

        //PagingSupport
        MDocument document = med.getDocument();
        // The selected page is remembered because the resets below change it.
        int selectedPage = 0;
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }

        MolPainter painter = med.getPainter();
        // Painter, canvas, keyboard buffer and sketch mode are reset before bounds are computed
        // again.
        painter.resetMolPainter();

        sketchCanvas.reset();
        keyboardInput.clear();
        backToSketching(true);

        //PagingSupport1/2
        painter.setBoundsFor(document);
        // autoScale refits the scroll bars for the new bounds, and the scale is then set to the
        // 100 percent value of 28. Clearing scrlpos makes the next setScrollbars center on the
        // content.
        autoScale();

        setScale(28.);
        scrlpos = false;
        setScrollbars();

        //PagingSupport2/2
        if (med.isMultipageEnabled()) {
            // The page is fitted, the remembered page restored, and the page fitted again so the
            // view ends on that page.
            fitPage(document.getPageSettings());
            // it resets selected page correctly
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
    }

    @Override
    public void doSaveImage() {
        // The image is saved only if the file chooser was confirmed.
        if (showSaveImageFileChooser(3)) {
            sketchCanvas.saveImage();
        }
    }

    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        // Reuses the first name box already in the document; a new one is created, aligned to the
        // molecule and added only if none exists.
        for (int i = 0; i < no && textBox == null; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                textBox = (MNameTextBox) o;
            }
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null,
                    sketchCanvas.getMol(), textBox);
            doc.addObject(textBox);
        }
        // Name text and box width are updated, then the change is recorded in the history so it
        // can be undone.
        getEditor().updateName(getMol(), true);
        updateNameBox();
        getEditor().historize();
        sketchCanvas.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        beginHourglass();
        try {
            String cmd = ev.getActionCommand();
            cmd = cmd != null ? cmd : "";

            // Commands starting with "plugin_" go to the plugin handler, the save timer's event
            // writes the personalization, and anything else is ignored.
            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if (ev.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    private void openMSpace() throws Exception {
        // Loads the 3D viewer module, shows its window and adds a clone of the current molecule.
        // An Exception passed back by the callback is rethrown so doOpenMSpace reports it.
        CallbackIface msw = loadMSpaceViewer(
                "beldetia.marvin.space.gui.MSpaceFrameViewer");

        Window mspaceViewer = getMSpaceViewer(msw);
        msw.callback("setSketchPanel", this);
        mspaceViewer.setVisible(true);

        Molecule mol = sketchCanvas.getMol().cloneMolecule();

        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);
        if (o1 != null && o1 instanceof Exception) {
            throw (Exception) o1;
        }
    }

    /**
     * Key handlers are empty; keyboard input reaches the editor through the key bindings instead.
     */
    @Override
    public void keyPressed(KeyEvent ev) {
    }

    @Override
    public void keyTyped(KeyEvent ev) {
    }

    @Override
    public void keyReleased(KeyEvent ev) {
    }

    void clearKeyin() {
        keyboardInput.clear();
    }

    public void doGenerics() {
        beginHourglass();
        try {
            DialogFactory df = (DialogFactory) MarvinModule.load(
                "sketch.swing.GenericsDialogFactoryImpl", this);
            if (df != null) {
                df.setSketchPanel(this);
                df.showDialog();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /*
     * Reads the predefined groups from the resource file and updates
     * the snapshot of loaded group definitions.
     */
    private void initAbbrevGroups() {
        // Does nothing while abbreviation groups are not allowed. A new collection is built and
        // swapped in, so readers never see a half-built snapshot.
        if (!abbrevGroupsAllowed) {
            return;
        }
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection vall = new AbbrevGroupCollection();

            /*
             * User groups are added first, before the predefined ones.
             */
            for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
                AbbrevGroupCollection c = usrAbbrevGroups[i];
                if (c != null) {
                    vall.add(c);
                }
            }

            if (abbrevGroups != null) {
                vall.add(abbrevGroups);
            }

            // The bundled resource is read line by line and joined with "\n"; a read error is
            // printed and the snapshot is kept without it.
            try {
                // the lines are joined with UNIX line separators
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        this.getClass().getResourceAsStream(
                        "/beldetia/marvin/io/formats/vmn/vmn.abbrevgroup")));
                String line = null;
                StringBuilder b = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    b.append(line);
                    b.append("\n");
                }

                vall.add(new AbbrevGroupCollection(b.toString()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            allAbbrevGroups = vall;

            // Keyboard input may be null after deserialization, so it is created before getting
            // the new snapshot. A type 3 change event follows.
            if (keyboardInput == null) {
                keyboardInput = new KeyboardInput(getEditor(), this);
            }
            keyboardInput.setAbbrevGroups(allAbbrevGroups);
            fireChangeEvent(new SketchChangeEvent(this, 3));
        }
    }

    /**
     * Opens the abbreviation groups dialog.
     */
    public void doAbbrevGroups() {
        beginHourglass();
        try {
            DialogFactory df = (DialogFactory) MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
            if (df != null) {
                df.setSketchPanel(this);
                AbbrevGroupsDialog agd = (AbbrevGroupsDialog) df.createDialog();
                agd.setNames(getAbbreviationNames());
                agd.open();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    private String[] getAbbreviationNames() {
        LinkedHashSet<String> names = null;
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection groups = allAbbrevGroups;
            if (groups != null) {
                // The LinkedHashSet drops repeated names and keeps the first one, so user groups
                // win. For example Me, Et, Me gives Me, Et. Without a snapshot the result is null.
                names = new LinkedHashSet<>(Arrays.asList(groups.getAbbrevNames()));
            }
        }
        return names != null ? (String[]) names.toArray(new String[names.size()]) : null;

    }

    private void initUserTemplates() {
        // The keyboard input is created under the lock if needed. The template molecules are then
        // fetched on a separate thread and handed to it when ready.
        synchronized (abbrevGroupLock) {
            if (keyboardInput == null) {
                keyboardInput = new KeyboardInput(getEditor(), this);
            }
        }
        Thread t = new Thread() {
            public void run() {
                importMoleculesWithAbbreviationsFinished(templateHandler.getMoleculesWithAbbreviations());
            }
        };
        t.start();

    }

    private void importMoleculesWithAbbreviationsFinished(Molecule[] mols) {
        keyboardInput.setMyTemplates(mols);
    }

    /*
     * Import abbreviation group molecule (fragment of a macromolecule),
     * and add it as "latest" sketch mode
     */
    public void selectAbbrevGroup(String s) {

        // Exact name search through the snapshot. A group that cannot be parsed is reported with
        // its source text and nothing changes.
        for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
            if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule m;
                try {
                    m = allAbbrevGroups.getMolecule(i);
                } catch (MRecordParseException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), ex);
                    return;
                } catch (MolFormatException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), ex);
                    return;
                } catch (IOException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), ex);
                    return;
                }
                MolEditor medit = sketchCanvas.getEditor();
                // The group is prepared, moved to the pointer and turned into a sketch mode. The
                // periodic system dialog is then closed.
                keyboardInput.prepareAbbrevGroup(m);
                m.moveTo(medit.getPointerPos());
                SketchMode so = medit.createSM(m);
                pressButton(so, false);
                setPeriodicSystemVisible(false);
                return;
            }
        }
        // Reached only when no group has the name; the default set colors are copied to the
        // current piece.
        ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
    }

    /**
     * String which was typed with the keyboard since the last reset
     */
    String getKeyinString() {
        return keyboardInput.getString();
    }

    /**
     * Strings which came up during the typing with the keyboard as possible
     * completion.
     */
    String[] getKeyinPossibleCompletions() {
        return keyboardInput.getPossibleCompletions();
    }

    /*
     * scrollbars
     */
    void pageDown() {
        // Scrolls half a canvas down but not past the bottom limit, the bounds' bottom plus half a
        // canvas height. Canvas height 400, corner 0 and bounds y -100 with height 600 give a
        // limit of 700; 400 + 200 < 700, so the scroll is 200. From corner 200 the scroll is 700 -
        // 600 = 100.
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        p.y += d.getHeight();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        int ymax = t.y + d.height / 2 + t.height;
        if (p.y + d.getHeight() / 2 < ymax) {
            scroll(0, (int) (d.getHeight() / 2));
        } else {
            scroll(0, ymax - p.y);
        }
        sketchCanvas.repaint();
    }

    void pageUp() {
        // Mirror of pageDown with the limit half a canvas above the bounds. Height 400 and bounds
        // y -100 give -300; from corner 0 the scroll is -200, from corner -200 only -100.
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        int ymin = t.y - d.height / 2;
        if (p.y - d.getHeight() / 2 > ymin) {
            scroll(0, (int) (-d.getHeight() / 2));
        } else {
            scroll(0, ymin - p.y);
        }
        sketchCanvas.repaint();
    }

    /**
     * Centralizes the display of the molecule.
     */
    public void centralizeMoleculeDisplay() {
        // The painter centers the content, and clearing scrlpos makes the scroll bars center on it
        // as well.
        getEditor().getPainter().setCentralized(true);
        scrlpos = false;
        setScrollbars(false);
    }

    /** Returns height of horizontal scrollbar if exists, else width of vertical scrollbar if exists, else 0 */
    public int getScrollbarExt() {
        // Used by autoScale to leave room for a scroll bar on each side of the canvas.
        if (hscrollbar != null) {
            return hscrollbar.getHeight();
        }
        if (vscrollbar != null) {
            return vscrollbar.getWidth();
        }
        return 0;
    }

    /**
     * Scrolls the canvas to (x, y), clamped to the ranges of the scrollbars.
     */
    void scrollCanvas(int x, int y, boolean magnifying, boolean addToHist) {
        // The largest value is maximum minus extent minus 1. Minimum -200, maximum 1000 and extent
        // 400 allow up to 599, so x = 700 becomes 599.
        int xMin = hscrollbar.getMinimum();
        int xMax = hscrollbar.getMaximum() - hscrollbar.getModel().getExtent() - 1;
        int yMin = vscrollbar.getMinimum();
        int yMax = vscrollbar.getMaximum() - vscrollbar.getModel().getExtent() - 1;

        setScrollbars(x < xMin ? xMin : (x > xMax ? xMax : x), y < yMin ? yMin : (y > yMax ? yMax : y), magnifying, addToHist);
    }

    public void setScrollbars() {
        setScrollbars(false, false);
    }

    public void setScrollbars(boolean addToHist) {
        setScrollbars(false, addToHist);
    }

    public void adjustScrollbars(int dx, int dy, boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            // Shifts the current values by the deltas and refits the ranges; nothing happens
            // before the scroll bars exist.
            setScrollbars(hscrollbar.getValue() + dx, vscrollbar.getValue() + dy, magnifying, addToHist);
        }
    }

    /**
     * Sets the scrollbars to match actual content
     */
    public void setScrollbars(boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), magnifying, addToHist);
        }
    }

    /**
     * Sets the scrollbars to match actual content and the point (x,y)
     */
    void setScrollbars(int x, int y, boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            // A canvas that is not yet laid out has no size, and no ranges can be derived.
            Dimension d = sketchCanvas.getSize();
            if (d.width <= 0 || d.height <= 0) {
                return;
            }

            double cx = 1;
            double cy = 1;
            // When magnifying, the current position is kept as a fraction of the old range
            // (minimum to maximum minus canvas size) and put back onto the new range. Minimum 0,
            // maximum 1400 and width 400 with x = 500 give 0.5. A new range of -300 to 500 then
            // yields x = 100.
            if (magnifying) {
                int xmin0 = hscrollbar.getMinimum();
                int ymin0 = vscrollbar.getMinimum();
                int xmax0 = hscrollbar.getMaximum() - d.width;
                int ymax0 = vscrollbar.getMaximum() - d.height;
                int xdiff = xmax0 - xmin0;
                int ydiff = ymax0 - ymin0;
                if (xdiff == 0 || ydiff == 0) {
                    cx = x - xmin0;
                    cy = y - ymin0;
                } else {
                    cx = (double) (x - xmin0) / xdiff;
                    cy = (double) (y - ymin0) / ydiff;
                }
            }

            MolEditor med = getEditor();
            Rectangle t;
            if (med.isMultipageEnabled()) {
                t = med.calcMultipageBoundingRectangle();
            } else {
                t = med.calcMolBoundingRectangle();
            }

            // The range starts half a canvas before the content bounds and spans their width, so
            // the content can be scrolled to the middle of the view.
            int xmin = t.x - d.width / 2;
            int ymin = t.y - d.height / 2;
            int xmax = xmin + t.width;
            int ymax = ymin + t.height;

            // Keeping the position widens the range to include it. Otherwise the position becomes
            // the middle of the range and later calls keep it.
            if (scrlpos) {
                if (magnifying) {
                    x = (int) (cx * (xmax - xmin) + xmin + 0.5);
                    y = (int) (cy * (ymax - ymin) + ymin + 0.5);
                }
                if (x < xmin) {
                    xmin = x;
                } else if (x >= xmax) {
                    xmax = x + 1;
                }
                if (y < ymin) {
                    ymin = y;
                } else if (y >= ymax) {
                    ymax = y + 1;
                }
            } else {
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;
                scrlpos = true;
            }

            // Listeners are detached while the values change, so adjustmentValueChanged does not
            // set the corner a second time.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);
            // Maximum is the range end plus the visible extent, so the scroll bar value covers
            // exactly xmin to xmax.
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);
            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            // The canvas corner follows the scroll bar. The range is stored in the history so
            // setScrollbarsAfterUndo can restore it, and the bars are disabled for an empty editor
            // or a disabled canvas.
            sketchCanvas.setCorner(x, y, addToHist);
            med.setScrollBarValuesToHist(xmin, xmax, ymin, ymax);
            med.updateMultipage(sketchCanvas.getSize());
            if (hasStatusBar) {
                getStatusBar().update();
            }
            if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
                hscrollbar.setEnabled(false);
                vscrollbar.setEnabled(false);
            } else {
                hscrollbar.setEnabled(true);
                vscrollbar.setEnabled(true);
            }
        }
    }

    /**
     * If an undo happens or a new molecule is loaded, the scrollbars has to be
     * set to the new position/size.
     */
    void setScrollbarsAfterUndo(Point corner, int[] sBVals) {
        Dimension d = sketchCanvas.getSize();
        // a history step made without scroll bar values (e.g. a Markush bond) leaves them as they are
        if (d.width <= 0 || d.height <= 0 || sBVals == null) {
            return;
        }
        hscrollbar.removeAdjustmentListener(this);
        vscrollbar.removeAdjustmentListener(this);

        // Uses the same value, extent, minimum and maximum layout as setScrollbars, with the
        // history's range and corner.
        hscrollbar.setValues(corner.x, d.width, sBVals[0], sBVals[1] + d.width);
        vscrollbar.setValues(corner.y, d.height, sBVals[2], sBVals[3] + d.height);

        hscrollbar.addAdjustmentListener(this);
        vscrollbar.addAdjustmentListener(this);

        //sets multipage position
        getEditor().updateMultipage(sketchCanvas.getSize());
        if (hasStatusBar) {
            getStatusBar().update();
        }
        if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
            hscrollbar.setEnabled(false);
            vscrollbar.setEnabled(false);
        } else {
            hscrollbar.setEnabled(true);
            vscrollbar.setEnabled(true);
        }
    }

    void scroll(int dx, int dy) {
        int x = hscrollbar.getValue();
        int y = vscrollbar.getValue();
        // Keeps the shifted position instead of recentering.
        scrlpos = true;

        setScrollbars(x + dx, y + dy, false, false);
    }

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        synchronized (getMolPanelLock()) {
            Point corner = sketchCanvas.getCorner();
            Object target = ev.getSource();
            // User scrolling of any of the five kinds moves the canvas corner along the changed
            // axis and records a history entry; other adjustment types are ignored.
            switch (ev.getAdjustmentType()) {
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                    if (target == hscrollbar) {
                        sketchCanvas.setCorner(ev.getValue(), corner.y, true);
                    } else if (target == vscrollbar) {
                        sketchCanvas.setCorner(corner.x, ev.getValue(), true);
                    }
                    MolEditor med = getEditor();
                    med.updateMultipage(sketchCanvas.getSize());
                    if (hasStatusBar) {
                        getStatusBar().update();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indicates if this panel was detached.
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * Returns true if the main periodic system dialog is visible.
     */
    public boolean isPeriodicSystemVisible() {
        return periodicSystemDialog != null && periodicSystemDialog.isVisible();
    }

    /**
     * Returns true if the periodic system is enabled for usage.
     */
    public boolean isPeriodicSystemEnabled() {
        return periodicSystemEnabled;
    }

    private void setPeriodicSystemEnabled(boolean enabled) {
        // Disabling closes an open dialog first. The event is named after the moreEnabled
        // parameter.
        if (enabled == false) {
            setPeriodicSystemVisible(false);
        }
        boolean oldValue = isPeriodicSystemEnabled();
        periodicSystemEnabled = enabled;
        firePropertyChange("moreEnabled", oldValue, isPeriodicSystemEnabled());
    }

    /**
     * Opens or closes the main periodic system dialog.
     */
    public void setPeriodicSystemVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            // Opening or closing is skipped when the dialog is already in the requested state.
            if (isPeriodicSystemVisible() == v) {
                return;
            }
            openPeriodicSystem(v);
        }
    }

    private void openPeriodicSystem(boolean visible) {
        // On first open the dialog is built by a loaded factory, opened and given the current
        // piece.
        if (periodicSystemDialog == null && visible) {
            beginHourglass();
            try {
                DialogFactory factory = (DialogFactory) MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl", this);
                factory.setSketchPanel(this);
                periodicSystemDialog = (PeriodicSystemDialog) factory.createDialog();
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
                // Once the panel stops showing, the dialog is closed and dropped.
                periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        if (e.getID() == 4
                                && !isShowing()) {
                            periodicSystemDialog.close();
                            periodicSystemDialog = null;
                        }
                    }
                });
                // A closed dialog is dropped so the next open builds a new one.
                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }
        if (periodicSystemDialog != null) {
            if (visible) {
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
            } else {
                periodicSystemDialog.close();
            }
        }
    }

    /**
     * Sets sketch mode. If centralize==true template gets centralized.
     */
    public void setSketchMode(SketchMode so, boolean centralize, boolean resize, boolean nomore, boolean release) {
        synchronized (getMolPanelLock()) {
            // A selector mode is remembered for later returns to selection.
            if (so.isSelector()) {
                lastSelectSM = so;
            }
            Molecule mol = so.getMol();
            MDocument doc = mol != null ? mol.getDocument() : null;

            // The template is moved to the origin when centralize is set and scaled by 1.54 when
            // resize is set. The scale is skipped for a zero bond length (below 0.00005). The
            // whole document moves when there is one.
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                if (centralize) {
                    DPoint3 p = doc != null ? doc.calcCenter() : mol.calcCenter();
                    mol.setLocation(p);
                    t.setTranslation(-p.x, -p.y, -p.z);
                }
                if (resize) {
                    double l = mol.bondlength();
                    if (l > 0.00005) {
                        t.setScale(1.54);
                    }
                }
                if (doc != null) {
                    doc.transform(t);
                } else {
                    mol.transform(t);
                }
                // A single non-query atom in a simple document becomes a plain atom mode.
                MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
                if (a != null && !a.isQuery() && (doc == null || doc.isSimpleMolecule())) {
                    so = new AtomSM(getEditor(), a);
                }
            }

            // Bonds and plain atoms (not query, not sgroup) in simple documents go through
            // pressButton, which checks the allowed elements. With a selection of more than one
            // atom and no atom number 0 template, the last selection mode is set again afterwards.
            if ((mol != null) && (mol.isBond()
                    || (mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup())) && (doc == null || doc.isSimpleMolecule())) {
                pressButton(so, nomore);
                if (lastSelectSM != null && getEditor().hasSelection()
                        && getEditor().getSelectionMolecule().getAtomCount() > 1 && (!mol.isAtom() || mol.getAtom(0).getAtno() != 0)) {
                    sketchCanvas.setSketchMode(lastSelectSM, true);
                }
            } else {
                // Other templates are set directly; with release and not nomore, the periodic
                // system dialog drops its pressed buttons.
                sketchCanvas.setSketchMode(so, true);
                if (release && !nomore) {
                    if (periodicSystemDialog != null) {
                        periodicSystemDialog.releaseAll();
                    }
                }
            }
        }
    }

    void backToSketching(boolean setsm) {
        MolEditor ed = getEditor();
        if (setsm) {
            // Re-applying the current mode resets its state before the 0x38 display option bits
            // are cleared without saving.
            ed.setSketchMode(ed.getSketchMode(), false);
        }
        int opts0 = getDispopts();
        opts0 &= ~0x38;
        setDispopts(opts0, false, true);
    }

    public boolean pressButton(boolean nomore) {
        return pressButton(getLastSelectSM(), nomore);
    }

    /**
     * Applies the given sketch mode on the canvas.
     */
    public boolean pressButton(SketchMode sm, boolean nomore) {
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();
            // A molecule the editor does not allow is refused before anything changes.
            if (mol != null && !getEditor().isAllowed(mol)) {
                return false;
            }
            boolean select = getEditor().hasSelection();
            if (!nomore && periodicSystemDialog != null) {
                periodicSystemDialog.setMolecule(mol);
            }
            beginHourglass();
            SketchMode prev = getEditor().getSketchMode();
            try {
                MolEditor ed = getEditor();
                sketchCanvas.setSketchMode(sm, true);
                // No change of mode counts as not pressed; the finally block still ends the
                // hourglass.
                if (ed.getSketchMode() == prev) {
                    return false;
                }
            } finally {
                endHourglass();
            }
            // A rubber mode chosen over a selection made in a selector mode brings that selector
            // back and reports true. Bond modes also report true, and everything else false.
            if (sm.isRubber() && select && prev.isSelector()) {
                setSketchMode(prev, false, false, false, false);
                return true;
            }
            if (sm instanceof BondSM) {
                return true;
            }
            return false;
        }
    }

    void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            // Fits the preview molecule to the button's parent size. The scale is capped by
            // buttonMaxScale when that is set, and the molecule is drawn with a fixed rotation
            // step. The status bar is refreshed with or without a button.
            if (mbutton != null) {
                Molecule m = sketchCanvas.getMol();
                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false, false);
                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }
                mbutton.setRotDiff(0.2617993877991494);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }
            if (hasStatusBar) {
                getStatusBar().update();
            }
        }
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        // Disabled panels ignore presses and do not take focus.
        if (!isEnabled())
            return;

        synchronized (getMolPanelLock()) {
            requestFocusInWindow();
        }
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
    }

    void changeDim() {
        Molecule m = getEditor().getMol();

        // From 2D the molecule just becomes 3D. From 3D any atom with a nonzero z asks whether to
        // clean in 2D, and declining leaves everything unchanged; flat molecules are cleaned
        // without asking.
        if (getCleanDim() == 2) { // 3D
            m.setDim(3);
            setCleanDim(3);
        }
        else {
            MoleculeGraph umol = m.getGraphUnion();
            boolean is3d = false;

            for (int i = 0; i < umol.getAtomCount() && !is3d; i++) {
                MolAtom a = umol.getAtom(i);
                if (a.getZ() != 0.0f)
                    is3d = true;
            }
            if (is3d) {
                int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", // message
                    "Clean in 2D?", // title
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (r != JOptionPane.YES_OPTION)
                    return;

                doClean(2);
            }
            else
                doClean(2);
        }
    }

    /**
     * Returns true if the editor is in window mode. In applet mode it returns false for button mode and true for detached
     * window mode. (Thus a SketchPanel initially displays as winmode==false.)
     */
    public boolean getWinmode() {
        // With a frame, window mode means the panel is its content pane; without one, stand-alone
        // use counts as window mode and applet use does not.
        if (mframe != null)
            return mframe.getContentPane() == this;

        return applet == null;
    }

    /**
     * Switches between winmode and other applet modes, such as button mode. The states of other buttons and other flags are left unchanged.
     * 
     * @param x winmode flag, if true, open a stand alone window
     */
    public void setWinmode(boolean x) {
        setWinmode(x, false);
    }

    private void setWinmode(boolean x, boolean transfering) {
        synchronized (getMolPanelLock()) {
            Boolean old;
            if (mframe != null)
                old = new Boolean(mframe.getContentPane() == this);
            else
                old = new Boolean(applet == null);

            // Only applets and embedded panels track the detached state.
            if (applet != null || mvindex >= 0)
                setDetached(x);

            if (x) {
                // In an applet, opening the window turns the applet area into the button, opens
                // the frame and marks the button selected.
                if (applet != null) {

                    setButtonmode(true);
                    makeMyFrame();
                    if (mbutton != null)
                        mbutton.setSelected(true);
                    applet.validate();
                    setScrollbars();
                }
                setCloseEnabled(true);
            }
            else {
                // Leaving window mode closes the periodic system dialog. An applet keeps the
                // current canvas size as the preferred size.
                setPeriodicSystemVisible(false);
                if (applet != null) {
                    sketchCanvas.setPrefsize(sketchCanvas.getSize());
                    if (mbutton != null)
                        mbutton.setSelected(false);
                }
                // An embedded panel stops and returns its document, index and changed flag to the
                // parent panel. Otherwise the frame is hidden, and close stays enabled only
                // outside applets.
                if (mvindex >= 0) { // embedded in a parent panel
                    startstop(true);
                    assert moleculeProvider != null;
                    Object v[] = new Object[3];
                    v[0] = sketchCanvas.getMol().getDocument();
                    v[1] = new Integer(mvindex);
                    v[2] = new Boolean(sketchCanvas.getEditor().hasChanged());
                    getParentMolPanel().callback("removeSketch", v);
                }
                else if (mframe != null)
                    hideWindow(mframe);
                setCloseEnabled(applet == null);
            }

            changeListeners.firePropertyChange("winmode", old, new Boolean(x));
            // Auto scaling and the transfer run after the winmode event, in that order.
            if (autoScale)
                autoScale();
            transfer(transfering);
        }
    }

    private void transfer(boolean transfering) {
        // Without a provider nothing is transferred. A forced transfer skips confirmation. If the
        // user declines, the provider gets null with false.
        if (moleculeProvider != null) {
            if (transfering || !isTransferCanceled()) {
                if (!transferSelection)
                    getEditor().unselect();
                // The changed flag is true whenever transferSelection is on, even if nothing was
                // edited.
                moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), sketchCanvas.getEditor().hasChanged() || transferSelection);
            } else
                moleculeProvider.setMolecule(mvindex, null, false);
        }
    }

    private boolean isTransferCanceled() {
        // The dialog appears only with confirmation on and an edited molecule; the short-circuit
        // skips it otherwise.
        return showTransferDialog && sketchCanvas.getEditor().hasChanged() && showConfirmTransferDialog() == JOptionPane.NO_OPTION;
    }

    public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol) {
        Object[] v = new Object[4];
        v[0] = f;
        v[1] = opts;
        v[2] = what;
        // The molecule goes along only for commands starting with "save", e.g. "saveAs"; load
        // commands get null.
        v[3] = what.startsWith("save") ? mol : null;
        return v;
    }

    /**
     * Called by the molecule loader when loading has finished. Processes the
     * loaded molecules or abbreviation groups on the second run.
     */
    public boolean molLoaderFinished(MolLoader loader) {


        boolean secondRun = loader.isSecondRun();
        // The superclass handles the first run and its own loads; a true result ends processing
        // here.
        if (super.molLoaderFinished(loader))
            return true;

        boolean isMolLoaderFinished = false;

        if (secondRun) {
            long id = loader.getId();
            // Loads with ids from 196608 up to but not including 262144 are left alone here.
            if (id >= 196608 && id < 262144)
                return false;
            beldetia.struc.Molecule mols[] = loader.getMols();

            // The abbreviation load started by startLoadingAbbreviations replaces the predefined
            // groups and rebuilds the snapshot and user templates; any other id goes to molLoaded.
            if (id == 66048L) { // abbreviation groups
                String text = loader.getAbbrevGroups();
                if (text != null) {
                    abbrevGroups = new AbbrevGroupCollection(text);
                    initAbbrevGroups();
                    initUserTemplates();
                }
            }
            else {
                molLoaded(mols, id);
                isMolLoaderFinished = true;
            }
            loader.clear();

            // In an applet the load-finished script runs on its own thread after a molecule load.
            if (isMolLoaderFinished && applet != null) {
                String action = molLoaderFinishedJs;
                if (molLoaderFinishedJs != null) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            js(action);
                        }
                    };
                    t.start();
                }
            }
        }

        return false;
    }

    @Override
    public Object callback(String method, Object arg) {
        // Superclass commands come first; a non-null result is returned as is.
        Object ret = super.callback(method, arg);
        if (ret != null)
            return ret;

        if (method.equals("setFileFromLoadSave")) {
            synchronized (getMolPanelLock()) {
                // The load-save module reports its file and molecule; the molecule is loaded with
                // id 0 and becomes the edited one.
                CallbackIface mod = (CallbackIface) arg;
                setFile((File) mod.callback("getFile", null));
                Molecule m = (Molecule) mod.callback("getMol", null);
                if (m != null) {
                    Molecule mols[] = new Molecule[1];
                    mols[0] = m;
                    molLoaded(mols, 0);
                }
            }
            return null;
        }
        
        if (method.equals("savePerformed")) {
        	// Marks a finished save so isExitCanceled lets the exit go through, and resets the
        	// editor's changed state.
        	isSavedBeforeExit = true;
        	getEditor().savePerformed();  
        	if(hasStatusBar) {
        		getStatusBar().update();
        	}
        	return null;
        }

        if (method.equals("getMol")) {
            // Returns a clone with its document, with contracted groups shown expanded.
            Molecule m = getMol().cloneMoleculeWithDocument();
            m.setGUIContracted(false);
            return m;
        }

        if (method.equals("getSketchPanel")) {
            return this;
        }
        
        if (method.equals("keyBufferCleared")) {
            repaint();
            return null;
        }

        return null;
    }

    /**
     * Sets user defined abbreviations
     */
    public void setUsrAbbrevGroups(int i, Molecule[] mols) {
        // The slot is replaced and the snapshot rebuilt right away.
        AbbrevGroupCollection v = new AbbrevGroupCollection(mols);
        usrAbbrevGroups[i] = v;
        initAbbrevGroups();
    }

    /**
     * Called when molecules have been loaded, also from callback('setFileFromLoadSave').
     */
    public void molLoaded(Molecule[] mols, long id) {
        // A panel without children has been torn down, so loads arriving late are dropped.
        if (getComponentCount() == 0)
            return;

        Molecule m = mols != null && mols.length > 0 ? mols[0] : null;

        super.molLoaded(mols, id);

        // Each loaded molecule gets unset palette colors filled from the canvas background, or the
        // panel background before the painter exists.
        for (int i = 0; mols != null && i < mols.length; i++) {
            Molecule mm = mols[i];
            if (mm != null) {
                MolPainter p = getCanvas().getPainter();
                Color bg = p != null ? p.getBackground() : getMolbg();
                painterCommon.fillUnsetSetPaletteInDoc(mm, bg);
            }
        }

        // Id 0 makes the first molecule the edited one. An R-group molecule is zoomed to its
        // scaffold, and the last history step is dropped in favour of one recorded after the zoom.
        if (id == 0) {
            setMol(m, true);

            // show the scaffold when an R-group molecule is opened
            if (m instanceof RgMoleculeGraphIface) {
                if (((RgMoleculeGraphIface) m).getRgroupCount() > 0) {
                    zoomToScaffold();
                    setScrollbars(true, false);
                    getEditor().unhistorize();
                    getEditor().historizeAfterZoom(false, new MoleculeGraph[] {((RgMoleculeGraphIface) m).getRootG()});
                }
            }
        }
        else if (id == 131072L) {
            // Id 131072 turns the molecule into a template mode as it is; 131073 centers it first,
            // which is how paste into a non-empty editor places its structure.
            SketchMode sm = getEditor().createSM(m);
            setSketchMode(sm, false, false, false, true);
        }
        else if (id == 131073L) {
            SketchMode sm = getEditor().createSM(m);
            setSketchMode(sm, true, false, false, true);
        }
        if (getMol() != null && !isValenceCheckEnabledParameter)
            getMol().setValenceCheckEnabled(false);
    }

    public void updateMol(int index, Molecule mol) {
        setMol(mol, false);
    }

    /**
     * Shows this panel in its own frame.
     */
    public void makeMyFrame() {
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if(changeListeners != null)
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue(), src = ev.getSource();

        Component comp = src instanceof Component ? (Component) src : null;
        if (name.equals("ancestor")) {
            Container p = comp.getParent();
            if (p != null && comp == mbutton) {
                synchronized (getMolPanelLock()) {
                    Dimension d = p.getSize();
                    mbutton.setReqSize(d);
                    mbuttonfit();
                    p.validate();
                }
            }
        }
        else if (name.equals("chiralitySupport")) {
            int v = -1;
            for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--)
                if (RS_OPTIONS[i].equals(value))
                    v = i;
            if(v == -1) {
                try {
                    v = new Integer(value.toString()).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
            }
            sketchCanvas.getEditor().setChiralitySupport(v);
            MolPainter p = mpainter;                            
            if (p != null)
                  p.getCommon().setChiralitySupport(v);       
        }
        else if (name.equals("terminalBondDeletionStyle"))
            getEditor().setDeleteRemovesTerminalAtoms(value.equals("withAtom"));
    }

    @Override
    public void componentResized(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            if (sketchCanvas.getMol() != null)
                updateNameBox();
            setScrollbars(true);
        }
    }

    @Override
    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas)
            setScrollbars(true);
    }

    @Override
    public void componentMoved(ComponentEvent ev) {
    }

    @Override
    public void componentHidden(ComponentEvent ev) {
    }

    /**
     * Retrieves the MolButton used for docked mode.
     */    
    public MolButton getMButton() {
        return mbutton;
    }

    /**
     * Retrieves the index of the molecule on which the editor window was opened.
     */    
    public int getMVIndex() {
        return mvindex;
    }

    /**
     * Sets the molecule to be edited.
     */    
    public void setMol(Molecule m, boolean init) {
        if (m != null) {
            MDocument doc = m.getDocument();
            // The editor always works on a clone. If the molecule has a document, the clone is
            // that document's main molecule in a copy of the document (its objects and pages).
            // Null becomes a new empty molecule, so the null check below always passes.
            m = doc != null ? doc.cloneDocument().getPrimaryMolecule() : m.cloneMolecule();
        }
        else
            m = new Molecule();
        
        // Valence checking is turned off on the clone, not on the caller's molecule.
        if (m != null && !isValenceCheckEnabledParameter)
            m.setValenceCheckEnabled(false);
        
        final Molecule m1 = m;
        
        // Setting the molecule touches Swing components, so it runs on the event dispatch thread,
        // at once or queued.
        if (SwingUtilities.isEventDispatchThread())
            setMolInAwtThread(m1);
        else
            SwingUtilities.invokeLater(new Runnable() { public void run() { setMolInAwtThread(m1); } });

    }

    private void setMolInAwtThread(Molecule m1) {
        // Recenters, takes the clean dimension from the molecule, sets it on the canvas, refreshes
        // controls and preview, and auto scales if enabled. Multi-page documents go back to the
        // first page and fit it.
        scrlpos = false;
        setCleanDim(m1.getDim());
        sketchCanvas.setMol(m1);
        updateControls();
        mbuttonfit();
        if (getAutoScale())
            autoScale();
        MolEditor med = getEditor();
        if (med != null && med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }
    }

    /**
     * Sets the molecule to be edited from a string, specifying options.
     */    
    public void setMol(String s, String opts) {
        // A blank or null string loads nothing and leads to a new empty molecule through
        // molLoaded.
        if (s != null && s.trim().length() != 0)
            startLoader(s, opts, 0, false);
        else
            molLoaded(null, 0);
    }

    /**
     * Sets the molecule to be edited by reading it from a file.
     */    
    public void setMol(File f, String opts) {
        openMolfile(f, opts);
    }

    /**
     * Retrieves the molecule in the editor.
     */
    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    public void setCleanDim(int dim) {
        int prevdim = getCleanDim();
        // On a change the current background and rendering are stored as defaults for the previous
        // dimension, and the defaults for the new one are applied. For example, going from 2 to 3
        // keeps the present colors as the 2D defaults.
        if (dim != prevdim) {
            super.setCleanDim(dim);
            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);
            String rendering = getRendering();
            setDefaultRendering(rendering, prevdim);
            rendering = getDefaultRendering(dim);
            setRendering(rendering);

            if(hasStatusBar)
                getStatusBar().setDim(dim);
        }
    }

    public MDocument getDocument(int icell) {
        // The sketcher has a single cell, so any index other than 0 gives null.
        if (icell == 0) {
            beldetia.struc.Molecule mol = sketchCanvas.getMol();
            return mol.getDocument();
        }
        else
            return null;
    }

    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    /**
     * Gets the selected piece of the molecule, or a piece at the cursor, if any.
     */    
    public beldetia.struc.Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    /**
     * Retrieves the object under the mouse pointer.
     */    
    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    /**
     * Sets the display options. Valid for all GUI components built on this panel, such as the MolEditor.
     * 
     * @param opts the new display options 
     * @param save if true, the display options are stored
     * @param setmenus passed to the superclass
     * @see MolPainterCommon#setDispopts
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        // The options also go to the shared painter settings and to the button painter, then the
        // preview is refitted and the canvas repainted.
        super.setDispopts(opts, save, setmenus);
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null)
                common.setDispopts(opts);
        }
        mbuttonfit();
        if (sketchCanvas != null)
            sketchCanvas.repaint();
    }

    /**
     * Sets the color scheme for atoms
     * @param v the color scheme
     */
    public void setColorScheme(String v) {
        super.setColorScheme(v);
        // The scheme is stored in the user settings, so it applies to later sessions.
        userSettings.setSketchColorScheme(v);
    }

    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(as);
            // Turning auto scaling on rescales right away.
            if (as)
                autoScale();
        }
    }

    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            // The size is stored in the settings, passed to the canvas, and the scroll bars are
            // refitted because bounds change with it.
            super.setAtomsize(l);
            userSettings.setAtomSize(l);
            sketchCanvas.setAtomAndBondSizes(l, getBondSpacing());
            setScrollbars();
        }
    }

    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }

    @Override
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            // The button painter gets the base font and resets its fonts as well as the editor
            // painter.
            super.setAtomFont(f);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(f);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    /**
     * Returns the scale of the current view.
     * Eg. 28 is 100%.
     */
    public double getScale() {
        return sketchScale;
    }

    public void setScale(double m) {
        // The old value is taken before the assignment. The change goes to both listener sets, the
        // canvas painter among them, and the scale is stored as the image scale.
        Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        changeListeners.firePropertyChange("scale", old, new Double(m));
        firePropertyChange("scale", old, new Double(m)); // the canvas's painter follows
        userSettings.setProperty("imageScale", String.valueOf(m), false);
    }

    /**
     * Sets the zoom factor from the button mode display panel, and updates the scrollbars, too
     * @param zoom the zoom factor (1.0 -> 100 percent)
     */
    public void setMagnification(double zoom) {
        // A zoom of 1.0 gives scale 28. Nothing happens when the scale is unchanged; otherwise the
        // view is recentered.
        double scale = zoom * 28;
        if (scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }

    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    /**
     * Sets the stick to existing element distance.
     */
    public void setStickdst(double l) {
        MolEditor med = sketchCanvas.getEditor();
        // The editor receives the distance as command 13 with a double value; the property event
        // carries the previous distance.
        Object old = new Double(med.getStickdst());
        med.edit(13, l);
        changeProperty("stickdst", String.valueOf(l));
        changeListeners.firePropertyChange("stickdst", old, new Double(l));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    /**
     * Sets the fragment to fragment merge distance.
     */
    public void setMergedst(double l) {
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();
            Object old = new Double(med.getMergedst());
            // The editor receives the distance as command 12; listeners get the old and new
            // values.
            med.edit(12, l);
            changeProperty("mergedst", String.valueOf(l));
            changeListeners.firePropertyChange("mergedst", old, new Double(l));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    public void setUndo(int d) {
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();
            Object old = new Integer(med.getUndo());
            // Sets the undo depth, fires an "undo" property event and refreshes the controls.
            med.setUndo(d);
            sketchCanvas.getEditor().setUndo(d);
            changeProperty("undo", String.valueOf(d));
            changeListeners.firePropertyChange("undo", old, new Integer(d));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setHistory(History hist) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setHistory(hist);
        }
    }

    public History getHistory() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getHistory();
        }
    }

    public void setValenceErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(v);
            super.setValenceErrorVisible(v);
        }

    }

    public void setMarvinViewVisible(boolean in3d) {
        beginHourglass();
        try {
            // Errors from opening the view window are reported as firewall errors.
            setMarvinViewVisible(in3d, getEditor().getDocument(), null, null);
        }
        catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        }
        finally {
            endHourglass();
        }
    }

    /**
     * Shows a copy of the document in a MarvinView window; for 3D the copy is cleaned in 3D
     * first.
     */
    private void setMarvinViewVisible(boolean in3d, MDocument doc, String title, String params) {
        // Works on a clone of the main molecule graph, cleaned in 3D when a 3D view is asked for
        // and the clone is not 3D. The new window disposes itself on close and opens near this
        // panel.
        Molecule m = ((Molecule) doc.getMainMoleculeGraph()).cloneMolecule();
        if (in3d && m.getDim() != 3) {
            m.clean(3, null);
        }
        beldetia.marvin.beans.MViewPane view = new beldetia.marvin.beans.MViewPane();
        if (params != null) {
            view.setParams(params);
        }
        view.setM(0, m);
        JFrame f = new JFrame(title != null ? title : "MarvinView");
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(view);
        f.pack();
        f.setLocationRelativeTo(this);
        f.setVisible(true);
    }

    public void setBondDraggedAlong(boolean v) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    /**
     * Returns whether reactions are supported by the editor.
     */

    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean v) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            boolean reactionSupport = med.isReactionSupported();
            Boolean old = new Boolean(reactionSupport);
            // Listeners are told only when the setting actually changes.
            if (reactionSupport != v) {
                Boolean val = new Boolean(v);
                med.setReactionSupported(v);
                changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    @Override
    public void setDebug(int debug) {
        super.setDebug(debug);
        // A DnD handler that exists gets the same debug level.
        DnD dnd = sketchDnD;
        if (dnd != null)
            dnd.setDebug(debug);
    }

    @Override
    public void setBackground(Color color) {
        synchronized (getMolPanelLock()) {
            // The recursive pass gives children the color but skips the canvas, which keeps its
            // own background.
            super.setBackground(color);
            setBackgroundRecursively(this, color);
        }
    }

    @Override
    public Color getMolbg() {
        // The editor painter's background counts once the painter exists; before that the panel
        // background is used.
        return  getEditor().getPainter() == null ? 
                super.getBackground() : 
                getEditor().getPainter().getBackground();
        
    }

    
    @Override
    public void setMolbg(Color c) {
        // Both painter and panel get the color so getMolbg stays consistent before and after the
        // painter exists.
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setBackground(c);
        }
        super.setBackground(c);
    }    

    
    protected void setMarvinCursor(Cursor cursor) {
        Component c = sketchCanvas;
        if (c != null)
            sketchCanvas.setCursor(cursor);
    }

    /**
    * Set fixed color for atoms belonging to a specific atom set.
    */
    @Override
    public void setAtomSetColor(int atomSet, Color c) {
        // A null color sets color mode 2 for the set instead of an RGB value; the superclass is
        // updated in both cases.
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (c == null) {
                doc.setAtomSetColorMode(atomSet, 2);
            } else {
                doc.setAtomSetRGB(atomSet, c.getRGB());
            }
        }
        super.setAtomSetColor(atomSet, c);
    }

    /**
     * Set fixed color for bonds belonging to a specific bond set.
     */
    public void setBondSetColor(int bondSet, Color c) {
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (c == null) {
                doc.setBondSetColorMode(bondSet, 2);
            } else {
                doc.setBondSetRGB(bondSet, c.getRGB());
            }
        }
        super.setBondSetColor(bondSet, c);
    }

    /**
     * Set background color for the components of a container recursively. All
     * sub-components but the sketcher canvas will get the background color.
     */
    private static void setBackgroundRecursively(Container pane, Color bg) {
        // The canvas keeps its background, but its own children are still visited.
        for (int i = pane.getComponentCount() - 1; i >= 0; i--) {
            Component c = pane.getComponent(i);
            if (!(c instanceof SketchCanvas)) {
                c.setBackground(bg);
            }
            if (c instanceof Container) {
                setBackgroundRecursively((Container) c, bg);
            }
        }
    }

    public void addRecentFileToUserSettings(java.io.File file) {
        if (file != null)
            userSettings.addToSketchRecentFileList(file);
    }

    public void setSaveCwdToUserSettings(File cwd) {
        if (cwd != null) {
            // A file is replaced by its directory before the path is stored.
            if (cwd.isFile())
                cwd = cwd.getParentFile();
            userSettings.setSketchSaveWorkingDir(cwd.getAbsolutePath());
        }
    }

    public void setLoadCwdToUserSettings(File cwd) {
        if (cwd != null) {
            if (cwd.isFile())
                cwd = cwd.getParentFile();
            userSettings.setSketchLoadWorkingDir(cwd.getAbsolutePath());
        }
    }

    public File getLoadCwdFromUserSettings() {
        return userSettings.getSketchLoadWorkingDir();
    }

    public File getSaveCwdFromUserSettings() {
        return userSettings.getSketchSaveWorkingDir();
    }

    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    private Color getDefaultMolbg(int dim) {
        UserSettings userSettings = getUserSettings();
        if (userSettings != null) {
            // Dimension 3 uses the 3D setting; every other dimension uses the 2D one, and the
            // result is null without settings.
            return dim == 3 ? userSettings.getSketchMolbg3d() : userSettings.getSketchMolbg2d();
        } else {
            return null;
        }
    }

    public void setDefaultMolbg(Color c) {
        setDefaultMolbg(c, getCleanDim());
    }

    private void setDefaultMolbg(Color c, int d) {
        UserSettings settings = getUserSettings();
        // Dimension 0 updates both the 3D and 2D defaults.
        if (d == 3 || d == 0)
            settings.setSketchMolbg3d(c);
        if (d == 2 || d == 0)
            settings.setSketchMolbg2d(c);
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String schemeName) {
        setSketchColorScheme(schemeName);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String schemeName) {
        setSketchImplicitH(schemeName);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings userSettings = getUserSettings();
        return dim == 3 ? userSettings.getSketchRendering3d() : userSettings.getSketchRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        setDefaultRendering(rendering, getCleanDim());
    }

    private void setDefaultRendering(String rendering, int d) {
        UserSettings settings = getUserSettings();
        // Dimension 0 updates both renderings, as for the background.
        if (d == 3 || d == 0)
            settings.setSketchRendering3d(rendering);
        if (d == 2 || d == 0)
            settings.setSketchRendering2d(rendering);
    }

    /**
     * Empty here; setting the default navigation mode has no effect in the sketcher.
     */
    public void setDefaultNavmode(String navmode) {
    }

    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d";
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    public void setCarbonVisibility(String visibility) {
        // Display options are compared before and after, so the canvas is repainted only when the
        // visibility really changed. The choice is always stored in the settings.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(visibility);
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
        userSettings.setSketchCarbonVisibility(visibility);
    }

    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }

    public void setLigandOrderVisibility(String visibility) {
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(visibility);
            userSettings.setSketchLigandOrderVisibility(visibility);
        }
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }

    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }

    public Color getAtomSetColor(int atomSet) {
        MolPainter p = getCanvas().getPainter();
        // Uses the canvas painter's palette as the fallback colors.
        return painterCommon.getAtomSetColor(atomSet, null, p.getColors());
    }

    void updateSketcherMenus() {
        // Listeners and the pages menu (type 1 event) are refreshed, then text editing is started
        // or ended depending on whether a text box has focus.
        fireChangeEvent();
        updatePagesMenu();
        if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else {
            setEditorMode(0);
        }
    }

    /**
     * Sets new editor mode for an object at current edit location.
     * 
     * @param objid
     *            Editor object to be activated
     */
    private void setEditorMode(int objid) {
        // Mode 1 loads the text box editor on first use, passes it to the key bindings and points
        // it at the focused text box; any other id means no editor. endEditing and beginEditing
        // run only when the active editor changes.
        MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;
        if (objid == 1) {

            // mtext editor
            MolEditor med = getEditor();
            if (textBoxEditor == null) {
                MObjectEditor t = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                t.init(this);
                textBoxEditor = t;
                sketchKeyBindings.setTextBoxEditor(textBoxEditor);
            }
            nextobjed = textBoxEditor;
            MTextBox mo = med.getFocusedMTextBox();
            textBoxEditor.setMObject(mo);
        }
        if (prevobjed != nextobjed) {
            if (prevobjed != null) {
                prevobjed.endEditing();
            }
            if (nextobjed != null) {
                nextobjed.beginEditing();
            }
        }
        objectEditor = nextobjed;
    }

    public TextEditor getTextEditor() {
        if (textBoxEditor != null && textBoxEditor instanceof TextEditor) {
            return (TextEditor) textBoxEditor;
        }
        return null;
    }

    public void updateControls() {
        // A 3D molecule forces 3D cleaning; a 2D one leaves the clean dimension as it is. A bond
        // piece releases the pressed periodic system buttons.
        MolEditor med = sketchCanvas.getEditor();
        int moldim = med.getMolDim();
        if (moldim == 3) {
            setCleanDim(moldim);
        }
        updateSketcherMenus();

        synchronized (getMolPanelLock()) {
            Molecule mol = med.getPiece();
            if (mol != null && mol.isBond() && periodicSystemDialog != null) {
                periodicSystemDialog.releaseAll();
            }
        }
        mbuttonfit();
    }

    /**
     * Cleans the sketch in the current clean dimension.
     */
    protected void clean(int cdim) {
        // The canvas cleans in the panel's current clean dimension; the view update then runs on
        // the event dispatch thread.
        sketchCanvas.clean(getCleanDim());
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    clean0();
                }
            });
        } else {
            clean0();
        }
    }

    private void clean0() {
        MolEditor med = getEditor();
        // Keeps the scroll position only after a partial selection was cleaned; a full clean
        // recenters the view.
        scrlpos = med.hasSelection() && !med.isAllSelected();
        setScrollbars(true);
        mbuttonfit();
    }

    /**
     * Regenerates bonds and records the change in the editor history.
     * 
     * @param icell
     *            regenerator cell index
     */
    protected boolean regenBonds(int icell) {
        boolean ok = super.regenBonds(icell);
        // A successful regeneration is recorded as editor command 10 in the history and marks the
        // document edited.
        if (ok) {
            getEditor().edit(10);
            getEditor().historize();
            getEditor().setDocumentEdited();
        }
        return ok;
    }

    protected void initCursor() {
        synchronized (getMolPanelLock()) {
            // Both the panel and the applet get the cursor.
            super.initCursor(this);
            super.initCursor(applet);
        }
    }

    // repaints the sketch canvas
    protected void repaintMols() {
        SketchCanvas b = sketchCanvas;
        if (b != null) {
            b.repaint();
        }
    }

    // Checker API
    public boolean canRemoveAbsChiral() {
        MolEditor moledit = sketchCanvas.getEditor();
        return moledit.canSetAbsStereo(false);
    }

    public boolean canSetAbsChiral() {
        MolEditor moledit = sketchCanvas.getEditor();
        return moledit.canSetAbsStereo(true);
    }

    private void setDetached(boolean v) {

        synchronized (getMolPanelLock()) {

            // An unchanged state fires no event.
            if (isDetached() == v) {
                return;
            }
            this.detached = v;

            setDetached0(v);
        }
    }

    private void setDetached0(boolean v) {
        synchronized (getMolPanelLock()) {
            // The old value is taken as the opposite of the new one, so listeners always see a
            // change.
            Boolean old = new Boolean(!v);
            Boolean val = new Boolean(v);
            changeListeners.firePropertyChange("detachMode", old, val);
        }
    }

    // --- implementation of toolbars ---

    /**
     * Tries to find a toolbar with the specified identifier.
     * 
     * @param id
     *            toolbar identifier
     * @return the toolbar found
     */
    public JToolBar getToolbar(String id) {
        return dockPane.getToolBar(id);
    }

    /**
     * Returns the identifiers of the available toolbars.
     * 
     * @return the identifiers of the available toolbars
     */
    public String[] getToolbarIDs() {
        return dockPane.getToolBarNames();
    }

    /**
     * Returns whether or not the specified toolbar is visible.
     * 
     * @param name
     *            id of toolbar
     * @return visibility of the specified toolbar
     */
    public boolean isToolbarVisible(String name) {
        return dockPane.isToolBarVisible(name);
    }

    /**
     * Sets the visibility of the specified toolbar.
     * 
     * @param name
     *            name of the toolbar to be made visible
     * @param b
     *            the visibility of the toolbar
     */
    public void setToolbarVisible(String name, boolean b) {
        // After showing or hiding one toolbar, the aggregate flag is recomputed only if it differs
        // from the requested state.
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }
        if (isToolbarVisible() != b) {
            updateToolbarVisibility();
        }
    }

    /**
     * Sets a new value for the toolbarVisible property. This method is called
     * when a toolbar identified with its id visibility changes.
     */
    private void updateToolbarVisibility() {
        boolean oldValue = toolbarVisible;
        // The flag becomes true when at least one toolbar is visible.
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    /**
     * Returns true if at least one toolbar is visible, and false otherwise.
     * 
     * @return visibility state of all toolbars
     */
    private boolean hasVisibleToolbar() {
        String[] ids = dockPane.getToolBarNames();
        for (int i = 0; i < ids.length; ++i) {
            if (dockPane.isToolBarVisible(ids[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether or not any toolbar is visible publicly.
     * 
     * @return toolbar visibility state
     */
    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /**
     * Sets toolbar visible state. Use this for convinience.
     * 
     * @param b
     *            the visibility of toolbar visible property
     */
    public void setToolbarVisible(boolean b) {
        // The field is set before the toolbars are changed, so each per-toolbar call sees a
        // matching flag and skips recomputing it; one event is fired at the end.
        if (b == isToolbarVisible())
            return;
        boolean oldValue = isToolbarVisible();
        toolbarVisible = b;
        setToolbarVisibleImpl(b);
        // trigger property change event
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    /**
     * Sets the visibility of all toolbars of this panel.
     * 
     * @param b
     *            the visibility of toolbars
     */
    private void setToolbarVisibleImpl(boolean b) {
        // The constructor calls setToolbarVisible before the dock pane exists.
        if (dockPane == null)
            return;
        String[] ids = dockPane.getToolBarNames();
        for (int i = 0; i < ids.length; ++i)
            setToolbarVisible(ids[i], b);
    }

    // --- slave mode support group ---

    /**
     * Switches between applet button mode and sketcher mode if executed as applet.
     * @param x the new button mode
     */
    private void setButtonmode(boolean x) {

        synchronized (getMolPanelLock()) {

            // Only a top-level applet has a button mode.
            if (getMVIndex() >= 0 || applet == null) {
                return;
            }
            if (x) {
                Molecule m = sketchCanvas.getMol();
                MolButton b = mbutton;
                Dimension d = applet.getContentPane().getSize();
                d = MolButton.paintSize(d);
                if (b == null) {
                    // The button is created once, with the applet listening to its mouse events
                    // and its size taken from the applet's content area.
                    mbutton = b = new MolButton(null, 1);
                    b.setStyle(2);
                    b.addMouseListener((MouseListener) applet); //glue applet to forward mouse events
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                    b.setReqSize(d);
                }
                // The preview painter is created on first use and sized to the button area.
                MolPainter painter = mpainter;
                if (painter == null) {
                    createMButtonPainter(m, d);
                }
                b.setMol(m);
                b.setPainter(mpainter);
                applet.setContentPane(b);

                //detach menubar unless both the menubar and the button menubar are enabled
                if (hasmenubar == false || hasbuttonmenubar == false) {
                    applet.setJMenuBar(null);
                }
                mbuttonfit();
            } else {
                applet.setContentPane(this);
                applet.requestFocusInWindow();
            }
            // In button mode the applet root gets the button menubar and the dock handler moves to
            // the frame's root pane if a frame exists; otherwise it goes back to the panel's own
            // root pane.
            if (x) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    if (mframe != null) {
                        JRootPane mfroot = mframe.getRootPane();
                        getDockHandler().setRootPane(mfroot);
                    }
                }

            } else {
                getDockHandler().setRootPane(rootPane);
            }

            applet.validate();
        }
    }

    /**
     * Executes a Clipboard operation. <br>
     * Operations: 0 - paste, 1 - copy, 2 - copy as SMILES, 3 - cut, <br>
     * 4 - copy in the format chosen in a dialog.
     * 
     * @param op
     *            operation
     */
    private void clipboardOp(int op) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            try {
                if (op == 0) {

                    // paste
                    Molecule[] mols = new Molecule[1];
                    mols[0] = getMClipboardMol();
                    // An empty clipboard pastes nothing. The emptiness test uses the editor when a
                    // document exists and the molecule otherwise.
                    if (mols[0] != null) {
                        Molecule m = sketchCanvas.getMol();
                        boolean empty = true;
                        if (m != null) {
                            MDocument d = m.getDocument();
                            empty = (d != null) ? med.isEmpty() : m.isEmpty();
                        }
                        // Pasting into an empty editor replaces the molecule (id 0) after merging
                        // the color sets of both documents. Otherwise id 131073 turns the
                        // clipboard content into a centered template to place.
                        int id = (empty ? 0 : 131073);
                        if (mols[0].getDocument() != null && m != null && m.getDocument() != null && empty) {
                            ColorSetUtil.mergeSets(mols[0].getDocument(), m.getDocument());
                            mols[0].getDocument().cloneSets(m.getDocument());
                        }
                        prepareMol(mols[0]);
                        molLoaded(mols, id);
                    }
                } else {

                    // copy & cut scheme
                    Molecule m = med.getMolSelection();
                    MolPainter p = med.getPainter();
                    m.transform(p.getRTransformRef());
                    String fmt = "default";
                    if (op == 2) {
                        fmt = "smiles";
                    } else if (op == 4) {
                        fmt = "dialog";
                    }
                    setMClipboardMol(m.getDocument(), p, fmt);
                    // A cut deletes the selection only after it has been copied; the canvas is
                    // reset and the preview refitted in both cases.
                    if (op == 3) {
                        sketchCanvas.delSel();
                    }
                    sketchCanvas.reset();
                    mbuttonfit();
                }
            } catch (SecurityException sex) {
                sex.printStackTrace();
                getErrorDisplay().firewallError(sex, null);
            }
        }
    }

    // ----- DnD implementation -----
    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
            if (sketchDnD == null) {
                // No DnD handler is made on Java versions whose version string starts with "1.1";
                // the handler is created once and reused.
                String jver = System.getProperty("java.version");
                if (!jver.startsWith("1.1")) {
                    sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this,
                            3, "ACTION_COPY | ACTION_MOVE", getDebug());
                }
            }
            return sketchDnD;
        }
    }

    /**
     * Returns with the sketch canvas.
     * 
     * @return the sketch canvas
     */
    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    /**
     * Returns with the editor of the sketch panel.
     * 
     * @return the editor of the sketch panel
     */
    public MolEditor getEditor() {
        return sketchCanvas.getEditor();
    }

    /**
     * Starts loading abbreviation groups from file
     * 
     */
    private void startLoadingAbbreviations() {
        synchronized (getMolPanelLock()) {
            if (abbrevGroupsFile != null) {
                // Id 66048 is the one molLoaderFinished recognizes as an abbreviation load.
                startLoader(abbrevGroupsFile, null, 66048L, false);
            }
        }
    }

    /**
     * Attaches a menubar to the specified rootpane.
     * 
     * @param r
     *            a rootpane
     * @param m
     *            a menubar
     */
    private void setMenuBar(JRootPane r, JMenuBar m) {
        // Works only with menubars enabled. An existing menubar is updated in place; otherwise the
        // bar is set when different. Listeners, layout and colors are updated only on an actual
        // change.
        if (r != null && hasmenubar) {
            boolean changed = false;
            if (getMarvinMenuBar(r) != null) { // update MenuBar
                changed = updateMarvinMenuBar(r, m);
            } else { // forced set
                if (r.getJMenuBar() != m) {
                    r.setJMenuBar(m);
                    changed = true;
                }
            }
            if (changed) {
                fireMenuBarChanged(m); // call listeners
                r.validate();
                Color bg = getBackground();
                Color fg = getForeground();
                if (m != null) {
                    setColors(m, bg, fg);
                    m.repaint();
                }
            }
        }
    }

    /**
     * Triggers events of MenubarChangeListener's in order of arrival.
     * 
     * @param m
     *            a menubar
     */
    protected void fireMenuBarChanged(JMenuBar m) {
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
            l.menuBarChanged(m);
        }
    }

    /** Returns with the sketcher menubar suitable for applet viewer mode
     * @return the viewer applet menubar
     */
    protected JMenuBar getViewButtonMenuBar() {
        // Built once from the GUI module when both menubar flags are set; otherwise null.
        if (hasmenubar && hasbuttonmenubar) {
            if (viewButtonMenuBar == null) {
                viewButtonMenuBar = createViewButtonMenuBar();
            }
        }
        return viewButtonMenuBar;
    }

    protected JMenuBar createViewButtonMenuBar() {
        return guiModule.getViewButtonMenuBar();
    }

    public void makeHelpMenu(Container c, boolean b1, Object o) {
        guiModule.populateHelpMenu(c);
    }



    // --- implementation of JFrame-related wrappers ---
    /**
     * True if sketcher window can be docked (incorporated) into the window of a
     * dock handler.
     * 
     */
    private boolean canDockWindowSketcher() {
        // Requires the sketcher applet classes and an applet area of at least 400 by 300.
        if (applet != null && isInJMSketch()) {

            // minimum size of parent window applet holder
            Dimension sz = applet.getSize();
            boolean b = sz.width >= 400 && sz.height >= 300;
            return b;
        } else {
            return false;
        }
    }

    private boolean isInJMSketch() {
        return applet != null && (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch")
                || applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch"));
    }

    private void createMButtonPainter(Molecule mol, Dimension d) {
        // The preview uses its own painter settings, seeded from the current display options, so
        // changing them does not touch the main view.
        MolPainterCommon common = new MolPainterCommon();
        int opts = painterCommon.getDispopts();

        common.setDispopts(opts);
        MolPainter p = new MolPainter(common);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (mol != null) {
            p.setBoundsFor(mol, false, false);
        }
        if (d != null) {
            p.setScreen(d);
            p.setScale(p.maxScale(d));
        }
        mpainter = p;
    }

    /**
     * Auto-scales for optimal viewing of the sketch. Resets scrollbar
     * positions.
     */
    public void autoScale() {
        // Creating the preview painter here also turns on the 0x400 display bit when 3D atom
        // symbols are hidden, and shows all implicit hydrogens.
        if (mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon common = mpainter.getCommon();
            if (!common.isAtomSymbolsVisible3D()) {
                int opts = common.getDispopts();
                opts |= 0x400;
                common.setDispopts(opts);
            }
            common.setImplicitH("all");
        }
        Molecule mol = sketchCanvas.getMol();
        Dimension bsize = sketchCanvas.getSize();
        // Subtracts the scroll bar thickness from both sides when the canvas has an area.
        if (bsize.width * bsize.height > 0) {
            bsize.width -= getScrollbarExt(); //space for decoration
            bsize.height -= getScrollbarExt(); //(inner margin)
        }
        MolEditor med = getEditor();
        if (mol == null) {
            return;
        }
        // Non-empty content is fitted to the canvas. The scale is capped by maxScale when set,
        // e.g. a fit of 40 with a maximum of 30 gives 30; multi-page documents fit their page
        // layout instead.
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false, true);
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            } else {
                double ms = mpainter.maxScale(bsize);
                if (maxScale > 0 && ms > maxScale) {
                    ms = maxScale;
                }
                setScale(ms);
            }
        } else { //Set scale to show a page
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
            }
        }
        // The view is recentered on the new bounds.
        scrlpos = false;
        setScrollbars(true);
    }

    private void setMaxScale(Dimension bsize, Dimension bounds) {
        // Uses the smaller of the two ratios so both dimensions fit. An 800 by 600 canvas and 400
        // by 400 bounds give 1.5, and the scale becomes 1.5 × 1.54 = 2.31.
        double m1 = (double) bsize.width / bounds.width;
        double m2 = (double) bsize.height / bounds.height;
        double m = m1 > m2 ? m2 : m1;
        setScale(m * 1.54);
    }

    /**
     * Sets transient members to default after object deserialization
     */
    private void initTransient() {
        abbrevGroupLock = new Object();
    }

	
	private void readObject(ObjectInputStream in) 
	throws ClassNotFoundException, java.io.IOException 
	{
		// After default reading, transient state is rebuilt: lock, DnD handler, abbreviation
		// snapshot and user templates. The cached dialogs get the molecule again, and a visible
		// periodic system dialog is reopened.
		in.defaultReadObject();
		
		initTransient();
		
		sketchDnD = null;
		getDnD();

		initAbbrevGroups();
		initUserTemplates();
		
		// After deserialization the rlogic and groupCreation dialogs get their molecules again
		if(rlogicDialog != null)
			rlogicDialog.callback("show", sketchCanvas.getMol());
		
		if(groupCreationDialogHandler != null)
			groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
		
		if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
			periodicSystemDialog.open();
		}
	}

	
    /**
     * Returns the number of instances created
     * @return  Total number of constructed SketchPanel instances
     */
    public static long getTotalInstanceNumber(){
      return total;
    }

    /**
     * Returns the number of living instances. 
     * @return      Number of non-destroyed SketchPanel instances
     * @see         #getTotalInstanceNumber
     */
    public static long getLiveInstanceNumber(){
      return live;
    }

    
    @Override
    protected void finalize() throws Throwable {
        // Garbage collection, not destroy, lowers the live count.
        live -= 1;
        if(getDebug() != 0) {
            System.err.println("SketchPanel#" + hashCode() + " died");
        }
        super.finalize();
    }

    
    private void fitPageWidth() {
        MolEditor med = getEditor();
        // The scale is multiplied by the width fit ratio. The view then scrolls horizontally by
        // the selected cell's x minus 2, and vertically by how far the cell moved.
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int) Math.ceil(upperLeft.x - 2.0), (int) Math.ceil(upperLeft.y - oldUpperLeft.y));
    }

    private void fitPageHeight() {
        MolEditor med = getEditor();
        // Height variant: the vertical scroll uses the cell's y minus 2 and the horizontal one
        // follows the cell's movement.
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int) Math.ceil(upperLeft.x - oldUpperLeft.x), (int) Math.ceil(upperLeft.y - 2.0));
    }

    /**
     * Scrolls the canvas so that the selected page is in the middle of it.
     * @param ps the page settings of the document
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        // Centers the cell by subtracting half the spare canvas space. An 800 pixel canvas and a
        // 600 pixel cell subtract 100.
        scroll((int) Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2),
                (int) Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2));
    }

    private void fitPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        // The smaller ratio fits the whole page. When height limits, the page is centered
        // horizontally; otherwise it is centered vertically.
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if(m == m1) {
            scroll((int) Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2), (int) Math.ceil(upperLeft.y - 2.0));
        } else {
            scroll((int) Math.ceil(upperLeft.x - 2.0),
                    (int) Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2));
        }
    }

    private void previousPage(PageSettings ps) {
        // Stays on page 0 when already there.
        int previousPage = ps.getSelectedPage() - 1;
        if(previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    private void nextPage(PageSettings ps) {
        int nextPage = ps.getSelectedPage() + 1;
        // The last page index is columns × rows - 1, e.g. 5 for a 2 by 3 layout.
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if(nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        if(hasStatusBar) {
            getStatusBar().update();
        }
    }

    /**
     * Selects the page typed into the page field of the status bar.
     */
    public void doGoToPage() {
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int x = 0;
        try {
            // The page field is 1-based. A number out of range or unreadable shows an error and
            // keeps the page, which is still recentered.
            x = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        } catch (NumberFormatException ex) {
            // an invalid number leaves x at 0, which is reported below
        }
        if(x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x - 1);
        } else {
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }
        updatePage(ps);
    }

    public void doAddMulticenter() {
        // A null editor skips the edit, but the transform mode reset, repaint and change event
        // still happen.
        MolEditor med = getEditor();
        if(med != null) {
            med.createMulticenter();
        }
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
        fireChangeEvent();
    }

    public void doCreateMarkush() {
        MolEditor med = getEditor();
        if(med != null) {
            med.addMarkushBond();
        }
        sketchCanvas.repaint();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    public void startPrint() {
        // The print module gets the atom size, bond spacing, display options and document. The
        // hourglass from doPrint is ended just before printing starts.
        CallbackIface mm = (CallbackIface) MarvinModule.load("common.swing.Print", this);
        if(mm != null) {
            mm.callback("setAtomSize", getUserSettings().getAtomSize());
            mm.callback("setBondSpacing", new Double(getBondSpacing()));
            mm.callback("setDispopts", new Integer(painterCommon.getDispopts()));
            MolEditor medit = getEditor();
            mm.callback("setDocument", medit.getDocument());
            endHourglass();
            mm.callback("print", this);
        }
    }

    /**
     * Zooms to the selection or to the given fragments and scrolls to them.
     * @param selection if true, the selection is fitted and <code>molg</code> is ignored
     * @param molg the fragments to fit
     * @param id the fragment identifier passed to the painter
     */
    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
        MolEditor med = getEditor();
        // The painter's own scale changes during fitFragment, and the panel scale follows by the
        // same ratio. A painter going from 28 to 56 doubles a panel scale of 28 to 56. An empty
        // selection does nothing.
        double oldScale = med.getPainter().getScale();
        Dimension canvasSize = sketchCanvas.getSize();
        Rectangle bounds;
        if(selection) {
            MoleculeGraph[] mg = new MoleculeGraph[1];
            mg[0] = med.getSelectionMolecule();
            if(mg[0].isEmpty()) {
                return;
            }
            bounds = med.getPainter().fitFragment(mg, id, canvasSize);
            setScale(med.getPainter().getScale() / oldScale * getScale());
        } else {
            bounds = med.getPainter().fitFragment(molg, id, canvasSize);
            setScale(med.getPainter().getScale() / oldScale * getScale());
        }
        scroll(bounds.x, bounds.y);
    }

    public SketchMode createSM(Molecule m) {
        // The template mode is set without centering or resizing and with periodic system buttons
        // released.
        SketchMode sm = getEditor().createSM(m);
        setSketchMode(sm, false, false, false, true);
        return sm;
    }

    @Override
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        // The current background is stored as the default for the current clean dimension.
        if(globalGUIProperties != null) {
            if(getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            } else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
        }
    }

    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        return hasmenubar ? currentSketcherMenuBar : null;
    }

    
    public void updateStatusBar(){
      getStatusBar().update();
    }


    private void setCurrentMenubarEnabled(boolean enabled){
        if(currentSketcherMenuBar == null){
            return;
        }

        /*
         * fix commons menu item enables
         */

        currentSketcherMenuBar.setEnabled(enabled);
        // Each top-level menu is enabled or disabled along with the bar.
        for(int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    
    /**
     * Enables or disables the panel with its canvas, scrollbars, menus, toolbars and status bar.
     * @param enabled New state
     */
    @Override
    public void setEnabled(boolean enabled){
        // The state is passed down to canvas, scroll bars, menubar, every toolbar controller and
        // the status bar if shown.
        super.setEnabled(enabled);

        sketchCanvas.setEnabled(enabled);

        if(hscrollbar != null)
            hscrollbar.setEnabled(enabled);
        if(vscrollbar != null)
            vscrollbar.setEnabled(enabled);

        setCurrentMenubarEnabled(enabled);
        
        String[] ids = dockPane.getToolBarNames();
        for(int i=0; i<ids.length; i++){
        	guiModule.getToolBarController(ids[i]).setEnabled(enabled);
        }

        if(hasStatusBar)
            getStatusBar().setEnabled(enabled);
    }

    
    
    
    private void updateNameBox(){
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if(doc != null){
            // Each name box gets the canvas width divided by scale/1.54. A 560 pixel canvas at
            // scale 28 gives 560 / (28 / 1.54) = 30.8.
            for(int i=doc.getObjectCount()-1; i>=0; i--){
                if(doc.getObject(i) instanceof MNameTextBox){
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    textBox.setPreferredWidth(
                            sketchCanvas.getWidth()/(getEditor().getPainter().getScale()/1.54)
                    );
                }
            }
        }        
    }

    /**
     * Display selected RecentTemplateString in SketchPanel
     */
   public void useRecent(Molecule mol){
        // A template pressButton does not apply is set directly on the canvas, and focus goes to
        // the panel.
        mol.moveTo(getEditor().getPointerPos());
        SketchMode sm = getEditor().createSM(mol);
        if(!pressButton(sm, false)){
			getCanvas().
				setSketchMode(sm, false);
        }
        requestFocusInWindow();
    }

    
    private SketchMode getLastSelectSM(){
    	// A rectangle selection mode is created on first use.
    	if(lastSelectSM == null){
    		lastSelectSM = createDefaultSelectSM();
    	}
    	return lastSelectSM;
    }

    
	public void useDefaultSelectionMode() {
        sketchCanvas.setSketchMode(getLastSelectSM(), true);
    }

	private RectangleSelectSM createDefaultSelectSM() {
		return new RectangleSelectSM(getEditor());
	}

    
    @Override
    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt)
		throws SecurityException
	{
		// The property is set before the superclass stores the clipboard content.
		userSettings.setProperty("isSketcher", "true", false);
		super.setMClipboardMol(doc, painter, fmt);
	}

    
	public void showCustomizeDialog() {
		showConfigurationDialog("showCustomizeDialog");
	}

    JPopupMenu showPopup(MouseEvent e) {
        PointedObject po = getEditor().getObjectForPopup();
        // Reaction arrows get no popup. Otherwise the popup id is object, atom, bond, or edit for
        // anything else.
        if(po instanceof MObjectPO && isReactionArrow(((MObjectPO)po).getMObject())){
            return null;
        }
        String id = null;
        if(po instanceof MObjectPO){
            id = "object";
        } else if(po instanceof AtomPO){
            id = "atom";
        } else if(po instanceof BondPO){
            id = "bond";
        } else {
            id = "edit";
        }
        return guiModule.showPopup(id, e);
    }

    /**
     * Tells wether the arrow shall be handled specially or not.
     * @param o the object to test
     * @return true if <code>o</code> is an arrow and this molecule is a reaction
     */
    private boolean isReactionArrow(MObject o) {
        // An R-group molecule is unwrapped to its root before testing for the reaction's arrow.
        MoleculeGraph molg = getEditor().getMol();
        if(molg instanceof RgMolecule){
          molg = ((RgMolecule)molg).getRoot();
        }
        return molg instanceof RxnMolecule && o instanceof MPolyline && o == ((RxnMolecule)molg).getItsArrow();
    }

    
    //PERSONALIZATION
    
    /**
     * @param b if false, personalization will be disabled
     * @see #isPersonalizationEnabled()
     */
	public void setPersonalizationEnbaled(boolean b) {
    	boolean oldValue = isPersonalizationEnabled();
		// Enabling also needs both read and write access, so the flag is false where these are
		// missing.
		personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
		firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
	}

	
	/**
	 * If false, Customize action will be disabled and the configuration won't be saved. 
	 * Will be disabled for read only configurations.
	 * Will be also disabled if some customized configuration is set. 
	 * @see #setPersonalizationEnbaled(boolean)
	 * @return wether the customization is enabled or not
	 */
	public boolean isPersonalizationEnabled() {
		return personalizationEnabled && isWriteEnabled() && isReadEnabled() 
			&& shortcutURL == null && configurationURL == null && serializedConfigurationURL == null;
	}

	
	private boolean isPersonalizationSaveEnabled() {
		// Saving is also off when component actions are used.
		return isPersonalizationEnabled() && !useComponentActions;
	}

	
	private void loadPersonalization() {
		// A configuration already loaded is not loaded again. Personalized settings come from the
		// customization directory; otherwise given URLs are loaded, and with neither nothing is
		// loaded.
		if(getGUIModule().isConfigurationLoaded()) {
			return;
		}
		try {
			if(isPersonalizationEnabled()) {
				guiModule.setPersonalizationDirectory(customizationDirectory);
				guiModule.loadPersonalisation();
				
				
			}else if(configurationURL != null || shortcutURL != null) {
				guiModule.loadPersonalisation(configurationURL, shortcutURL);
			}
		} catch (IOException e) {
			getErrorDisplay().error("Missing or invalid configuration file!", e);
		}
	}

	
	/**
	 * Guards menuChanged between the timer, stop and dialog paths.
	 */
	private Object saveLock = new Object();

	
	private void markMenuDirty() {
		synchronized (saveLock) {
			menuChanged = true;
		}
		
	}

	
	private void savePersonalisation() {
		// The flag is cleared before writing, so a failed write is not retried until the next
		// change.
		if(!isPersonalizationSaveEnabled()) {
			return;
		}
		synchronized (saveLock) {
			if(!menuChanged) {
				return;
			}
			try {
				menuChanged = false;
				guiModule.writePersonalisation();
			} catch (IOException e) {
				getErrorDisplay().error("Error saving personalisation!", e);
			}
		}
	}

	
	/**
	 * @return the guiModule
	 */
	public synchronized GUIModule getGUIModule() {
		// Created once, synchronized; a configuration error becomes a RuntimeException. Registry
		// changes refresh the menubar later on the event dispatch thread.
		if(guiModule == null) {
			try {
				guiModule = new SketchGUIModule(this, serializedConfigurationURL);
				guiModule.setToolbarFloatable(toolbarFloatable);
			} catch (ConfigurationException e) {
				throw new RuntimeException("Error loading GUI configuration!", e);
			}
			guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if(hasmenubar) {
								currentSketcherMenuBar = guiModule.getMenuBar();
								fireMenuBarChanged(guiModule.getMenuBar());
							}
						}
					});
				}
			});
			updateModuleActionMap();
		}
		return guiModule;
	}

	
	private void updateModuleActionMap() {
		// Component actions use the root pane's action map; otherwise the module gets null.
		if(guiModule != null && rootPane != null) {
			guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
		}
	}

	public void groupReactionFrags(int groupType) {
		// Editor command 15 groups reaction fragments by type and command 23 splits them; both
		// reset the canvas.
		getEditor().edit(15, groupType);
		sketchCanvas.reset();
        
    }

	public void groupReactionSplit(int splitType) {
		
		getEditor().edit(23, splitType);
		sketchCanvas.reset();
	}

    /**
     * Transfers the focus on the canvas. Must be used with care.
     */
	public void changeFocus2Canvas() {
		sketchCanvas.requestFocusInWindow();
	}

	
	/**
	 * Tells if the focus is on the canvas.
	 */
	public boolean isFocusOnCanvas() {
		return sketchCanvas.isFocusOwner();
	}

	
	private void showConfigurationDialog(final String command) {
		beginHourglass();
		try {
			// During the dialog the dock listener is removed so its changes do not restart the
			// save timer. The result is marked and saved explicitly, and the listener is added
			// back in finally.
			CallbackIface f = (CallbackIface) MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);
			if(f == null){
				return;
			}
			
            if(isPersonalizationEnabled()){
            	getDockHandler().removeChangeListener(this);
            }
			
			f.callback("setComponent", this);
			f.callback("setModule", getGUIModule());
			f.callback(command, null);
			markMenuDirty();
			savePersonalisation();
		} catch (SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
		}finally {
            if(isPersonalizationEnabled()){
            	getDockHandler().addChangeListener(this);
            }
			endHourglass();
		}
	}

	public void showGUIConfigurationDialog() {
		showConfigurationDialog("showGUIConfigurationDialog");
	}

	
	public boolean isCloseEnabled() {
		return closeEnabled;
	}

	
	/**
	 * Enables or disables the close action.
	 * @param b whether the close action is enabled
	 */
	public void setCloseEnabled(boolean b) {
		final boolean oldValue = closeEnabled;
		closeEnabled = b;
		// Listeners get the old and new close state.
		firePropertyChange("closeEnabled", oldValue, b);
	}

	
	public boolean isTransferButtonVisible() {
		return transferButtonVisible;
	}

	
	/**
	 * If true the editor will contain a data transfer button.
	 * @param b whether the transfer button is visible
	 */
	public void setTransferButtonVisible(boolean b) {
		boolean oldValue = isTransferButtonVisible();
		transferButtonVisible = b;
		firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
	}

	public void doLicenses() {
		JDialog d = LicenseManagerGUI.createDialog(this);
		// The license check runs after the dialog is shown.
		d.setVisible(true);
		LicenseManagerGUI.doLicenseCheck(d);
	}

	@Override
	public void updateBounds() {
		// Only the preview painter's bounds are updated, and only once it exists.
		if (mpainter != null) {
			mpainter.setBoundsFor(getEditor().getMol(), false, false);
		}
	}

	
    public void setAutoCheckStructure(boolean b) {
        userSettings.setAutoCheckStructure(b);
    }

    
    public boolean isAutoCheckStructure() {
    	return userSettings.isAutoCheckStructure();
    }


	private synchronized AloeDockHandler getDockHandler() {
		// Created once with the dock pane, GUI module and menubar flag, without a root pane;
		// callers set one later.
		if(dockHandler == null){
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
		}
		return dockHandler;
	}

	
	/*--------------------------------------------------------------------------
	 *     INTERFACES: CheckerContainer                                        
	 *----------------------------------------------------------------------------*/
	
	@Override
	public void updateCheckers() {
		// Makes the status bar checker reload its configuration.
		CheckerStatusbarComponent.getInstance(this).forceCheckerConfigReload();
	}

	
	public MoleculeGraph zoomToScaffold(){
		// Expects an R-group document. It fits the view to the scaffold (root graph) and returns
		// that graph.
		MDocument doc = getEditor().getDocument();
		Molecule mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
		RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
		MoleculeGraph mg = rgmol.getRootG();
		fitFragment(false, new MoleculeGraph[]{mg}, 0);
		return mg;
	}

	
	public int getHScrollBarPos(){
		return hscrollbar.getValue();
	}

	
	public int getVScrollBarPos(){
		return vscrollbar.getValue();
	}

	/**
	 * @return an unmodifiable list of the disabled template group categories.
	 */
	public List<String> getDisabledGroupTypes() {
		// Callers get a read-only view, or a new empty list when none is set.
		if (disabledGroupTypes != null) {
			return Collections.unmodifiableList(disabledGroupTypes);
		}
		return new ArrayList<String>();
	}

	/**
	 * @param disabledGroupTypes a list of the disabled template group categories.
	 */
	public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
		// Stores the list itself; later changes by the caller are seen here.
		this.disabledGroupTypes = disabledGroupTypes;
	}

}
