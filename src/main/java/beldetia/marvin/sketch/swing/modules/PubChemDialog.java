/*
 * Shows four radio buttons for the kind of search, with a percentage spinner beside the similarity
 * one; the caller decides whether the dialog is modal. After it closes, getChoice and
 * getPercentage read the answer.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks the kind of PubChem search: 0 exact, 1 similarity (with a threshold in percent),
 * 2 substructure, 3 superstructure.
 */
public class PubChemDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Order matters: the index of each entry is the code getChoice returns.
     */
    private static final String[] CHOICES = {
        "Exact search", "Similarity search", "Substructure search", "Superstructure search"
    };

    private JRadioButton[] buttons;
    /**
     * Starts at 90, limited to 0 through 100 in steps of 5.
     */
    private final JSpinner percentage = new JSpinner(new SpinnerNumberModel(90, 0, 100, 5));

    public PubChemDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PubChemDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 1, 0, 4));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[CHOICES.length];
        for (int i = 0; i < CHOICES.length; i++) {
            // Only the first button, exact search, starts selected, and the group keeps the choice
            // single.
            buttons[i] = new JRadioButton(CHOICES[i], i == 0);
            group.add(buttons[i]);
            if (i == 1) {
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                row.add(buttons[i]);
                row.add(percentage);
                p.add(row);
            } else {
                p.add(buttons[i]);
            }
        }
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    public int getChoice() {
        for (int i = 0; buttons != null && i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        // Also reached before the content is built (buttons null), so the default is exact search.
        return 0;
    }

    /**
     * The similarity threshold in percent.
     */
    public int getPercentage() {
        // Returned whichever search was chosen.
        return ((Number) percentage.getValue()).intValue();
    }
}
