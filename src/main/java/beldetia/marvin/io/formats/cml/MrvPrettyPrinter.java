/*
 * Reindents an XML string by two spaces through the JDK's identity XSLT transformer, drops the XML
 * declaration, and ends the result with exactly one newline.
 */
package beldetia.marvin.io.formats.cml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents XML text.
 */
final class MrvPrettyPrinter {
    private MrvPrettyPrinter() {
    }

    /** Indents an XML fragment (one element) and returns it without an XML declaration. */
    static String prettyPrintWithoutXmlTag(String xml) throws TransformerException {
        // A transformer without a stylesheet copies its input unchanged, apart from the output
        // properties set below.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // This implementation-specific property sets the indent to two spaces.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter sw = new StringWriter();
        t.transform(new StreamSource(new StringReader(xml.trim())), new StreamResult(sw));
        // The output is trimmed and a single newline appended.
        return sw.toString().trim() + "\n";
    }
}
