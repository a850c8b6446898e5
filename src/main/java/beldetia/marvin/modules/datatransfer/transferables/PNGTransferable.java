/*
 * Adds an image/png byte flavor beside the inherited Java image flavor; the picture is rendered as
 * "png" and mapped both ways to the native name "PNG".
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PNGTransferable extends ImageTransferable {

	public PNGTransferable() {
		try {
			extraFlavor = new DataFlavor("image/png");
		} catch (ClassNotFoundException e) {}

		format = "png";
	}

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,"PNG");
		map.addFlavorForUnencodedNative("PNG",extraFlavor);
	}

}
