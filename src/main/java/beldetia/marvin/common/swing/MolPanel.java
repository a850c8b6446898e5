package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.marvin.common.swing.modules.Preferences;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.util.ImageExportUtil;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MolLoader;
import java.io.InputStream;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Common base of the viewer and sketcher panels: user settings, the shared painter settings,
 * error display, parameters, background, popup and hourglass handling, action listeners.
 */
public abstract class MolPanel extends JPanel
        implements CallbackIface, PropertyChangeListener, HourglassHandler, ActionListener, KeyListener, DispOptConsts {
    private static final long serialVersionUID = 1L;

    /** Labels shared by the dialogs of both programs. */
    public static final ResourceBundle GRESOURCES = getResourceBundle("beldetia.marvin.common.swing.Generic");

    /** The display settings shared by the painters of this panel. */
    public MolPainterCommon painterCommon = new MolPainterCommon();
    protected UserSettings userSettings;
    protected Component parent;
    protected transient ErrorDisplay errorDisplay;
    private transient Object molPanelLock;
    private final EventListenerList actionListeners = new EventListenerList();
    private Properties params = new Properties();
    private File file;
    private String copyAsFormat;
    /** The applet this panel runs in, or null in an application. */
    protected JApplet applet;
    /** Listeners of the panel's bean properties ("scale", "undo", ...). */
    public final PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);
    protected final Vector<MenuBarChangeListener> menuBarChangeListeners = new Vector<MenuBarChangeListener>();
    protected boolean autoScale = true;
    protected boolean colorSchemeChangedFromGUI = false;
    protected boolean isSavedBeforeExit = false;
    protected URL defaultHelpURL = MolPanel.class.getResource("/beldetia/marvin/help/index.html");
    protected URL defaultQuickHelpURL;
    /** Version shown in the about text. */
    protected String mver = VersionInfo.MARVIN_VERSION != null ? VersionInfo.MARVIN_VERSION : "";
    private final List<Window> windows = new ArrayList<Window>();
    private transient LoadSave loadSave;
    private boolean stopped = false;
    private boolean started;
    private double atomsize = MolPainter.DEFAULT_ATOM_SIZE;
    private Color molbg = null;
    private boolean popupMenusEnabled = true;
    private boolean saveGlobalGUIProperties = false;
    protected MPropertyContainer globalGUIProperties = null;
    private transient SaveImageTool saveImageTool;
    private transient DispOptsActions dispOptsActions;
    private int debug = 0;
    private int cleanDim = 2;
    private int hourglassDepth = 0;
    private Cursor currentCursor = Cursor.getDefaultCursor();

    protected MolPanel() {
        this(null, null);
    }

    protected MolPanel(Component parent, UserSettings settings) {
        this.parent = parent;
        userSettings = settings != null ? settings : new UserSettings();
        errorDisplay = new SwingErrorDisplay(this);
    }

    /** Loads the named resource bundle (base name with dots, e.g. a class name). */
    public static ResourceBundle getResourceBundle(String name) {
        return ResourceBundle.getBundle(name);
    }

    /** Popups of the panels are drawn heavy-weight so they show above the canvases. */
    public static void setPopupHeavyWeight(JPopupMenu popup) {
        popup.setLightWeightPopupEnabled(false);
    }

    public UserSettings getUserSettings() { return userSettings; }
    public ErrorDisplay getErrorDisplay() { return errorDisplay; }
    // Made on first use: JPanel's constructor (updateUI) already asks for it.
    public synchronized Object getMolPanelLock() {
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }
    public java.applet.Applet getApplet() { return null; }

    public Frame getParentFrame() {
        Window w = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(this);
        return w instanceof Frame ? (Frame) w : null;
    }

    public Dialog getParentDialog() {
        Window w = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(this);
        return w instanceof Dialog ? (Dialog) w : null;
    }

    public boolean isParentWindowDialog() {
        return getParentDialog() != null;
    }

    /** The file the structures were read from, or null. */
    public File getFile() { return file; }
    /** Sets the current file and tells the property listeners ("file", e.g. the window title). */
    public void setFile(File f) {
        File old = file;
        file = f;
        firePropertyChange("file", old, f);
    }

    /* ---- parameters ---- */

    public void setProperties(Properties p) {
        params = p != null ? p : new Properties();
    }

    public Properties getProperties() { return params; }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    /** Sets parameters given as "name=value" pairs separated by newlines or semicolons. */
    public void setParams(String s) {
        Properties p = new Properties();
        if (s != null) {
            for (String line : s.split("[\n;]")) {
                int i = line.indexOf('=');
                if (i > 0) {
                    p.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        }
        setProperties(p);
    }

    /* ---- appearance ---- */

    public Color getMolbg() { return molbg != null ? molbg : getDefaultMolbg(); }
    /** Molecule background used while none is set. */
    protected Color getDefaultMolbg() { return getBackground(); }
    public void setMolbg(Color c) { molbg = c; repaint(); }
    public boolean arePopupMenusEnabled() { return popupMenusEnabled; }
    public void setPopupMenusEnabled(boolean b) { popupMenusEnabled = b; }
    public int getDispopts() { return painterCommon.getDispopts(); }

    public void setDispopts(int opts, boolean save, boolean setmenus) {
        painterCommon.setDispopts(opts);
        repaint();
    }

    /** Atom size (label size relative to the bond length) of the painters. */
    public double getAtomsize() { return atomsize; }
    public void setAtomsize(double l) { atomsize = l; repaint(); }

    public void setColorScheme(String v) { painterCommon.setColorScheme(v); repaint(); }
    public void setAtomFont(Font f) { painterCommon.setBaseFont(f); repaint(); }
    public void setBondSpacing(double s) { painterCommon.setBondSpacing(s); repaint(); }
    public void setWireThickness(double t) { painterCommon.setWireThickness(t); repaint(); }
    public void setStickThickness(double t) { painterCommon.setStickThickness(t); repaint(); }
    public void setBallRadius(double r) { painterCommon.setBallRadius(r); repaint(); }
    public void setFogFactor(int f) { painterCommon.setFogFactor(f); repaint(); }
    public void setValenceErrorVisible(boolean v) { painterCommon.setValenceErrorVisible(v); repaint(); }
    public void setValenceErrorVisibleInView(boolean v) { painterCommon.setValenceErrorVisibleInView(v); repaint(); }
    public void setLonePairsAutoCalc(boolean v) { painterCommon.setLonePairsAutoCalc(v); repaint(); }
    public String getCarbonVisibility() { return painterCommon.getCarbonVisibility(); }
    public void setCarbonVisibility(String s) { painterCommon.setCarbonVisibility(s); repaint(); }
    public String getLigandOrderVisibility() { return painterCommon.getLigandOrderVisibility(); }
    public void setLigandOrderVisibility(String s) { painterCommon.setLigandOrderVisibility(s); repaint(); }
    public void setCoordinateBondStyle(String s) { painterCommon.setCoordinateBondStyle(s); repaint(); }
    public void setCoordinateBondStyleAtMulticenter(String s) {
        painterCommon.setCoordinateBondStyleAtMulticenter(s);
        repaint();
    }
    public void setDownWedge(String s) { painterCommon.setDownWedge(s); repaint(); }

    public String getDefaultAnyBond() { return ANYBOND_STYLES[(getDispopts() & ANYBOND_MASK) >> ANYBOND_OFFSET]; }
    public void setAnyBond(String s) {
        painterCommon.setDispopts((getDispopts() & ~ANYBOND_MASK) | MolPainterCommon.getAnyBondFlagsOf(s));
        repaint();
    }
    public void setViewAnyBond(String s) { userSettings.setViewAnyBond(s); }
    public void setSketchAnyBond(String s) { userSettings.setSketchAnyBond(s); }
    public void setSkin(String s) { userSettings.setProperty("skin", s); }
    public void setBondDraggedAlong(boolean v) { userSettings.setProperty("bondDraggedAlong", String.valueOf(v)); }

    public void setAtomSetColor(int set, Color c) { }
    public void setBondSetColor(int set, Color c) { }
    public int getCleanDim() { return cleanDim; }
    public void setCleanDim(int dim) { cleanDim = dim; }
    /** Remembers the directory of f as the working directory for file dialogs. */
    public void setSaveCwdToUserSettings(File f) {
        File d = f.isDirectory() ? f : f.getParentFile();
        if (d != null) {
            userSettings.setProperty("cwd", d.getPath());
        }
    }

    public void setClean3dOpts(String s) { userSettings.setProperty("clean3dOpts", s); }
    public void setDebug(int d) { debug = d; }
    public int getDebug() { return debug; }

    /* ---- image export, GUI properties ---- */

    public SaveImageTool getSaveImageTool() {
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this);
        }
        return saveImageTool;
    }

    public boolean getSaveGlobalGUIProperties() { return saveGlobalGUIProperties; }
    public void setSaveGlobalGUIProperties(boolean b) { saveGlobalGUIProperties = b; }
    public MPropertyContainer getGlobalGUIProperties() { return globalGUIProperties; }
    public void setGlobalGUIProperties(MPropertyContainer gp) { globalGUIProperties = gp; }

    /* ---- cursor ---- */

    public Cursor getCurrentCursor() { return currentCursor; }

    public synchronized void beginHourglass() {
        if (hourglassDepth++ == 0) {
            currentCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            setCursor(currentCursor);
        }
    }

    public synchronized void endHourglass() {
        if (hourglassDepth > 0 && --hourglassDepth == 0) {
            currentCursor = Cursor.getDefaultCursor();
            setCursor(currentCursor);
        }
    }

    /* ---- dialogs, status ---- */

    /** Shows a message in the status line; a panel without one shows nothing. */
    public void showStatus(String s) {
    }

    public Color showColorChooserDialog(Color c) {
        return JColorChooser.showDialog(this, GRESOURCES.getString("chooseColor"), c);
    }

    public void showWindow(Window w) {
        w.setLocationRelativeTo(this);
        w.setVisible(true);
    }

    public void showErrorDialog(String msg, Throwable ex) {
        errorDisplay.error(msg, ex);
    }

    /** Lets the button show the help page; a button whose own action shows help (doHelp) keeps that alone. */
    public void enableHelpOnButton(JButton b, String page) {
        if (b.getActionListeners().length == 0) {
            b.addActionListener(e -> showPage(page));
        }
    }

    /**
     * Shows a help page (taken relative to the help URL) in a window of its own; a topic without a
     * page of its own shows the help page.
     */
    public void showPage(String page) {
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            try {
                pane.setPage(new URL(getHelpURL(), page));
            } catch (IOException ex) {
                pane.setPage(getHelpURL());
            }
        } catch (IOException ex) {
            errorDisplay.error("Cannot show the help page " + page, ex);
            return;
        }
        JFrame f = new JFrame("Help");
        f.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE); // usable from a modal dialog's Help button
        f.getContentPane().add(new JScrollPane(pane));
        f.setSize(600, 500);
        regWindow(f);
        showWindow(f);
    }

    /** Shows the preferences dialog of the provider for this panel. */
    protected void showPreferencesDialog(PreferencesDialogProvider provider) {
        provider.show(this, null, null);
    }

    public void updateRecentFileListMenu() {
    }

    public ServiceDescriptorReader getServiceDescriptorReader() {
        return beldetia.marvin.services.ServiceDescriptorTools.getDefaultServiceDescriptorReader();
    }
    public ServiceDescriptorWriter getServiceDescriptorWriter() {
        return beldetia.marvin.services.ServiceDescriptorTools.getDefaultServiceDescriptorWriter();
    }

    /* ---- events ---- */

    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }

    public void fireActionEvent(ActionEvent ev) {
        for (ActionListener l : actionListeners.getListeners(ActionListener.class)) {
            l.actionPerformed(ev);
        }
    }

    public void propertyChange(PropertyChangeEvent ev) {
    }

    /** Commands: "getMolPanel", "getDebug" (Integer). Unknown commands give null. */
    public Object callback(String method, Object arg) {
        if ("getMolPanel".equals(method)) {
            return this;
        }
        if ("getDebug".equals(method)) {
            return Integer.valueOf(debug);
        }
        return null;
    }

    /** Number of molecules the panel holds. */
    public abstract int getMolCount();

    /** Gives 2D coordinates to a molecule read without any, so that it can be drawn. */
    public void prepareMol(Molecule m) {
        if (m != null && m.getAtomCount() > 0 && m.getDim() == 0) {
            m.clean(2, null);
        }
    }

    /** Called when molecules have been loaded for the request id. */
    public void molLoaded(Molecule[] mols, long id) {
    }

    /** Whether exiting is refused (e.g. unsaved changes kept by the user); by default not. */
    public boolean isExitCanceled() { return false; }

    public void closeWindows() {
        for (Window w : new ArrayList<Window>(windows)) {
            w.dispose();
        }
        windows.clear();
    }

    public void exit() {
        closeWindows();
    }

    public void destroy() {
        closeWindows();
    }


    /* ---- program information ---- */

    public String getProgName() { return "Marvin"; }
    public String getAppletInfo() { return getProgName() + " " + mver; }
    public String getAboutPath() { return null; }
    public String getHelpSetLocation() { return null; }
    /** Name of the parameter that gives the help URL. */
    protected String getHelpPropertyName() { return "helpURL"; }
    protected String getQuickHelpPropertyName() { return "quickHelpURL"; }

    /** The help page: the help URL parameter, else the default help URL. */
    public URL getHelpURL() {
        String s = getParameter(getHelpPropertyName());
        if (s != null) {
            try {
                return new URL(s);
            } catch (java.net.MalformedURLException ex) {
                errorDisplay.error("Bad help URL " + s, ex);
            }
        }
        return defaultHelpURL;
    }

    /** Shows help: 0 the help contents, 4 the about text. */
    public void doHelp(int what) {
        if (what == 4 || getHelpURL() == null) {
            JOptionPane.showMessageDialog(this, getAppletInfo(), getProgName(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            showPage(getHelpURL().toString());
        }
    }

    public void doPreferences() {
        showPreferencesDialog(new Preferences());
    }

    /* ---- parameters and start-up ---- */

    /** "true", "yes", "on" and "1" are true (case-insensitive). */
    public static boolean isTrue(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")
                || s.equalsIgnoreCase("on") || s.equals("1"));
    }

    /** Applies the display parameters common to the panels. */
    protected void molInit() throws Throwable {
        String s;
        if ((s = getParameter("background")) != null) {
            setBackground(beldetia.common.util.ColorParser.parseColor(s));
        }
        if ((s = getParameter("molbg")) != null) {
            setMolbg(beldetia.common.util.ColorParser.parseColor(s));
        }
        if ((s = getParameter("colorScheme")) != null) {
            setColorScheme(s);
        }
        if ((s = getParameter("implicitH")) != null) {
            setImplicitH(s);
        }
        if ((s = getParameter("rendering")) != null) {
            setRendering(s);
        }
        if ((s = getParameter("autoScale")) != null) {
            autoScale = isTrue(s);
        }
    }

    /** Initializes the panel from its parameters. */
    public void init() {
        try {
            molInit();
        } catch (Throwable t) {
            errorDisplay.error("Cannot initialize " + getProgName(), t);
        }
    }

    /** Called by startstop(false) when the panel starts (first or after a stop). */
    public void molStart() {
    }

    /** Applet start (false) and stop (true). */
    public void startstop(boolean stopped) {
        boolean start = !stopped && (this.stopped || !started);
        this.stopped = stopped;
        if (start) {
            started = true;
            molStart();
        }
    }

    public boolean isStopped() { return stopped; }
    public boolean isLoadingEnabled() { return true; }
    public boolean isReadEnabled() { return true; }
    public boolean isWriteEnabled() { return true; }
    public boolean isPrintEnabled() { return true; }
    protected boolean getDefaultRgroupVisibility() { return true; }
    protected void checkReadEnableActions(boolean v) { }

    /** The panel this one was opened from (e.g. a sketcher opened from a viewer), or null. */
    public MolPanel getParentMolPanel() {
        return parent instanceof MolPanel ? (MolPanel) parent : null;
    }

    /** Sets a parameter and tells the property listeners. */
    public void changeProperty(String name, String value) {
        String old = params.getProperty(name);
        params.setProperty(name, value);
        changeListeners.firePropertyChange(name, old, value);
    }

    /* ---- display settings ---- */

    public boolean getAutoScale() { return autoScale; }
    public void setAutoScale(boolean b) { autoScale = b; }
    public double getBondSpacing() { return painterCommon.getBondSpacing(); }
    public String getColorScheme() { return painterCommon.getColorScheme(); }
    public String getImplicitH() { return painterCommon.getImplicitH(); }
    public void setImplicitH(String s) { painterCommon.setImplicitH(s); repaint(); }
    /** Implicit H labels apply only while carbon labels are not all shown... always here. */
    public boolean isImplicitHEnabled() { return true; }
    public String getRendering() { return painterCommon.getRendering(); }
    public void setRendering(String s) { painterCommon.setRendering(s); repaint(); }
    public void doSetRendering(int i) { setRendering(RENDERING_STYLES[i]); }
    public int getDispQuality() { return painterCommon.getDispQuality(); }
    public void setDispQuality(int q) { painterCommon.setDispQuality(q); repaint(); }
    public boolean isAtomNumbersVisible() { return painterCommon.isAtomNumbersVisible(); }
    public boolean isEzVisible() { return painterCommon.isEzVisible(); }
    public void setEzVisible(boolean v) { painterCommon.setEzVisible(v); repaint(); }
    public boolean isRLogicVisible() { return painterCommon.isRLogicVisible(); }
    public void setRLogicVisible(boolean v) { painterCommon.setRLogicVisible(v); repaint(); }
    public String getDefaultCarbonVisibility() { return userSettings.getSketchCarbonVisibility(); }
    public String getDefaultLigandOrderVisibility() { return LIGAND_ORDER_ON_S; }

    public String getNavmode() { return MM_MODES[(getDispopts() & MM_MASK) >> MM_OFFSET]; }

    public void setNavmode(String mode) {
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(mode)) {
                painterCommon.setDispopts((getDispopts() & ~MM_MASK) | (i << MM_OFFSET));
                return;
            }
        }
        throw new IllegalArgumentException("Unknown navigation mode: " + mode);
    }

    /** Switches to the next mouse navigation mode. */
    protected void nextTransformMode() {
        int i = (getDispopts() & MM_MASK) >> MM_OFFSET;
        setNavmode(MM_MODES[(i + 1) % MM_MODES.length]);
    }

    public void setSketchColorScheme(String s) { userSettings.setSketchColorScheme(s); setColorScheme(s); }
    public void setSketchImplicitH(String s) { userSettings.setSketchImplicitH(s); setImplicitH(s); }

    /** Tells the listeners about changed display options; false if nothing changed. */
    protected boolean fireDispoptsChange(int oldOpts) {
        int opts = getDispopts();
        if (opts == oldOpts) {
            return false;
        }
        changeListeners.firePropertyChange("dispopts", Integer.valueOf(oldOpts), Integer.valueOf(opts));
        return true;
    }

    /** Recomputes the drawing bounds (after the structures changed). */
    public void updateBounds() {
        revalidate();
        repaint();
    }

    /* ---- cleaning ---- */

    /** Clean options of the dimension from the user settings ("" for none). */
    public String getCleanOpts(int dim) {
        String s = userSettings.getProperty(dim == 3 ? "clean3dOpts" : "clean2dOpts");
        return s != null ? s : "";
    }

    /** Whether cleaning also places the hydrogens. */
    public boolean getCleanHOption() {
        return isTrue(userSettings.getProperty("cleanH"));
    }

    /** Cleans the molecule of cell icell in dim dimensions, which become the clean dimension. */
    public void cleanActionPerformed(int dim, int icell) {
        setCleanDim(dim);
        clean(dim);
    }

    /** Cleans the molecule in dim dimensions (the sketcher cleans its editor's document). */
    protected void clean(int dim) {
        Molecule m = getMol();
        if (m != null) {
            m.clean(dim, getCleanOpts(dim));
            updateBounds();
        }
    }

    public void clean2dWedgeBonds(int icell, Molecule m) {
        if (m != null) {
            m.stereoClean();
            updateBounds();
        }
    }

    /** Cleans in 3D and shows the conformers to choose from. */
    public void clean3dSelConf(int icell, Molecule m) {
        if (m != null) {
            m.clean(3, getCleanOpts(3));
            updateBounds();
            showConformers(icell, m);
        }
    }

    /** The molecule the panel works on (the selected one in a table). */
    public abstract Molecule getMol();

    protected abstract void showConformers(int icell, Molecule m);

    /* ---- structure actions shared by the panels ---- */

    public abstract void doCopy();
    public abstract void doPaste();
    public abstract void doContractSgroup(Object po);
    public abstract void doExpandSgroup(Object po);
    public abstract void doHydrogenize(boolean add);
    public abstract void doRegenBonds();
    public abstract void doResetView();
    public abstract void doSaveImage();
    public abstract void doSource();
    public abstract void doOpenMSpace();

    /* ---- clipboard ---- */

    /**
     * Puts the document on the system clipboard through the clipboard module: fmt "smiles" as
     * text, "dialog" in the format chosen in the "Copy As" dialog, else ("default") in the default
     * formats.
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt) {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (m == null) {
            return;
        }
        if ("smiles".equals(fmt)) {
            ClipboardHandler.putStringToClipboard(m.toFormat("smiles"));
            return;
        }
        String tfmt = null;
        if ("dialog".equals(fmt)) {
            CopyAsDialog d = new CopyAsDialog(getParentFrame(), copyAsFormat);
            d.open();
            if (d.canceled() || d.getSelectedFormat() == null) {
                return;
            }
            tfmt = copyAsFormat = d.getSelectedFormat();
        }
        java.awt.Rectangle r = painter != null ? painter.getBoundsFor(doc, painter.getScale()) : null;
        ClipboardHandler.putMoleculeToClipboard(m,
                ImageExportUtil.mergeProperties(userSettings, getGlobalGUIProperties(), r), tfmt);
    }

    /** The structure on the system clipboard, or null. */
    public Molecule getMClipboardMol() {
        Object o = ClipboardHandler.getObjectFromClipboard();
        return o instanceof Molecule ? (Molecule) o : null;
    }

    /* ---- files ---- */

    private LoadSave getLoadSave() {
        if (loadSave == null) {
            loadSave = new LoadSave();
            loadSave.callback("setMolPanel", this);
        }
        return loadSave;
    }

    /** The default file format for saving. */
    public String getFormat() {
        String s = userSettings.getDefaultSaveFormat();
        return s != null ? s : "mrv";
    }

    /** Opens a structure file (f null: asks for it); the molecule arrives through callback. */
    public void openMolfile(File f, String fmt) {
        getLoadSave().callback("setCommand", new Object[] {f, fmt, "open", null});
    }

    public void saveMolfile(File f, String fmt, String cmd, Molecule m, MolPainter p, boolean all) {
        saveMolfile(f, fmt, cmd, m, p, all, true);
    }

    /**
     * Saves the molecule ("save", "saveAs"); with inNewThread false the save runs before this
     * returns.
     */
    public void saveMolfile(File f, String fmt, String cmd, Molecule m, MolPainter p, boolean all,
            boolean inNewThread) {
        LoadSave ls = getLoadSave();
        if (f != null) {
            ls.callback("setFile", f);
        }
        ls.callback("setInNewThread", Boolean.valueOf(inNewThread));
        ls.callback("setCommand", new Object[] {f, fmt != null ? fmt : getFormat(), cmd, m});
    }

    /**
     * Reads s (a file name, classpath resource, URL or the structure text itself) with a
     * MolLoader on a background thread and hands it to molLoaderFinished; molecules it leaves
     * there go to molLoaded(mols, id). With wait the reading is done before return.
     */
    public void startLoader(final String s, final String opts, final long id, boolean wait) {
        Runnable r = new Runnable() {
            public void run() {
                final MolLoader l = new MolLoader(id);
                try (InputStream in = openLoaderInput(s)) {
                    l.load(in, opts);
                } catch (IOException ex) {
                    errorDisplay.error("Cannot read " + s, ex);
                    return;
                }
                if (l.getMols() != null) {
                    for (Molecule m : l.getMols()) {
                        prepareMol(m);
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    if (!molLoaderFinished(l) && l.getMols() != null) {
                        molLoaded(l.getMols(), id);
                    }
                });
            }
        };
        if (wait) {
            r.run();
        } else {
            new Thread(r, "MolPanel loader").start();
        }
    }

    private static InputStream openLoaderInput(String s) throws IOException {
        File f = new File(s);
        if (f.isFile()) {
            return new java.io.FileInputStream(f);
        }
        InputStream in = s.startsWith("/") ? MolPanel.class.getResourceAsStream(s) : null;
        if (in != null) {
            return in;
        }
        try {
            return new URL(s).openStream();
        } catch (java.net.MalformedURLException ex) {
            return new java.io.ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Called by a molecule loader when it finished; true if the panel handled it all. */
    public boolean molLoaderFinished(MolLoader loader) {
        return false;
    }

    /** Opens a window with the source of the document in its format (e.g. molfile). */
    public void editSource(MDocument doc, int icell, MolPainter p, boolean naming) {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (m == null) {
            return;
        }
        String fmt = naming ? "name" : getFormat();
        String source;
        try {
            source = m.toFormat(fmt);
        } catch (IllegalArgumentException e) {
            getErrorDisplay().error(e.getMessage(), e);
            return;
        }
        javax.swing.JTextArea ta = new javax.swing.JTextArea(source, 25, 60);
        ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JFrame f = new JFrame(getProgName() + " source (" + fmt + ")");
        f.getContentPane().add(new javax.swing.JScrollPane(ta));
        f.pack();
        regWindow(f);
        f.setVisible(true);
    }

    /** Asks the image file and format; true if the user chose one. */
    public boolean showSaveImageFileChooser(int flags) {
        return getSaveImageTool().chooseFile();
    }

    /* ---- windows and menus ---- */

    public void regWindow(Window w) {
        windows.add(w);
    }

    public void unregWindow(Window w) {
        windows.remove(w);
    }

    public void hideWindow(JFrame f) {
        f.setVisible(false);
    }

    /** Applets and the OLE host get the menus through these. */
    public JMenuBar getMarvinMenuBar(JRootPane r) {
        JMenuBar m = r.getJMenuBar();
        return m != null && "MarvinMenuBar".equals(m.getName()) ? m : null;
    }

    /** Puts the menu bar m into r; true if it changed. */
    public boolean updateMarvinMenuBar(JRootPane r, JMenuBar m) {
        if (r.getJMenuBar() == m) {
            return false;
        }
        if (m != null) {
            m.setName("MarvinMenuBar");
        }
        r.setJMenuBar(m);
        return true;
    }

    /** Gives the menu bar and its menus the colours. */
    public void setColors(JMenuBar m, Color bg, Color fg) {
        m.setBackground(bg);
        m.setForeground(fg);
        for (int i = 0; i < m.getMenuCount(); i++) {
            JMenu menu = m.getMenu(i);
            if (menu != null) {
                menu.setBackground(bg);
                menu.setForeground(fg);
            }
        }
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarChangeListeners.addElement(l);
    }

    /**
     * The Tools menu: an entry for each calculator plugin, sending "plugin_" + its id to the
     * panel's actionPerformed. It is added to parentMenu (a menu bar or a menu) if that is given.
     */
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        JMenu menu = new JMenu("Tools");
        menu.setMnemonic('T');
        for (String[] p : CalculatorTools.PLUGINS) {
            menu.add(createPluginMenuItem(p[0], p[1]));
        }
        if (parentMenu != null) {
            parentMenu.add(menu);
        }
        return menu;
    }

    /** The Tools menu entry of the plugin of the id. */
    protected javax.swing.JMenuItem createPluginMenuItem(String id, String name) {
        javax.swing.JMenuItem mi = new javax.swing.JMenuItem(name);
        mi.setActionCommand("plugin_" + id);
        mi.addActionListener(this);
        return mi;
    }

    /**
     * A Services submenu with an entry for each configured service, read again each time it
     * opens; an entry shows the service's dialog on the panel's structure.
     */
    public void addServicesMenu(JMenu menu) {
        final JMenu services = new JMenu("Services");
        services.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuSelected(javax.swing.event.MenuEvent e) {
                services.removeAll();
                ServiceDescriptorReader reader = getServiceDescriptorReader();
                InputStream in = beldetia.marvin.services.ServiceDescriptorTools
                    .getServiceDescriptorConfigurationAsStream(getUserSettings());
                if (reader != null && in != null) {
                    try {
                        for (final beldetia.marvin.services.ServiceDescriptor d : reader.readServiceDescriptors(in)) {
                            javax.swing.JMenuItem mi = new javax.swing.JMenuItem(
                                d.getAlias() != null && d.getAlias().length() > 0 ? d.getAlias() : d.getName(), d.getIcon());
                            mi.setEnabled(d.isAvailable());
                            mi.addActionListener(ev -> showServiceDialog(d));
                            services.add(mi);
                        }
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ex) {
                            // nothing left to do
                        }
                    }
                }
                if (services.getMenuComponentCount() == 0) {
                    javax.swing.JMenuItem none = new javax.swing.JMenuItem("(none: add one in Preferences)");
                    none.setEnabled(false);
                    services.add(none);
                }
            }

            public void menuDeselected(javax.swing.event.MenuEvent e) {
            }

            public void menuCanceled(javax.swing.event.MenuEvent e) {
            }
        });
        menu.addSeparator();
        menu.add(services);
    }

    /** Calls the service on the panel's structure in the dialog of the default dialog provider. */
    protected void showServiceDialog(beldetia.marvin.services.ServiceDescriptor d) {
        beldetia.marvin.services.ServiceDialogProvider p =
            beldetia.marvin.services.ServiceDescriptorTools.getDefaultServiceDialogProvider();
        if (p != null) {
            p.getDialog(this, d).setVisible(true);
        }
    }

    /**
     * The action running the plugin of the id on the panel's structure. Started from elsewhere
     * than the panel, it goes through the panel's actionPerformed as the menu entries do.
     */
    public Action getPluginAction(final String id) {
        final String[] def = CalculatorTools.find(id);
        if (def == null) {
            return null;
        }
        return new javax.swing.AbstractAction(def[1]) {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == MolPanel.this) {
                    CalculatorTools.run(MolPanel.this, id);
                } else {
                    MolPanel.this.actionPerformed(new ActionEvent(MolPanel.this,
                        ActionEvent.ACTION_PERFORMED, "plugin_" + id));
                }
            }
        };
    }

    public void pluginActionPerformed(String cmd, int icell) {
        Action a = getPluginAction(cmd.startsWith("plugin_") ? cmd.substring(7) : cmd);
        if (a != null) {
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
        }
    }

    /** Loads the named viewer class (a CallbackIface). */
    public CallbackIface loadMSpaceViewer(String className) throws Exception {
        return (CallbackIface) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The window of a loaded viewer. */
    public Window getMSpaceViewer(CallbackIface viewer) {
        return (Window) viewer.callback("getWindow", null);
    }

    /** Reloads the services of the panel; the base panel has none. */
    public void updateServices() {
    }

    /** Recomputes the bonds of the molecule from the atom distances. */
    protected boolean regenBonds(int icell) {
        Molecule m = getMol();
        if (m == null) {
            return false;
        }
        m.regenBonds();
        updateBounds();
        return true;
    }

    /** Gives the component the cursor of the current mouse mode. */
    protected void initCursor(Component c) {
        c.setCursor(getCurrentCursor());
    }

    /** Runs a JavaScript statement in the page of the applet; nothing without an applet. */
    protected void js(String statement) {
        if (applet != null) {
            try {
                applet.getAppletContext().showDocument(new URL("javascript:" + statement));
            } catch (java.net.MalformedURLException ex) {
                errorDisplay.error("Cannot run " + statement, ex);
            }
        }
    }

    /* ---- listeners ---- */

    public void actionPerformed(ActionEvent ev) {
        fireActionEvent(ev);
    }

    public void keyPressed(KeyEvent ev) { }
    public void keyReleased(KeyEvent ev) { }
    public void keyTyped(KeyEvent ev) { }

    public void exit(boolean destroy) {
        if (destroy) {
            destroy();
        } else {
            exit();
        }
    }

    /* ---- the panel's menu actions ---- */

    /**
     * The display-option actions of the panel (all mouse modes offered), made on first use and
     * set to the current display options.
     */
    public DispOptsActions getDispOptsActions() {
        if (dispOptsActions == null) {
            dispOptsActions = new DispOptsActions(this, new int[] {0, 1, 2, 3, 4}, null);
        }
        dispOptsActions.setDispOpts(getDispopts());
        dispOptsActions.setDispOptsExt(painterCommon.getDispoptsExt());
        // the atom properties toggle follows the painter, whose flag is in the extended word
        dispOptsActions.getAtomPropertiesVisibleAction().setSelected(painterCommon.isAtomPropertiesVisible());
        return dispOptsActions;
    }

    public void doBg(Color c) { setMolbg(c); }

    public void doChoosebg() {
        Color c = showColorChooserDialog(getMolbg());
        if (c != null) {
            setMolbg(c);
        }
    }

    public void doSetColorScheme(int i) { setColorScheme(COLOR_SCHEMES[i]); }
    public void doSetDispQuality(int q) { painterCommon.setDispQuality(q); repaint(); }
    public void doSetAtomNumbersVisible(boolean v) { painterCommon.setAtomNumbersVisible(v); repaint(); }
    public void doSetAtomMappingVisible(boolean v) { painterCommon.setAtomMappingVisible(v); repaint(); }
    public void doSetAtomPropertiesVisible(boolean v) { painterCommon.setAtomPropertiesVisible(v); repaint(); }
    public void doSetAtomSymbolsVisible(boolean v) { painterCommon.setAtomSymbolsVisible(v); repaint(); }
    public void doSetBondLengthVisible(boolean v) { painterCommon.setBondLengthVisible(v); repaint(); }
    public void doSetAbsLabelVisible(boolean v) { painterCommon.setAbsLabelVisible(v); repaint(); }
    public void doSetChiralitySupport(int i) { painterCommon.setChiralitySupport(i); repaint(); }
    public void doSetClean2dOpts(String s) { userSettings.setProperty("clean2dOpts", s); }
    public void doAromatizeMethod(int m) { userSettings.setProperty("aromatizeMethod", String.valueOf(m)); }
    public abstract void doAromatize(boolean v);
    public abstract void doClean(int dim);
    public abstract void doClean2dWedgeBonds();
    public abstract void doClean3dSelConf();
    public abstract void doCopyAs();
    public abstract void doCopySMILES();
}
