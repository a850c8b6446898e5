/*
 * Adds the chemical/x-beldetia-extended-smiles flavor for structures exported as "cxsmiles",
 * mapped both ways to the native clipboard name "CXSMILES"; exporting is inherited from
 * StructureTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class CXSmilesTransferable extends StructureTransferable {

	public CXSmilesTransferable() {
		format = "cxsmiles";
		try {
			extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smiles");
		} catch(ClassNotFoundException cnfe) {}
	}
	
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,"CXSMILES");
		map.addFlavorForUnencodedNative("CXSMILES",extraFlavor);
	}

}
