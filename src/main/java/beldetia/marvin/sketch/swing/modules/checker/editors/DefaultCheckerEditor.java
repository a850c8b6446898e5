package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.util.List;

import javax.swing.JComponent;

/**
 * Editor of checkers without settings of their own: shows the checker's icon, name and
 * description. Subclasses add their settings as the custom component.
 */
public class DefaultCheckerEditor extends BasicCheckerEditor implements CheckerEditor {

    public DefaultCheckerEditor() {
        super(false);
    }

    /**
     * Refills icon, name and description on every call and returns the same panel each time.
     */
    public JComponent getEditorComponent(StructureChecker checker) {
        getCaptionLabel().setIcon(checker.getDescriptor().getIcon());
        getNameText().setText(checker.getDescriptor().getName());
        getDescriptionLabel().setText(checker.getDescriptor().getDescription());
        return getComponent();
    }

    public String getConfigurationInfo(StructureChecker checker) {
        return checker.getDescriptor().getDescription();
    }

    /**
     * The chosen options as "A, B and C", or "No options selected." for none.
     */
    protected static String joinOptions(List<String> items) {
        if (items.isEmpty()) {
            return "No options selected.";
        }
        StringBuilder builder = new StringBuilder();
        // A comma follows every item but the last two, and " and " goes between those two: [A, B,
        // C] gives "A, B and C", [A, B] gives "A and B", [A] gives "A".
        for (int i = 0; i < items.size(); i++) {
            builder.append(items.get(i));
            if (i < items.size() - 2) {
                builder.append(", ");
            } else if (i < items.size() - 1) {
                builder.append(" and ");
            }
        }
        return builder.toString();
    }
}
