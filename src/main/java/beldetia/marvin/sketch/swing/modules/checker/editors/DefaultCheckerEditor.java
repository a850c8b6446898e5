package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import javax.swing.JComponent;

/**
 * Editor of checkers without settings of their own: shows the checker's icon, name and
 * description. Subclasses add their settings as the custom component.
 */
public class DefaultCheckerEditor extends BasicCheckerEditor implements CheckerEditor {

    public DefaultCheckerEditor() {
        super(false);
    }

    public JComponent getEditorComponent(StructureChecker checker) {
        getCaptionLabel().setIcon(checker.getDescriptor().getIcon());
        getNameText().setText(checker.getDescriptor().getName());
        getDescriptionLabel().setText(checker.getDescriptor().getDescription());
        return getComponent();
    }

    public String getConfigurationInfo(StructureChecker checker) {
        return checker.getDescriptor().getDescription();
    }
}
