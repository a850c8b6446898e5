/*
 * Adds the chemical/x-iupac-name flavor for structures exported in the "name" format, mapped both
 * ways to the native clipboard name "MolName"; exporting is inherited from StructureTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class NameTransferable extends StructureTransferable {

	public NameTransferable() {
		format = "name";
		try {
			extraFlavor = new DataFlavor("chemical/x-iupac-name");
		} catch(ClassNotFoundException cnfe) {}
	}

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,"MolName");
		map.addFlavorForUnencodedNative("MolName",extraFlavor);
	}

}
