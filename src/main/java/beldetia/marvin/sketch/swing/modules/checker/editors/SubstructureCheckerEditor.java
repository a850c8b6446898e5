/*
 * Lets the user type the SMARTS or reaction SMARTS of a SubstructureChecker and passes each edit
 * straight to the checker. getEditorComponent binds the checker and fills the field with the
 * updating flag raised, so the text read from the checker is not written back. After that, every
 * document change runs update, which sets the trimmed text on the checker and shows a red message
 * when the text cannot be read or the checker is not valid.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.SubstructureChecker;
import beldetia.formats.MolFormatException;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link CheckerEditor} for {@link SubstructureChecker} instances: the SMARTS of the
 * substructure to detect, or a reaction SMARTS whose products are the fix.
 */
public class SubstructureCheckerEditor extends DefaultCheckerEditor {

    private SubstructureChecker checker = null;

    private JPanel controlPanel = null;

    private final JTextField smartsField = new JTextField(24);
    /**
     * A single space rather than empty text keeps the message row one line tall when there is
     * nothing to report.
     */
    private final JLabel messageLabel = new JLabel(" ");

    /** True while the field is filled from the checker, so the listener does not write back. */
    private boolean updating = false;

    public SubstructureCheckerEditor() {
        messageLabel.setForeground(Color.RED);
        smartsField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }
        });
    }

    private void update() {
        // Skipped while the field is being filled from the checker, and before any
        // SubstructureChecker has been shown.
        if (updating || checker == null) {
            return;
        }
        try {
            checker.setReactionSmarts(smartsField.getText().trim());
            // Text the checker cannot parse gives "Invalid SMARTS"; parsed text that leaves the
            // checker not valid gives the prompt instead.
            messageLabel.setText(checker.isValid() ? " " : "Give a (reaction) SMARTS");
        } catch (MolFormatException ex) {
            messageLabel.setText("Invalid SMARTS");
        }
    }

    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof SubstructureChecker) {
            this.checker = (SubstructureChecker) checker;
            // setText replaces the document's text, which fires remove and insert events; the flag
            // keeps update from writing that text back to the checker.
            updating = true;
            String s = this.checker.getReactionSmarts();
            smartsField.setText(s != null ? s : "");
            updating = false;
            // The message is set here because update was skipped while the field was filled.
            messageLabel.setText(this.checker.isValid() ? " " : "Give a (reaction) SMARTS");
        }
        return super.getEditorComponent(checker);
    }

    @Override
    protected Component getCustomComponent() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            // The message sits in row 4 of the field's column, directly under the SMARTS field.
            controlPanel.setLayout(new FormLayout(
                    "4dlu, min, 2dlu, fill:pref:grow, 4dlu",
                    "4dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(new JLabel("SMARTS:"), CC.xy(2, 2));
            controlPanel.add(smartsField, CC.xy(4, 2));
            controlPanel.add(messageLabel, CC.xy(4, 4));
        }
        return controlPanel;
    }

    @Override
    public String getConfigurationInfo(StructureChecker checker) {
        if (checker instanceof SubstructureChecker) {
            String s = ((SubstructureChecker) checker).getReactionSmarts();
            return s != null && s.length() > 0 ? s : "No substructure given.";
        }
        // Null for any checker that is not a SubstructureChecker.
        return null;
    }
}
