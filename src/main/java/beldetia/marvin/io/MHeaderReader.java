package beldetia.marvin.io;

/**
 * A record reader of an XML format, telling the document header.
 */
public interface MHeaderReader extends MRecordReader {

    /** The XML declaration at the start of the input, e.g. {@code <?xml version="1.0"?>}, or null. */
    String getXmlDeclarationHeader();

    /** The start tag of the root element, or null if the records are not wrapped. */
    String getRootElement();
}
