package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.RatomChecker;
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
 * A {@link CheckerEditor} for {@link RatomChecker} instances: chooses which R-atoms are reported.
 */
public class RatomCheckerEditor extends DefaultCheckerEditor {

    /*
     * The current checker being edited by the editor.
     */
    private RatomChecker checker = null;

    private JPanel controlPanel = null;

    private final JCheckBox allCheck = createCheck("All R-atoms", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchAll(allCheck.isSelected());
        }
    });

    private final JCheckBox disconnectedCheck = createCheck("Disconnected", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchDisconnected(disconnectedCheck.isSelected());
        }
    });

    private final JCheckBox genericCheck = createCheck("Generic", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchGeneric(genericCheck.isSelected());
        }
    });

    private final JCheckBox linkerCheck = createCheck("Linker", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchLinker(linkerCheck.isSelected());
        }
    });

    private final JCheckBox nestedCheck = createCheck("Nested", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setSearchNested(nestedCheck.isSelected());
        }
    });


    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof RatomChecker) {
            this.checker = (RatomChecker) checker;
            allCheck.setSelected(this.checker.isSearchAll());
            disconnectedCheck.setSelected(this.checker.isSearchDisconnected());
            genericCheck.setSelected(this.checker.isSearchGeneric());
            linkerCheck.setSelected(this.checker.isSearchLinker());
            nestedCheck.setSelected(this.checker.isSearchNested());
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
                    "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(allCheck, CC.xy(2, 2));
            controlPanel.add(disconnectedCheck, CC.xy(2, 4));
            controlPanel.add(genericCheck, CC.xy(2, 6));
            controlPanel.add(linkerCheck, CC.xy(2, 8));
            controlPanel.add(nestedCheck, CC.xy(2, 10));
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
        if (checker instanceof RatomChecker) {
            RatomChecker c = (RatomChecker) checker;
            if (c.isSearchAll()) {
                items.add(allCheck.getText());
            }
            if (c.isSearchDisconnected()) {
                items.add(disconnectedCheck.getText());
            }
            if (c.isSearchGeneric()) {
                items.add(genericCheck.getText());
            }
            if (c.isSearchLinker()) {
                items.add(linkerCheck.getText());
            }
            if (c.isSearchNested()) {
                items.add(nestedCheck.getText());
            }
        }
        return joinOptions(items);
    }
}
