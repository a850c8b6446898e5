package beldetia.marvin.io;

/**
 * Thrown when a record of a molecule file cannot be parsed.
 */
public class MRecordParseException extends Exception {
    private final MRecordReader.Position position;

    public MRecordParseException(MRecordReader.Position pos, String msg) {
        this(pos, msg, null);
    }

    public MRecordParseException(MRecordReader.Position pos, String msg, Throwable cause) {
        super(pos != null ? "line " + pos.getLine() + ": " + msg : msg, cause);
        position = pos;
    }

    public MRecordReader.Position getPosition() { return position; }
}
