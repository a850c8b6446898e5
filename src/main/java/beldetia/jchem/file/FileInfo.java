/*
 * Holds what was learned about a chemical file: its name, an integer format code (2 by default),
 * the recognized format string and the field names found. The static getFormat maps a name's
 * lowercased extension to a code by prefix, giving -1 when nothing matches. setFormatString keeps
 * the code in step with the string.
 */
package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.File;
import java.util.Vector;

public class FileInfo implements Transfer
{
	int format = 2;
	String formatString = null;
	String fileName = null;
	public Vector<String> fieldNames = new Vector<String>();
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	public String getFileName()
	{
		return fileName;
	}
	public void setFormat(int format)
	{
		this.format = format;
	}
	public int getFormat()
	{
		return format;
	}

	public static int getFormat(String filename) {
		String s = filename.toLowerCase();
		// A name without a dot gives lastIndexOf -1, so the whole name is tested; "a.SDF" yields
		// "sdf" and code 2.
		String type = s.substring(s.lastIndexOf(".")+1);
		int format = -1;
		// Order matters: mol2 is tested before mol because "mol2" also starts with "mol".
		if(type.startsWith("smi") || type.startsWith("cxsmi")) format = 3;
		else if(type.startsWith("mol2")) format = 8;
		else if(type.startsWith("mol")) format = 1;
		else if(type.startsWith("jtf")) format = 4;
		else if(type.startsWith("sd")) format = 2;
		else if(type.startsWith("rd")) format = 5;
		else if(type.startsWith("mrv")) format = 6;
		else if(type.startsWith("rxn")) format = 7;		
		else if(type.startsWith("inchi")) format = 9;
		else if(type.startsWith("vmn")) format = 10;
		return format;
	}
	public static int getFormat(File file) {
		return getFormat(file.getName());
	}
	public void setFormatString(String formatString) {
		this.formatString = formatString;
		// The format string is tested as a name, so "smiles" maps to code 3 by its "smi" prefix.
		if(formatString != null) setFormat(getFormat(formatString));
	}
	public String getFormatString() {
		return formatString;
	}
}
