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

    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    public static final int TRANSFORMSEL_ROT3D_NONE = -1;   
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;

    public static final double DEFAULT_SCALE = 28;

    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    public final static ResourceBundle RESOURCES;

    private static long total = 0;
    private static long live = 0;

    private SketchCanvas sketchCanvas = null;

    public JPanel mainPanel = null;

    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;
    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;

    private SketchKeyBindings sketchKeyBindings;

    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    private JFrame mframe = null; //view button mode frame
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private boolean periodicSystemEnabled = true;

    private TemplateHandler templateHandler;
  
    private AbbrevGroupCollection abbrevGroups = null;

    private String abbrevGroupsFile = null;

    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];

    private AbbrevGroupCollection allAbbrevGroups = null;

    private boolean abbrevGroupsAllowed = true;

    /** Original MenuBar of sketch (for toggle MenuBar/ButtonMenuBar functionality) */
    private JMenuBar currentSketcherMenuBar = null;

    /** Button style MenuBar of sketch (for toggle MenuBar/ButtonMenuBar functionality) */
    private JMenuBar viewButtonMenuBar = null;

    private MObjectEditor objectEditor = null;

    private MObjectEditor textBoxEditor = null;

    private PeriodicSystemDialog periodicSystemDialog;

    private JScrollBar hscrollbar;

    private JScrollBar vscrollbar;

    private boolean scrlpos;

    private double sketchScale = 0f;
    private double maxScale = 0f;  // implementing zoom
    private double buttonMaxScale = 0f; // implementing buttonview zoom

    private int mvindex;

    private JRootPane rootPane;

    private transient DnD sketchDnD = null;

    private CallbackIface rlogicDialog = null;

    private CallbackIface groupCreationDialogHandler = null;

    private List<String> disabledGroupTypes = null;

    private String molLoaderFinishedJs = null;

    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = 2;
    // Whether an exit confirmation dialog must be shown.
    private boolean confirmExit = true;

    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;

    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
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
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;
    private Timer configurationSaveTimer;
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;
    private boolean useComponentActions = false;

    /**
     * Maps a textual mode id to a sketch mode or to the action that selects it.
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


        private final String actionID;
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

        private String getID() {
            return name().replace("_", "");
        }

        private boolean isValidID(String id) {
            // ATOM and BOND ids carry a ":n" suffix, so they match by prefix; for example "atom:6"
            // becomes "ATOM:6", which starts with "ATOM". All other modes need an exact match.
            if (partial) {
                return id.startsWith(getID());
            }
            return id.equals(getID());
        }

        public static Mode forName(String id) {
            if (id == null) {
                return null;
            }
            // Matching is case-insensitive against the constant name with underscores removed, so
            // "lassoSelect" finds LASSO_SELECT but "lasso_select" finds nothing. The first match
            // in declaration order wins, and null or unknown ids give null.
            String uID = id.toUpperCase();
            for (Mode mode : values()) {
                if (mode.isValidID(uID)) {
                    return mode;
                }
            }
            return null;
        }

        /**
         * Returns the number after the first colon, for example 6 for "bond:6". It returns -1 when
         * there is no colon, when the text after the colon is not an integer, or for "atom:",
         * because split drops the trailing empty part. Parts after a second colon are ignored.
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
        super(parent, userSettings);
        total++;
        live++;

        // make sure that at startup we turn off all the globally set dispopts
        // let the user turn them on explicitly
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
        
        // One-shot 15 second timer whose action events go to this panel.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        this.painterCommon.setErrorVisible(true);
        this.sketchCanvas = new SketchCanvas(this);
        this.templateHandler = new TemplateHandler(this);
        this.setCleanDim(dim);
        this.setToolbarVisible(true);
        initTransient();

        this.mvindex = mvindex;
        this.rootPane = rootPane;

        // Built after the canvas and template handler, on the editor from getEditor().
        keyboardInput = new KeyboardInput(getEditor(), this);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        
        // mainPanel fills row 0 and takes all extra space. setStatusBarVisible relies on this to
        // place the status bar below it.
        gbl.setConstraints(add(mainPanel = new JPanel()), gbc);
        mainPanel.setLayout(new BorderLayout());
        dockPane = new DockPane
            (1,  // initial position (where is it docked)
             0,
             0, 
             0);
        sketchCanvas.setFocusable(true);
        
        vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        vscrollbar.addAdjustmentListener(this);
        // Scrollbars never take keyboard focus; clicks on them hand focus back to the canvas
        // through the listener added at the end.
        vscrollbar.setFocusable(false);
        hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        hscrollbar.addAdjustmentListener(this);
        hscrollbar.setFocusable(false);

        // ScrollBar & SketchCanvas should be inside of a panel
        // so that DockPane can take it.
        JPanel canvpan = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();

        initDnD(dockPane, canvpan);

        canvpan.setLayout(cgbl);
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
        cgbc.fill = GridBagConstraints.BOTH;
        cgbc.gridwidth = 1;
        cgbc.gridheight = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 1.0;
        // The canvas fills cell (0,0) and takes all extra space. The vertical bar sits at (1,0)
        // with no horizontal weight, and the horizontal bar sits at (0,1) with no vertical weight.
        // cgbc is reused, so each step changes only the fields that differ.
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

        dockPane.setContent(canvpan);
        mainPanel.add(dockPane, BorderLayout.CENTER);
        // Empty labels fill the side regions of the BorderLayout.
        mainPanel.add(new JLabel(), BorderLayout.WEST);
        mainPanel.add(new JLabel(), BorderLayout.EAST);
        
        initBondSM();

        addPropertyChangeListener(this);
        
        sketchDnD = null;
        getDnD();

        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);

        // Personalization stays on only while neither a shortcut URL nor a configuration URL is
        // set.
        setPersonalizationEnbaled(shortcutURL == null && configurationURL == null);
        addMouseListener(this);
        // Focus that reaches the panel itself is forwarded to the canvas so keyboard input goes to
        // the drawing.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                changeFocus2Canvas();
            }
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        MouseAdapter mlistener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(mlistener);
        vscrollbar.addMouseListener(mlistener);
    }

    private void initDnD(DockPane pane, JPanel canvpan) {
        // Drag and drop is skipped in a headless environment.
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
        BondSM sm = new BondSM(getEditor(), 1);
        setSketchMode(sm, false, false, false, false);
    }

    @Override
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        JMenu result = super.addToolsMenu(parentMenu, target);
        // The services submenu is added only when the superclass created a Tools menu.
        if (result != null) {
            addServicesMenu(result);
        }
        return result;
    }

    /**
     * Updates the services.
     */
    @Override
    public void updateServices() {
        super.updateServices();
    }

    private void setSketchMode(String s) {
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        // Every other mode runs its GUI action with a null event. A mode whose action is not
        // registered is silently ignored.
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        // ATOM and BOND require a numeric flag; without one the call does nothing.
        int flag = Mode.getFlag(s);
        if (flag == -1) {
            return;
        }

        SketchMode sm = null;
        if (mode == Mode.ATOM) {
            // An atom flag must be an atomic number from 1 to the element count. Bond flags are
            // passed on without a range check.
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

    @Override
    protected final void showPreferencesDialog(PreferencesDialogProvider provider) {
        // This panel acts as the parent component and as both the service container and the
        // checker container.
        provider.show(this, this, this);
    }

    private SketchStatusBar getStatusBar() {
        // Created on first use, after the GUI module is available.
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
        // Listeners are notified before the molecule loads. A null provider leaves the current
        // molecule in place.
        MoleculeProvider oldValue = moleculeProvider;
        moleculeProvider = provider;
        firePropertyChange("moleculeProvider", oldValue, provider);
        if (provider != null) {
            // Loads the provider's molecule for this panel's multiview index, which may be -1.
            molLoaded(new Molecule[] {provider.getMolecule(mvindex)}, 0L);
        }
    }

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
     * Listeners run in the order they were added, on the calling thread.
     */
    protected void fireChangeEvent(SketchChangeEvent e) {
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(e);
        }
    }

    protected void fireChangeEvent() {
        // One event object is created lazily and reused for every notification.
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    /**
     * Alias of setStatusBarVisible.
     */
    public void doSetStatusBarVisible(boolean val) {
        setStatusBarVisible(val);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    public void setStatusBarVisible(boolean val) {
        boolean old = hasStatusBar;
        if (val) {
            // The status bar takes the last child's constraints one row lower, so that child must
            // be the bottom row. getConstraints returns a copy, so editing gbc leaves the last
            // child's layout untouched.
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
        // The flag is set after relayout, and the event reports the value it had before.
        hasStatusBar = val;
        changeListeners.firePropertyChange("statusBarVisible", old, val);
    }
    
    @Override
    protected void nextTransformMode() {
        // does nothing
    }

    public void nextSelectionTransformMode() {
        // Cycling is off as long as plain translation is disabled.
        if (!isSelectionTransformModeEnabled(SketchPanel.TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int[] modes = new int[] {
                SketchPanel.TRANSFORMSEL_NONE, SketchPanel.TRANSFORMSEL_TRANSLATE,
                SketchPanel.TRANSFORMSEL_ROTZ, SketchPanel.TRANSFORMSEL_ROT3D};
        int currentMode = getSelectionTransformMode();
        int i = 0;
        boolean afterCurrent = false;
        // The loop first steps past the current mode, then stops at the first enabled mode after
        // it. For example, from ROTZ with ROT3D enabled it moves to ROT3D. If the current mode is
        // not in the list, the loop never passes it and falls through to the end.
        while (i < modes.length && (!afterCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            afterCurrent |= (modes[i] == currentMode);
            i++;
        }
        // having reached the end of the mode list we return to the first mode.
        doSetSelectionMove(modes[i < modes.length ? i : 0]);
    }

    @Override
    protected void checkReadEnableActions(boolean v) {
    }

    public void doAddNewSubstituent() {
        // Without a parent dialog or frame no substituent editor opens.
        JDialog dialog = null;
        if (getParentDialog() != null) {
            // The substituent editor is non-modal, with this panel as its parent. It is disposed
            // on close and asks no exit confirmation.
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

}
