/*
 * Collects the results of a CalculatorPlugin for display. Each store call adds the plugin's result
 * molecule to resultMolList and keeps the text of its molecular results, keyed by that molecule
 * object; atomic results are written onto the molecule's atoms as extra labels. pop and clear undo
 * stores, keeping the list and the text map in step. getResultComponent turns the stored molecules
 * into a grid ViewPanel, or into the subclass's space panel when one is requested and built.
 * setPlugin must be called before store, getTitle or the formatting helpers, because they all call
 * the plugin.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Properties;

/**
 * GUI display of plugin results: store() keeps the result molecule of each run with its result
 * text, getResultComponent() builds the component that shows them.
 */
public class CalculatorPluginDisplay {

    private CalculatorPlugin plugin;
    protected ArrayList resultMolList = null;
    protected Component parent = null;
    protected boolean displayInMarvinSpace = false;
    /**
     * The map uses identity, so a text is found only through the very molecule object stored, and
     * equal molecules from different runs keep separate texts.
     */
    private final IdentityHashMap<Molecule, String> propertyTexts = new IdentityHashMap<Molecule, String>();

    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    public void setParameters(Properties params) {
        // Only the value "true" (in any case) turns this on; a missing value turns it off.
        displayInMarvinSpace = "true".equalsIgnoreCase(params.getProperty("displayInMarvinSpace"));
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }

    public boolean isMultipleDisplay() {
        return true;
    }

    public String getTitle() {
        Object[] types = plugin.getResultTypes();
        // The title is the first result type's string with its first letter upper-cased; with no
        // result types, the product name is used instead.
        String t = types.length > 0 ? plugin.getTypeString(types[0]) : plugin.getProductName();
        return t.length() > 0 ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t;
    }

    /** Stores the result molecule of the last run with the text of its results. */
    public void store() throws PluginException {
        // When the plugin gives no result molecule, nothing is stored.
        Molecule mol = plugin.getResultMolecule();
        if (mol == null) {
            return;
        }
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        resultMolList.add(mol);
        StringBuffer s = new StringBuffer();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            // Atomic results (domain 0) become atom labels; only molecular results (domain 1) go
            // into the text, and every other domain is skipped.
            if (plugin.getResultDomain(types[i]) == 0) {
                labelAtoms(mol, types[i]);
            }
            if (plugin.getResultDomain(types[i]) != 1) {
                continue;
            }
            if (s.length() > 0) {
                s.append("\n");
            }
            // Each molecular result adds a line of the form "type: value", using the result at
            // index 0.
            s.append(plugin.getTypeString(types[i])).append(": ")
                .append(plugin.getResultAsString(types[i], 0, plugin.getResult(types[i], 0)));
        }
        // When there are no molecular results, null is stored, so the molecule gets no text label.
        propertyTexts.put(mol, s.length() > 0 ? s.toString() : null);
    }

    /** Shows atomic results (numbers other than NaN) as extra labels of the atoms. */
    private void labelAtoms(Molecule mol, Object type) throws PluginException {
        // Result k belongs to atom k, so only as many results are used as there are atoms.
        int n = Math.min(plugin.getResultCount(type), mol.getAtomCount());
        for (int k = 0; k < n; k++) {
            Object r = plugin.getResult(type, k);
            if (r instanceof Double && !((Double) r).isNaN()) {
                String old = mol.getAtom(k).getExtraLabel();
                String label = plugin.getResultAsString(type, k, r);
                // A new label is added after any existing label with a comma, so results 0.12 and
                // then -0.3 give "0.12,-0.3".
                mol.getAtom(k).setExtraLabel(old == null || old.isEmpty() ? label : old + "," + label);
            }
        }
    }

    public void pop() {
        if (resultMolList != null && resultMolList.size() > 0) {
            // The last molecule and its text are removed together.
            propertyTexts.remove(resultMolList.remove(resultMolList.size() - 1));
        }
    }

    public void clear() {
        if (resultMolList != null) {
            resultMolList.clear();
        }
        propertyTexts.clear();
    }

    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        // When createSpacePanel returns null, as it does in this class, the view panel is used
        // instead.
        if (displayInMarvinSpace) {
            Component c = createSpacePanel(mols);
            if (c != null) {
                return c;
            }
        }
        return createViewPanel(mols);
    }

    protected Component createSpacePanel(Molecule[] mols) throws PluginException {
        return null;
    }

    protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {
        // The default view shows at most 4 columns and 2 visible rows of 250-pixel cells, with the
        // result texts as labels.
        int cols = Math.min(mols.length, 4);
        return createViewPanel(mols, 2, cols, 250, 1);
    }

    /** Molecules in a grid, result texts as labels (propertyDisplayType 1) or none (0). */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int size, int propertyDisplayType) {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // The whole panel uses the dimension of the first molecule.
        int dim = mols[0].getDim();
        // This is a rounded-up division; for example, 9 molecules in 4 columns give 3 rows, of
        // which min(2, 3) = 2 are visible.
        int nrows = (mols.length + cols - 1) / cols;
        ViewPanel vp = new ViewPanel(null, dim, null);
        Properties p = new Properties();
        p.put("rows", "" + nrows);
        p.put("cols", "" + cols);
        p.put("visibleRows", "" + Math.min(rows, nrows));
        p.put("visibleCols", "" + cols);
        if (propertyDisplayType == 1) {
            p.put("layout", ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1");
            p.put("param", ":M:" + size + ":" + size + ":L:12b");
        } else {
            p.put("layout", ":1:1:M:0:0:1:1:c:b:1:1");
            p.put("param", ":M:" + size + ":" + size);
        }
        vp.setProperties(p);
        vp.setBackground(Color.white);
        vp.setEditable(0);
        for (int i = 0; i < mols.length; i++) {
            if (propertyDisplayType == 1) {
                // The pH is added only when the molecule has a text and the plugin reports a pH.
                String text = appendpHText(getPropertyText(mols[i]));
                if (text != null) {
                    vp.setL(i, text);
                }
            }
            // Molecules are loaded into the cells in list order, one per cell.
            vp.molLoaded(new Molecule[] {mols[i]}, i);
        }
        return vp;
    }

    /** The result text stored with the molecule, or null. */
    protected String getPropertyText(Molecule mol) {
        return propertyTexts.get(mol);
    }

    protected String appendpHText(String text) {
        double pH = plugin.getpH();
        if (text == null || Double.isNaN(pH)) {
            return text;
        }
        // For example, a text "charge: 1" with pH 7.4 becomes "charge: 1 (pH=7.4)".
        return text + " (pH=" + plugin.format(pH) + ")";
    }

    protected ResultView createResultView(String title, MolPanel mpan) {
        return new ResultView(title, mpan);
    }

    protected String[] getLabels(double[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Labels are formatted with the plugin's current precision.
            labels[i] = plugin.format(values[i]);
        }
        return labels;
    }

    /**
     * Table text: the header line, then one line per label with column k taken from values[k].
     */
    protected String getTableText(String header, String[] labels, double[][] values) {
        // For example, header "H", labels {"a", "b"} and values {{1, 2}, {3}} give "H\n| a|1|3\n|
        // b|2|" at the default precision.
        StringBuffer s = new StringBuffer(header);
        for (int i = 0; i < labels.length; i++) {
            s.append("\n| ").append(labels[i]);
            for (int k = 0; k < values.length; k++) {
                s.append("|");
                // When a values row is null or too short, its cell is left empty, but the
                // separator is still written so the columns stay aligned.
                if (values[k] != null && i < values[k].length) {
                    s.append(plugin.format(values[k][i]));
                }
            }
        }
        return s.toString();
    }
}
