package beldetia.marvin.common.swing;

import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The calculator plugins of beldetia.marvin.calculations in the Tools menus of the sketcher and the
 * viewer: each with its display and its parameters, and the run of one on the structure of a
 * panel. The plugins check their licences themselves; LicenseConverter grants them to the panel
 * classes, so a run starts from the panel (see MolPanel.pluginActionPerformed).
 */
final class CalculatorTools {

    private static final String PACKAGE = "beldetia.marvin.calculations.";

    /** id, menu label, plugin class, display class, parameters ("key=value;..."). */
    static final String[][] PLUGINS = {
        {"pKa", "pKa", "pKaPlugin", "pKaPluginDisplay", "type=pKa"},
        {"logP", "logP", "logPPlugin", null, "method=weighted"},
        {"logD", "logD", "logDPlugin", "logDPluginDisplay", "lower=0;upper=14;step=0.5"},
        {"stereoisomer", "Stereoisomers", "StereoisomerPlugin", "StereoisomerPluginDisplay",
            "type=structures;maxstereoisomers=100"},
        {"conformation", "Conformers", "ConformationPlugin", "MultipleMoleculeDisplay", ""},
        {"markush", "Markush Enumeration", "MarkushEnumerationPlugin", "MarkushEnumerationPluginDisplay",
            "type=structures;max=100"},
        {"alignment", "Alignment", "AlignmentPlugin", "AlignmentPluginDisplay",
            "calctype=cxn;confcount=10;mode=1"},
        {"predictor", "Predictor", "PredictorPlugin", null, ""},
    };

    private CalculatorTools() {
    }

    /**
     * Exact, case-sensitive match on the id column; null when no row has it, which run and
     * getPluginAction treat as nothing to do.
     */
    static String[] find(String id) {
        for (String[] p : PLUGINS) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Splits the parameter column at ';' and each pair at its first '=':
     * "lower=0;upper=14;step=0.5" gives lower=0, upper=14 and step=0.5. An empty column gives
     * empty properties.
     */
    static Properties parameters(String[] def) {
        Properties params = new Properties();
        StringTokenizer st = new StringTokenizer(def[4], ";");
        while (st.hasMoreTokens()) {
            String kv = st.nextToken();
            int i = kv.indexOf('=');
            params.setProperty(kv.substring(0, i), kv.substring(i + 1));
        }
        return params;
    }

    /**
     * Runs the plugin on the structure of the panel and shows its display in a window; a refusal
     * (no licence, unfit structure) is shown as a message.
     */
    static void run(MolPanel panel, String id) {
        String[] def = find(id);
        if (def == null) {
            return;
        }
        // Begun before the try so that the finally ends it on every path, the cancelled predictor
        // included; the panel counts nested hourglass calls.
        panel.beginHourglass();
        try {
            Molecule mol = panel.getMol();
            // Thrown as a PluginException so it shows as a plain message rather than as "failed".
            if (mol == null || mol.isEmpty()) {
                throw new PluginException("No structure to calculate on.");
            }
            // Class names in the table are relative to PACKAGE. A class that is missing, or has no
            // public no-argument constructor, lands in the generic catch as "<label> failed".
            CalculatorPlugin plugin = (CalculatorPlugin) Class.forName(PACKAGE + def[2])
                .getDeclaredConstructor().newInstance();
            // Rows with no display class get the base display.
            CalculatorPluginDisplay display = def[3] == null ? new CalculatorPluginDisplay()
                : (CalculatorPluginDisplay) Class.forName(PACKAGE + def[3]).getDeclaredConstructor().newInstance();
            Properties params = parameters(def);
            // The training is asked before the parameters reach the plugin, since it goes into
            // params as "trainingid". Cancelling returns with no message.
            if (plugin instanceof PredictorPlugin && !askTraining(panel, params)) {
                return;
            }
            plugin.setParameters(params);
            display.setParameters(params);
            display.setPlugin(plugin);
            display.setParent(panel);
            plugin.setMolecule(mol);
            // The error message wins over the warning, and an empty one counts as absent; with
            // neither, a generic text is shown.
            if (!plugin.run()) {
                String err = plugin.getErrorMessage();
                if (err == null || err.length() == 0) {
                    err = plugin.getWarningMessage();
                }
                throw new PluginException(err != null && err.length() > 0 ? err : "The calculation gave no result.");
            }
            // The display stores the result before it is asked for its component. A null component
            // counts as no result.
            display.store();
            Component c = display.getResultComponent();
            if (c == null) {
                throw new PluginException("The calculation gave no result.");
            }
            show(panel, display.getTitle(), c);
        } catch (PluginException e) {
            // Refusals show their own message, with the menu label as the title.
            JOptionPane.showMessageDialog(panel, e.getMessage(), def[1], JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(panel, def[1] + " failed: " + e, def[1], JOptionPane.ERROR_MESSAGE);
        } finally {
            panel.endHourglass();
        }
    }

    /** The training of the predictor, chosen from the stored ones; false if cancelled. */
    private static boolean askTraining(MolPanel panel, Properties params) {
        String[] ids = PredictorPlugin.getTrainingIds();
        if (ids.length == 0) {
            return true; // the plugin refuses with "Training ID is not set."
        }
        Object id = JOptionPane.showInputDialog(panel, "Training:", "Predictor",
            JOptionPane.QUESTION_MESSAGE, null, ids, ids[0]);
        // Null when the dialog is cancelled or closed.
        if (id == null) {
            return false;
        }
        params.setProperty("trainingid", id.toString());
        return true;
    }

    private static void show(MolPanel panel, String title, Component c) {
        JFrame f = new JFrame(title);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(c);
        f.pack();
        Dimension d = f.getSize();
        // The packed size is clamped to 400..900 wide and 300..700 high, so a packed 1200 x 200
        // window opens at 900 x 300.
        f.setSize(Math.max(400, Math.min(d.width, 900)), Math.max(300, Math.min(d.height, 700)));
        f.setLocationRelativeTo(panel);
        f.setVisible(true);
    }
}
