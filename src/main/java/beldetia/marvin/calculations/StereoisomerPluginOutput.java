/*
 * Picks the text output for a target molecule: the count result when the first result type is
 * "count", the structures when isMolecular() holds, otherwise an empty string.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class StereoisomerPluginOutput extends MultipleMoleculeOutput {

    @Override
    public String getResult(Molecule target) throws PluginException {

        // Only the first entry of getResultTypes() is checked, so "count" later in the list does
        // not select this branch.
        if ("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return getResult(target, TYPE_COUNT);
        }
        if (isMolecular()) {
            return getResult(target, TYPE_STRUCTURES);
        }
        return "";
    }
}
