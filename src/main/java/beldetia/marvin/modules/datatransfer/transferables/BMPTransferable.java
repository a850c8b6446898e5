/*
 * Offers a structure as a BMP image: an image/bmp byte flavor beside the inherited Java image
 * flavor, rendered in the "msbmp" export format and mapped both ways to the native name "BMP".
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class BMPTransferable extends ImageTransferable {

	public BMPTransferable() {
		try {
			// If this flavor cannot be built, extraFlavor stays unset and only the Java image
			// flavor is offered.
			extraFlavor = new DataFlavor("image/bmp");
		} catch (ClassNotFoundException e) {}

		format = "msbmp";
	}//constructor

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor, "BMP");
		map.addFlavorForUnencodedNative("BMP", extraFlavor);
	}//registerNativeNames

}//class
