package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.Iterator;
import java.util.List;

/**
 * Image transferable offering JPEG bytes under "image/jpeg".
 */
public class JPGTransferable extends ImageTransferable {

	public JPGTransferable() {
		try {
			extraFlavor = new DataFlavor("image/jpeg");
		} catch (ClassNotFoundException e) {}

		format = "jpeg";
	}//constructor

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// detach "JFIF" from every flavor currently mapped to it, then map it to the JPEG flavor only
		List<DataFlavor> f = map.getFlavorsForNative("JFIF");
		for (Iterator<DataFlavor> iter = f.iterator(); iter.hasNext();) {
			DataFlavor flav = iter.next();
			List<String> s = map.getNativesForFlavor(flav);
			s.remove("JFIF");
			map.setNativesForFlavor(flav, s.toArray(new String[0]));
			// Removing through the iterator also empties the list read from the map, so no stale
			// entry remains.
			iter.remove();
		}
		map.setFlavorsForNative("JFIF", new DataFlavor[]{ extraFlavor });
		map.setNativesForFlavor(extraFlavor, new String[] {"JFIF"});
	}//registerNativeNames

}//class
