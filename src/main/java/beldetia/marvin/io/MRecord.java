/*
 * Holds what is known about one record of a multi-record file: its start and end positions and
 * line counts, its raw text, the property container for its fields, and a line number map. The
 * molecule text or bytes, encoding, formats and header newline count are filled in after
 * construction through setters, most of them package-private. getFlags exposes bit flags such as
 * F_MOL_MISSING.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * Class describing a record
 */
public class MRecord
{
    /** Molecule field missing (SDF) */
    public static final int F_MOL_MISSING = 0x1;
    
    /**
     * A bit set tested with masks such as F_MOL_MISSING; it is 0 when the six-argument constructor
     * is used.
     */
    private int descriptorFlags;
    /**
     * Start and end offsets in the file exactly as passed to the constructor; they are protected
     * so subclasses can adjust them.
     */
    protected long fileStartPosition, fileEndPosition;  // Position within file
    private int startLineCount, endLineCount;
    private String recordString;
    private String molString;
    private byte[] molBytes;
    private String encoding;
    private String format;
    protected MPropertyContainer properties;
    private int[] lineNumberMap;
    private int headerNewLineCount;
    private String inputFormat;
	
    /**
     * Leaves every field at null or zero until the setters are called.
     */
    public MRecord() {}    

    public MRecord(long start, long end, int lineno,
    String s, MPropertyContainer p, int[] lmap)
    {
        this(start, end, lineno, s, p, lmap, 0);
    }

    public MRecord(long start, long end, int lineno,
    String s, MPropertyContainer p, int[] lmap, int descflags)
    {
        fileStartPosition = start;
        fileEndPosition = end;
        startLineCount = lineno;
        recordString = s;
        properties = p;
        lineNumberMap = lmap;
        descriptorFlags = descflags;
    }

    /**
     * These setters are package-private, so only classes in this package can fill in these values
     * after construction.
     */
    void setEncoding(String enc) {	encoding = enc; }
    public String getEncoding() { return encoding; }

    void setMolString(String molstr) { molString = molstr; }
    public String getMolString() { return molString; }
    
    protected void setMolBytes(byte[] molBytes) { this.molBytes = molBytes; }
    public byte[] getMolBytes() { return molBytes; }

    void setHeaderNewLineCount(int count) { headerNewLineCount = count; }
    public int getHeaderNewLineCount() { return headerNewLineCount; }

    void setFormat(String fmt) { format = fmt; }
    public String getFormat() { return format; }
    
    /**
     * Stored separately from format; both are set independently by package code.
     */
    void setInputFormat(String fmt) { inputFormat = fmt; }
    public String getInputFormat() { return inputFormat; }

    public String getString() { return recordString; }
    public MPropertyContainer getPropertyContainer() { return properties; }
    public int[] getLineNumberMap() { return lineNumberMap; }

    public long getStartPosition() { return fileStartPosition; }
    public long getEndPosition() { return fileEndPosition; }
    public int getStartLineCount() { return startLineCount; }
    /** Sets the line count at the end of the record; 0 if not set. */ 
    void setEndLineCount(int lc) { this.endLineCount = lc; }
    /** See {@link #setEndLineCount(int)} */
    public int getEndLineCount() { return endLineCount; }
    public int getFlags() { return descriptorFlags; }
}
