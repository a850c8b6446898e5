package beldetia.marvin.sketch.swing.modules.checker.editors;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel of a checker or result editor: icon caption, name, description and a part of the
 * subclass's own.
 */
public abstract class BasicCheckerEditor {

    private static final CellConstraints CC = new CellConstraints();

    /** The editor panel, made on first use. */
    protected JPanel component = null;

    private final boolean nameEditable;
    private JLabel captionLabel;
    private JTextField nameText;
    private JLabel descriptionLabel;

    /**
     * @param nameEditable whether the name can be typed over
     */
    protected BasicCheckerEditor(boolean nameEditable) {
        this.nameEditable = nameEditable;
    }

    /**
     * Built on the first call, not in the constructor, so a subclass's getCustomComponent runs
     * after the subclass's fields are set. It is called only this once.
     */
    protected JPanel getComponent() {
        if (component == null) {
            // Columns are caption, then the name taking the spare width. Rows are caption and
            // name, then description, then the custom part; the last two span columns 2 to 4.
            component = new JPanel(new FormLayout("4dlu, min, 4dlu, fill:default:grow, 4dlu",
                                                  "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            component.setBackground(Color.WHITE);
            component.add(getCaptionLabel(), CC.xy(2, 2));
            component.add(getNameText(), CC.xy(4, 2));
            component.add(getDescriptionLabel(), CC.xyw(2, 4, 3));
            component.add(getCustomComponent(), CC.xyw(2, 6, 3));
        }
        return component;
    }

    protected JLabel getCaptionLabel() {
        if (captionLabel == null) {
            captionLabel = new JLabel();
        }
        return captionLabel;
    }

    /**
     * A read-only name loses its border and background, so it shows as plain text on the white
     * panel.
     */
    protected JTextField getNameText() {
        if (nameText == null) {
            nameText = new JTextField();
            nameText.setEditable(nameEditable);
            nameText.setBorder(nameEditable ? nameText.getBorder() : null);
            nameText.setOpaque(nameEditable);
        }
        return nameText;
    }

    protected JLabel getDescriptionLabel() {
        if (descriptionLabel == null) {
            descriptionLabel = new JLabel();
        }
        return descriptionLabel;
    }

    /**
     * The subclass's own part of the panel; empty by default.
     */
    protected Component getCustomComponent() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        return p;
    }
}
