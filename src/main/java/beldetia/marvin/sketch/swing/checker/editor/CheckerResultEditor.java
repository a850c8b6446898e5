package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.checkers.result.StructureCheckerResult;

import javax.swing.JComponent;

/**
 * Shows a problem found by a checker and the ways to fix it.
 */
public interface CheckerResultEditor {

    /**
     * Builds a component for one result.
     */
    JComponent getEditorComponent(StructureCheckerResult result);
}
