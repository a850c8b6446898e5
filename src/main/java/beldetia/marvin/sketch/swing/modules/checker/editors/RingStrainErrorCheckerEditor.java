package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.RingStrainErrorChecker;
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
 * A {@link CheckerEditor} for {@link RingStrainErrorChecker} instances: chooses which bonds of small rings are reported.
 */
public class RingStrainErrorCheckerEditor extends DefaultCheckerEditor {

    /*
     * The current checker being edited by the editor.
     */
    private RingStrainErrorChecker checker = null;

    private JPanel controlPanel = null;

    private final JCheckBox transCheck = createCheck("Trans double bonds", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setDetectTransDoubleBonds(transCheck.isSelected());
        }
    });

    private final JCheckBox cumulatedCheck = createCheck("Cumulated double bonds", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setDetectCumulatedDoubleBonds(cumulatedCheck.isSelected());
        }
    });

    private final JCheckBox tripleCheck = createCheck("Triple bonds", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            checker.setDetectTripleBonds(tripleCheck.isSelected());
        }
    });


    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof RingStrainErrorChecker) {
            this.checker = (RingStrainErrorChecker) checker;
            transCheck.setSelected(this.checker.isDetectTransDoubleBonds());
            cumulatedCheck.setSelected(this.checker.isDetectCumulatedDoubleBonds());
            tripleCheck.setSelected(this.checker.isDetectTripleBonds());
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
                    "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(transCheck, CC.xy(2, 2));
            controlPanel.add(cumulatedCheck, CC.xy(2, 4));
            controlPanel.add(tripleCheck, CC.xy(2, 6));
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
        if (checker instanceof RingStrainErrorChecker) {
            RingStrainErrorChecker c = (RingStrainErrorChecker) checker;
            if (c.isDetectTransDoubleBonds()) {
                items.add(transCheck.getText());
            }
            if (c.isDetectCumulatedDoubleBonds()) {
                items.add(cumulatedCheck.getText());
            }
            if (c.isDetectTripleBonds()) {
                items.add(tripleCheck.getText());
            }
        }
        return joinOptions(items);
    }
}
