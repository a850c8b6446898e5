/*
 * Reads a structure from a file copied or dragged as a Java file list; nothing is offered for
 * output, because getDataToClipboard returns null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileTransferable extends MarvinTransferable {

	public FileTransferable() {
		flavor = DataFlavor.javaFileListFlavor;
		format = "file";
	}

	protected Object getDataFromClipboard(DataFlavor flv) {
		InputStream is = getInputStreamFromClipboard();
		// With no readable file there is no molecule, and null is returned.
		if (is != null) return createMoleculeFromInputStream(is);
		return null;
	}//getDataFromClipboard

	protected Object getDataToClipboard(DataFlavor flv) { return(null);	}

	protected InputStream getInputStreamFromClipboard() {
		Object data = null;
		InputStream is = null;
		try {data = transfer.getTransferData(flavor);
		} catch (UnsupportedFlavorException e) { } catch (IOException e) { }
		if (data instanceof List<?>) {
			List<?> list = (List<?>)data;
			// Only the first entry of the list is read; any further files are ignored.
			Object o = list.get(0);
			if (o instanceof File) {
				File f = (File)o;
				try {
					is = new FileInputStream(f);
				} catch (IOException ex) {
					// A file that cannot be opened is reported on standard error and leaves the
					// stream null.
					System.err.println("cannot read file "+f.getPath());
				}
			}
		}
		return is;
	}

}
