/*
 * Holds the raw bytes of an MRV header as a record and turns them into properties on demand.
 * getPropertyContainer parses the bytes once with a DOM parser, caches the result in the inherited
 * properties field and hands out clones. The parse goes from the MHead root to its first MarvinGUI
 * element, then to each mprop child. Each mprop becomes one property, with its value converted by
 * MPropHandler.stringToScalar.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This special record is needed to retrieve extra properties (saved in MHeader)
 * during importing mrv file.
 */
class MHeader extends MRecord implements MrvReservedWords {
    /**
     * Line at which the header ends, reported by getEndLineCount in place of the inherited value.
     */
    private int endlineno = 0;
    private ByteArrayOutputStream headerStream = null;

    public MHeader(long start, long end, int lineno, int endlineno, ByteArrayOutputStream stream) {
        // The three trailing record fields are left null; properties are built lazily from the
        // stream instead.
        super(start, end, lineno, null, null, null);
        this.endlineno = endlineno;
        headerStream = stream;
    }

    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    @Override
    public int getEndLineCount() {
        return endlineno;
    }
    @Override
    public MPropertyContainer getPropertyContainer() {
        // A cached container means the header was already parsed; a clone is returned so callers
        // cannot alter the cache.
        if (properties != null)
            return (MPropertyContainer) properties.clone();

        // The cache is assigned before parsing, so a failed parse is not retried: later calls
        // return whatever was set before the failure.
        properties = new MPropertyContainer();
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        Document xmldoc = null;
        try {
            // no external entities or DTDs
            docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = docBuildFactory.newDocumentBuilder();
            ByteArrayInputStream bis = new ByteArrayInputStream(headerStream.toByteArray());
            xmldoc = builder.parse(bis);

            // Any parse or conversion error is printed by the catch blocks below rather than
            // thrown, so callers always get a container, possibly empty or partly filled.
            readMarvinHead(xmldoc.getDocumentElement(), properties);
        } catch (ParserConfigurationException pcex) { pcex.printStackTrace();
        } catch (SAXException saxex) { saxex.printStackTrace();
        } catch (IOException ioex) { ioex.printStackTrace(); }

        return (MPropertyContainer) properties.clone();
    }

    /**
     * Parse "MHead" tag
     */
    private void readMarvinHead(Element e, MPropertyContainer props) throws SAXException {
        // The root element must be MHead, compared ignoring case; otherwise a warning is printed
        // and no properties are read.
        if (!e.getTagName().equalsIgnoreCase("MHead")) {
            System.err.println("Missing \"MHead\" tag.");
            return;
        }
        // getElementsByTagName searches all descendants, not only direct children, and only the
        // first match is read.
        NodeList nodes = e.getElementsByTagName("MarvinGUI");
        if (nodes.getLength() != 0)
            readMarvinGUI(nodes.item(0), props);
    }

    /**
     * Parse "MarvinGUI" tag
     */
    private void readMarvinGUI(Node nd, MPropertyContainer props) throws SAXException {
        NodeList nodes = nd.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            // Text and whitespace nodes are skipped; element children are read only when named
            // mprop, ignoring case.
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                String s = item.getNodeName();
                if (s.equalsIgnoreCase("mprop"))
                    readMProp(item, props);
            }
        }
    }

    private void readMProp(Node nd, MPropertyContainer props) throws SAXException {
        NamedNodeMap attrmap = nd.getAttributes();
        // name and value are required and raise SAXException when absent; dataType is optional and
        // stays null when missing.
        Node attr = attrmap.getNamedItem("name");
        if (attr == null)
            throw new SAXException("Missing \"name\" attribute in \"mprop\" tag.");
        String key = attr.getNodeValue();
        attr = attrmap.getNamedItem("dataType");
        String xdtype = null;
        if (attr != null)
            xdtype = attr.getNodeValue();
        attr = attrmap.getNamedItem("value");
        String value = null;
        if (attr == null)
            throw new SAXException("Missing \"value\" attribute in \"mprop\" tag.");
        else
            value = attr.getNodeValue();
        if (value == null)
            value = "";
        try {
            // Example: name="a" value="x" with a dataType that cannot parse "x" raises
            // IOException, which is rethrown as SAXException naming the value and type.
            props.set(key, MPropHandler.stringToScalar(xdtype, value));
        } catch (IOException ex) {
            throw new SAXException("Cannot convert \"" + value + "\" to " + xdtype + " type.");
        }
    }
}
