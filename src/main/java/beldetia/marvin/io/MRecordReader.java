package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;

import java.io.IOException;

/**
 * Reads the records of a molecule file one after the other.
 */
public interface MRecordReader {

    /** A line and column in the input. */
    class Position {
        /**
         * MRecordParseException puts only the line into its message.
         */
        private final int line, column;

        public Position(int line, int column) {
            this.line = line;
            this.column = column;
        }

        public int getLine() { return line; }
        public int getColumn() { return column; }
    }

    /** The next record or null at the end of the input. */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /** Reads the next record without keeping its contents; null at the end. */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /** The format of the records. */
    String getRecognizedFormat();

    /** The reader of the records inside an encapsulating format, or null. */
    MRecordReader getEncapsulatedReader();

    /**
     * Text written before the records, e.g. the XML declaration and root start tag; may be null.
     */
    String getHeaderAsString();

    /**
     * Text written after the records, e.g. "</cml>"; may be null.
     */
    String getFooterAsString();

    /** Number of the records read so far. */
    int getRecordCount();

    /** The input stream the records are read from. */
    beldetia.formats.MolInputStream getMolInputStream();

    /**
     * Reads to the end, returning the start and end file positions of the records as pairs and
     * filling linenums with their first line numbers; a parse error comes as MolFormatException.
     */
    LongVector detectRecordPositions(IntVector linenums) throws IOException;

    /** Continues reading at the given position, line number and record index. */
    void seek(long pos, int lineno, int index) throws IOException;

    void close() throws IOException;
}
