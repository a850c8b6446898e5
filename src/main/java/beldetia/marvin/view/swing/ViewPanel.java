package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.marvin.common.UserSettings;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.AromatizeAction;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean2dWedgeBondsAction;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.CleanAction;
import beldetia.marvin.common.swing.action.ContractSgroupAction;
import beldetia.marvin.common.swing.action.CopyAsAction;
import beldetia.marvin.common.swing.action.CopySMILESAction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The viewer panel: a table of structure cells (ViewCanvas), one page of the documents of its
 * TableSupport at a time, with the cell menus.
 */
public class ViewPanel extends MolPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded when the class is initialized; every menu and dialog text is looked up here.
     */
    public static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    private final TableSupport tableSupport;
    private final ViewHandler viewHandler;
    private int selectedCell = -1;
    private int oldMarkedCell = -1;
    private int oldMarkedAtom = -1;
    private double tabScale = -1;
    private boolean detachable = true;
    private int editable = 0;
    private boolean molbgSet;
    /** Milliseconds between two spin steps. */
    private static final int SPIN_DELAY = 50;
    /** The spin that "Spin" starts: one radian per second around the vertical axis. */
    private static final double[] DEFAULT_SPIN = {1, 0, 1, 0};
    /** Spins of the spinning cells by document index (see setSpin). */
    private final Map<Integer, double[]> spins = new HashMap<Integer, double[]>();
    /**
     * A Swing Timer fires on the event thread, so spinStep runs where the cells are changed. It
     * runs only while some cell spins.
     */
    private final Timer spinTimer = new Timer(SPIN_DELAY, e -> spinStep());

    public ViewPanel() {
        this(null, null);
    }

    public ViewPanel(Component parent, UserSettings settings) {
        this(parent, 2, settings);
    }

    /** A panel for structures of the given dimension (2 or 3). */
    public ViewPanel(Component parent, int dim, UserSettings settings) {
        super(parent, settings);
        // Any dimension other than 3 is treated as 2.
        setCleanDim(dim == 3 ? 3 : 2);
        setLayout(new BorderLayout());
        // Until here viewHandler is null. The setBackground and setMolbg overrides check for that,
        // since the super constructor can call them.
        tableSupport = new TableSupport(this);
        viewHandler = new ViewHandler(this);
        add(viewHandler.getComponent(), BorderLayout.CENTER);
        // later, when the option's own listener (called after this one) has set it
        getDispOptsActions().addActionListener(e -> SwingUtilities.invokeLater(this::repaintCells));
        // With no documents this builds the single empty cell.
        updateCells();
    }

    public TableSupport getTableSupport() { return tableSupport; }
    public ViewHandler getViewHandler() { return viewHandler; }

    /** The background shows between the cells. */
    public void setBackground(Color c) {
        super.setBackground(c);
        // Null while the super constructor is still running.
        if (viewHandler != null) {
            updateCells();
        }
    }

    /** Rebuilds the cells of the current page. */
    public void updateCells() {
        viewHandler.layoutCells();
        revalidate();
        repaint();
    }

    /* ---- documents ---- */

    public int getMolCount() { return tableSupport.getDocCount(); }
    public int getCellCount() { return viewHandler.getCanvases().length; }
    public MDocument getDocument(int i) { return tableSupport.getDocument(i); }

    /**
     * Null for an index out of range or an empty slot.
     */
    public Molecule getM(int i) {
        MDocument d = getDocument(i);
        return d != null ? d.getPrimaryMolecule() : null;
    }

    public void setM(int i, Molecule m) {
        // A null molecule stores a null document. An index past the count grows the storage.
        tableSupport.setDocument(i, m != null ? new MDocument(m) : null);
    }

    /** Shows loaded molecules in the cells from index id on. */
    public void molLoaded(Molecule[] mols, long id) {
        for (int i = 0; i < mols.length; i++) {
            prepareMol(mols[i]);
            // Stored directly, not through a load. A load that publishes later replaces these
            // documents.
            tableSupport.getDocStorage().storeMainDoc(mols[i] != null ? new MDocument(mols[i]) : null, (int) id + i);
        }
        updateCells();
    }

    /** Sets the label shown under cell i. */
    public void setL(int i, String label) {
        tableSupport.setLabel(i, label);
        // The cells are rebuilt on every call.
        updateCells();
    }

    /** Sets the title of cell i; it is shown as the cell's label. */
    public void setT(int i, String title) {
        setL(i, title);
    }

    /**
     * Applies the viewer parameters: rows, cols (visibleRows, visibleCols win), rendering,
     * molbg, atomSymbolsVisible, and from "param" the cell size (":M:width:height") and from
     * "layout" whether a label (L or T) is shown.
     */
    public void setProperties(Properties p) {
        super.setProperties(p);
        TableOptions to = tableSupport.getTableOptions();
        String s;
        // visibleRows wins over rows. A value that is not a number after trimming throws
        // NumberFormatException.
        if ((s = firstOf(p, "visibleRows", "rows")) != null) {
            to.setMaxRows(Integer.parseInt(s.trim()));
        }
        if ((s = firstOf(p, "visibleCols", "cols")) != null) {
            to.setMaxCols(Integer.parseInt(s.trim()));
        }
        if ((s = p.getProperty("rendering")) != null) {
            painterCommon.setRendering(s);
        }
        if ((s = p.getProperty("molbg")) != null) {
            setMolbg(ColorParser.parseColor(s));
        }
        if ((s = p.getProperty("atomSymbolsVisible")) != null) {
            painterCommon.setAtomSymbolsVisible(isTrue(s));
        }
        if ((s = p.getProperty("param")) != null) {
            String[] t = s.split(":");
            // Uses the first "M" that has two fields after it: "a:M:300:250" gives 300 x 250.
            for (int i = 0; i + 2 < t.length; i++) {
                if (t[i].equals("M")) {
                    viewHandler.setCellSize(new Dimension(Integer.parseInt(t[i + 1]), Integer.parseInt(t[i + 2])));
                    break;
                }
            }
        }
        if ((s = p.getProperty("layout")) != null) {
            // The colons are needed: ":L:" or ":T:" shows names. Any other layout value hides
            // them.
            to.setMolNameShown(s.contains(":L:") || s.contains(":T:"));
        }
        updateCells();
    }

    private static String firstOf(Properties p, String k1, String k2) {
        String s = p.getProperty(k1);
        return s != null ? s : p.getProperty(k2);
    }

    /* ---- selection and atom marks ---- */

    public int getSelectedCellIndex() { return selectedCell; }

    public void setSelectedCellIndex(int i) {
        int old = selectedCell;
        selectedCell = i;
        // Without a change there is no event and no repaint. Each canvas is repainted too, since
        // each one draws its own selection.
        if (old != i) {
            firePropertyChange("selectedIndex", old, i);
            repaint();
            for (ViewCanvas c : viewHandler.getCanvases()) {
                c.repaint();
            }
        }
    }

    /** Cells can be selected by clicking. */
    public boolean isSelectable() { return true; }
    public boolean isAtomMarkAndHighlightEnabled() { return getUserSettings().isViewAtomMarkEnabled(); }
    public int getOldMarkedCell() { return oldMarkedCell; }
    public int getOldMarkedAtom() { return oldMarkedAtom; }

    /** Tells listeners ("atomMarkLocation") that atom a of cell i was marked; (-1, -1): none. */
    public void doFireAtomMarkLocationChange(int i, int a) {
        // A new array is sent each time. Arrays are equal only to themselves, so the event fires
        // even when the mark is unchanged.
        int[] old = {oldMarkedCell, oldMarkedAtom};
        oldMarkedCell = i;
        oldMarkedAtom = a;
        firePropertyChange("atomMarkLocation", old, new int[] {i, a});
    }

    /* ---- cell appearance ---- */

    /** A 3D structure has the 3D background of the user settings while no background is set. */
    public Color getMolbg(int dim, int cell) {
        // Until a background is set explicitly, a 3D structure uses the 3D background of the user
        // settings, if there is one.
        Color c = dim == 3 && !molbgSet ? getUserSettings().getViewMolbg3d() : null;
        return c != null ? c : getMolbg();
    }

    /** The cell labels take the new background too. */
    public void setMolbg(Color c) {
        // A null colour clears the explicit choice, so 3D cells fall back to the user setting
        // again.
        molbgSet = c != null;
        super.setMolbg(c);
        if (viewHandler != null) {
            updateCells();
        }
    }

    /** The viewer's molecule background from the user settings, else white. */
    protected Color getDefaultMolbg() {
        Color c = getUserSettings().getViewMolbg2d();
        return c != null ? c : Color.white;
    }
    public String getRendering(int dim) { return painterCommon.getRendering(); }

    /** Scale of the cells: a positive fixed scale, or -1 to fit each structure into its cell. */
    public double getTabScale(boolean b) { return tabScale; }

    public void setTabScale(double s) {
        double old = tabScale;
        tabScale = s;
        firePropertyChange("tabScale", old, s);
        repaint();
    }

    /** The any-bond style chosen for the viewer in the user settings. */
    public String getDefaultAnyBond() {
        String s = getUserSettings().getViewAnyBond();
        return s != null ? s : super.getDefaultAnyBond();
    }

    public void setAtomsize(double l) {
        super.setAtomsize(l);
        updateCells();
    }

    /**
     * 0 counts as automatic too, not only -1.
     */
    public boolean getAutoTabScale() { return tabScale <= 0; }
    public void setBorderWidth(int w) { viewHandler.setBorderWidth(w); updateCells(); }
    public int getEditable() { return editable; }
    public void setEditable(int e) { editable = e; }
    public boolean isDetachable() { return detachable; }
    public void setDetachable(boolean b) { detachable = b; }
    /** Structures can be moved and turned with the mouse. */
    public boolean isDraggable() { return true; }
    public void updateCleanDim(ViewCanvas c) { setCleanDim(c.getDim() == 3 ? 3 : 2); }


    public void calcTransformedCenter(int i, DPoint3 roto) {
        ViewCanvas c = viewHandler.getCanvas(i);
        if (c != null) {
            c.calcTransformedCenter(roto);
        }
    }

    /* ---- zoom windows, animation ---- */

    /** A double click opens the cell in its own window. */
    public void doubleClick(int i) {
        if (detachable && getDocument(i) != null) {
            setWinmode(1, i);
        }
    }

    public void setWinmode(int mode, int i) { viewHandler.setWinmode(mode, i); }

    /** A cell is animated while it spins or when its document is a movie. */
    public boolean isAnimated(int i) { return spins.containsKey(i) || getAnimLength(i) > 1; }
    /**
     * An index off the page has no canvas and counts as 1 frame.
     */
    public int getAnimLength(int i) {
        ViewCanvas c = viewHandler.getCanvas(i);
        return c != null ? c.getAnimLength() : 1;
    }

    /** Frames of one full turn of the spinning cell i (at most 360), 1 if it does not spin. */
    public int getSpinAnimLength(int i) {
        double[] s = spins.get(i);
        // Turn per timer step: 1 rad/s x 50 ms = 0.05 rad, so 2π / 0.05 ≈ 125.7 gives 126 frames.
        // Slow spins are capped at 360. abs makes a reverse spin count the same.
        double step = s != null ? Math.abs(s[0]) * SPIN_DELAY / 1000 : 0;
        return step > 0 ? (int) Math.min(360, Math.ceil(2 * Math.PI / step)) : 1;
    }

    /** A drag in 3D rotation mode on a spinning cell sets its new spin. */
    public boolean getDragToSpin() { return true; }

    /** Runs the spin timer while a cell spins. */
    public void setAnimatedIfNeeded(int i) {
        // i is not used; the timer only depends on whether any cell spins.
        if (spins.isEmpty()) {
            spinTimer.stop();
        } else if (!spinTimer.isRunning()) {
            spinTimer.start();
        }
    }

    /**
     * Spins cell i: spin is {speed in radians per second, rotation axis x, y, z}; null or speed 0
     * stops it.
     */
    public void setSpin(int i, double[] spin) {
        // Speed 0 counts as stop. The array is cloned, so later changes to the caller's array,
        // DEFAULT_SPIN among them, do not change the spin.
        boolean on = spin != null && spin[0] != 0;
        if (on) {
            spins.put(i, spin.clone());
        } else {
            spins.remove(i);
        }
        ViewCanvas c = viewHandler.getCanvas(i);
        if (c != null) {
            c.callback(on ? "startrot" : "stoprot", spin);
        } else {
            // Without a canvas on this page, the timer is updated here directly.
            setAnimatedIfNeeded(i);
        }
    }

    /** Turns the spinning cells (and their zoom windows) by one timer step. */
    private void spinStep() {
        for (Map.Entry<Integer, double[]> e : spins.entrySet()) {
            double[] s = e.getValue();
            MViewFrame f = viewHandler.getFrame(e.getKey());
            // The cell and its zoom window turn by the same step. A spinning document that is
            // neither on the page nor in a window is skipped but keeps its spin.
            for (ViewCanvas c : new ViewCanvas[] {viewHandler.getCanvas(e.getKey()), f != null ? f.getCanvas() : null}) {
                if (c != null) {
                    // Angle per step is the speed times 0.05 s; a negative speed turns the other
                    // way.
                    turn(c, s, s[0] * SPIN_DELAY / 1000);
                    c.repaint();
                }
            }
        }
    }

    /** Rotates the structure of cell c by phi radians around the spin axis s[1..3]. */
    private static void turn(ViewCanvas c, double[] s, double phi) {
        CTransform3D u = new CTransform3D();
        u.setRotation(s[1], s[2], s[3], phi);
        // The centre is taken for each step from the canvas's current transform.
        u.setRotationCenter(c.calcTransformCenter());
        c.transform(u);
    }

    /** Turns the spinning cell i by one saved frame (a full turn in getSpinAnimLength frames) on "next". */
    public MarvinModule getAnimatorForSaving(final int i) {
        final double[] s = spins.get(i);
        final ViewCanvas c = viewHandler.getCanvas(i);
        if (s == null || c == null) {
            return null;
        }
        // A full turn spread over the saved frames: 126 frames give about 0.0499 rad each, so the
        // last frame comes back to the start. The sign follows the spin direction.
        final double phi = Math.signum(s[0]) * 2 * Math.PI / getSpinAnimLength(i);
        return new MarvinModule() {
            private static final long serialVersionUID = 1L;

            public Object modfunc(Object arg) {
                if ("next".equals(arg)) {
                    turn(c, s, phi);
                }
                return null;
            }
        };
    }

    public void setAnimMenuItems(boolean animated, int length) { }

    /* ---- actions ---- */

    private Molecule getSelectedMolecule() {
        // Without a selection this is document 0, not the first cell of the current page.
        return getM(selectedCell >= 0 ? selectedCell : 0);
    }

    /** Copies the selected structure as SMILES text. */
    public void doCopySMILES() {
        copySelected("smiles");
    }

    /** Copies the selected structure in the format chosen in the "Copy As" dialog. */
    public void doCopyAs() {
        copySelected("dialog");
    }

    /** Puts the selected (or the first) structure on the clipboard through the clipboard module. */
    private void copySelected(String fmt) {
        // Without a selection document 0 is copied, and without its canvas on the page no painter
        // is passed.
        int i = selectedCell >= 0 ? selectedCell : 0;
        ViewCanvas c = viewHandler.getCanvas(i);
        setMClipboardMol(getDocument(i), c != null ? c.getPainter() : null, fmt);
    }

    public void doAromatize(boolean v) {
        Molecule m = getSelectedMolecule();
        if (m != null) {
            if (v) {
                m.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                m.dearomatize();
            }
            updateCells();
        }
    }

    public void doClean(int dim) {
        clean0(selectedCell >= 0 ? selectedCell : 0, dim, true);
        updateCells();
    }

    public void clean0(int i, int dim, boolean b) {
        Molecule m = getM(i);
        if (m != null) {
            m.clean(dim, getCleanOpts(dim));
        }
    }

    public void doClean2dWedgeBonds() {
        Molecule m = getSelectedMolecule();
        if (m != null) {
            m.stereoClean();
            updateCells();
        }
    }

    public void doClean3dSelConf() {
        int i = selectedCell >= 0 ? selectedCell : 0;
        clean3dSelConf(i, getM(i));
    }

    /**
     * Saves the structures (all of them, or with cellOnly the selected one) in the format the
     * file name extension names (the default save format without one); failures are shown in the
     * error dialog and leave no file.
     */
    public void saveAs(boolean cellOnly) {
        List<Molecule> mols = new ArrayList<Molecule>();
        for (int i = 0; i < getMolCount(); i++) {
            // With cellOnly only the selected document is saved, or document 0 without a
            // selection. Empty slots are skipped.
            if (getM(i) != null && (!cellOnly || i == (selectedCell >= 0 ? selectedCell : 0))) {
                mols.add(getM(i));
            }
        }
        // With nothing to save no dialog opens.
        if (mols.isEmpty()) {
            return;
        }
        JFileChooser fc = new JFileChooser(getFile() != null ? getFile().getParentFile() : null);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        String fmt = MFileFormatUtil.getMostLikelyMolFormat(f.getName());
        // A null format from the extension falls back to getFormat below.
        if ("mol".equals(fmt) && mols.size() > 1) {
            fmt = "sdf"; // a molfile holds one structure; several are written as SDF records
        } else if ("smiles".equals(fmt) || "cxsmiles".equals(fmt)) {
            fmt += ":n"; // "SMILES name" lines, read back with the names
        }
        try {
            // The whole export goes to memory first; Files.write runs only after every molecule
            // was written and the exporter was closed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            MolExporter ex = new MolExporter(bos, fmt != null ? fmt : getFormat());
            for (Molecule m : mols) {
                ex.write(m);
            }
            ex.close();
            Files.write(f.toPath(), bos.toByteArray());
        } catch (IOException | RuntimeException ex) {
            getErrorDisplay().error("Cannot save " + f, ex);
        }
    }

    /** Saves the selected cell (or the first) as an image. */
    public void saveImage() {
        // Without a selection this is the first cell of the current page.
        ViewCanvas c = viewHandler.getCanvas(selectedCell >= 0 ? selectedCell : tableSupport.getFirstIndex());
        if (c != null) {
            Molecule m = getM(c.getCellIndex());
            getSaveImageTool().setMolSourceOnImageExport(m != null ? m.toFormat("mrv") : null);
            c.saveImage();
        }
    }

    /** Prints the table. */
    public void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable((g, pf, page) -> {
            // The whole table is printed on one page.
            if (page > 0) {
                return java.awt.print.Printable.NO_SUCH_PAGE;
            }
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
            // Fits the panel into the printable area and never enlarges it: a 1000 x 800 panel on
            // a 500 x 700 area gives 0.5. Math.max(1, …) avoids dividing by a zero size.
            double s = Math.min(pf.getImageableWidth() / Math.max(1, getWidth()),
                    pf.getImageableHeight() / Math.max(1, getHeight()));
            g2.scale(Math.min(1, s), Math.min(1, s));
            printAll(g2);
            return java.awt.print.Printable.PAGE_EXISTS;
        });
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                getErrorDisplay().error("Printing failed", ex);
            }
        }
    }

    /* ---- menus ---- */

    private static JMenuItem item(Container menu, String key, Runnable r) {
        JMenuItem mi = new JMenuItem(RESOURCES.getString(key));
        mi.addActionListener(e -> r.run());
        menu.add(mi);
        return mi;
    }

    public JMenu createTransformMenu(boolean inPopup) {
        return new JMenu(RESOURCES.getString("transform"));
    }

    /** Adds "Reset view" for the selected cell. */
    public void addTransformViewMenuItems(JMenu menu, boolean inPopup, Object target) {
        item(menu, "resetView", () -> {
            // Without a selection (-1) no canvas matches, so nothing is reset.
            ViewCanvas c = viewHandler.getCanvas(selectedCell);
            if (c != null) {
                c.resetView();
            }
        });
    }

    /** "Spin" for a 3D structure; "Rewind" for a movie. */
    public void addAnimationMenu(JPopupMenu popup, boolean inPopup, final int i, Object target) {
        ViewCanvas cell = viewHandler.getCanvas(i);
        if (cell != null && cell.getDim() == 3) {
            ToggleButtonAction spin = new ToggleButtonAction("spin", RESOURCES.getString("spin")) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent ev) {
                    // setSpin clones DEFAULT_SPIN, so the shared array is never changed.
                    setSpin(i, isSelected() ? DEFAULT_SPIN : null);
                }
            };
            // The check box shows whether the cell spins now.
            spin.setSelected(spins.containsKey(i));
            spin.addTo(popup, MAction.IN_POPUP);
        }
        if (getAnimLength(i) > 1) {
            item(popup, "rewind", () -> {
                ViewCanvas c = viewHandler.getCanvas(i);
                if (c != null) {
                    c.rewind();
                }
            });
        }
    }

    /**
     * Display submenus from the display-option actions of the panel (colours, implicit hydrogens,
     * rendering, quality, mouse mode, stereo, misc, atom symbols) and the background.
     */
    public void addViewSubmenus(Container menu, boolean inPopup) {
        int f = inPopup ? MAction.IN_POPUP : 0;
        DispOptsActions da = getDispOptsActions();
        menu.add(groupMenu("colors", da.getColorSchemeActions(), f));
        menu.add(da.createHydrogenMenu(inPopup));
        menu.add(groupMenu("rendering", da.getRenderingActions(), f));
        menu.add(groupMenu("quality", da.getDispQualityActions(), f));
        menu.add(groupMenu("navmode", da.getNavmodeActions(), f));
        menu.add(da.createStereoMenu(inPopup));
        menu.add(da.createMiscMenu(inPopup));
        da.getAtomSymbolsVisibleAction().addTo(menu, f);
        JMenu bg = new JMenu(RESOURCES.getString("background"));
        new BgAction(RESOURCES, this, BgAction.WHITE).addTo(bg, f);
        new BgAction(RESOURCES, this, BgAction.BLACK).addTo(bg, f);
        new ChoosebgAction(RESOURCES, this).addTo(bg, f);
        menu.add(bg);
    }

    /** A submenu (titled by the resource key) holding the options of the group g. */
    private static JMenu groupMenu(String key, ToggleButtonActionGroup g, int flags) {
        JMenu m = new JMenu(RESOURCES.getString(key));
        g.addTo(m, 0, flags);
        return m;
    }

    /** Fits (the setting may change the structure's bounds) and redraws the cells after a display setting changed. */
    public void repaintCells() {
        for (ViewCanvas c : viewHandler.getCanvases()) {
            if (c.getPainter() != null && c.getDocument() != null) {
                c.getPainter().setBoundsFor(c.getDocument());
            }
            c.repaint();
        }
    }

    /** Copy (the default clipboard formats, MRV text among them), Copy As and Copy as SMILES. */
    public void makeEditMenu(JMenu menu, boolean inPopup, Object target) {
        int f = inPopup ? MAction.IN_POPUP : 0;
        item(menu, "copy", this::doCopy);
        new CopyAsAction(RESOURCES, this).addTo(menu, f);
        new CopySMILESAction(RESOURCES, this).addTo(menu, f);
    }

    /** Clean 2D/3D, wedge bonds, conformer, clean options, aromatize, aromatization method, contract groups. */
    public void makeStructureMenu(JMenu menu, boolean inPopup, Object target) {
        int f = inPopup ? MAction.IN_POPUP : 0;
        new CleanAction(RESOURCES, this, 2).addTo(menu, f);
        new CleanAction(RESOURCES, this, 3).addTo(menu, f);
        new Clean2dWedgeBondsAction(RESOURCES, this).addTo(menu, f);
        new Clean3dSelConfAction(RESOURCES, this).addTo(menu, f);
        menu.add(optionMenu("clean2dOptions", new Clean2dOptsActions(RESOURCES, this), getCleanOpts(2), f));
        menu.add(optionMenu("clean3dOptions", new Clean3dOptsActions(RESOURCES, this), getCleanOpts(3), f));
        menu.addSeparator();
        new AromatizeAction(RESOURCES, this, true).addTo(menu, f);
        new AromatizeAction(RESOURCES, this, false).addTo(menu, f);
        menu.add(optionMenu("aromatizeMethod", new AromatizeMethodActions(RESOURCES, this),
                String.valueOf(getUserSettings().getAromatizeMethod()), f));
        menu.addSeparator();
        new ContractSgroupAction(RESOURCES, this).addTo(menu, f);
    }

    /** A submenu of the option group g with the current value selected (none if it is not offered). */
    private static JMenu optionMenu(String key, ToggleButtonActionGroup g, String value, int flags) {
        try {
            g.setValue(value);
        } catch (IllegalArgumentException ex) {
            g.setSelectedIndex(-1);
        }
        return groupMenu(key, g, flags);
    }

    public void makeSaveAsMenu(Container menu, boolean inPopup, Object target) {
        // inPopup is passed as cellOnly: the popup saves the selected cell, the main menu saves
        // all documents.
        item(menu, "saveAs", () -> saveAs(inPopup));
    }

    public void addPrintMenu(Container menu, boolean inPopup, Object target) {
        item(menu, "print", this::print);
    }

    public void addPagesMenu(JPopupMenu popup, boolean inPopup) {
        item(popup, "previousDocPage", () -> {
            // Acts only when the selected cell has a canvas on this page.
            ViewCanvas c = viewHandler.getCanvas(selectedCell);
            if (c != null) {
                c.previousPage();
            }
        });
        item(popup, "nextDocPage", () -> {
            ViewCanvas c = viewHandler.getCanvas(selectedCell);
            if (c != null) {
                c.nextPage();
            }
        });
    }

    public void addHelpMenu(Container menu, boolean inPopup, Object target) {
        item(menu, "helpContents", () -> doHelp(0));
        item(menu, "about", () -> JOptionPane.showMessageDialog(this,
                RESOURCES.getString("aboutText"), RESOURCES.getString("about"), JOptionPane.INFORMATION_MESSAGE));
    }

    /** The zoom windows open now. */
    public List<MViewFrame> getFrames() {
        List<MViewFrame> l = new ArrayList<MViewFrame>();
        // Only documents on the current page are checked for a window.
        for (ViewCanvas c : viewHandler.getCanvases()) {
            MViewFrame f = viewHandler.getFrame(c.getCellIndex());
            if (f != null) {
                l.add(f);
            }
        }
        return l;
    }

    /** Closes the zoom windows and stops the spinning. */
    public void closeWindows() {
        super.closeWindows();
        for (MViewFrame f : getFrames()) {
            f.dispose();
        }
        // Spinning stops for every document, not only those with windows.
        spins.clear();
        spinTimer.stop();
    }

    /* ---- structure actions on the selected cell ---- */

    /** "plugin_" commands (the Tools menu) run the plugin on the selected cell. */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd != null && cmd.startsWith("plugin_")) {
            // Without a selection -1 is passed.
            pluginActionPerformed(cmd, selectedCell);
        } else {
            super.actionPerformed(ev);
        }
    }

    /** The selected molecule, or the first. */
    public Molecule getMol() {
        return getSelectedMolecule();
    }

    /** Offers the conformers of the cell's structure; the one chosen replaces it. */
    protected void showConformers(int icell, Molecule m) {
        try {
            ((MarvinModule) MarvinModule.load("view.swing.ShowConformers",
                    new Class[] {int.class, Molecule.class, MolPanel.class, ErrorDisplay.class},
                    new Object[] {Integer.valueOf(icell), m, this, getErrorDisplay()}, this)).modfunc(null);
        } catch (ReflectiveOperationException ex) {
            getErrorDisplay().error(ex);
        }
        // The cells are rebuilt even when loading the module failed.
        updateCells();
    }

    /** Copies the selected structure in the default clipboard formats. */
    public void doCopy() {
        copySelected("default");
    }

    /** Puts the structure on the clipboard into the selected cell (or the first). */
    public void doPaste() {
        Molecule m = getMClipboardMol();
        if (m != null) {
            prepareMol(m);
            // Replaces the selected document, or document 0 without a selection; setM redraws the
            // cells.
            setM(selectedCell >= 0 ? selectedCell : 0, m);
        }
    }

    public void doContractSgroup(Object po) {
        Molecule m = getSelectedMolecule();
        // The cells are redrawn only when contractSgroups reports a change.
        if (m != null && m.contractSgroups()) {
            updateCells();
        }
    }

    public void doExpandSgroup(Object po) {
        Molecule m = getSelectedMolecule();
        if (m != null && m.expandSgroups()) {
            updateCells();
        }
    }

    public void doHydrogenize(boolean add) {
        Molecule m = getSelectedMolecule();
        if (m != null && m.hydrogenize(add)) {
            updateCells();
        }
    }

    public void doRegenBonds() {
        Molecule m = getSelectedMolecule();
        if (m != null) {
            m.regenBonds();
            updateCells();
        }
    }

    public void doResetView() {
        // Without a selection this is the first cell of the current page.
        ViewCanvas c = viewHandler.getCanvas(selectedCell >= 0 ? selectedCell : tableSupport.getFirstIndex());
        if (c != null) {
            c.resetView();
        }
    }

    public void doSaveImage() {
        saveImage();
    }

    public void doSource() {
        int i = selectedCell >= 0 ? selectedCell : tableSupport.getFirstIndex();
        editSource(getDocument(i), i, null, false);
    }

    /** The MSpace viewer is not part of this program. */
    public void doOpenMSpace() {
        JOptionPane.showMessageDialog(this, RESOURCES.getString("noMSpace"));
    }
}
