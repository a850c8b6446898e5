package beldetia.marvin.sketch.swing;
import beldetia.formats.MolFormatException;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeListener;

/**
 * Sketching panel that keeps the canvas, its scrollbars, the abbreviation group snapshot and the
 * periodic system dialog in step. Scrollbar and sketch mode changes run under the panel lock from
 * getMolPanelLock().
 */
public class SketchPanel extends MolPanel
        implements MouseListener, AdjustmentListener, PreferencesDialogProvider.ServiceContainer, PreferencesDialogProvider.CheckerContainer, ComponentListener, WindowListener, ChangeListener {

    private SketchCanvas sketchCanvas = null;

    /*
     * Object to synchronize abbr. group actions.
     */
    private transient Object abbrevGroupLock = new Object();

    private transient KeyboardInput keyboardInput;
    private boolean hasStatusBar = false;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    /*
     * predefined abbreviation groups
     */
    private AbbrevGroupCollection abbrevGroups = null;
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
    private PeriodicSystemDialog periodicSystemDialog;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;

    /*
     * Reads the predefined groups from the resource file and updates
     * the snapshot of loaded group definitions.
     */
    private void initAbbrevGroups() {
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

            // The resource groups come last. If reading fails, the snapshot is still published
            // without them.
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

            // The whole collection is replaced in one assignment under the lock, so readers see
            // either the old or the new snapshot.
            allAbbrevGroups = vall;

            // Created lazily here and in initUserTemplates, both under the same lock, so only one
            // instance is made.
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
                // The LinkedHashSet drops duplicate names and keeps the first one, so user group
                // names stay ahead of predefined ones.
                names = new LinkedHashSet<>(Arrays.asList(groups.getAbbrevNames()));
            }
        }
        // Returns null until initAbbrevGroups has built a snapshot.
        return names != null ? (String[]) names.toArray(new String[names.size()]) : null;

    }

    private void initUserTemplates() {
        synchronized (abbrevGroupLock) {
            // The instance must exist before the thread starts, because the thread's result is
            // handed to it.
            if (keyboardInput == null) {
                keyboardInput = new KeyboardInput(getEditor(), this);
            }
        }
        // Template loading runs off the calling thread. The result reaches keyboardInput on this
        // new thread.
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

        // The first name match wins, and the snapshot order puts user groups before predefined
        // ones.
        for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
            if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule m;
                try {
                    m = allAbbrevGroups.getMolecule(i);
                } catch (MRecordParseException ex) {
                    // On a parse failure the error is shown and the sketch mode is left unchanged.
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
                keyboardInput.prepareAbbrevGroup(m);
                m.moveTo(medit.getPointerPos());
                SketchMode so = medit.createSM(m);
                pressButton(so, false);
                setPeriodicSystemVisible(false);
                return;
            }
        }
        // Reached only when no group has the name s.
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
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        // p.y now holds the bottom edge of the visible area.
        p.y += d.getHeight();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        // Example: t.y=0, t.height=1000, height 400 gives ymax=1200. The view moves half a page,
        // or less when that would take the bottom edge past ymax.
        int ymax = t.y + d.height / 2 + t.height;
        if (p.y + d.getHeight() / 2 < ymax) {
            scroll(0, (int) (d.getHeight() / 2));
        } else {
            scroll(0, ymax - p.y);
        }
        sketchCanvas.repaint();
    }

    void pageUp() {
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        // Mirrors pageDown. The view moves half a page up, or less when that would take the top
        // edge above ymin.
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
        getEditor().getPainter().setCentralized(true);
        // Clearing scrlpos makes the next setScrollbars center the view instead of keeping the
        // current position.
        scrlpos = false;
        setScrollbars(false);
    }

    /** Returns height of horizontal scrollbar if exists, else width of vertical scrollbar if exists, else 0 */
    public int getScrollbarExt() {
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
        int xMin = hscrollbar.getMinimum();
        // Example: maximum 1000, extent 400 gives xMax 599.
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
            Dimension d = sketchCanvas.getSize();
            if (d.width <= 0 || d.height <= 0) {
                return;
            }

            // cx and cy keep the position of (x, y) within the old range, so it can be mapped onto
            // the new range after a zoom.
            double cx = 1;
            double cy = 1;
            if (magnifying) {
                int xmin0 = hscrollbar.getMinimum();
                int ymin0 = vscrollbar.getMinimum();
                // Example: minimum 0, maximum 1400, width 400 give xmax0=1000. Then x=250 gives
                // cx=0.25.
                int xmax0 = hscrollbar.getMaximum() - d.width;
                int ymax0 = vscrollbar.getMaximum() - d.height;
                int xdiff = xmax0 - xmin0;
                int ydiff = ymax0 - ymin0;
                // With a zero range the raw offset is kept, which avoids dividing by zero.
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

            // The range is the content bounding box shifted left and up by half the canvas size.
            int xmin = t.x - d.width / 2;
            int ymin = t.y - d.height / 2;
            int xmax = xmin + t.width;
            int ymax = ymin + t.height;

            if (scrlpos) {
                if (magnifying) {
                    // The +0.5 rounds to the nearest pixel. With cx=0.25, xmin=-200 and xmax=600
                    // this gives x=0.
                    x = (int) (cx * (xmax - xmin) + xmin + 0.5);
                    y = (int) (cy * (ymax - ymin) + ymin + 0.5);
                }
                // The range grows to include the requested point, so a position outside the
                // content stays reachable.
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
                // On the first call, or after centralizeMoleculeDisplay, the view is centered on
                // the range. scrlpos then keeps later positions.
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;
                scrlpos = true;
            }

            // Listeners are detached so these programmatic updates do not come back through
            // adjustmentValueChanged and move the corner again.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);
            // The maximum is xmax plus the extent, so the largest reachable value is exactly xmax.
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);
            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            sketchCanvas.setCorner(x, y, addToHist);
            // The order xmin, xmax, ymin, ymax is the layout setScrollbarsAfterUndo expects in
            // sBVals.
            med.setScrollBarValuesToHist(xmin, xmax, ymin, ymax);
            med.updateMultipage(sketchCanvas.getSize());
            if (hasStatusBar) {
                getStatusBar().update();
            }
            // Scrolling is disabled while there is nothing to scroll or the canvas is disabled.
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
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        // Detached for the same reason as in setScrollbars, so restoring the values does not add a
        // new history step.
        hscrollbar.removeAdjustmentListener(this);
        vscrollbar.removeAdjustmentListener(this);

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
        // Setting scrlpos keeps setScrollbars from recentering and throwing away the requested
        // delta.
        scrlpos = true;

        setScrollbars(x + dx, y + dy, false, false);
    }

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        synchronized (getMolPanelLock()) {
            Point corner = sketchCanvas.getCorner();
            Object target = ev.getSource();
            // Only the listed adjustment types move the corner. Any other type is ignored.
            switch (ev.getAdjustmentType()) {
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                    if (target == hscrollbar) {
                        // Only the axis of the scrollbar that sent the event changes. The other
                        // coordinate is taken from the current corner.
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

    private boolean detached;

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
        // The dialog is hidden before usage is disabled.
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
            // Does nothing when the dialog is already in the requested state.
            if (isPeriodicSystemVisible() == v) {
                return;
            }
            openPeriodicSystem(v);
        }
    }

    private void openPeriodicSystem(boolean visible) {
        // The dialog is created lazily on the first open. It is also rebuilt after the listeners
        // below have dropped it.
        if (periodicSystemDialog == null && visible) {
            beginHourglass();
            try {
                DialogFactory factory = (DialogFactory) MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl", this);
                factory.setSketchPanel(this);
                periodicSystemDialog = (PeriodicSystemDialog) factory.createDialog();
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
                periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        // Once this panel is no longer showing, the dialog is closed and dropped,
                        // so the next open builds a new one.
                        if (e.getID() == 4
                                && !isShowing()) {
                            periodicSystemDialog.close();
                            periodicSystemDialog = null;
                        }
                    }
                });
                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Clearing the field here makes the next open create a fresh dialog.
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }
        // If loading was refused, the field stays null and this block does nothing.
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
            if (so.isSelector()) {
                // The last selector mode is remembered, so it can be restored after a single atom
                // or bond mode is pressed.
                lastSelectSM = so;
            }
            Molecule mol = so.getMol();
            MDocument doc = mol != null ? mol.getDocument() : null;

            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                // Moves the molecule, or its whole document, so that its center is at the origin.
                if (centralize) {
                    DPoint3 p = doc != null ? doc.calcCenter() : mol.calcCenter();
                    mol.setLocation(p);
                    t.setTranslation(-p.x, -p.y, -p.z);
                }
                if (resize) {
                    double l = mol.bondlength();
                    // The fixed scale is applied only when there is a nonzero bond length, such as
                    // with a single atom.
                    if (l > 0.00005) {
                        t.setScale(1.54);
                    }
                }
                if (doc != null) {
                    doc.transform(t);
                } else {
                    mol.transform(t);
                }
                MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
                // A single non-query atom in a simple document is replaced by an atom mode.
                if (a != null && !a.isQuery() && (doc == null || doc.isSimpleMolecule())) {
                    so = new AtomSM(getEditor(), a);
                }
            }

            if ((mol != null) && (mol.isBond()
                    || (mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup())) && (doc == null || doc.isSimpleMolecule())) {
                pressButton(so, nomore);
                // With more than one atom selected, the selector mode comes back, except for an
                // atom with atomic number 0.
                if (lastSelectSM != null && getEditor().hasSelection()
                        && getEditor().getSelectionMolecule().getAtomCount() > 1 && (!mol.isAtom() || mol.getAtom(0).getAtno() != 0)) {
                    sketchCanvas.setSketchMode(lastSelectSM, true);
                }
            } else {
                sketchCanvas.setSketchMode(so, true);
                // Periodic system buttons are released only when release is set and nomore is not.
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
            ed.setSketchMode(ed.getSketchMode(), false);
        }
        int opts0 = getDispopts();
        // Clears bits 3 to 5 of the display options (0x38 is binary 111000).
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
            // A molecule the editor does not allow is refused, and the mode stays unchanged.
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
                // Returns false when the canvas kept the previous mode. The hourglass is still
                // ended by the finally block.
                if (ed.getSketchMode() == prev) {
                    return false;
                }
            } finally {
                endHourglass();
            }
            // Choosing a rubber mode while a selector had a selection switches back to the
            // previous selector and returns true.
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
            if (mbutton != null) {
                Molecule m = sketchCanvas.getMol();
                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false, false);
                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    // A buttonMaxScale of 0 or less means no cap.
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }
                // 0.2617993877991494 rad is π/12, or 15 degrees.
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

    private double buttonMaxScale = 0;
    private SketchMode lastSelectSM;

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
    }

}
