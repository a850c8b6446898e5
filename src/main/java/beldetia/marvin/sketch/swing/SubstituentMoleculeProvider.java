/*
 * Takes the molecule edited in a secondary sketch panel, merges it into the main panel's molecule,
 * and then shuts the secondary panel and its dialog. When changed is true, both structures are
 * arranged side by side and fused into one new molecule, which is set on the main panel. The main
 * panel is scrolled if the result no longer fits. Whether or not anything changed, the secondary
 * panel is stopped, and its dialog is hidden and disposed.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * SubstituentMoleculeProvider provides the substituent molecule, inserts it
 * into the original sketch and closes the sketch related to the substituent.
 */
public class SubstituentMoleculeProvider implements MoleculeProvider {

    private final SketchPanel origPanel;
    private final SketchPanel newPanel;
    private final JDialog newPanelContainer;

    public SubstituentMoleculeProvider(SketchPanel origPanel, SketchPanel newPanel, JDialog container) {
        this.origPanel = origPanel;
        this.newPanel = newPanel;
        this.newPanelContainer = container;
    }

    @Override
    public Molecule getMolecule(int index) {
        return null;
    }

    @Override
    public void setMolecule(int ignored, Molecule mol, boolean changed) {
        if (changed) {
            // Index 0 holds the main panel's molecule and index 1 the incoming one;
            // arrangeMolecules repositions both before they are fused into a fresh molecule.
            MoleculeGraph[] mols = new MoleculeGraph[2];
            mols[0] = origPanel.getMol();
            mols[1] = mol;
            CleanUtil.arrangeMolecules(mols, 2, -1);
            Molecule m = new Molecule();
            m.fuse(mols[0]);
            m.fuse(mols[1]);
            origPanel.setMol(m, false);
            
            final Rectangle rec1, rec2;
            rec1 = origPanel.getCanvas().getPainter().getBoundsFor(mols, origPanel.getScale());
            rec2 = origPanel.getCanvas().getPainter().getBoundsFor(new MDocument(mols[1]), origPanel.getScale());
            final Rectangle canvSize = origPanel.getCanvas().getVisibleRect();
            // rec1 bounds both structures and rec2 only the incoming one. If rec1 is as wide or as
            // tall as the visible area, the view scrolls by half the width difference; for
            // example, widths 900 and 300 give a scroll of 300. invokeLater queues the scroll to
            // run after the current event.
            if (rec1.width >= canvSize.width || rec1.height >= canvSize.height) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        origPanel.scroll((rec1.width - rec2.width) / 2, 0);
                    }
                });
            }
        }
        this.newPanel.setMoleculeProvider(null);
        this.newPanel.startstop(true);
        this.newPanel.exit();
        this.newPanelContainer.setVisible(false);
        this.newPanelContainer.dispose();
    }
}
