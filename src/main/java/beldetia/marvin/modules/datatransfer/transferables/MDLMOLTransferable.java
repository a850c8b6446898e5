/*
 * Handles molfiles under the chemical/x-mdl-molfile flavor with format "mol", using "MDL_MOL" as
 * native name on systems other than Windows and Mac OS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;

public class MDLMOLTransferable extends MDLTransferable {

	public MDLMOLTransferable() {
		try {
			extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
		} catch(ClassNotFoundException cnfe) {}
		format = "mol";
	}

	public void registerNativeNames() {
		this.registerNativeNames("MDL_MOL");
	}

}
