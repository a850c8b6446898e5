package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in: ISIS/Draw sketch (SKC) files are recognized, but the binary format has no public
 * description and no served package reads it, so opening one says that it cannot be read.
 */
public class SkcRecordReader extends AbstractMRecordReader {

    public SkcRecordReader(InputStream is, String opts) throws IOException {
        super(is, opts);
        // The base constructor runs first, then construction always fails, so no instance is
        // returned to the caller.
        throw new MolFormatException(SkcImport.UNSUPPORTED);
    }

    public MRecord nextRecord() throws IOException {
        // Fails with the same message as the importer.
        throw new MolFormatException(SkcImport.UNSUPPORTED);
    }

    public MRecord skipRecord() throws IOException {
        throw new MolFormatException(SkcImport.UNSUPPORTED);
    }
}
