/*
 * Handles reaction files under the chemical/x-mdl-rxn flavor with format "rxn", using "MDL_RXN" as
 * native name on systems other than Windows and Mac OS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;

public class MDLRXNTransferable extends MDLTransferable {

	public MDLRXNTransferable() {
		try {
			extraFlavor = new DataFlavor("chemical/x-mdl-rxn");
		} catch(ClassNotFoundException cnfe) {}
		format = "rxn";
	}

	public void registerNativeNames() {
		this.registerNativeNames("MDL_RXN");
	}

}
