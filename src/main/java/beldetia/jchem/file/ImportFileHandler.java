/*
 * Reads chemical records from an input stream through a record reader and turns each one into a
 * MolRecord, keeping only the properties whose upper-cased name is in legalFields. The static
 * collectFileInfo scans a stream for field names and format into a FileInfo without building a
 * handler. getRecord is called repeatedly until it returns null.
 */
package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFileHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ImportFileHandler {
	Vector<String> legalFields;
	private MRecordReader reader = null;
	
	public ImportFileHandler(InputStream is, Vector<String> legalFields) throws IOException {
		this.legalFields = legalFields;
		reader = MFileFormatUtil.createRecordReader(is,null);
	}
	public ImportFileHandler(InputStream is, Vector<String> legalFields, String fileName) throws IOException {
		this.legalFields = legalFields;
		// Options derived from the file name are passed to the reader along with the name.
		String opts = MFileFormatUtil.getUnguessableFormat(fileName);
		reader = MFileFormatUtil.createRecordReader(is,opts,null,fileName);
	}	
	
	/**
	 * Scans the given InputStream to recognize its chemical file format
	 * and collects the field names of the first records (up to maxRecords).
	 * @param pw ProgressWriter object (not used)
	 * @return FileInfo object describing the explored file
	 */
	public static FileInfo collectFileInfo(InputStream is,ProgressWriter pw, int maxRecords) throws IOException,MRecordParseException
	{
		return collectFileInfo(is, pw, maxRecords, null);
	}
    
	public static FileInfo collectFileInfo(InputStream is,ProgressWriter pw, int maxRecords, String fileName) throws IOException,MRecordParseException
	{
		Vector<String> collectedFields = new Vector<String>();
		MRecordReader mrr = MolFileHandler.collectFileInfo(is,maxRecords,collectedFields, fileName);
		FileInfo fileInfo = new FileInfo();
   		fileInfo.fieldNames = collectedFields;
		fileInfo.setFileName(fileName);
		String formatString;
		// Walks the chain of encapsulated readers; the do-while reads at least once and keeps the
		// format of the innermost reader.
		do {
			formatString = mrr.getRecognizedFormat();
			mrr = mrr.getEncapsulatedReader();
		} while (mrr != null);
		
		fileInfo.setFormatString(formatString);
		return fileInfo;
	}
	

	/**
	 * Returns the next MolRecord from the file
	 * @return next MolRecord
	 */
	public MolRecord getRecord() throws IOException,MRecordParseException
	{
		MRecord record = reader.nextRecord();
		
		if(record == null) return null;
		String header = reader.getHeaderAsString();
		String footer = reader.getFooterAsString();
		// Header and footer are added around every record, so each MolRecord's text stands alone.
		StringBuffer source = new StringBuffer();
		if(header != null)
			source.append(header);
		source.append(record.getString());
		if(footer != null)
			source.append(footer);	
	
		MolRecord mRec = new MolRecord(source.toString());
		mRec.setMRecord(record);
	
		MPropertyContainer props = record.getPropertyContainer();

		String[] fields = props.getKeys();
		for(int x=0;x<fields.length;x++) {
			// Names are matched and stored upper-cased, so legalFields must hold upper-case names;
			// a key "logP" matches "LOGP", while the value is still read by the original key.
			String fieldName = fields[x].toUpperCase();
			if(legalFields.contains(fieldName)) {
				String fieldValue = props.getString(fields[x]);
				mRec.addField(new FieldData(fieldName,fieldValue));
			}
		}
		
		return mRec;
	}
}
