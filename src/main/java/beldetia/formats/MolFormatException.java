package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when an input format exception is encountered.
 * Methods <code>getLineNumberInRecord</code> and
 * <code>getLineNumberInFile</code> allow to specify
 * the location where the exception was detected.
 */
public class MolFormatException extends IOException {
    
    private int lineNumberInRecord;

    private int lineNumberInFile;

    /** Creates a new instance of MolFormatException */
    public MolFormatException() {
        super();
    }
    
    public MolFormatException(String message) {
        super(message);
    }

    /**
     * The cause is attached through initCause rather than the super constructor, keeping the given
     * message unchanged.
     */
    public MolFormatException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public MolFormatException(Throwable cause) {
        // A null cause throws NullPointerException here; the message is copied from the cause, so
        // it may itself be null.
        super(cause.getMessage());
        initCause(cause);
    }
    
    /**
     * Returns the line number in the record
     * for which the exception was thrown.
     *
     * @return     line number in the record
     * @see #setLineNumberInRecord
     */
    public int getLineNumberInRecord() {
        // Zero unless a setter was called, since nothing else assigns these fields.
        return lineNumberInRecord;
    }
    
    /**
     * Sets the line number in the record
     * for which the exception was thrown.
     *
     * @param lineNumber     line number in the record
     * @see #getLineNumberInRecord
     */
    public void setLineNumberInRecord(int lineNumber) {
        lineNumberInRecord = lineNumber;
    }
    
    /**
     * Returns the line number in the input stream
     * for which the exception was thrown.
     *
     * @return     line number in the input stream
     * @see #setLineNumberInFile
     */
    public int getLineNumberInFile() {
        return lineNumberInFile;
    }
    
    /**
     * Sets the line number in the input stream
     * for which the exception was thrown.
     *
     * @param lineNumber     line number in the input stream
     * @see #getLineNumberInFile
     */
    public void setLineNumberInFile(int lineNumber) {
        lineNumberInFile = lineNumber;
    }
    
    /**
     * Finds the first (primary) non-null throwable
     * which triggered the current exception.
     *
     * @return  the first non-null mother exception
     * @see #getCause
     * @see #initCause
     */
    public Throwable getFinalCause() {
        // Walks getCause links to the deepest throwable, returning this exception when it has no
        // cause.
        Throwable current = this;
        Throwable cause;
        while (true) {
            cause = current.getCause();
            // Stopping on a self-referencing cause prevents an endless loop; longer cycles between
            // two or more throwables are not detected.
            if (cause == null || cause == current) {
                return current;
            } else {
                current = cause;
            }
        }
    }
}
