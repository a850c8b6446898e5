package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Responsibility of this class is to collect information from files.
 */
public class MolFileHandler {
    
    /**
     * Collects information about a molecule file.  Properties will be collected into the 
     * specified vector, the results will be returned as a MRecordReader object.
     *
     * @param maxRecords maximum number of records to parse.  Set to 0 for no limit
     * @param collectedProperties pass a vector here - it will be filled with the property names as 
     *                            strings
     */
    public static MRecordReader collectFileInfo(InputStream in, int maxRecords, Vector collectedProperties)
        throws IOException, MRecordParseException {
        // A null file name gives the reader only the stream content to detect the format from.
        return collectFileInfo(in, maxRecords, collectedProperties, null);
    }
    
    /**
     * Collects information about a molecule file.  Properties will be collected into the 
     * specified vector, the results will be returned as a MRecordReader object.
     *
     * @param maxRecords maximum number of records to parse.  Set to 0 for no limit
     * @param collectedProperties pass a vector here - it will be filled with the property names as 
     *                            strings
     * @param fileName if file type is not 'guessable' provide a filename here
     */
    public static MRecordReader collectFileInfo(InputStream in, int maxRecords, Vector collectedProperties, String fileName)
        throws IOException, MRecordParseException {
            
        String opts = MFileFormatUtil.getUnguessableFormat(fileName);
        MRecordReader mrr = MFileFormatUtil.createRecordReader(in, opts, null, fileName);
        // A null reader means neither the stream nor the file name gave a usable format.
        if(mrr == null){
            throw new IOException("File format not recognized.");
        }
        
        MRecord record = null;
        int recordCount = 0;
        
        // The reader is returned positioned after the last record read, so callers continue from
        // there rather than from the start.
        while((record = mrr.nextRecord()) != null){
            String[] fields = record.getPropertyContainer().getKeys();
            for(int x=0; x<fields.length; x++){
                // Keys are upper-cased before the duplicate check, so "Name" and "NAME" are stored
                // once as "NAME".
                String field = fields[x].toUpperCase();
                if(!collectedProperties.contains(field)){
                    collectedProperties.addElement(field);
                }
            }
            
            recordCount++;
            // This block has no effect on the result.
            if(recordCount > 100){
                if((recordCount > 100) && (recordCount % 10) == 0){
                }
            }
            // A zero limit reads to end of input; with maxRecords 5 the loop stops after the fifth
            // record, and a negative value never matches so it also reads everything.
            if(maxRecords != 0 && recordCount >= maxRecords){
                break;
            }
        }
        
        return mrr;
    }
}
