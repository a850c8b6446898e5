/*
 * Runs the panel's R-logic editing. It is enabled when the editor allows a molecule holding an
 * atom built with 134, and offered in a popup only for an empty context selection on a simple
 * molecule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RLogicAction extends AbstractSketchAction implements PopupActionProvider {

    public RLogicAction() {}

    public RLogicAction(SketchPanel panel) {
        super(panel);
        init();
    }

    private void init() {
        MolAtom a = new MolAtom(134);
        // The enabled state is recomputed here and again whenever setSketchPanel installs a new
        // panel.
        setEnabled(getEditor().isAllowed(new Molecule(null, a)));
    }
    
    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doRlogic();
    }

    @Override
    public Action createLocalInstance(Context context) {
        MSelectionDocument document = lookupSelectionDocument(context);
        // The popup entry depends only on these two checks, not on the enabled flag.
        if (document.isEmpty() && getEditor().getSelectionDocument().isSimpleMolecule())
            return this;

        return null;
    }
}
