package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * <p>The main class to read structure check configuration parameters from XML formatted data (based on corresponding XML schema).</p>
 * 
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {

    /**
     * Default XML schema file that describes the structure checker configuration.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd";
    
    /**
     * The input stream to get the configuration data.
     */
    private final InputStream inputStream;
    
    /**
     * The list of structure checkers read through {@link #inputStream}.
     */
    private final List<StructureChecker> checkerList;
    
    /**
     * SAX handler that initializes the structure checkers.
     */
    private final XMLBasedConfigurationReaderSAXHandler handler;
    
    /**
     * Creates a new instance of the reader.
     * @param inputStream The input stream to get the configuration data.
     */
    public XMLBasedConfigurationReader(final InputStream inputStream) {
        this.inputStream = inputStream;
        this.checkerList = new ArrayList<StructureChecker>();
        this.handler = new XMLBasedConfigurationReaderSAXHandler(checkerList);
    }
    
    /**
     * Creates a new instance of the check list.
     * @return the configuration check list.
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        // Parsing runs only while the list is empty, so the stream is read once after a successful
        // parse. If the parse fails or yields no checkers, the next call parses the same stream
        // again, and that stream may already be consumed.
        if (checkerList.isEmpty()) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities.
                try {
                    // Turning off external entities keeps the parser from loading outside
                    // resources named in the document. A parser that rejects a feature is
                    // tolerated, and parsing still goes ahead.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ex) {
                    // Ignored
                }

                // Validation against the bundled schema is used only when the schema resource is
                // present. Otherwise the document is parsed without validation.
                URL schemaURL = getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
                if (schemaURL != null) {
                    SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    Schema schema = sf.newSchema(schemaURL);
                    try {
                        factory.setSchema(schema);
                    } catch (UnsupportedOperationException ex){ 
                        // Ignored
                    }
                }

                SAXParser parser = factory.newSAXParser();

                parser.parse(inputStream, handler);
            } catch (SAXException ex) {
                // Any parse or I/O failure discards checkers read before the error, so callers get
                // either a full list or an empty one.
                checkerList.clear();
            } catch (ParserConfigurationException ex) {
                checkerList.clear();
            } catch (IOException ex) {
                checkerList.clear();
            }
        }

        return checkerList;
    }

    /**
     * Gets the structure fixer map.
     * @return the structure fixer map.
     */
    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // XML configurations supply no default fixers. A new empty map is returned on each call,
        // so changes by callers are not kept.
        return new HashMap<StructureCheckerErrorType, StructureFixer>();
    }
    
}
