/*
 * Holds one record: its source text, the MRecord it was parsed from, and a list of FieldData. The
 * fields keep the order in which they were added, which ExportFileHandler uses as the column
 * order.
 */
package beldetia.jchem.file;

import beldetia.marvin.io.MRecord;

import java.util.ArrayList;

public class MolRecord
{
	private String molfile;
    private ArrayList fields = new ArrayList();
	private MRecord mrec;
	
	public MolRecord(String molfile)
	{
		this.molfile = molfile;
	}
	
	public void addField(FieldData field)
	{
		fields.add(field);
	}
	
	public FieldData getField(int index)
	{
		return (FieldData)fields.get(index);
	}
	
	public int getFieldCount()
	{
		return fields.size();
	}
	
	public String getMolfile()
	{
		return molfile;
	}
	
	public void setMolfile(String molfile)
	{
		this.molfile = molfile;
	}  
    
    /**
     * Returns the value of the first field whose name equals fieldName exactly, through
     * FieldData's String branch of equals, or null when there is none.
     */
    public String getValue(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            FieldData field = (FieldData)fields.get(i);
            if (field.equals(fieldName)) return field.getValue();
        }
        return null;
    }
    
	public void setMRecord(MRecord record) {
		this.mrec = record;
	}		
	public MRecord getMRecord() {
		return mrec;
	}		
}
