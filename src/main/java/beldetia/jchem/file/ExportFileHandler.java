/*
 * Writes MolRecords to an output stream in a text layout chosen by an integer format code. Code 2
 * writes each record's molfile, then a name/value block per field and a $$$$ terminator; code 3
 * writes the molfile, then the field values on the same line; code 4 writes quoted, delimited rows
 * under a header row. writeRecord drives writeField once per field. close adds a closing tag for
 * code 6 and must be called so the buffered writer reaches the stream.
 */
package beldetia.jchem.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ExportFileHandler
{	
	private BufferedWriter w;
	private int format;
	/**
	 * Set by the first code-4 record, so the header is written once and its columns come from that
	 * record's fields only.
	 */
	private boolean wasHeader = false;
	private String lineSep = null;
	private String delim = null;
	private String qtm = null;
	private boolean withStructure;
	
	/**
	 * Creates a new instance of the ExportFileHandler for the specified OutputStream
	 */	
	public ExportFileHandler(OutputStream os,int format,String eol,String delimiter,String quotation, boolean withStructure)
	{
		w = new BufferedWriter(new OutputStreamWriter(os));
		this.format = format;
		this.lineSep = eol;
		this.delim = delimiter;
		this.qtm = quotation;
		this.withStructure = withStructure;
	}

	/**
	 * first is true only for field 0, so in code 3 the values "a" and "b" come out as " a\tb".
	 */
	private void writeField(FieldData field, boolean first) throws IOException
	{
		String value = field.getValue();
		// SD file; a field without a value is left out
		if(format == 2 && value != null)
		{
			w.write("> <"+field.getName()+">");
			w.write(lineSep);
			w.write(value);
			w.write(lineSep);
			w.write(lineSep);
		}
		// JTF
		if(format == 4)
		{
			// A null value still writes the delimiter, which keeps later cells in their columns;
			// each cell is followed by a delimiter, including the last field.
			if(value != null)
				w.write(qtm+this.replaceQtm(value,qtm)+qtm);
			w.write(delim);
		}
		// SMILES file
		if(format == 3)
		{	
			if(value != null)
			{
				if(first)
					w.write(" ");
				else
					w.write("\t");
				w.write(value);
			}
		}
	}
	/**
	 * Names are joined by delim with no trailing delimiter, and the structure column is added last
	 * to match the cell written after the fields in writeRecord.
	 */
	private void writeJTFHeader(MolRecord mRec) throws IOException
	{
		String header = new String();
		for(int i = 0;i<mRec.getFieldCount();i++)
		{
			if(i > 0) header += delim;
			header += qtm+mRec.getField(i).getName()+qtm;
		}
		if (withStructure){
			header += delim + qtm + "CD_STRUCTURE" + qtm;
		}
		w.write(header+lineSep);
	}

	/**
	 * Writes the specified MolRecord to the stream
	 * @param mRec MolRecord to write
	 */
	public void writeRecord(MolRecord mRec) throws IOException
	{
		// Stays 0 only until the field count is read below.
		int fieldNum = 0;
		if(format == 4 && !wasHeader)
			{
				wasHeader = true;
				writeJTFHeader(mRec);
			}
			if(format != 4)
				w.write(mRec.getMolfile());
			fieldNum = mRec.getFieldCount();

		for(int i=0;i<fieldNum;i++)
		{
			writeField(mRec.getField(i),i == 0);
			Thread.yield();
		}
		if(format == 4 && withStructure)
		{
			// Quote characters inside the molfile are swapped so that they cannot end the quoted
			// cell early.
			String molFile = replaceQtm(mRec.getMolfile(),qtm);
			w.write(qtm+molFile+qtm);
		}
		if(format == 2)
			w.write("$$$$");
		if(format == 2 || format == 3 || format == 4)
			w.write(lineSep);
	}
	
	/**
	 * Closes the stream
	 */
	public void close() throws IOException
	{
		// CML / MRV
		if(format == 6)
		{
			w.write("\n</cml>");
		}
		w.close();
	}
	
	/**
	 * Swaps the first character of qtm for the other quote mark: with qtm "'" the value it's
	 * becomes it"s, and with qtm "\"" each double quote becomes '.
	 */
	private String replaceQtm(String field,String qtm)
	{
		// Empty input, or an empty quote, is returned unchanged.
		if(field == null || qtm == null || field.length() == 0 || qtm.length() == 0)
			return field;
		char oldQtm = qtm.charAt(0);
		char newQtm = '"';
		if(oldQtm == '"') newQtm = '\'';
		return field.replace(oldQtm,newQtm);
	}
}
