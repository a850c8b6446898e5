/*
 * Supplies a service call with the editor's current selection as a Molecule. The selection is read
 * at each evaluation, the argument always reports itself valid, and it appears as "<Selection>".
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

public class SketchBasedSelectionArgument extends DynamicArgument<SketchPanel, Molecule> {

    public SketchBasedSelectionArgument() {
        setType(Molecule.class);
    }

    @Override
    public Molecule evaluate(SketchPanel context) {
        // Only the selected part is passed on, taken from the panel's editor at the moment
        // evaluate runs.
        return context.getEditor().getMolSelection();
    }

    @Override
    public String toString() {
        return "SketchBasedSelection as " + Molecule.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Selection>";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
