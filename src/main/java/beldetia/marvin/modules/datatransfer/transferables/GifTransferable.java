/*
 * Offers a structure as GIF bytes under the image/gif flavor, which replaces the inherited Java
 * image flavor, and maps it both ways to the native name "GIF".
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class GifTransferable extends ImageTransferable {

	public GifTransferable() {
		try {
			flavor = new DataFlavor("image/gif");
		} catch (ClassNotFoundException e) {}

		format = "gif";
	}//constructor

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(flavor, "GIF");
		map.addFlavorForUnencodedNative("GIF", flavor);
	}//registerNativeNames

}//class
