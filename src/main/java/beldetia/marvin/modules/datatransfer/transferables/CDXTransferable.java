/*
 * Puts a structure on the clipboard as binary CDX data under the chemical/x-cdx flavor, exported
 * by MolExporter into a byte stream. The flavor is mapped both ways to a native name that differs
 * between Mac OS and other systems.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class CDXTransferable extends StructureTransferable {

	public CDXTransferable() {
		try {
			flavor = new DataFlavor("chemical/x-cdx");
			// Set inside the try, so format keeps its inherited value if the flavor cannot be
			// built.
			format = "cdx";
		} catch (ClassNotFoundException e) {}
	}//constructor

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		if (!Environment.MACOS) {
			map.addUnencodedNativeForFlavor(flavor, "ChemDraw Interchange Format");
			map.addFlavorForUnencodedNative("ChemDraw Interchange Format", flavor);
		} else {
			map.addUnencodedNativeForFlavor(flavor,"CorePasteboardFlavorType 0x43444946");
			map.addFlavorForUnencodedNative("CorePasteboardFlavorType 0x43444946",flavor);
		}
	}

	protected Object getDataToClipboard(DataFlavor flv) {
		byte[] ret;

		try {
			ret = MolExporter.exportToBinFormat(molecule, format);
		} catch (IOException e) {
			// An export failure still yields a readable, empty stream rather than null.
			ret = new byte[0];
		}

		return(new ByteArrayInputStream(ret));
		
	}

}//class
