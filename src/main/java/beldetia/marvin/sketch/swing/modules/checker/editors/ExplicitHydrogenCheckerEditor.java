/*
 * Edits six independent search flags of an ExplicitHydrogenChecker through six check boxes laid
 * out in a two-row grid inside a custom panel above the default editor. getEditorComponent stores
 * the checker and copies each flag into its box. From then on, each box has its own action that
 * writes just its one flag back to the stored checker when clicked. getConfigurationInfo builds a
 * readable summary from whichever flags a checker has set. Boxes are created lazily by their
 * getters, which the panel, the loading code and the summary all share.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.ExplicitHydrogenChecker;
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
 * A {@link CheckerEditor} to allow editing of {@link ExplicitHydrogenChecker}
 * instances.
 *
 */
public class ExplicitHydrogenCheckerEditor extends DefaultCheckerEditor {

    /*
     * The current checker being edited by the editor. Should be an instance of
     * {@link ExplicitHydrogenChecker}.
     */
    private ExplicitHydrogenChecker checker = null;

    /*
     * The control panel for basic settings.
     */
    private JPanel controlPanel = null;

    /*
     * Various select check boxes for options.
     */
    private JCheckBox lonelyCheck;
    private JCheckBox chargedCheck = null;
    private JCheckBox mappedCheck = null;
    private JCheckBox isotopicCheck = null;
    private JCheckBox radicalCheck = null;
    private JCheckBox wedgedCheck = null;

    /**
     * Default constructor.
     */
    public ExplicitHydrogenCheckerEditor() {
        super();
    }

    @Override
    public JComponent getEditorComponent(final StructureChecker checker) {
        // Other checker types are passed straight to the superclass without touching the stored
        // checker or the boxes.
        if (checker instanceof ExplicitHydrogenChecker) {
            this.checker = (ExplicitHydrogenChecker) checker;

            /*
             * Swap in the checker's configuration.
             */
            getLonelyCheck().setSelected(this.checker.isSearchLonely());
            getChargedCheck().setSelected(this.checker.isSearchCharged());
            getMappedCheck().setSelected(this.checker.isSearchMapped());
            getIsotopicCheck().setSelected(this.checker.isSearchIsotopic());
            getRadicalCheck().setSelected(this.checker.isSearchRadical());
            getWedgedCheck().setSelected(this.checker.isSearchWedged());
        }
        return super.getEditorComponent(checker);
    }

    @Override
    protected Component getCustomComponent() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory
                    .createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            // Three columns and two rows, each sized to its minimum between 2dlu gaps: Lonely,
            // Charged and Mapped sit in row 2, and Isotopic, Radical and Wedged sit in row 4.
            controlPanel.setLayout(new FormLayout(
                    "4dlu, min, 2dlu, min, 2dlu, min, 4dlu",
                    "4dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(getLonelyCheck(), CC.xy(2, 2));
            controlPanel.add(getChargedCheck(), CC.xy(4, 2));
            controlPanel.add(getMappedCheck(), CC.xy(6, 2));
            controlPanel.add(getIsotopicCheck(), CC.xy(2, 4));
            controlPanel.add(getRadicalCheck(), CC.xy(4, 4));
            controlPanel.add(getWedgedCheck(), CC.xy(6, 4));
        }
        return controlPanel;
    }

    /**
     * The action looks up both the checker field and the box through its getter at click time.
     * After switching checkers, a click therefore writes to the most recently stored one, and a
     * checker must have been stored by getEditorComponent before the first click.
     */
    private JCheckBox getLonelyCheck() {
        if (lonelyCheck == null) {
            lonelyCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 1020686758596288257L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchLonely(getLonelyCheck().isSelected());
                }
            });
            // Opaque false lets the panel's white background show behind the box; the label is set
            // after construction because the action has no name.
            lonelyCheck.setOpaque(false);
            lonelyCheck.setText("Lonely");
        }
        return lonelyCheck;
    }

    /**
     * Built the same way as the Lonely box; its action writes only the charged flag.
     */
    private JCheckBox getChargedCheck() {
        if (chargedCheck == null) {
            chargedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -9098205727209038039L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchCharged(getChargedCheck().isSelected());
                }
            });
            chargedCheck.setOpaque(false);
            chargedCheck.setText("Charged");
        }
        return chargedCheck;
    }

    private JCheckBox getMappedCheck() {
        if (mappedCheck == null) {
            mappedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 4651978575353717940L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchMapped(getMappedCheck().isSelected());
                }
            });
            mappedCheck.setOpaque(false);
            mappedCheck.setText("Mapped");
        }
        return mappedCheck;
    }

    private JCheckBox getIsotopicCheck() {
        if (isotopicCheck == null) {
            isotopicCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -9034287536532689119L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchIsotopic(getIsotopicCheck().isSelected());
                }
            });
            isotopicCheck.setOpaque(false);
            isotopicCheck.setText("Isotopic");
        }
        return isotopicCheck;
    }

    private JCheckBox getRadicalCheck() {
        if (radicalCheck == null) {
            radicalCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -8828073191920935935L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchRadical(getRadicalCheck().isSelected());
                }
            });
            radicalCheck.setOpaque(false);
            radicalCheck.setText("Radical");
        }
        return radicalCheck;
    }

    private JCheckBox getWedgedCheck() {
        if (wedgedCheck == null) {
            wedgedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 7571213398638885074L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    checker.setSearchWedged(getWedgedCheck().isSelected());
                }
            });
            wedgedCheck.setOpaque(false);
            wedgedCheck.setText("Wedged");
        }
        return wedgedCheck;
    }

    @Override
    public String getConfigurationInfo(final StructureChecker checker) {
        ExplicitHydrogenChecker hydroChecker = null;
        if (checker instanceof ExplicitHydrogenChecker) {
            hydroChecker = (ExplicitHydrogenChecker) checker;
        }
        // Labels are collected in the order Charged, Isotopic, Lonely, Mapped, Radical, Wedged,
        // not in grid order. A checker of another type adds nothing, so it ends up with the same
        // no-options text as one with every flag cleared.
        List<String> items = new ArrayList<String>();
        if (hydroChecker != null) {
            if (hydroChecker.isSearchCharged()) {
                items.add(getChargedCheck().getText());
            }
            if (hydroChecker.isSearchIsotopic()) {
                items.add(getIsotopicCheck().getText());
            }
            if (hydroChecker.isSearchLonely()) {
                items.add(getLonelyCheck().getText());
            }
            if (hydroChecker.isSearchMapped()) {
                items.add(getMappedCheck().getText());
            }
            if (hydroChecker.isSearchRadical()) {
                items.add(getRadicalCheck().getText());
            }
            if (hydroChecker.isSearchWedged()) {
                items.add(getWedgedCheck().getText());
            }
        }
        if (items.isEmpty()) {
            return "No options selected.";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            builder.append(items.get(i));
            // Every label but the last two is followed by a comma, and the second-to-last by
            // "and". For Charged, Isotopic and Lonely: i=0 is below 1 and gets a comma, i=1 is
            // below 2 and gets "and", and i=2 gets nothing, giving "Charged, Isotopic and Lonely".
            // A single label stands alone.
            if (i < items.size() - 2) {
                builder.append(", ");
            } else if (i < items.size() - 1) {
                builder.append(" and ");
            }
        }
        return builder.toString();
    }
}
