/*
 * Adds the chemical/x-iupac-inchikey flavor for the "inchikey" export format; only the
 * flavor-to-native mapping to "INCHIKEY" is registered, so that native name is not mapped back to
 * this flavor.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class IUPACInChIKeyTransferable extends StructureTransferable {

	public IUPACInChIKeyTransferable() {
		format = "inchikey";
		try {
			extraFlavor = new DataFlavor("chemical/x-iupac-inchikey");
		} catch(ClassNotFoundException cnfe) {}
	}

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,"INCHIKEY");
	}

}
