/*
 * Wraps a sketch panel as an embeddable pane. The constructor hooks the panel before initialising
 * it. It keeps the menu bar the panel reports and passes it to its own listeners, and re-fires the
 * panel's property changes as the pane's own. Most other members delegate to the panel or its
 * editor, and key events from the enclosing window are forwarded to it. Serialization writes the
 * structure as an MRV string together with the menu bar, behind a version byte.
 */
package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import javax.swing.JMenuBar;

/**
 * The sketcher as a bean: a sketch panel with its menu bar, toolbars and status bar. The menu
 * bar is held by the pane (getJMenuBar) for its container to show.
 */
public class MSketchPane extends MarvinPane implements KeyListener {

    private static final long serialVersionUID = 1L;

    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    private final SketchPanel sketchPanel;
    private JMenuBar menuBar;
    /**
     * Notified in order of registration each time the panel reports a new menu bar.
     */
    private final Vector<MenuBarChangeListener> menuBarListeners = new Vector<MenuBarChangeListener>();

    public MSketchPane() {
        this(new UserSettings());
    }

    public MSketchPane(UserSettings settings) {
        setSaveIniEnabled(true);
        setLayout(new BorderLayout());
        sketchPanel = new SketchPanel(this, 2, -1, null, settings);
        // the panel's menu bar is kept here and passed on to the pane's listeners
        sketchPanel.addMenuBarChangeListener(new MenuBarChangeListener() {
            public void menuBarChanged(JMenuBar m) {
                menuBar = m;
                for (int i = 0; i < menuBarListeners.size(); i++) {
                    menuBarListeners.elementAt(i).menuBarChanged(m);
                }
            }
        });
        // property changes of the panel ("file", "scale" ...) are the pane's own
        sketchPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                // Re-fired with the pane as source. As with any component, events whose old and
                // new values are equal and non-null are dropped.
                firePropertyChange(ev.getPropertyName(), ev.getOldValue(), ev.getNewValue());
            }
        });
        add(sketchPanel, BorderLayout.CENTER);
        sketchPanel.init();
        sketchPanel.startstop(false);
    }

    public MolPanel getMolPanel() {
        return sketchPanel;
    }

    protected MolPanel getPanel() {
        return sketchPanel;
    }

    protected void saveImage() {
        sketchPanel.doSaveImage();
    }

    public JMenuBar getJMenuBar() {
        return menuBar;
    }

    public void setJMenuBar(JMenuBar m) {
        // Only stores the bar; menu bar listeners are not told.
        menuBar = m;
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarListeners.addElement(l);
    }

    public void removeMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarListeners.removeElement(l);
    }

    public void setConfirmExit(boolean b) {
        sketchPanel.setConfirmExit(b);
    }


    // --- the structure ---

    public Molecule getMol() {
        return sketchPanel.getMol();
    }

    /**
     * The structure in the given format, or null if it cannot be written so.
     */
    public String getMol(String fmt) {
        try {
            Molecule m = getMol();
            MDocument doc = m.getDocument();
            // The whole document is written when the molecule has one, else the molecule alone.
            // Only IOException maps to null; unchecked exceptions propagate.
            return doc != null ? MolExporter.exportToFormat(doc, fmt) : MolExporter.exportToFormat(m, fmt);
        } catch (IOException e) {
            return null;
        }
    }

    public void setMol(Molecule m) {
        sketchPanel.setMol(m, true);
    }

    /**
     * Reads the structure from a string: a molecule in any format, a file name or a URL.
     */
    public void setMol(String s) {
        sketchPanel.setMol(s, null);
    }

    public void setMol(File f, String opts) {
        sketchPanel.setMol(f, opts);
    }

    public void setDocument(MDocument doc) {
        // The main molecule graph must be a Molecule, or the cast throws ClassCastException.
        sketchPanel.setMol((Molecule) doc.getMainMoleculeGraph(), true);
    }

    public MDocument getDocument() {
        return getMol().getDocument();
    }

    /**
     * Whether the structure was changed since it was loaded.
     */
    public boolean isLoadedMolModified() {
        return sketchPanel.getEditor().hasChanged();
    }

    // --- files ---

    /**
     * The directory the file dialogs open in.
     */
    public void setDirectory(File dir) {
        // Both the open and the save dialogs start in the same directory. A null dir throws
        // NullPointerException here.
        getUserSettings().setSketchLoadWorkingDir(dir.getAbsolutePath());
        getUserSettings().setSketchSaveWorkingDir(dir.getAbsolutePath());
    }

    public void showFileOpenDialog() {
        sketchPanel.doOpen();
    }

    // --- misc ---

    public int getDebug() {
        return sketchPanel.getDebug();
    }

    public double getScale() {
        return sketchPanel.getScale();
    }

    public void setScale(double s) {
        sketchPanel.setScale(s);
    }

    public double getStickdst() {
        return sketchPanel.getStickdst();
    }

    public void setStickdst(double d) {
        sketchPanel.setStickdst(d);
    }

    public double getMergedst() {
        return sketchPanel.getMergedst();
    }

    public void setMergedst(double d) {
        sketchPanel.setMergedst(d);
    }

    public int getUndo() {
        return sketchPanel.getUndo();
    }

    public void setUndo(int n) {
        sketchPanel.setUndo(n);
    }

    public boolean isReactionSupport() {
        return sketchPanel.getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean b) {
        sketchPanel.setReactionSupport(b);
    }

    public boolean isBondDraggedAlong() {
        return sketchPanel.getEditor().isBondDraggedAlong();
    }

    public void setBondDraggedAlong(boolean b) {
        sketchPanel.setBondDraggedAlong(b);
    }

    public boolean isValenceErrorVisible() {
        // Read directly from the panel's painter settings field rather than through a panel
        // accessor.
        return sketchPanel.painterCommon.isValenceErrorVisible();
    }

    public void setValenceErrorVisible(boolean b) {
        sketchPanel.setValenceErrorVisible(b);
    }

    // --- keys of the enclosing window go to the panel ---

    public void keyPressed(KeyEvent e) {
        // As a KeyListener, the pane can be registered on the window holding it, and it routes
        // those keys to the panel.
        sketchPanel.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        sketchPanel.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        sketchPanel.keyTyped(e);
    }

    // --- serialization: the structure as MRV ---

    public void writeExternal(ObjectOutput out) throws IOException {
        // Version byte first, which readExternal rejects if above 0. The field order of byte, MRV
        // string, then menu bar must match readExternal.
        out.writeByte(0);
        // Null when export fails; readExternal then leaves the current structure as it is.
        out.writeObject(getMol("mrv"));
        out.writeObject(menuBar);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // readByte is signed, so only versions 1 to 127 are rejected. Zero and negative values are
        // read as this layout.
        int ver = in.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher pane with future version (" + ver + ")");
        }
        String mol = (String) in.readObject();
        if (mol != null) {
            // Restored through the string reader, the same path as setMol(String).
            setMol(mol);
        }
        // Read last, after the structure, to match the write order. Replacing the bar here does
        // not notify menu bar listeners.
        menuBar = (JMenuBar) in.readObject();
    }
}
