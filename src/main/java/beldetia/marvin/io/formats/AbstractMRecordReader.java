package beldetia.marvin.io.formats;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the record readers: keeps the input stream, the format and the record count.
 */
public abstract class AbstractMRecordReader implements MRecordReader {
    private final MolInputStream mis;
    private final String format;
    private int recordCount;

    /**
     * @param istr the input; a {@link MolInputStream} is used as it is
     * @param opts the format of the input (with options), or null
     */
    protected AbstractMRecordReader(InputStream istr, String opts) throws IOException {
        // A MolInputStream that is passed in is kept as it is, so opts does not reach it.
        mis = istr instanceof MolInputStream ? (MolInputStream) istr : new MolInputStream(istr, opts);
        // When opts is null, the format is the one the stream recognized.
        format = opts != null ? opts : mis.getFormat();
    }

    public MolInputStream getMolInputStream() {
        return mis;
    }

    /** Called at the end of each record; counts it if it was read. */
    protected void endRecord(boolean read) {
        if (read) {
            recordCount++;
        }
    }

    public int getRecordCount() {
        return recordCount;
    }

    public String getRecognizedFormat() {
        return format;
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public String getHeaderAsString() {
        return null;
    }

    public String getFooterAsString() {
        return null;
    }

    public LongVector detectRecordPositions(IntVector linenums) throws IOException {
        LongVector v = new LongVector();
        MRecord r;
        try {
            // Each record adds two entries, its start and then its end, so record i starts at 2*i
            // and ends at 2*i+1. linenums gets one entry per record.
            while ((r = skipRecord()) != null) {
                v.add(r.getStartPosition());
                v.add(r.getEndPosition());
                if (linenums != null) {
                    linenums.add(r.getStartLineCount());
                }
            }
        } catch (MRecordParseException ex) {
            // The message and cause are kept.
            throw new MolFormatException(ex.getMessage(), ex);
        }
        return v;
    }

    /** Skips records until the one of the given index is next; pos and lineno are not used. */
    public void seek(long pos, int lineno, int index) throws IOException {
        try {
            // The count must grow as records are skipped, or the loop ends only at the end of
            // input. It only moves forward: an index at or below the current count returns at
            // once.
            while (recordCount < index && skipRecord() != null) {
                // skipping
            }
        } catch (MRecordParseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    public void close() throws IOException {
        mis.close();
    }
}
