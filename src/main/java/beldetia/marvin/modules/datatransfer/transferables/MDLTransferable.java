/*
 * Exchanges molfile text with native clipboards in a length-prefixed form, where each line is one
 * length byte followed by its characters. Output under any flavor other than the string flavor is
 * encoded this way. Incoming streams are decoded back to newline-separated text before import.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDLTransferable extends StructureTransferable {

	/**
	 * Example: "ab\r\ncd" becomes 2,'a','b',2,'c','d'; a CR LF pair ends one line, while two equal
	 * break characters such as LF LF end two lines, the second empty with length 0. Each length
	 * and character is written as a single byte.
	 */
	private byte[] convertMolfileToMDLCT(String molfile) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int cc = 0;
		int prev = 0;
		int cc2;

		for(int i=0;i<molfile.length();i++) {
			cc = molfile.charAt(i);
			if (cc == 10 || cc == 13) {
				os.write(i-prev);
				for (int j=prev;j<i;j++) os.write(molfile.charAt(j));
				//Two different break chars in a row (CR LF or LF CR) count as a single line break
				if (i < molfile.length() - 1) {
					cc2 = molfile.charAt(i+1);
					if ((cc2 == 10 || cc2 == 13) && cc2!=cc) i++;
				}
				prev = i+1;
			}
		}

		if (prev < molfile.length() ) {
			os.write((molfile.length()-prev));
			for (int j=prev;j<molfile.length();j++) os.write(molfile.charAt(j));
		}

		return(os.toByteArray());
	}

	private static byte[] convertMDLCTtoMolfile(InputStream is) throws IOException {
		byte[] buf = new byte[256];
		int len;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while ((len = is.read()) != -1) {
			// The 256-byte buffer fits any one-byte length. Example: 2,'a','b',2,'c','d' becomes
			// "ab\ncd\n".
			is.read(buf,0,len);
			os.write(buf, 0, len);
			os.write('\n'); //we have to normalize the line breaks
		}
		return os.toByteArray();
	}

	public void registerNativeNames(String defaultnative) {

		String mdlnativename = defaultnative;

		// Windows and Mac OS use fixed native names; the argument applies only elsewhere, and Mac
		// OS wins if both flags are set.
		if (Environment.MSWINDOWS) mdlnativename = "MDLCT";
		if (Environment.MACOS) mdlnativename = "swsC";

		SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor,mdlnativename);
		map.addFlavorForUnencodedNative(mdlnativename,extraFlavor);
	}

	protected Object getDataToClipboard(DataFlavor flv){
		if (!flv.equals(DataFlavor.stringFlavor)) {
			String ret = getMoleculeString();
			return new ByteArrayInputStream(convertMolfileToMDLCT(ret));
		} else {
			return super.getDataToClipboard(flv);
		}
	}

	protected InputStream getInputStreamFromClipboard() {
		InputStream is = super.getInputStreamFromClipboard();
		try {
			byte[] b = convertMDLCTtoMolfile(is);
			if(b==null) return null;
			return new ByteArrayInputStream(b);
		} catch (IOException e) { return null;}
	}

}
