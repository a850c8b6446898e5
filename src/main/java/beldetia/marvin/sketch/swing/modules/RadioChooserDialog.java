/*
 * Shows an optional message above one radio button per option, in list order, grouped so only one
 * can be chosen. getSelectedIndex maps the chosen button back to its position in the options list.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog that asks for one of a few options, shown as radio buttons; the first is chosen at
 * start.
 */
public class RadioChooserDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final List<String> options;
    private JRadioButton[] buttons;

    public RadioChooserDialog(String message, List<String> options, Dialog owner, String title,
            boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.options = options;
    }

    public RadioChooserDialog(String message, List<String> options, Frame owner, String title,
            boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.options = options;
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 1, 0, 4));
        // A null message leaves out the label, so the first row is the first option.
        if (message != null) {
            p.add(new JLabel(message));
        }
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[options.size()];
        for (int i = 0; i < buttons.length; i++) {
            // The first option starts selected, so once the content is built the answer is at
            // least 0 unless the options list is empty.
            buttons[i] = new JRadioButton(options.get(i), i == 0);
            group.add(buttons[i]);
            p.add(buttons[i]);
        }
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * The index of the chosen option, -1 if none.
     */
    public int getSelectedIndex() {
        // buttons is null until buildContentPanel has run, which also gives -1.
        for (int i = 0; buttons != null && i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
