/*
 * Lets the user choose which of three R-group reference searches an RgroupReferenceErrorChecker
 * runs, and summarizes the current choice as text. getEditorComponent binds a checker and copies
 * its three flags into the check boxes. Each box's action then writes its new state straight back
 * to the bound checker. The boxes and panel are created lazily and reused, so the summary text
 * uses the same labels that getCustomComponent lays out in one bordered panel.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.RgroupReferenceErrorChecker;
import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.layout.CC;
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
 * Editor for <code>RgroupReferenceErrorChecker</code>.
 */
public class RgroupReferenceErrorCheckerEditor extends DefaultCheckerEditor {

    /**
     * Checker last bound by getEditorComponent; the check box actions write to it, so a matching
     * checker must be bound before any box is clicked.
     */
    private RgroupReferenceErrorChecker checker = null;
    private JPanel controlPanel = null;
    private JCheckBox missingRatomCheck = null;
    private JCheckBox missingRgroupCheck = null;
    private JCheckBox selfReferenceCheck = null;

    @Override
    public String getConfigurationInfo(StructureChecker checker) {
        RgroupReferenceErrorChecker rgroupChecker = null;
        // A checker of another type leaves rgroupChecker null, so no items are collected and the
        // result is "No options selected.".
        if (checker instanceof RgroupReferenceErrorChecker) {
            rgroupChecker = (RgroupReferenceErrorChecker) checker;
        }

        List<String> items = new ArrayList<String>();

        if (rgroupChecker != null) {
            if (rgroupChecker.isSearchMissingRatom()) {
                // Labels come from the shared check boxes, so the summary wording always matches
                // the editor.
                items.add(getMissingRatomCheck().getText());
            }
            if (rgroupChecker.isSearchMissingRgroup()) {
                items.add(getMissingRgroupCheck().getText());
            }
            if (rgroupChecker.isSearchSelfReference()) {
                items.add(getSelfReferenceCheck().getText());
            }
        }

        if (items.isEmpty()) {
            return "No options selected.";
        }
        StringBuilder builder = new StringBuilder();
        // Joins items with commas and puts " and " before the last one. Three items give "Missing
        // R-atom, Missing R-group and Self reference", two give "A and B", and a single item is
        // returned alone.
        for (int i = 0; i < items.size(); i++) {
            builder.append(items.get(i));
            // Trace for size 3: i=0 appends ", " (0 < 1), i=1 appends " and " (1 < 2), and i=2
            // appends nothing.
            if (i < items.size()-2) {
                builder.append(", ");
            } else if (i < items.size()-1){
                builder.append(" and ");
            }
        }
        return builder.toString();
    }

    @Override
    protected Component getCustomComponent() {
        // Built on the first call and cached, so later calls return the same panel holding the
        // same boxes.
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            // The grid has seven columns and five rows with gaps at the edges and between cells.
            // Boxes sit at cells (2,2), (4,2) and (2,4), and column 6 holds nothing.
            controlPanel.setLayout(new FormLayout(
                    "4dlu, min, 2dlu, min, 2dlu, min, 4dlu",
                    "4dlu, min, 2dlu, min, 4dlu"));
            controlPanel.add(getMissingRatomCheck(), CC.xy(2, 2));
            controlPanel.add(getMissingRgroupCheck(), CC.xy(4, 2));
            controlPanel.add(getSelfReferenceCheck(), CC.xy(2, 4));
        }
        return controlPanel;
    }

    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        if (checker instanceof RgroupReferenceErrorChecker) {
            // setSelected fires no ActionEvent, so syncing the boxes here does not call the
            // actions and write the values back.
            this.checker = (RgroupReferenceErrorChecker) checker;
            getMissingRatomCheck().setSelected(this.checker.isSearchMissingRatom());
            getMissingRgroupCheck().setSelected(this.checker.isSearchMissingRgroup());
            getSelfReferenceCheck().setSelected(this.checker.isSearchSelfReference());
        }
        // For a non-matching checker, the previous binding and box states stay as they were before
        // delegating.
        return super.getEditorComponent(checker);
    }

    private JCheckBox getMissingRatomCheck() {
        if (missingRatomCheck == null) {
            missingRatomCheck = new JCheckBox(new AbstractAction("Missing R-atom") {
                private static final long serialVersionUID = 1036761704516029160L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs on a user click and stores the box's new selection in the bound
                    // checker.
                    checker.setSearchMissingRatom(getMissingRatomCheck().isSelected());
                }
            });
            // Non-opaque, so the panel's white background shows behind the box.
            missingRatomCheck.setOpaque(false);
        }

        return missingRatomCheck;
    }

    private JCheckBox getMissingRgroupCheck() {
        if (missingRgroupCheck == null) {
            missingRgroupCheck = new JCheckBox(new AbstractAction("Missing R-group") {
                private static final long serialVersionUID = 6526899122680225814L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    checker.setSearchMissingRgroup(getMissingRgroupCheck().isSelected());
                }
            });
            missingRgroupCheck.setOpaque(false);
        }

        return missingRgroupCheck;
    }

    private JCheckBox getSelfReferenceCheck() {
        if (selfReferenceCheck == null) {
            selfReferenceCheck = new JCheckBox(new AbstractAction("Self reference") {
                private static final long serialVersionUID = -8580069809558446657L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    checker.setSearchSelfReference(getSelfReferenceCheck().isSelected());
                }
            });
            selfReferenceCheck.setOpaque(false);
        }

        return selfReferenceCheck;
    }
}
