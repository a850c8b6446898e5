package beldetia.marvin;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Runs calculator plugins on molecules.
 */
public class Calculator {

    /**
     * Sets the molecule as the plugin's input and runs the calculation; a failed run is reported
     * with the plugin's error message.
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException {
        plugin.setMolecule(mol);
        // A false result from run becomes an exception. A null or empty plugin message is replaced
        // by a generic one.
        if (!plugin.run()) {
            String msg = plugin.getErrorMessage();
            throw new PluginException(msg != null && msg.length() > 0 ? msg : "Calculation failed.");
        }
    }
}
