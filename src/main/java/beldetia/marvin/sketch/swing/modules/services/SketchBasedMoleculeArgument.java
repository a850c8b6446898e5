/*
 * Supplies a service call with the sketch panel's current molecule as a Molecule. The molecule is
 * read at each evaluation, the argument always reports itself valid, and it appears as
 * "<Structure>".
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

public class SketchBasedMoleculeArgument extends DynamicArgument<SketchPanel, Molecule> {

    public SketchBasedMoleculeArgument() {
        setType(Molecule.class);
    }

    @Override
    public Molecule evaluate(SketchPanel context) {
        // Takes the whole molecule from the panel, unlike the selection argument, which asks the
        // editor for the selected part only.
        return context.getMol();
    }

    @Override
    public String toString() {
        return "SketchBasedMolecule as " + Molecule.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Structure>";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
