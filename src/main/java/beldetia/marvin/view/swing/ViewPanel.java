package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * The viewer panel: a table of structure cells (ViewCanvas), one page of the documents of its
 * TableSupport at a time, with the cell menus.
 */
public class ViewPanel extends MolPanel {
    private static final long serialVersionUID = 1L;

    public static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    private final TableSupport tableSupport;
    private final ViewHandler viewHandler;
    private int selectedCell = -1;
    private int oldMarkedCell = -1;
    private int oldMarkedAtom = -1;
    private double tabScale = -1;
    private boolean detachable = true;
    private int editable = 0;

    public ViewPanel() {
        this(null, null);
    }

    public ViewPanel(Component parent, UserSettings settings) {
        this(parent, 2, settings);
    }

    /** A panel for structures of the given dimension (2 or 3). */
    public ViewPanel(Component parent, int dim, UserSettings settings) {
        super(parent, settings);
        setCleanDim(dim == 3 ? 3 : 2);
        setLayout(new BorderLayout());
        tableSupport = new TableSupport(this);
        viewHandler = new ViewHandler(this);
        add(viewHandler.getComponent(), BorderLayout.CENTER);
        updateCells();
    }

    public TableSupport getTableSupport() { return tableSupport; }
    public ViewHandler getViewHandler() { return viewHandler; }

    /** The background shows between the cells. */
    public void setBackground(Color c) {
        super.setBackground(c);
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

    public Molecule getM(int i) {
        MDocument d = getDocument(i);
        return d != null ? d.getPrimaryMolecule() : null;
    }

    public void setM(int i, Molecule m) {
        tableSupport.setDocument(i, m != null ? new MDocument(m) : null);
    }

    /** Shows loaded molecules in the cells from index id on. */
    public void molLoaded(Molecule[] mols, long id) {
        for (int i = 0; i < mols.length; i++) {
            prepareMol(mols[i]);
            tableSupport.getDocStorage().storeMainDoc(mols[i] != null ? new MDocument(mols[i]) : null, (int) id + i);
        }
        updateCells();
    }

    /** Sets the label shown under cell i. */
    public void setL(int i, String label) {
        tableSupport.setLabel(i, label);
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
            for (int i = 0; i + 2 < t.length; i++) {
                if (t[i].equals("M")) {
                    viewHandler.setCellSize(new Dimension(Integer.parseInt(t[i + 1]), Integer.parseInt(t[i + 2])));
                    break;
                }
            }
        }
        if ((s = p.getProperty("layout")) != null) {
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
        int[] old = {oldMarkedCell, oldMarkedAtom};
        oldMarkedCell = i;
        oldMarkedAtom = a;
        firePropertyChange("atomMarkLocation", old, new int[] {i, a});
    }

    /* ---- cell appearance ---- */

    public Color getMolbg(int dim, int cell) { return getMolbg(); }

    /** The cell labels take the new background too. */
    public void setMolbg(Color c) {
        super.setMolbg(c);
        if (viewHandler != null) {
            updateCells();
        }
    }

    /** The viewer's molecule background from the user settings (2D or 3D), else white. */
    protected Color getDefaultMolbg() {
        Color c = getCleanDim() == 3 ? getUserSettings().getViewMolbg3d() : getUserSettings().getViewMolbg2d();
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

    /** Documents are shown still: the viewer does not animate them. */
    public boolean isAnimated(int i) { return false; }
    public int getAnimLength(int i) {
        ViewCanvas c = viewHandler.getCanvas(i);
        return c != null ? c.getAnimLength() : 1;
    }
    public int getSpinAnimLength(int i) { return 1; }
    public boolean getDragToSpin() { return false; }
    public void setAnimatedIfNeeded(int i) { }
    public void setSpin(int i, double[] spin) { }
    public MarvinModule getAnimatorForSaving(int i) { return null; }
    public void setAnimMenuItems(boolean animated, int length) { }

    /* ---- actions ---- */

    private Molecule getSelectedMolecule() {
        return getM(selectedCell >= 0 ? selectedCell : 0);
    }

    public void doCopySMILES() {
        Molecule m = getSelectedMolecule();
        if (m != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(m.toFormat("smiles")), null);
        }
    }

    /** Copies the selected structure as MRV text. */
    public void doCopyAs() {
        Molecule m = getSelectedMolecule();
        if (m != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(m.toFormat("mrv")), null);
        }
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
            m.clean(dim, null);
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
        doClean(3);
    }

    /** Saves the selected structure; the format is taken from the file name extension. */
    public void saveAs() {
        Molecule m = getSelectedMolecule();
        if (m == null) {
            return;
        }
        JFileChooser fc = new JFileChooser();
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String fmt = dot >= 0 ? name.substring(dot + 1) : "mol";
        try (Writer w = new FileWriter(f)) {
            w.write(m.toFormat(fmt));
        } catch (IOException ex) {
            getErrorDisplay().error("Cannot save " + f, ex);
        }
    }

    /** Saves the selected cell (or the first) as an image. */
    public void saveImage() {
        ViewCanvas c = viewHandler.getCanvas(selectedCell >= 0 ? selectedCell : tableSupport.getFirstIndex());
        if (c != null) {
            c.saveImage();
        }
    }

    /** Prints the table. */
    public void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable((g, pf, page) -> {
            if (page > 0) {
                return java.awt.print.Printable.NO_SUCH_PAGE;
            }
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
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
            ViewCanvas c = viewHandler.getCanvas(selectedCell);
            if (c != null) {
                c.resetView();
            }
        });
    }

    /** Still documents have no animation menu. */
    public void addAnimationMenu(JPopupMenu popup, boolean inPopup, int i, Object target) {
        if (getAnimLength(i) > 1) {
            item(popup, "rewind", () -> {
                ViewCanvas c = viewHandler.getCanvas(i);
                if (c != null) {
                    c.rewind();
                }
            });
        }
    }

    /** Display submenus: colours, implicit hydrogens, rendering, atom numbers, background. */
    public void addViewSubmenus(Container menu, boolean inPopup) {
        int f = inPopup ? 44 : 0;
        menu.add(choiceMenu("colors", "colorScheme", COLOR_SCHEMES, painterCommon.getColorScheme(), f,
                v -> painterCommon.setColorScheme(v)));
        menu.add(choiceMenu("implicitH", "implicitH", IMPLICITH_LEVELS, painterCommon.getImplicitH(), f,
                v -> painterCommon.setImplicitH(v)));
        menu.add(choiceMenu("rendering", "rendering", RENDERING_STYLES, painterCommon.getRendering(), f,
                v -> painterCommon.setRendering(v)));
        ToggleButtonAction atnum = new ToggleButtonAction("atomNumbersVisible", RESOURCES.getString("atomNumbers")) {
            private static final long serialVersionUID = 1L;

            protected void doAction(ActionEvent ev) {
                doSetAtomNumbersVisible(isSelected());
                repaintCells();
            }
        };
        atnum.setSelected(painterCommon.isAtomNumbersVisible());
        atnum.addTo(menu, f);
        JMenu bg = new JMenu(RESOURCES.getString("background"));
        new BgAction(RESOURCES, this, BgAction.WHITE).addTo(bg, inPopup ? 44 : 0);
        new BgAction(RESOURCES, this, BgAction.BLACK).addTo(bg, inPopup ? 44 : 0);
        new ChoosebgAction(RESOURCES, this).addTo(bg, inPopup ? 44 : 0);
        menu.add(bg);
    }

    /** A submenu of radio items, one per value; choosing one sets it and redraws the cells. */
    private JMenu choiceMenu(String key, String cmd, String[] values, String current, int flags,
            java.util.function.Consumer<String> setter) {
        JMenu m = new JMenu(RESOURCES.getString(key));
        String[] labels = RESOURCES.getString(key + "Labels").split("\\|");
        final ToggleButtonActionGroup g = new ToggleButtonActionGroup(cmd, values, labels);
        g.setValue(current);
        g.addActionListener(e -> {
            setter.accept((String) g.getValue());
            repaintCells();
        });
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

    public void makeEditMenu(JMenu menu, boolean inPopup, Object target) {
        item(menu, "copySMILES", this::doCopySMILES);
        item(menu, "copyMRV", this::doCopyAs);
    }

    public void makeStructureMenu(JMenu menu, boolean inPopup, Object target) {
        item(menu, "clean2d", () -> doClean(2));
        item(menu, "aromatize", () -> doAromatize(true));
        item(menu, "dearomatize", () -> doAromatize(false));
    }

    public void makeSaveAsMenu(Container menu, boolean inPopup, Object target) {
        item(menu, "saveAs", this::saveAs);
    }

    public void addPrintMenu(Container menu, boolean inPopup, Object target) {
        item(menu, "print", this::print);
    }

    public void addPagesMenu(JPopupMenu popup, boolean inPopup) {
        item(popup, "previousDocPage", () -> {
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
        item(menu, "about", () -> JOptionPane.showMessageDialog(this,
                RESOURCES.getString("aboutText"), RESOURCES.getString("about"), JOptionPane.INFORMATION_MESSAGE));
    }

    /** The zoom windows open now. */
    public List<MViewFrame> getFrames() {
        List<MViewFrame> l = new ArrayList<MViewFrame>();
        for (ViewCanvas c : viewHandler.getCanvases()) {
            MViewFrame f = viewHandler.getFrame(c.getCellIndex());
            if (f != null) {
                l.add(f);
            }
        }
        return l;
    }

    public void closeWindows() {
        super.closeWindows();
        for (MViewFrame f : getFrames()) {
            f.dispose();
        }
    }

    /* ---- structure actions on the selected cell ---- */

    /** "plugin_" commands (the Tools menu) run the plugin on the selected cell. */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd != null && cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, selectedCell);
        } else {
            super.actionPerformed(ev);
        }
    }

    /** The selected molecule, or the first. */
    public Molecule getMol() {
        return getSelectedMolecule();
    }

    /** Shows the conformers (the molecules given) in the cells from icell on. */
    protected void showConformers(int icell, Molecule m) {
        setM(icell, m);
    }

    public void doCopy() {
        doCopyAs();
    }

    /** Puts the structure on the clipboard into the selected cell (or the first). */
    public void doPaste() {
        Molecule m = getMClipboardMol();
        if (m != null) {
            prepareMol(m);
            setM(selectedCell >= 0 ? selectedCell : 0, m);
        }
    }

    public void doContractSgroup(Object po) {
        Molecule m = getSelectedMolecule();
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
