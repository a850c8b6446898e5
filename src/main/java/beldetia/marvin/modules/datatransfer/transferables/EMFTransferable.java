/*
 * Provides a structure as an enhanced metafile under the image/emf flavor, mapped both ways to the
 * native name "ENHMETAFILE". Data is produced only on Windows; on other systems getDataToClipboard
 * returns null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.Environment;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class EMFTransferable extends ImageTransferable {

	public EMFTransferable() {
		try {
			flavor = new DataFlavor("image/emf");
		} catch (ClassNotFoundException e) {}

		format = "emf";
	}

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(flavor, "ENHMETAFILE");
		map.addFlavorForUnencodedNative("ENHMETAFILE", flavor);

	}

	public Object getDataToClipboard(DataFlavor flv) {
		Object retval = null;
		if (Environment.MSWINDOWS) {
			String params = ImageExportUtil.createImageExporterParameter(properties, format, molecule.getDocument());
			String mrvSource;
			try {
				mrvSource = MolExporter.exportToFormat(molecule, "mrv");
			} catch (IOException e) {
				// On export failure an empty source is passed on instead of aborting the copy.
				mrvSource = "";
			}
			byte[] emfStream = ImageExportUtil.createEMF(mrvSource, params);
			if (emfStream != null) {
				retval = new ByteArrayInputStream(emfStream);
			} else {
				// When ImageExportUtil.createEMF gives null, the picture is rendered instead
				// through MolExporter by createGraphicsStream.
				retval = createGraphicsStream(format);
			}
		}
		return (retval);
	}

	public boolean isInputAvailable() {
		// This transferable is output-only and never reads a structure back.
		return false;
	}

}//class
