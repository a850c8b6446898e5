package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel
        implements MouseListener, AdjustmentListener, PreferencesDialogProvider.ServiceContainer,
        PreferencesDialogProvider.CheckerContainer, ComponentListener,
        WindowListener, ChangeListener {
    private SketchCanvas sketchCanvas = null;
    private DockPane dockPane = null;
    private transient Object abbrevGroupLock = new Object();
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private String abbrevGroupsFile = null;
    private JMenuBar viewButtonMenuBar = null;

    /**
     * Editor of a context dependent object at current edit location.
     */
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;
    private PeriodicSystemDialog periodicSystemDialog;
    private boolean scrlpos; //true if scrollbars must be moved to selection center
    private double maxScale = 0; //magnification limit

    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
    private SketchGUIModule guiModule;
    private boolean detached;

    /**
    * Set fixed color for atoms belonging to a specific atom set.
    */
    @Override
    public void setAtomSetColor(int atomSet, Color c) {
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            // A null color sets the set's color mode to 2 instead of storing an RGB value. The
            // superclass is informed either way, and the document is skipped when it is absent.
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
        // The canvas itself keeps its background, but its children are still recursed into if it
        // is a Container.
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
            // A file path is reduced to its parent directory before it is stored; null is ignored.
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
            // Any dimension other than 3 reads the 2D setting; null is returned when there are no
            // user settings.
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
        // Dimension 0 writes both the 2D and 3D values. Other values besides 2 and 3 write
        // nothing.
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

    /**
     * The new scheme is passed to setSketchColorScheme; it is not written to userSettings
     * directly.
     */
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
        if (d == 3 || d == 0)
            settings.setSketchRendering3d(rendering);
        if (d == 2 || d == 0)
            settings.setSketchRendering2d(rendering);
    }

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
        // The display options are captured before the change so that fireDispoptsChange can tell
        // whether a repaint is needed. The setting is saved either way.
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
        return painterCommon.getAtomSetColor(atomSet, null, p.getColors());
    }

    void updateSketcherMenus() {
        fireChangeEvent();
        updatePagesMenu();
        // A focused text box selects editor mode 1; everything else selects mode 0, which means no
        // object editor.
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
        MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;
        if (objid == 1) {

            // mtext editor
            MolEditor med = getEditor();
            // The text box editor is loaded by module name, initialised and registered with the
            // key bindings only once.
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
        // endEditing on the old editor always runs before beginEditing on the new one. If the same
        // editor stays active, only its target box changes.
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
        MolEditor med = sketchCanvas.getEditor();
        int moldim = med.getMolDim();
        // Only a 3D molecule changes the clean dimension; a 2D molecule does not reset it.
        if (moldim == 3) {
            setCleanDim(moldim);
        }
        updateSketcherMenus();

        synchronized (getMolPanelLock()) {
            Molecule mol = med.getPiece();
            // Periodic system selections are released whenever the edited piece is a bond.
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
        // The current clean dimension is used, whatever cdim is. The canvas is cleaned on the
        // calling thread, while the scrollbar and button updates always run on the event dispatch
        // thread.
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
        // Scrollbars center on the selection only when part of the sketch is selected, not when
        // nothing or everything is selected.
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
        // History is recorded and the document is marked edited only if the regeneration
        // succeeded.
        if (ok) {
            getEditor().edit(10);
            getEditor().historize();
            getEditor().setDocumentEdited();
        }
        return ok;
    }

    protected void initCursor() {
        synchronized (getMolPanelLock()) {
            super.initCursor(this);
            super.initCursor(applet);
        }
    }

    // repaints the sketch canvas
    protected void repaintMols() {
        // The local copy keeps the null check and the repaint on the same object. The canvas is
        // null before it is created.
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

            // Repeating the current state fires no detachMode event.
            if (isDetached() == v) {
                return;
            }
            this.detached = v;

            setDetached0(v);
        }
    }

    private void setDetached0(boolean v) {
        // Listeners always get the opposite of v as the old value. This is correct only because
        // setDetached returns early when the state does not change.
        synchronized (getMolPanelLock()) {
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
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }
        // After one toolbar is docked or hidden, the overall state is recomputed only if it may
        // have changed. Hiding one toolbar while others stay visible still leaves the property
        // true.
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
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    /**
     * Returns true if at least one toolbar is visible, and false otherwise.
     * 
     * @return visibility state of all toolbars
     */
    private boolean hasVisibleToolbar() {
        // With no toolbars at all, this returns false.
        String[] ids = dockPane.getToolBarNames();
        for (int i = 0; i < ids.length; ++i) {
            if (dockPane.isToolBarVisible(ids[i])) {
                return true;
            }
        }
        return false;
    }

    /** storage of toolbar visibility state: a toolbar is visible or hidden */
    private boolean toolbarVisible = true;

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
        // toolbarVisible is set before the toolbars are switched, so each per-toolbar call below
        // sees no change in the overall state. Only the single event fired here reaches listeners.
        // If dockPane is null, the property still changes and the event still fires.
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

            // Button mode only applies when this panel has an applet and getMVIndex() is negative;
            // otherwise nothing changes.
            if (getMVIndex() >= 0 || applet == null) {
                return;
            }
            if (x) {
                Molecule m = sketchCanvas.getMol();
                MolButton b = mbutton;
                Dimension d = applet.getContentPane().getSize();
                d = MolButton.paintSize(d);
                // The button is created once, and its requested size is taken from the applet
                // content pane only at that time. Later resizes do not update it.
                if (b == null) {
                    mbutton = b = new MolButton(null, 1);
                    b.setStyle(2);
                    b.addMouseListener((MouseListener) applet); //glue applet to forward mouse events
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                    b.setReqSize(d);
                }
                MolPainter painter = mpainter;
                // The button painter is also created once and then reused for later molecules.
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
            if (x) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    // With a menubar, the dock handler moves to the frame's root pane when a frame
                    // exists. When leaving button mode it returns to this panel's rootPane.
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
                    // The one-element array is the shape that molLoaded expects.
                    mols[0] = getMClipboardMol();
                    if (mols[0] != null) {
                        Molecule m = sketchCanvas.getMol();
                        // Emptiness is read from the editor when the target has a document,
                        // otherwise from the molecule itself. With no target molecule it counts as
                        // empty.
                        boolean empty = true;
                        if (m != null) {
                            MDocument d = m.getDocument();
                            empty = (d != null) ? med.isEmpty() : m.isEmpty();
                        }
                        int id = (empty ? 0 : 131073);
                        // Color sets are carried over only when both documents exist and the
                        // sketch is empty, so pasting into an existing drawing keeps that
                        // drawing's sets.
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
                    // The selection is transformed with the painter's R transform before it is
                    // exported.
                    m.transform(p.getRTransformRef());
                    String fmt = "default";
                    // Operations 1 and 3 copy in the default format. Any other value apart from 0
                    // is also handled as a copy in the default format.
                    if (op == 2) {
                        fmt = "smiles";
                    } else if (op == 4) {
                        fmt = "dialog";
                    }
                    setMClipboardMol(m.getDocument(), p, fmt);
                    // A cut deletes the selection only after the clipboard write has returned. If
                    // a SecurityException is thrown there, the selection stays.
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
                String jver = System.getProperty("java.version");
                // On Java versions whose string starts with "1.1", no DnD is built and null is
                // returned every time.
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
        // Nothing happens without a root pane or when the menubar is disabled.
        if (r != null && hasmenubar) {
            boolean changed = false;
            // If a Marvin menubar is already attached, it is updated in place. Otherwise the bar
            // is replaced, but only when it differs.
            if (getMarvinMenuBar(r) != null) { // update MenuBar
                changed = updateMarvinMenuBar(r, m);
            } else { // forced set
                if (r.getJMenuBar() != m) {
                    r.setJMenuBar(m);
                    changed = true;
                }
            }
            // Listeners, validation and recoloring run only on a real change. A null menubar still
            // notifies listeners.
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
        // Listeners are called in the order they were registered.
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
            l.menuBarChanged(m);
        }
    }

    /** Returns with the sketcher menubar suitable for applet viewer mode
     * @return the viewer applet menubar
     */
    protected JMenuBar getViewButtonMenuBar() {
        // The bar is built lazily and only when both menubar flags are on. Otherwise the cached
        // bar, possibly null, is returned.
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
        if (applet != null && isInJMSketch()) {

            // minimum size of parent window applet holder
            Dimension sz = applet.getSize();
            // The applet must be at least 400 by 300 pixels; a 399 by 600 applet cannot dock.
            boolean b = sz.width >= 400 && sz.height >= 300;
            return b;
        } else {
            return false;
        }
    }

    private boolean isInJMSketch() {
        // Only these exact class names match; subclasses are not recognised.
        return applet != null && (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch")
                || applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch"));
    }

    private void createMButtonPainter(Molecule mol, Dimension d) {
        // The button painter gets its own MolPainterCommon with a copy of the current display
        // options. Later option changes on this panel do not reach it.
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
        if (mpainter == null) {
            // A painter built here has no molecule or screen yet. Bit 0x400 is added to its
            // display options unless atom symbols are already visible in 3D, and implicit H is set
            // to "all".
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
        // Scrollbar room is subtracted only from a non-empty canvas. For example, 500x400 with a
        // scrollbar extent of 16 gives 484x384.
        if (bsize.width * bsize.height > 0) {
            bsize.width -= getScrollbarExt(); //space for decoration
            bsize.height -= getScrollbarExt(); //(inner margin)
        }
        MolEditor med = getEditor();
        // This check comes after the painter setup, so a missing molecule still leaves the painter
        // created.
        if (mol == null) {
            return;
        }
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false, true);
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            } else {
                double ms = mpainter.maxScale(bsize);
                // The window has no maxScale limit while maxScale is 0 or less; autoScale caps the
                // fitted scale only when it is positive.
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
        scrlpos = false;
        setScrollbars(true);
    }

    private void setMaxScale(Dimension bsize, Dimension bounds) {
        double m1 = (double) bsize.width / bounds.width;
        double m2 = (double) bsize.height / bounds.height;
        // The smaller ratio is used so that both dimensions fit, then it is multiplied by 1.54.
        // For a 600x400 area and 300x400 bounds, m1 = 2 and m2 = 1, so the scale is 1.54.
        double m = m1 > m2 ? m2 : m1;
        setScale(m * 1.54);
    }

    /**
     * Sets transient members to default after object deserialization
     */
    private void initTransient() {
        // The lock is transient and is not restored by deserialization, so it must be recreated
        // here.
        abbrevGroupLock = new Object();
    }
}
