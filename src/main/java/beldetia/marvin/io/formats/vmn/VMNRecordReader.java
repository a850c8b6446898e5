/*
 * Yields at most one VMNRecord per reader: the first nextRecord or skipRecord call parses it from
 * the MolInputStream, and every later call returns null.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads MDL Markush records
 * 
 */
public class VMNRecordReader extends AbstractMRecordReader {

    private boolean hasMore = true;

    public VMNRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord()
            throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    @Override
    public MRecord skipRecord()
            throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip)
            throws MRecordParseException, IOException {
        if (!hasMore) return null;

        try {
            return new VMNRecord(getMolInputStream(), skip);
        } finally {
            // Runs in finally, so the record is ended and hasMore cleared even when parsing
            // throws, and a failed read is not retried.
            endRecord(true);
            hasMore = false;
        }
    }

}
