/*
 * Wraps a sketch editor pane in a Swing panel for OLE embedding. It exposes the pane's toolbars
 * and menubar, loads molecules from MRV, MOL, SMILES or skc sources, and exports the current
 * molecule as text, binary or EMF image data. The constructor starts the clipboard handler's
 * permanent resources, sets the system look and feel, then builds the sketch pane with
 * customization off; release() gives those resources back when the embedding closes. Every setter
 * funnels into setMolecule, which runs on the Swing event thread and swaps in an edit history kept
 * per document id. EMF export builds an exporter parameter string first, then tries
 * ImageExportUtil and falls back to writing through a MolExporter stream.
 */
package beldetia.marvin.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.MarvinOLETransfer;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * OLE embeddable panel.
 * Contains a Marvin Sketch panel.
 */
public class MarvinOLEPanel extends JPanel implements OLEEmbeddable {
    private static final long serialVersionUID = -6975415959061110410L;

    /**
     * When true, getEMF also writes the bytes it returns to oleexit.emf in the working directory.
     */
    private static boolean DEBUG = false;

    /**
     * Edit histories keyed by the document id passed to the setters. The map is static, so all
     * panel instances in the process get the same History object for the same id.
     */
    private static Map<String, History> histories = new HashMap<String, History>();

    private MSketchPane msketch;
    private SketchPanel sketchPanel;
    private Logger log;
    /**
     * Reset at the start of each setMolecule call and set only when the import throws
     * MolFormatException; setSkc reads it right after the synchronous import to report success.
     */
    private boolean importExceptionCaught = false;

    public MarvinOLEPanel() {
        log = beldetia.marvin.modules.datatransfer.ClipboardHandler.getLog();
        log.entering("MarvinOLEPanel", "MarvinOLEPanel");
        log.fine("Starting permanent resources.");
        // Permanent OLE transfer is disabled before the clipboard handler's permanent resources
        // are started; release() undoes the start.
        MarvinOLETransfer.disablePermanentOLE();
        beldetia.marvin.modules.datatransfer.ClipboardHandler.startPermanentResources();
        log.fine("Initialization of permanent resources have been started.");
        // A failure to switch the look and feel is only logged, and construction goes on with the
        // current one.
        try {
            log.fine("Setting LookAndFeel to: " + UIManager.getSystemLookAndFeelClassName());
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            log.fine("LookAndFeel has been set to:" + UIManager.getLookAndFeel().getName());
        } catch (Exception e) {
            log.throwing("MarvinOLEPanel", "MarvinOLEPanel", e);
        }
        // Runs after the look and feel is set, so the Swing components created in init pick up the
        // system look and feel.
        init();
        log.exiting("MarvinOLEPanel", "MarvinOLEPanel");
    }

    private void init() {
        log.entering("MarvinOLEPanel", "init");

        log.fine("loading UserSettings");
        UserSettings settings = new UserSettings();
        log.fine("UserSettings loaded");
        // The setting is changed before the MSketchPane is built from these settings, so the pane
        // is constructed with customization disabled.
        settings.setProperty("customizationEnabled", "false", false);
        log.fine("CustomzationEnabled property set to false");
        log.fine("Constructing msketchPane");
        msketch = new MSketchPane(settings);
        log.fine("MSketchPane constructed");
        // The cast requires getMolPanel to return a SketchPanel; any other panel type ends
        // construction with a ClassCastException.
        sketchPanel = (SketchPanel) msketch.getMolPanel();
        log.fine("SketchPanel recieved from pane");
        log.fine("set layout");
        this.setLayout(new BorderLayout());
        add(sketchPanel, BorderLayout.CENTER);
        log.fine("layout has been set");
        // The toolbar getters look up toolbars on sketchPanel, so this must follow its assignment;
        // non-floatable toolbars can't be dragged out of the embedded panel.
        getLeftToolBar().setFloatable(false);
        getTopToolBar().setFloatable(false);
        getBottomToolBar().setFloatable(false);
        getRightToolBar().setFloatable(false);
        log.fine("Toolbars are not floatable from now.");
        log.exiting("MarvinOLEPanel", "init");
    }

    /**
     * Call this method when the embedding
     * is closed and the resources could be released.
     */
    public void release() {
        log.entering("MarvinOLEPanel", "release");
        // Counterpart of the startPermanentResources call in the constructor.
        beldetia.marvin.modules.datatransfer.ClipboardHandler.releasePermanentResources();
        log.exiting("MarvinOLEPanel", "release");
    }

    /**
     * Returns the sketch panel.
     */
    public Component getSketch() {
        log.entering("MarvinOLEPanel", "getSketch");
        return sketchPanel;
    }

    /**
     * Returns the bottom toolbar (my templates).
     */
    @Override
    public JToolBar getBottomToolBar() {
        log.entering("MarvinOLEPanel", "getBottomToolBar");
        // Each toolbar getter fetches the toolbar from the sketch panel by its name on every call;
        // none of them caches it.
        return sketchPanel.getToolbar("mytemplates");
    }

    /**
     * Returns the left toolbar (tools).
     */
    @Override
    public JToolBar getLeftToolBar() {
        log.entering("MarvinOLEPanel", "getLeftToolBar");
        return sketchPanel.getToolbar("tools");
    }

    /**
     * Returns the main menubar of the sketcher.
     */
    @Override
    public JMenuBar getMainMenuBar() {
        log.entering("MarvinOLEPanel", "getMainMenuBar");
        return msketch.getJMenuBar();
    }

    /**
     * Returns the right toolbar (atoms).
     */
    @Override
    public JToolBar getRightToolBar() {
        log.entering("MarvinOLEPanel", "getRightToolBar");
        return sketchPanel.getToolbar("atoms");
    }

    /**
     * Returns the top toolbar (general).
     */
    @Override
    public JToolBar getTopToolBar() {
        log.entering("MarvinOLEPanel", "getTopToolBar");
        return sketchPanel.getToolbar("general");
    }

    /**
     * Repaints all visualized components.
     */
    @Override
    public void repaintAll() {
        log.entering("MarvinOLEPanel", "repaintAll");
        // The work is queued on the event dispatch thread, so repaintAll can be called from any
        // thread and returns before anything is repainted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                log.entering("MarvinOLEPanel$1", "run");
                // Invalidating marks the layout for revalidation; the repaint calls that follow
                // only request painting of the sketch panel, the four toolbars and the menubar.
                MarvinOLEPanel.this.invalidate();
                log.fine("Contents invalidated.");
                MarvinOLEPanel.this.sketchPanel.repaint();
                getTopToolBar().repaint();
                getBottomToolBar().repaint();
                getLeftToolBar().repaint();
                getRightToolBar().repaint();
                getMainMenuBar().repaint();
                log.fine("Contents repainted");
                log.exiting("MarvinOLEPanel$1", "run");
            }
        });
        log.exiting("MarvinOLEPanel", "repaintAll");
    }

    /**
     * Returns the contained molecule
     * in MOL format.
     */
    public String getMOL() {
        log.entering("MarvinOLEPanel", "getMOL");
        // Stays null when export throws IOException, so callers get null rather than an exception.
        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(msketch.getMol().getDocument(), "mol");
            log.fine("Returned molStr:" + molstr);
        } catch (IOException e) {
            log.throwing("MarvinOLEPanel", "getMOL", e);
        }
        return molstr;
    }

    /**
     * Returns the contained molecule as SMILES string.
     */
    public String getSmiles() {
        log.entering("MarvinOLEPanel", "getSmiles");
        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(msketch.getMol().getDocument(), "smiles");
            log.fine("Returned molStr:" + molstr);
        } catch (IOException e) {
            log.throwing("MarvinOLEPanel", "getSmiles", e);
        }
        return molstr;
    }

    /**
     * Returns the contained molecule
     * in MRV format, including the GUI properties.
     */
    public String getMRV() {
        log.entering("MarvinOLEPanel", "getMRV");
        // The panel's flag is saved and forced to true for the export, then restored at the end,
        // so the MRV includes the global GUI properties without changing the panel's own setting.
        // A caught MolExportException still reaches the restore.
        boolean tmp = msketch.getMolPanel().getSaveGlobalGUIProperties();
        msketch.getMolPanel().setSaveGlobalGUIProperties(true);

        // On MolExportException, whatever was appended before the failure is returned; if open
        // already failed, that is an empty string.
        StringBuilder molstr = new StringBuilder();
        log.fine("Export has been set up.");
        try {
            MrvExport cv = (MrvExport) MFileFormatUtil.createExportModule("mrv");
            cv.setGlobalGUIProperties(msketch.getMolPanel().getGlobalGUIProperties());
            // The result is the header from open, the converted molecule and the footer from
            // close, concatenated in that order.
            molstr.append(cv.open("mrv"));
            molstr.append(cv.convert(msketch.getMol()));
            molstr.append(cv.close());
            log.fine("Export ended returning the following MRV: " + molstr.toString());
        } catch (beldetia.marvin.io.MolExportException e) {
            log.throwing("MarvinOLEPanel", "getMRV", e);
        }
        log.fine("Fix exporter setup.");
        msketch.getMolPanel().setSaveGlobalGUIProperties(tmp);
        log.exiting("MarvinOLEPanel", "getMRV");
        return molstr.toString();
    }

    /**
     * Returns the contained molecule as a skc source.
     */
    public byte[] getSkc() {
        log.entering("MarvinOLEPanel", "getSkc");
        byte[] molsrc = null;
        try {
            molsrc = MolExporter.exportToBinFormat(msketch.getMol().getDocument(), "skc");
            log.fine("Returned mol:" + molsrc);
        } catch (IOException e) {
            log.throwing("MarvinOLEPanel", "getSkc", e);
        }
        // The result is never null: a failed skc export gives an empty array.
        if (molsrc == null) {
            molsrc = new byte[0];
        }
        return molsrc;
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a MRV string.
     */
    public void setMRV(final String src) {
        log.entering("MarvinOLEPanel", "setMRV");
        // Without an id, the source is stored under the key "default", so all id-less setters
        // share one edit history.
        setMRV(src, "default");
        log.exiting("MarvinOLEPanel", "setMRV");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a MOL string.
     */
    public void setMOL(final String src) {
        log.entering("MarvinOLEPanel", "setMOL");
        setMOL(src, "default");
        log.exiting("MarvinOLEPanel", "setMOL");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a SMILES string.
     */
    public void setSmiles(final String src) {
        log.entering("MarvinOLEPanel", "setSmiles");
        setSmiles(src, "default");
        log.exiting("MarvinOLEPanel", "setSmiles");
    }

    private void setMolecule(final String src, final String id, final String format) {
        // The string is turned into bytes with the platform default charset; a null string throws
        // NullPointerException here, before the byte[] overload's null check.
        setMolecule(src.getBytes(), id, format);
    }

    private void setMolecule(final byte[] src, final String id, final String format) {
        log.entering("MarvinOLEPanel", "setMolecule");
        // Cleared before the import so the flag reflects only this call.
        importExceptionCaught = false;
        try {
            // invokeAndWait blocks until the runnable has finished on the event dispatch thread,
            // so the history, the molecule and importExceptionCaught are all settled when this
            // method returns. Calling it from the event dispatch thread itself makes invokeAndWait
            // throw an Error.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    log.entering("MarvinOLEPanel$2", "run");
                    // A null byte source leaves the history and the current molecule untouched.
                    if (src == null) {
                        log.fine("Molecule source is null, returning.");
                        return;
                    }
                    // For a known id, its stored history is reinstated and historizing is turned
                    // off while the loaded molecule is set. For a new id, a fresh empty History is
                    // installed and stored under that id.
                    if (histories.get(id) != null) {
                        log.fine("Setting history information for Panel.");
                        sketchPanel.setHistory(histories.get(id));
                        sketchPanel.getCanvas().getEditor().setHistorizeEnabled(false);
                        log.fine("History information set, HistorizeEnabled false for this Molecule.");
                    } else {
                        log.fine("Create history information for panel.");
                        History h = new History();
                        log.fine("Setting new empty history for panel.");
                        sketchPanel.setHistory(h);
                        log.fine("Store histroy in own cache.");
                        histories.put(id, h);
                    }
                    Molecule mol = null;
                    try {
                        log.fine("Importing molecule source: " + src);
                        mol = MolImporter.importMol(src, format, null);
                        // A molecule of dimension 0 or 1 gets 2D coordinates through Cleaner
                        // before it is shown on the canvas.
                        if (mol.getDim() < 2) {
                            Cleaner.clean(mol, 2, null);
                        }
                    } catch (MolFormatException e) {
                        // Only MolFormatException is caught here; it marks the import as failed
                        // for setSkc.
                        importExceptionCaught = true;
                        log.throwing("MarvinOLEPanel$2", "run", e);
                    }
                    log.fine("Setting molecule on MSketch");
                    msketch.setMol(mol);
                    log.fine("Molecule is set.");
                    // Historizing is re-enabled by a separate queued event, which runs after the
                    // events already queued at this point rather than inside this runnable.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            log.entering("MarvinOLEPanel$2$1", "run");
                            log.fine("Setting HistorizeEnabled to true.");
                            sketchPanel.getCanvas().getEditor().setHistorizeEnabled(true);
                            log.exiting("MarvinOLEPanel$2$1", "run");
                        }
                    });
                    log.exiting("MarvinOLEPanel$2", "run");
                }
            });
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
        }
        log.exiting("MarvinOLEPanel", "setMolecule");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a MRV string.
     * The string id parameter is a key to identify the document;
     * its edit history is kept under this key.
     */
    public void setMRV(final String src, final String id) {
        log.entering("MarvinOLEPanel", "setMRV(String, String)");
        setMolecule(src, id, "mrv");
        log.exiting("MarvinOLEPanel", "setMRV(String,String)");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a MOL string.
     * The string id parameter is a key to identify the document;
     * its edit history is kept under this key.
     */
    public void setMOL(final String src, final String id) {
        log.entering("MarvinOLEPanel", "setMOL(String, String)");
        setMolecule(src, id, "mol");
        log.exiting("MarvinOLEPanel", "setMOL(String, String)");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a SMILES string.
     * The string id parameter is a key to identify the document;
     * its edit history is kept under this key.
     */
    public void setSmiles(final String src, final String id) {
        log.entering("MarvinOLEPanel", "setMOL(String, String)");
        setMolecule(src, id, "smiles");
        log.exiting("MarvinOLEPanel", "setMOL(String, String)");
    }

    /**
     * Sets the molecule which you want to visualize
     * and evetually edit too.
     * This is a byte array contains a skc source.
     * The string id parameter is a key to identify the document;
     * its edit history is kept under this key.
     *
     * @return false if the import failed
     */
    public boolean setSkc(byte[] src, String id) {
        log.entering("MarvinOLEPanel", "setSkc(String, String)");
        // importExceptionCaught is valid here because setMolecule waits for the import to finish
        // on the event thread before returning.
        setMolecule(src, id, "skc");
        log.finest("setSkc(String, String) returning:" + importExceptionCaught);
        // Returns true unless the import threw MolFormatException.
        return !importExceptionCaught;
    }

    /**
     * Option to centralize molecule on screen.
     */
    public void centralizeMoleculeDisplay() {
        log.entering("MarvinOLEPanel", "centralizeMoleculeDisplay");
        sketchPanel.centralizeMoleculeDisplay();
        log.exiting("MarvinOLEPanel", "centralizeMoleculeDisplay");
    }

    // Returns the molecule as an EMF image for OLE requests; an empty array on failure.
    public byte[] getEMF(int width, int height) {
        log.entering("MarvinOLEPanel", "getEMF");
        byte[] result = null;
        log.fine("Getting parameters for exporter");
        // Parameters are built before export; they depend on the requested size and the current
        // GUI settings.
        String params = getParamsToExporter(width, height);
        log.fine("Parameters gathered.");
        try {
            log.fine("Create EMF stream.");
            // Any of the three caught export errors is logged and shown in a message dialog, and
            // the method goes on to return an empty array.
            result = createEMFStream(params);
        } catch (beldetia.marvin.io.MolExportException e) {
            log.throwing("MarvinOLEPanel", "getEMF", e);
            JOptionPane.showMessageDialog(null, e.getMessage());
        } catch (IllegalArgumentException e) {
            log.throwing("MarvinOLEPanel", "getEMF", e);
            JOptionPane.showMessageDialog(null, e.getMessage());
        } catch (IOException e) {
            log.throwing("MarvinOLEPanel", "getEMF", e);
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        // The result is never null: a failed or null export yields a zero-length array.
        if (result == null) {
            log.fine("Result is null, returning empty bzte[]");
            result = new byte[0];
        }
        if (DEBUG) {
            log.fine("Create oleexit.emf for debugging.");
            try {
                FileOutputStream fout = new FileOutputStream("oleexit.emf");
                fout.write(result);
                fout.close();
            } catch (IOException ioex) {
                log.throwing("MarvinOLEPanel", "getEMF", ioex);
                System.err.println("Cannot write into oleexit.emf");
            }
        }
        log.exiting("MarvinOLEPanel", "getEMF");
        return result;
    }


    private byte[] createEMFStream(String params) throws beldetia.marvin.io.MolExportException, IOException {
        log.entering("MarvinOLEPanel", "createEMFStream");
        MolExporter exporter = null;
        byte[] res = null;
        log.fine("Getting Molecule from MSketch");
        Molecule m = msketch.getMol();
        // Each atom's selected flag is cleared on the molecule taken from the sketcher before it
        // is exported to MRV and drawn.
        int n = m.getAtomCount();
        log.fine("Unselecting atoms.");
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setSelected(false);
        }

        log.fine("Export molecule to MRV format.");
        String mrvSource = MolExporter.exportToFormat(m, "mrv");

        log.fine("Creating EMF from MRV.");
        res = ImageExportUtil.createEMF(mrvSource, params);
        log.fine("New emf generator returned.");
        // If ImageExportUtil returns null, the molecule is written with a MolExporter on an
        // in-memory stream, using the same parameter string. The stream's bytes become the result.
        if (res == null) {
            log.fine("New emf generator returned null, fallback to freehep.");
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                log.fine("Exporting with freehep.");
                exporter = new MolExporter(stream, params);
                exporter.write(m);
                exporter.close();
                log.fine("Exporting with freehep finished.");
                res = stream.toByteArray();
            } finally {
                // After a successful write the exporter has already been closed once and is closed
                // again here. Exceptions from this close are ignored, so they don't replace an
                // exception thrown by write.
                if (exporter != null) {
                    try {
                        log.fine("Closing exporter, there was a failure, exeption has been thrown.");
                        exporter.close();
                    } catch (beldetia.marvin.io.MolExportException mole) {
                    } catch (IOException ioex) {
                    }
                }
            }
        }
        log.exiting("MarvinOLEPanel", "createEMFStream");
        return res;
    }

    private String getParamsToExporter(int w, int h) {
        log.entering("MarvinOLEPanel", "getParamsToExporter");
        // The user setting is forced to true while the properties are merged, then restored at the
        // end, so the caller's setting is unchanged.
        boolean tmp = msketch.getUserSettings().getSaveGUIPropertiesInMRV();
        msketch.getUserSettings().setSaveGUIPropertiesInMRV(true);

        Rectangle r = null;
        // Only when both sizes are positive is the requested size used, for example getEMF(400,
        // 300) gives a 400×300 rectangle at the origin. getEMF(0, 0) or any non-positive size uses
        // the painter's bounds for the document at its current scale.
        if (w > 0 && h > 0) {
            r = new Rectangle(w, h);
        } else {
            r = sketchPanel.getEditor().getPainter().getBoundsFor(msketch.getMol().getDocument(),
                    sketchPanel.getEditor().getPainter().getScale());
        }
        log.fine("Merging various properties to one Property object.");
        Properties settings = ImageExportUtil.mergeProperties(
                msketch.getUserSettings(), msketch.getMolPanel().getGlobalGUIProperties(),
                r);
        // These two entries are added on top of the merged user settings, GUI properties and
        // bounds before the parameter string is built.
        settings.setProperty("isSketcher", "true");
        settings.setProperty("transbg", "true");

        msketch.getUserSettings().setSaveGUIPropertiesInMRV(tmp);

        log.fine("Creating parameter string for exporter.");
        // The parameter string starts with the "emf:ole," format prefix, followed by what
        // createImageExporterParameter derives from the settings and the document.
        String result = ImageExportUtil.createImageExporterParameter(settings, "emf:ole,", msketch.getMol().getDocument());

        log.fine("ExporterParameters: " + result);
        log.exiting("MarvinOLEPanel", "getParamsToExporter");
        return result;
    }
}
