package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.ValencePropertyChecker;
import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A {@link CheckerEditor} for {@link ValencePropertyChecker} instances: chooses whether atoms with their default or with another valence set are reported.
 */
public class ValencePropertyCheckerEditor extends DefaultCheckerEditor {

    /*
     * The current checker being edited by the editor.
     */
    private ValencePropertyChecker checker = null;

    private JPanel controlPanel = null;

    private final JCheckBox defaultCheck = createCheck("Default valence", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchDefaultValence(defaultCheck.isSelected());
        }
    });

    private final JCheckBox nonDefaultCheck = createCheck("Non-default valence", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchNonDefaultValence(nonDefaultCheck.isSelected());
        }
    });


    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof ValencePropertyChecker) {
            this.checker = (ValencePropertyChecker) checker;
            defaultCheck.setSelected(this.checker.isSearchDefaultValence());
            nonDefaultCheck.setSelected(this.checker.isSearchNonDefaultValence());
        }
        return super.getEditorComponent(checker);
    }

    @Override
    protected Component getCustomComponent() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            controlPanel.setLayout(new FormLayout(
                    "4dlu, fill:pref:grow, 4dlu",
                    "4dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(defaultCheck, CC.xy(2, 2));
            controlPanel.add(nonDefaultCheck, CC.xy(2, 4));
        }
        return controlPanel;
    }

    private static JCheckBox createCheck(String text, AbstractAction action) {
        JCheckBox check = new JCheckBox(action);
        check.setOpaque(false);
        check.setText(text);
        return check;
    }

    @Override
    public String getConfigurationInfo(StructureChecker checker) {
        List<String> items = new ArrayList<String>();
        if (checker instanceof ValencePropertyChecker) {
            ValencePropertyChecker c = (ValencePropertyChecker) checker;
            if (c.isSearchDefaultValence()) {
                items.add(defaultCheck.getText());
            }
            if (c.isSearchNonDefaultValence()) {
                items.add(nonDefaultCheck.getText());
            }
        }
        return joinOptions(items);
    }
}
