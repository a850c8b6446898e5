package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.checkers.StructureChecker;

import javax.swing.JComponent;

/**
 * Edits the settings of a structure checker.
 */
public interface CheckerEditor {

    /** The component that edits the checker. */
    JComponent getEditorComponent(StructureChecker checker);

    /** A short text of the checker's settings. */
    String getConfigurationInfo(StructureChecker checker);
}
