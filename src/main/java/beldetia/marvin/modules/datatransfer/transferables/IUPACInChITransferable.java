/*
 * Adds the chemical/x-iupac-inchi flavor for the "inchi" export format, mapped in both directions
 * to the native clipboard name "INCHI"; export and import are inherited from
 * StructureTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class IUPACInChITransferable extends StructureTransferable {

	public IUPACInChITransferable() {
		format = "inchi";
		try {
			extraFlavor = new DataFlavor("chemical/x-iupac-inchi");
		} catch(ClassNotFoundException cnfe) {}
	}

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,"INCHI");
		map.addFlavorForUnencodedNative("INCHI",extraFlavor);
	}

}
