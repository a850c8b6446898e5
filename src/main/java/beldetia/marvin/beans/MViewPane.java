package beldetia.marvin.beans;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.version.VersionInfo;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The viewer bean: shows one molecule or a table of molecules (see TableSupport).
 */
public class MViewPane extends MarvinPane implements KeyListener {
    private static final long serialVersionUID = 1L;

    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    private final ViewPanel viewPanel;

    public MViewPane() {
        setLayout(new BorderLayout());
        viewPanel = new ViewPanel(this, null);
        add(viewPanel, BorderLayout.CENTER);
    }

    protected MolPanel getPanel() { return viewPanel; }
    public ViewPanel getViewPanel() { return viewPanel; }
    public TableSupport getTableSupport() { return viewPanel.getTableSupport(); }
    /** The panel holding the cells; its background shows between them. */
    public Container getContentPane() { return viewPanel; }

    public void setBackground(Color c) {
        super.setBackground(c);
        if (viewPanel != null) {
            viewPanel.setBackground(c);
        }
    }

    /** The cells draw fitted to their size, so the pane may shrink below the preferred grid. */
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : new Dimension(100, 100);
    }

    public void setBorderWidth(int w) { viewPanel.setBorderWidth(w); }
    public int getEditable() { return viewPanel.getEditable(); }
    public void setEditable(int e) { viewPanel.setEditable(e); }
    public void setTabScale(double s) { viewPanel.setTabScale(s); }

    /** Index of the selected molecule, or -1 if none is selected. */
    public int getSelectedIndex() {
        int i = viewPanel.getSelectedCellIndex();
        return i >= 0 && i < viewPanel.getMolCount() ? i : -1;
    }

    public Molecule getM(int i) { return viewPanel.getM(i); }
    public void setM(int i, Molecule m) { viewPanel.setM(i, m); }

    public void print() { viewPanel.print(); }

    protected void saveImage() { viewPanel.saveImage(); }

    /** Asks for a file; the listeners get the "file" command and read it from getFile(). */
    public void showFileDialog(String mode, Object target) {
        JFileChooser fc = new JFileChooser(getFile() != null ? getFile().getParentFile() : null);
        int r = "open".equals(mode) ? fc.showOpenDialog(this) : fc.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            openFile(fc.getSelectedFile());
        }
    }

    private void openFile(File f) {
        setFile(f);
        getUserSettings().addToViewRecentFileList(f);
        viewPanel.fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "file"));
    }

    /* ---- menus of the viewer program ---- */

    public void makeRecentFileListMenu(JMenu menu) {
        JMenu recent = BasicActions.createRecentFileListMenu();
        fillRecentFileListMenu(recent);
        // refilled when the File menu opens, so files opened since the start are listed
        menu.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuSelected(javax.swing.event.MenuEvent e) {
                fillRecentFileListMenu(recent);
            }
            public void menuDeselected(javax.swing.event.MenuEvent e) { }
            public void menuCanceled(javax.swing.event.MenuEvent e) { }
        });
        menu.add(recent);
    }

    private void fillRecentFileListMenu(JMenu recent) {
        recent.removeAll();
        List<String> files = getUserSettings().getViewRecentFileList();
        for (final String path : files) {
            JMenuItem mi = new JMenuItem(path);
            mi.addActionListener(e -> openFile(new File(path)));
            recent.add(mi);
        }
        recent.setEnabled(!files.isEmpty());
    }

    public void makeSaveAsMenu(JMenu menu) { viewPanel.makeSaveAsMenu(menu, false, null); }
    public void makeEditMenu(JMenu menu) { viewPanel.makeEditMenu(menu, false, null); }
    public void makeViewMenu(JMenu menu) { viewPanel.addViewSubmenus(menu, false); }
    public void makeStructureMenu(JMenu menu) { viewPanel.makeStructureMenu(menu, false, null); }

    /** The Tools menu of the calculator plugins, run on the selected cell. */
    public void addToolsMenu(JMenuBar menubar) {
        viewPanel.addToolsMenu(menubar, null);
    }

    public void addHelpMenu(JMenuBar menubar) {
        JMenu help = new JMenu(ViewPanel.RESOURCES.getString("help"));
        viewPanel.addHelpMenu(help, false, null);
        menubar.add(help);
    }

    /* ---- keys: page up / down turn the table pages ---- */

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
            getTableSupport().nextPage();
        } else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
            getTableSupport().previousPage();
        }
    }

    public void keyReleased(KeyEvent e) { }
    public void keyTyped(KeyEvent e) { }

    /* ---- serialization: the molecules as MRV text ---- */

    public void writeExternal(ObjectOutput out) throws IOException {
        int n = viewPanel.getMolCount();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            Molecule m = getM(i);
            writeMrv(out, m != null ? m.toFormat("mrv") : "");
        }
    }

    /** Marks an MRV text too long for one UTF record; it follows as its length and chunks. */
    private static final String LONG_MRV = "\u0000";
    private static final int UTF_CHUNK = 0xFFFF / 3;

    private static void writeMrv(ObjectOutput out, String s) throws IOException {
        long len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            len += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
        }
        if (len <= 0xFFFF) {
            out.writeUTF(s);
            return;
        }
        out.writeUTF(LONG_MRV);
        out.writeInt(s.length());
        for (int i = 0; i < s.length(); i += UTF_CHUNK) {
            out.writeUTF(s.substring(i, Math.min(s.length(), i + UTF_CHUNK)));
        }
    }

    private static String readMrv(ObjectInput in) throws IOException {
        String s = in.readUTF();
        if (LONG_MRV.equals(s)) {
            int len = in.readInt();
            StringBuilder sb = new StringBuilder(len);
            while (sb.length() < len) {
                sb.append(in.readUTF());
            }
            s = sb.toString();
        }
        return s;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String s = readMrv(in);
            Molecule m = s.length() > 0 ? new MolHandler(s).getMolecule() : null;
            viewPanel.getTableSupport().getDocStorage().storeMainDoc(m != null ? new MDocument(m) : null, i);
        }
        viewPanel.updateCells();
    }
}
