package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preview of the structures of a file (used beside the file chooser): shows one record, with
 * buttons to step through the file. Stepping reports the property "molPosition".
 */
public class MoleculeViewer extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MoleculeViewComponent view = new MoleculeViewComponent();
    private final JCheckBox chkPreview = new JCheckBox("Preview", true);
    private final JLabel posLabel = new JLabel(" ");
    private final JButton prev = new JButton("<");
    private final JButton next = new JButton(">");
    private String path;
    /**
     * -1 means no record is shown yet; show() then treats it as having no previous position.
     */
    private int position = -1;

    public MoleculeViewer() {
        super(new BorderLayout());
        setPreferredSize(new Dimension(200, 220));
        view.setPreferredSize(new Dimension(200, 180));
        JPanel south = new JPanel();
        south.add(prev);
        south.add(posLabel);
        south.add(next);
        add(chkPreview, BorderLayout.NORTH);
        add(view, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        chkPreview.setVisible(false);
        // Toggling the check box rereads the current record. When it is unchecked, the view is
        // emptied.
        chkPreview.addActionListener(e -> show(position));
        prev.addActionListener(e -> show(position - 1));
        next.addActionListener(e -> show(position + 1));
    }

    public MoleculeViewer(String path) {
        this(path, 0);
    }

    public MoleculeViewer(String path, int pos) {
        this();
        setMoleculeFilePath(path, pos);
    }

    /** Shows or hides the "Preview" check box that switches the preview on and off. */
    public void setChkPreview(boolean b) {
        chkPreview.setVisible(b);
    }

    /** Shows record pos (0-based) of the file. */
    public void setMoleculeFilePath(String path, int pos) {
        this.path = path;
        show(pos);
    }

    private void show(int pos) {
        int old = position;
        Molecule m = null;
        if (path != null && pos >= 0 && chkPreview.isSelected()) {
            try {
                // The file is reopened on every call and read from the start, so stepping to
                // record pos first skips pos records.
                MolImporter mi = new MolImporter(path);
                try {
                    // The loop stops early when skipRecord reports that no record is left.
                    for (int i = 0; i < pos && mi.skipRecord(); i++) {
                    }
                    m = mi.read();
                    if (m != null && m.getDim() == 0) {
                        m.clean(2, null); // a record without coordinates (SMILES) is drawn in 2D
                    }
                } finally {
                    mi.close();
                }
            } catch (IOException ex) {
                m = null;
            }
        }
        // Only a forward step from a shown record keeps the current view. A pos past the end on
        // first load empties the view instead.
        if (m == null && pos > 0 && pos > old && old >= 0) {
            return; // past the last record: stay
        }
        position = pos;
        view.setMolecule(m != null ? m : new Molecule());
        // The label is 1-based: pos 0 shows "1".
        posLabel.setText(m != null ? String.valueOf(pos + 1) : " ");
        prev.setEnabled(m != null && pos > 0);
        // Next stays enabled while a record is shown, since the end is found only by trying the
        // step.
        next.setEnabled(m != null);
        if (old != pos) {
            // old is -1 when the first record is shown.
            firePropertyChange("molPosition", Integer.valueOf(old), Integer.valueOf(pos));
        }
        repaint();
    }

    /** Forgets the file and empties the preview. */
    public void clear() {
        path = null;
        // This resets the position without firing "molPosition".
        position = -1;
        view.setMolecule(new Molecule());
        posLabel.setText(" ");
    }
}
