/*
 * Modal dialog that collects a name and a file or directory path, and then registers them as a
 * template set through the panel's template handler. The browse button fills in the path from a
 * file chooser, and fills in the name too while it is still blank. OK adds the set and closes the
 * dialog only when both fields are non-blank after trimming.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Adds a template set to the library: its name and the file or directory it is read from.
 */
public class AddTemplateSetDialogImpl extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final JTextField name = new JTextField(20);
    private final JTextField location = new JTextField(20);

    public AddTemplateSetDialogImpl(Dialog owner, SketchPanel panel) {
        super(owner, "Add Template Set", true);
        this.panel = panel;
    }

    protected JComponent buildContentPanel() {
        // The layout is a two-by-two grid, with the labels on the left and, on the right, the name
        // field and a path row made of a text field and a browse button.
        JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
        p.add(new JLabel("Name:"));
        p.add(name);
        p.add(new JLabel("Location:"));
        JPanel loc = new JPanel(new BorderLayout(2, 0));
        loc.add(location, BorderLayout.CENTER);
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser c = new JFileChooser();
                c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // The dialog is the chooser's parent, so the chooser opens over it; on cancel both
                // fields stay as they were.
                if (c.showOpenDialog(AddTemplateSetDialogImpl.this) == JFileChooser.APPROVE_OPTION) {
                    File f = c.getSelectedFile();
                    location.setText(f.getAbsolutePath());
                    // A name already typed is kept; only a blank one takes the chosen file's name,
                    // so choosing /data/rings gives "rings".
                    if (name.getText().trim().length() == 0) {
                        name.setText(f.getName());
                    }
                }
            }
        });
        loc.add(browse, BorderLayout.EAST);
        p.add(loc);
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * The OK action here checks the input first: when either field is blank nothing happens and
     * the dialog stays open.
     */
    protected Action getOKAction() {
        return new AbstractAction("OK") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                String n = name.getText().trim();
                String l = location.getText().trim();
                if (n.length() > 0 && l.length() > 0) {
                    // The set is added before doOk closes the dialog, and the location is passed
                    // on as typed.
                    panel.getTemplateHandler().addTemplateSet(n, l);
                    doOk();
                }
            }
        };
    }
}
