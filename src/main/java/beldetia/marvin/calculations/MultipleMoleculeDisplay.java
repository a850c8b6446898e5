/*
 * Turns a plugin's result structures into a Swing grid. store takes the plugin's result source,
 * and getResultComponent reads structures from it, optionally through a cleaning wrapper, caps
 * their number, may fuse them into one molecule and lays them out at most four per row. Subclasses
 * steer this through the protected hooks, whose defaults here give no cleaning, no fusing, a 2D
 * view and no practical cap. When isDefaultDisplay is true, store and getResultComponent hand over
 * to the parent display instead.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Display of plugins that give a set of structures (stereoisomers, enumerated structures):
 * the structures of the last run in a grid, at most getMaxCount() of them, cleaned when needed.
 * The default display (the plugin's own results on its input) is used when isDefaultDisplay().
 */
public class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    private static final int COLS = 4;
    private static final int CELL_SIZE = 200;

    /**
     * Set by store or lazily by getLimitedResultSource, and dropped by clear so the next run's
     * source is fetched anew.
     */
    private PluginMDocSource resultSource = null;

    public void store() throws PluginException {
        if (isDefaultDisplay()) {
            super.store();
            return;
        }
        resultSource = getPlugin().getResultSource();
    }

    public void clear() {
        super.clear();
        resultSource = null;
    }

    /**
     * Follows isDefaultDisplay, so with the defaults here it reports false.
     */
    public boolean isMultipleDisplay() {
        return isDefaultDisplay();
    }

    protected boolean isDefaultDisplay() {
        return false;
    }

    protected boolean isFusedMultipleMoleculeDisplay() {
        return false;
    }

    protected boolean isCleanNeeded() {
        return false;
    }

    protected String getCleaningOptions() {
        return null;
    }

    protected int getViewDim() {
        return 2;
    }

    protected long getMaxCount() throws PluginException {
        return Integer.MAX_VALUE;
    }

    /** The result source of the last stored run. */
    protected PluginMDocSource getLimitedResultSource() throws PluginException {
        // Covers a call to getResultComponent without an earlier store: the source is then fetched
        // from the plugin on demand.
        if (resultSource == null) {
            resultSource = getPlugin().getResultSource();
        }
        return resultSource;
    }

    public Component getResultComponent() throws PluginException {
        if (isDefaultDisplay()) {
            return super.getResultComponent();
        }
        MDocSource source = getLimitedResultSource();
        if (isCleanNeeded()) {
            // The documents are then read through CleanedMDocSource with the view dimension and
            // the cleaning options of the subclass.
            source = new CleanedMDocSource(source, getViewDim(), getCleaningOptions());
        }
        long max = getMaxCount();
        ArrayList<Molecule> mols = new ArrayList<Molecule>();
        try {
            MDocument doc;
            // Stops at the cap or when nextDoc returns null; with getMaxCount 3 and ten results,
            // three cells are made.
            while (mols.size() < max && (doc = source.nextDoc()) != null) {
                mols.add((Molecule) doc.getMainMoleculeGraph());
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
        // No result structure gives no component at all, so callers must handle null.
        if (mols.isEmpty()) {
            return null;
        }
        if (isFusedMultipleMoleculeDisplay()) {
            // Clones are fused, so the molecules read from the source are left as they are and the
            // grid shows a single cell holding them all.
            Molecule fused = mols.get(0).cloneMolecule();
            for (int i = 1; i < mols.size(); i++) {
                fused.fuse(mols.get(i).cloneMolecule());
            }
            mols.clear();
            mols.add(fused);
        }
        Molecule[] array = mols.toArray(new Molecule[mols.size()]);
        // Columns never exceed the number of cells: five structures give four columns, two give
        // two, a fused result one.
        int cols = Math.min(COLS, array.length);
        ViewPanel vp = createViewPanel(array, 3, cols, CELL_SIZE, 0);
        return vp;
    }
}
