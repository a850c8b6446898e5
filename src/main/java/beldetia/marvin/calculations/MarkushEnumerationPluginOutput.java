/*
 * Writes the Markush plugin's results: structures through the exporter, after optional cleaning,
 * or the exact library size. The "clean" and "magnitude" parameters from setParameters shape both
 * outputs, and getResult picks the output type from the plugin's first result type.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

public class  MarkushEnumerationPluginOutput extends MultipleMoleculeOutput {
	private boolean magnitude = false;
	private int cleanDim      = 0;
	private String cleanOpts  = "t2000";
    
	public void setParameters(Properties params) throws PluginException {
		super.setParameters(params);
		magnitude = "true".equalsIgnoreCase(params.getProperty("magnitude"));
		String cleanStr = params.getProperty("clean");
		cleanDim = 0;
		cleanOpts = "t2000";
		if (cleanStr != null) {
			int len = cleanStr.length();
			if (len > 0) {
				// The first character is the dimension and text from the third on is the options,
				// e.g. "2" keeps the default options, "2:" gives null options, and "2:abc" gives
				// "abc".
				cleanDim = Integer.parseInt(cleanStr.substring(0,1));
				if (len > 2) cleanOpts = cleanStr.substring(2);
				else cleanOpts = (len == 2 ? null : "t2000");
			}
		}
	}
    
	protected void exportMolecule(Molecule mol) throws PluginException {
		// A dimension of 0 skips cleaning.
		if (cleanDim != 0) {
			mol.clean(cleanDim, cleanOpts);
        }
		try {
			exporter.write(mol);
		} catch (IOException e) {
			throw new PluginException(e);
		}
	}
    
	protected String getCountString() throws PluginException {
		String countString = ((MarkushEnumerationPlugin)plugin).countEnumerations().toString();
		int m = countString.length();
		// Here the magnitude is the digit count of the exact size, e.g. 1234567 gives "1234567 (~
		// 10^7)".
		return countString + (magnitude && m > 5 ? " (" + "~ 10^" + m + ")" : "");
	}
    
	public String getResult(Molecule target) throws PluginException {
		int type = "count".equalsIgnoreCase((String)plugin.getResultTypes()[0]) ?
			TYPE_COUNT : TYPE_STRUCTURES;
		return getResult(target, type);
	}
}
