/*
 * Base for image transfers: renders the current molecule with MolExporter into an encoded byte
 * stream and hands it out either raw or decoded into an Image. Subclasses set format and either
 * replace the main flavor or add an extraFlavor for raw bytes; without them the Java image flavor
 * is served as JPEG. Reading back works only through extraFlavor, by importing the clipboard bytes
 * as a structure.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.util.OSRA;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageTransferable extends MarvinTransferable {

	public ImageTransferable() {
		flavor = DataFlavor.imageFlavor;
		format = "jpeg";
	}//constructor

	public boolean isDataFlavorSupported(DataFlavor flv) {
		if (extraFlavor != null) return( extraFlavor.equals(flv) || super.isDataFlavorSupported(flv));
		return( super.isDataFlavorSupported(flv));
	}

	public DataFlavor[] getTransferDataFlavors() {
		int count = 1;
		// The main flavor comes first and extraFlavor second when set, e.g. [imageFlavor,
		// image/png] for the PNG subclass.
		if (extraFlavor != null ) count++;
		DataFlavor[] ret = new DataFlavor[count];
		ret[0] = flavor;
		if (extraFlavor != null ) ret[1] = extraFlavor;
		return ret;
	}

	public ByteArrayInputStream createGraphicsStream(String fmt) {
		ByteArrayInputStream retval;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String params = ImageExportUtil.createImageExporterParameter(properties, fmt, molecule.getDocument());
		try {
			MolExporter exporter = new MolExporter(outputStream,params);
			exporter.write(molecule);
			exporter.close();
		} catch (MolExportException e) {
			// Export errors are only printed; whatever bytes were written before the failure,
			// possibly none, are still returned as a stream.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] data = outputStream.toByteArray();
		if (data != null) {
			retval = new ByteArrayInputStream(data);
		} else {
			retval = null;
		}
		return (retval);
	}

	protected Object getDataToClipboard(DataFlavor flv) {
		ByteArrayInputStream stream = createGraphicsStream(format);
		// The byte flavor (and a main flavor of bytes, as image/gif) gets the encoded stream
		// directly; the image flavor decodes it into an Image first.
		if (flv.equals(extraFlavor) || flv.isRepresentationClassInputStream()) return(stream);
		if (flv.equals(flavor)) {
			try {
				// If decoding throws, control falls through to the empty byte stream below.
				return(ImageIO.read(stream));
			} catch (IOException e) {}
		}
		return(new ByteArrayInputStream(new byte[0]));
	}

	protected Object getDataFromClipboard(DataFlavor flv) {
		Molecule mol = null;
		if (flv.equals(extraFlavor)) {
			try {
				MolImporter importer = new MolImporter(getInputStreamFromClipboard());
				mol = importer.read();
				importer.close();
				if ((mol == null) && OSRA.isAvailable()) {
					// When no molecule can be read from the bytes and OSRA.isAvailable(), the
					// image is converted to SDF text by OSRA and imported from that, using a fresh
					// request for the clipboard stream.
					mol = MolImporter.importMol(OSRA.readSDFFromStream(getInputStreamFromClipboard()));
				}
				return mol;
			} catch (MolFormatException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		} else return null;
	}
}//class
