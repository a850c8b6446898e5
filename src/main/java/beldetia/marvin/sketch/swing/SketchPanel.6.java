package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * extends the JPanel with the main editor functions of MarvinSketch. This may
 * be also used as an applet or as a windows application JFrame.
 */
public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, PreferencesDialogProvider.ServiceContainer, PreferencesDialogProvider.CheckerContainer, ComponentListener, WindowListener,
ChangeListener {

    /**
     * The component doing the actual drawing.
     */
    private SketchCanvas sketchCanvas = null;

    private boolean hasStatusBar = false;

    /**
     * The frame holding this JPanel if applet is detached
     */
    private JFrame mframe = null;

    /**
     * The button for docked mode
     */
    private MolButton mbutton = null;

    /**
     * The painter instance of this SketchPanel
     */

    private MolPainter mpainter = null;

    /**
     * Default available abbreviation groups
     */
    private AbbrevGroupCollection abbrevGroups = null;

    /**
     * User-defined abbreviation groups, by index
     */
    private AbbrevGroupCollection usrAbbrevGroups[] = new AbbrevGroupCollection[128];

    private boolean scrlpos;

    /**
     * Current scale
     */
    private double sketchScale = 0.0f;

    /**
     * Index of the molecule in the parent panel, negative if not embedded
     */
    private int mvindex;

    private transient DnD sketchDnD = null;

    /** The script to run after a molecule has been loaded (applet only)
     */
    private String molLoaderFinishedJs = null;

    private MoleculeProvider moleculeProvider;

    private boolean showTransferDialog;

    private boolean isValenceCheckEnabledParameter = true;

    private boolean transferSelection = true;

    @Override
    public void mousePressed(MouseEvent ev) {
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

        // getCleanDim() is the current mode here: 2 means the editor is in 2D and switches to 3D.
        // It only sets the dimension; coordinates are not cleaned.
        if (getCleanDim() == 2) { // 3D
            m.setDim(3);
            setCleanDim(3);
        }
        else {
            MoleculeGraph umol = m.getGraphUnion();
            boolean is3d = false;

            // The scan stops at the first atom with a nonzero Z. A flat molecule is cleaned in 2D
            // without asking.
            for (int i = 0; i < umol.getAtomCount() && !is3d; i++) {
                MolAtom a = umol.getAtom(i);
                if (a.getZ() != 0.0f)
                    is3d = true;
            }
            if (is3d) {
                int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", // message
                    "Clean in 2D?", // title
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                // If the user declines, the method returns with both the molecule and the clean
                // dimension unchanged.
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
        // Once a frame exists, window mode is true only while this panel is the frame's content
        // pane. Before that, it is true only outside an applet.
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
            // The old value is captured before any mode change, so the "winmode" event fired below
            // reports the real transition.
            Boolean old;
            if (mframe != null)
                old = new Boolean(mframe.getContentPane() == this);
            else
                old = new Boolean(applet == null);

            // Detached state is only tracked for applets and for panels embedded in a parent
            // panel.
            if (applet != null || mvindex >= 0)
                setDetached(x);

            if (x) {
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
                setPeriodicSystemVisible(false);
                if (applet != null) {
                    // The current canvas size is remembered as the preferred size before docking
                    // back.
                    sketchCanvas.setPrefsize(sketchCanvas.getSize());
                    if (mbutton != null)
                        mbutton.setSelected(false);
                }
                // The parent receives the document, this panel's index and the changed flag
                // through its "removeSketch" callback.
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
            if (autoScale)
                autoScale();
            // This runs after the property event and rescaling. With transfering true, the
            // molecule is handed over without consulting the confirm dialog.
            transfer(transfering);
        }
    }

    private void transfer(boolean transfering) {
        if (moleculeProvider != null) {
            // isTransferCanceled() may show a dialog. It only does so when the dialog is enabled
            // and the editor has changes. If the transfer is canceled, the provider receives null
            // and false.
            if (transfering || !isTransferCanceled()) {
                if (!transferSelection)
                    getEditor().unselect();
                // The changed flag passed on is true whenever transferSelection is set, even if
                // nothing was edited.
                moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), sketchCanvas.getEditor().hasChanged() || transferSelection);
            } else
                moleculeProvider.setMolecule(mvindex, null, false);
        }
    }

    private boolean isTransferCanceled() {
        // Only an explicit NO cancels. Any other answer lets the transfer proceed.
        return showTransferDialog && sketchCanvas.getEditor().hasChanged() && showConfirmTransferDialog() == JOptionPane.NO_OPTION;
    }

    public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol) {
        Object[] v = new Object[4];
        v[0] = f;
        v[1] = opts;
        v[2] = what;
        // The molecule is included only for operations whose name starts with "save". what must
        // not be null.
        v[3] = what.startsWith("save") ? mol : null;
        return v;
    }

    /**
     * Called by the molecule loader when loading has finished. Processes the
     * loaded molecules or abbreviation groups on the second run.
     */
    public boolean molLoaderFinished(MolLoader loader) {


        // Read before the superclass handles the loader, so the value used below is the one the
        // loader had on entry.
        boolean secondRun = loader.isSecondRun();
        if (super.molLoaderFinished(loader))
            return true;

        boolean isMolLoaderFinished = false;

        if (secondRun) {
            long id = loader.getId();
            // Ids in this half-open range return false at once, without reading molecules or
            // clearing the loader.
            if (id >= 196608 && id < 262144)
                return false;
            beldetia.struc.Molecule mols[] = loader.getMols();

            // This id carries abbreviation group text instead of molecules. Null text keeps the
            // existing groups.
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
            // The loader is cleared in both branches, so its results cannot be processed twice.
            loader.clear();

            // The script runs only after a molecule load in an applet, never after abbreviation
            // groups.
            if (isMolLoaderFinished && applet != null) {
                // A local copy is used because the anonymous thread can only capture a final
                // local.
                String action = molLoaderFinishedJs;
                if (molLoaderFinishedJs != null) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            js(action);
                        }
                    };
                    // A separate thread keeps this loader callback from waiting on the script.
                    t.start();
                }
            }
        }

        return false;
    }

    @Override
    public Object callback(String method, Object arg) {
        // The superclass answers first, and any non-null result wins. The handlers below return
        // null, which looks the same as an unknown method.
        Object ret = super.callback(method, arg);
        if (ret != null)
            return ret;

        if (method.equals("setFileFromLoadSave")) {
            synchronized (getMolPanelLock()) {
                // arg must implement CallbackIface, or the cast throws.
                CallbackIface mod = (CallbackIface) arg;
                Molecule m = (Molecule) mod.callback("getMol", null);
                if (m != null) {
                    Molecule mols[] = new Molecule[1];
                    mols[0] = m;
                    // Id 0 sends the molecule down the same path as setMol(m, true).
                    molLoaded(mols, 0);
                }
            }
            return null;
        }
        
        if (method.equals("savePerformed")) {
        	isSavedBeforeExit = true;
        	getEditor().savePerformed();  
        	if(hasStatusBar) {
        		getStatusBar().update();
        	}
        	return null;
        }

        if (method.equals("getMol")) {
            // The caller receives a clone with GUI contraction turned off. The edited molecule
            // itself is not changed.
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
        AbbrevGroupCollection v = new AbbrevGroupCollection(mols);
        // i must lie in 0..127, the size of usrAbbrevGroups, or the store throws.
        usrAbbrevGroups[i] = v;
        initAbbrevGroups();
    }

    /**
     * Called when molecules have been loaded, also from callback('setFileFromLoadSave').
     */
    public void molLoaded(Molecule[] mols, long id) {
        // A panel without child components ignores loads entirely.
        if (getComponentCount() == 0)
            return;

        // Only the first molecule becomes the edited molecule or sketch mode. All non-null
        // molecules still get their palette filled below.
        Molecule m = mols != null && mols.length > 0 ? mols[0] : null;

        super.molLoaded(mols, id);

        for (int i = 0; mols != null && i < mols.length; i++) {
            Molecule mm = mols[i];
            if (mm != null) {
                MolPainter p = getCanvas().getPainter();
                // The canvas painter's background is preferred, falling back to the panel's
                // molecule background.
                Color bg = p != null ? p.getBackground() : getMolbg();
                painterCommon.fillUnsetSetPaletteInDoc(mm, bg);
            }
        }

        // Id 0 replaces the edited molecule. The two ids below build a sketch mode from the
        // molecule instead, differing only in the second argument of setSketchMode.
        if (id == 0) {
            setMol(m, true);

            // show the scaffold when an R-group molecule is opened
            if (m instanceof RgMoleculeGraphIface) {
                if (((RgMoleculeGraphIface) m).getRgroupCount() > 0) {
                    zoomToScaffold();
                    // 28 is the 100% scale, per getScale().
                    setScale(28);
                    setScrollbars(true, false);
                    // History is unwound before the zoom is recorded against the R-group root
                    // graph.
                    getEditor().unhistorize();
                    getEditor().historizeAfterZoom(false, new MoleculeGraph[] {((RgMoleculeGraphIface) m).getRootG()});
                }
            }
        }
        else if (id == 131072L) {
            SketchMode sm = getEditor().createSM(m);
            setSketchMode(sm, false, false, false, true);
        }
        else if (id == 131073L) {
            SketchMode sm = getEditor().createSM(m);
            setSketchMode(sm, true, false, false, true);
        }
        // This reapplies the valence-check parameter to whatever molecule ended up in the editor,
        // including after the sketch-mode branches.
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
        // The frame is created once and reused on later calls.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        // Read after setDetached but before the content pane change, so the event below carries
        // the before and after values.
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
            // RS_OPTIONS is searched from the end, and a match's index becomes the value.
            // Otherwise the value is parsed as an integer, and unparsable text leaves the setting
            // unchanged.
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
        // Only resize events from the canvas are handled.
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
            // that document's main molecule. Null becomes a new empty molecule, so the null check
            // below always passes.
            m = doc != null ? doc.cloneMainMolecule() : m.cloneMolecule();
        }
        else
            m = new Molecule();
        
        if (m != null && !isValenceCheckEnabledParameter)
            m.setValenceCheckEnabled(false);
        
        final Molecule m1 = m;
        
        // Off the event thread the update is queued. getMol() may still return the previous
        // molecule right after this returns.
        if (SwingUtilities.isEventDispatchThread())
            setMolInAwtThread(m1);
        else
            SwingUtilities.invokeLater(new Runnable() { public void run() { setMolInAwtThread(m1); } });

    }

    private void setMolInAwtThread(Molecule m1) {
        // This resets the scroll position flag so the new molecule gets fresh scrollbars.
        scrlpos = false;
        // The dimension is set before the canvas receives the molecule, so the matching background
        // and rendering are already in place.
        setCleanDim(m1.getDim());
        sketchCanvas.setMol(m1);
        updateControls();
        mbuttonfit();
        if (getAutoScale())
            autoScale();
        MolEditor med = getEditor();
        if (med != null && med.isMultipageEnabled()) {
            // Multipage documents always open on their first page.
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }
    }

    /**
     * Sets the molecule to be edited from a string, specifying options.
     */    
    public void setMol(String s, String opts) {
        // Null or blank text does not start a loader. It clears the editor through molLoaded(null,
        // 0), which ends in an empty molecule.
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
        // Changing the dimension first stores the current background and rendering as defaults for
        // the old dimension. It then applies the stored defaults of the new one. The same
        // dimension is a no-op.
        int prevdim = getCleanDim();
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
        // Only cell 0 exists, matching getMolCount() == 1. Other indexes return null.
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
        super.setDispopts(opts, save, setmenus);
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null)
                common.setDispopts(opts);
        }
        // The docked button is refit because display options can change its image.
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
        userSettings.setSketchColorScheme(v);
    }

    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(as);
            // Turning auto scale on rescales immediately. Turning it off keeps the current scale.
            if (as)
                autoScale();
        }
    }

    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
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
        // The new scale is also stored as the "imageScale" user setting.
        Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        changeListeners.firePropertyChange("scale", old, new Double(m));
        userSettings.setProperty("imageScale", String.valueOf(m), false);
    }

    /**
     * Sets the zoom factor from the button mode display panel, and updates the scrollbars, too
     * @param zoom the zoom factor (1.0 -> 100 percent)
     */
    public void setMagnification(double zoom) {
        // For example, a zoom of 1.5 gives scale 42. An unchanged scale skips the scrollbar
        // update.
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
            setMarvinViewVisible(in3d, getEditor().getDocument(), null, null);
        }
        catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        }
        finally {
            endHourglass();
        }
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
            // The event is fired only when the value actually changes.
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
        DnD dnd = sketchDnD;
        if (dnd != null)
            dnd.setDebug(debug);
    }

    @Override
    public void setBackground(Color color) {
        synchronized (getMolPanelLock()) {
            super.setBackground(color);
            // The color is pushed to all child components, not just this panel.
            setBackgroundRecursively(this, color);
        }
    }

    @Override
    public Color getMolbg() {
        // The painter's background takes precedence when the editor has a painter.
        return  getEditor().getPainter() == null ? 
                super.getBackground() : 
                getEditor().getPainter().getBackground();
        
    }
    
    @Override
    public void setMolbg(Color c) {
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setBackground(c);
        }
        // The panel background follows the molecule background even when a painter exists.
        super.setBackground(c);
    }    
    
    protected void setMarvinCursor(Cursor cursor) {
        Component c = sketchCanvas;
        if (c != null)
            sketchCanvas.setCursor(cursor);
    }


}
