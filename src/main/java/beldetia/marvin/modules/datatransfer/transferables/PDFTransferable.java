/*
 * Exchanges a structure as PDF under the application/pdf flavor, which replaces the inherited Java
 * image flavor. Export and import are both delegated to PDFExchange, using the shared molecule and
 * properties, instead of the image exporter of the superclass.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.osx.PDFExchange;
import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PDFTransferable extends ImageTransferable {

	public PDFTransferable() {
		try {
			flavor = new DataFlavor("application/pdf");
		} catch (ClassNotFoundException e) {}

		format = "pdf";
	}//constructor

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// Mac OS uses its own type identifier as the native name; other systems use "PDF".
		if (Environment.MACOS) {
			map.addUnencodedNativeForFlavor(flavor,"com.adobe.pdf");
			map.addFlavorForUnencodedNative("com.adobe.pdf", flavor);
		} else {
			map.addUnencodedNativeForFlavor(flavor, "PDF");
			map.addFlavorForUnencodedNative("PDF", flavor);
		}
	}//registerNativeNames

	public Object getDataToClipboard(DataFlavor flv) { return new ByteArrayInputStream(PDFExchange.exportToPdf(molecule, properties)); }
	protected Object getDataFromClipboard(DataFlavor flv) {
		InputStream pdf = null;
		pdf = getInputStreamFromClipboard();
		return PDFExchange.importFromPDF(pdf);
	}

}//class
