/*
 * Adds a panel of three radio buttons to the default checker editor; the buttons set the
 * aromatization type of an aromaticity checker. getEditorComponent stores the checker and selects
 * the button matching its type before returning the inherited component. Every button shares one
 * action that writes the chosen type back to the stored checker. Types map as 1 basic, 3 loose and
 * anything else general, both when reading and when writing. getConfigurationInfo reports the
 * label of the button for a checker's type.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.AromaticityErrorChecker;
import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A {@link CheckerEditor} for {@link AromaticityErrorChecker} instances: chooses the
 * aromatization method (basic, general or loose) the aromatic bonds are checked against.
 */
public class AromaticityErrorCheckerEditor extends DefaultCheckerEditor {

    /**
     * Holds the checker last passed to getEditorComponent, which is what the shared action writes
     * to. It is replaced only when the passed checker is an AromaticityErrorChecker, so another
     * checker type leaves the earlier one in place.
     */
    private AromaticityErrorChecker checker = null;

    private JPanel controlPanel = null;

    /**
     * Declared before the buttons because field initializers run in order and createOption passes
     * UPDATE_ITEM to each button; declared after them, it would still be null there.
     */
    private final Action UPDATE_ITEM = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Writes 1 for basic, 3 for loose and 2 otherwise, matching what getOption reads; for
            // example, clicking Loose aromaticity sets type 3.
            checker.setType(basicOption.isSelected() ? 1 : looseOption.isSelected() ? 3 : 2);
        }
    };

    private final JRadioButton basicOption = createOption("Basic aromaticity");
    private final JRadioButton generalOption = createOption("General aromaticity");
    private final JRadioButton looseOption = createOption("Loose aromaticity");

    public AromaticityErrorCheckerEditor() {
        // The group makes the options exclusive, so at most one type is selected at a time.
        ButtonGroup group = new ButtonGroup();
        group.add(basicOption);
        group.add(generalOption);
        group.add(looseOption);
    }

    private JRadioButton createOption(String text) {
        // The action has no name, so the label is set on the button after it is created.
        JRadioButton option = new JRadioButton(UPDATE_ITEM);
        // Not opaque, so the white panel background shows through.
        option.setOpaque(false);
        option.setText(text);
        return option;
    }

    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof AromaticityErrorChecker) {
            this.checker = (AromaticityErrorChecker) checker;
            // Selecting a button through setSelected does not fire its action, so opening the
            // editor does not rewrite the checker's type.
            getOption(this.checker.getType()).setSelected(true);
        }
        return super.getEditorComponent(checker);
    }

    private JRadioButton getOption(int type) {
        // Example: type 1 gives Basic, 3 gives Loose, and 2 or any other value gives General.
        return type == 1 ? basicOption : type == 3 ? looseOption : generalOption;
    }

    @Override
    protected Component getCustomComponent() {
        // Built once and reused, always holding the same three buttons.
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            // Three columns with the options in the middle one, and seven rows where rows 2, 4 and
            // 6 hold the options between gaps.
            controlPanel.setLayout(new FormLayout(
                    "4dlu, fill:pref:grow, 4dlu",
                    "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(basicOption, CC.xy(2, 2));
            controlPanel.add(generalOption, CC.xy(2, 4));
            controlPanel.add(looseOption, CC.xy(2, 6));
        }
        return controlPanel;
    }

    @Override
    public String getConfigurationInfo(StructureChecker checker) {
        if (checker instanceof AromaticityErrorChecker) {
            // Reads the type of the checker passed in, not the stored one, so it also works for
            // checkers never opened in this editor.
            return getOption(((AromaticityErrorChecker) checker).getType()).getText();
        }
        // Checkers of any other type have no configuration info here.
        return null;
    }
}
