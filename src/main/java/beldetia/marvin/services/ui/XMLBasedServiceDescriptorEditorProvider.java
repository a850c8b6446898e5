package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceDescriptorEditorProvider;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>This class provides means to couple {@link ServiceDescriptorEditor} instances with {@link ServiceDescriptor} instances in an XML format configuration
 * file saved as <code>servicedescriptoreditormapping.xml</code>. The default, system-bundled instance of this file is found at
 * <code>/beldetia/marvin/services/config/resources/defaultmapping.xml</code>. The user can override this XML configuration file by saving a custom file
 * with this name as a dotfile.</p>
 */
public class XMLBasedServiceDescriptorEditorProvider implements ServiceDescriptorEditorProvider {

	public static final String USER_DEFINED_SERVICE_DESCRIPTOR_EDITOR_MAPPING_CONFIGURATION_FILENAME = "servicedescriptoreditormapping.xml";
	public static final String DEFAULT_SERVICE_DESCRIPTOR_EDITOR_MAPPING_CONFIGURATION_FILENAME = "/beldetia/marvin/services/config/resources/defaultmapping.xml";
	public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/marvin/services/config/resources/descriptoreditormapping.xsd";
	
	/**
	 * Maps each descriptor class to one shared editor instance created during parsing; filled only
	 * in the constructor.
	 */
	private final Map<Class<ServiceDescriptor>, ServiceDescriptorEditor<ServiceDescriptor>> cacheMap = new HashMap<Class<ServiceDescriptor>, ServiceDescriptorEditor<ServiceDescriptor>>();
	
	/**
	 * Loads the mapping once. Any failure, such as a missing schema, a validation error or an
	 * unreadable stream, leaves the map with whatever entries were read before the failure,
	 * possibly none.
	 */
	public XMLBasedServiceDescriptorEditorProvider() {
		final InputStream in = getServiceDescriptorEditorMappingConfigurationAsStream();
		if (in != null) {
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			final URL schemaURL = getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
			try {
				if (schemaURL == null)
					throw new SAXException("Could not find XSD Schema at location: "+DEFAULT_CONFIGURATION_SCHEMA);
				final Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaURL);
				try {
					// Validation is skipped silently if the parser factory cannot take a schema.
					spf.setSchema(schema);
				} catch (UnsupportedOperationException e) {
					// Unable to turn on schema validation
				}
				try {
					// Turns off external entity resolution for the configuration, which may be a
					// user-edited file. Parsers lacking these features go on parsing anyway.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// Parser does not support these features
				}
				final SAXParser saxp = spf.newSAXParser();
				saxp.parse(in, new DefaultHandler(){
					@Override
					public void error(SAXParseException e) throws SAXException {
						// Recoverable errors, including schema validation errors, are made fatal
						// so parsing stops at the first invalid element.
						throw new SAXException(e);
					}
					@Override
					public void fatalError(SAXParseException e) throws SAXException {
						throw new SAXException(e);
					}
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						if ("Descriptor".equals(qName)) {
							try {
								@SuppressWarnings("unchecked")
								final Class<ServiceDescriptor> descriptorClass = (Class<ServiceDescriptor>) Class.forName(attributes.getValue("class"));
								@SuppressWarnings("unchecked")
								final Class<ServiceDescriptorEditor<ServiceDescriptor>> editorClass = (Class<ServiceDescriptorEditor<ServiceDescriptor>>) Class.forName(attributes.getValue("editor"));
								// Editor classes need a public no-argument constructor; any class
								// that cannot be loaded or built skips only that entry.
								final ServiceDescriptorEditor<ServiceDescriptor> editor = editorClass.newInstance();
								
								// A later entry for the same descriptor class replaces an earlier
								// one.
								if (descriptorClass != null && editor != null)
									cacheMap.put(descriptorClass, editor);
							} catch (Exception e) {
								// Failed to load the descriptor or editor class
							}	
						}
					}
				});
			} catch (Exception e) {
				// Failed to parse the mapping
			}
		}
	}
	
	@Override
	public <T extends ServiceDescriptor> ServiceDescriptorEditor<T> getEditor(Class<T> descriptorClass) {
		@SuppressWarnings("unchecked")
		final ServiceDescriptorEditor<T> editor = (ServiceDescriptorEditor<T>) (ServiceDescriptorEditor) cacheMap.get(descriptorClass);
		return editor; 
	}
	
	@Override
	public Set<Class<ServiceDescriptor>> getSupportedDescriptors() {
		return Collections.unmodifiableSet(cacheMap.keySet());
	}
	
	/**
	 * Get the service descriptor editor mapping as an input stream. If the user has defined his own dotfile version of the
	 * servicedescriptoreditormapping.xml file, it will be used. Otherwise, we grab the default XML file from the resources.
	 * 
	 * @return the mapping configuration stream, or <code>null</code> if none is available
	 */
	private static InputStream getServiceDescriptorEditorMappingConfigurationAsStream() {
		final File file = DotfileUtil.getDotFile(USER_DEFINED_SERVICE_DESCRIPTOR_EDITOR_MAPPING_CONFIGURATION_FILENAME);
		// A user dotfile that can be read takes precedence over the bundled default; there is no
		// merging.
		if (file.canRead()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// Do nothing
			}
		}
		
		// No user-defined file was present, so we can use the one from the module
		return ServiceDescriptorTools.class.getResourceAsStream(DEFAULT_SERVICE_DESCRIPTOR_EDITOR_MAPPING_CONFIGURATION_FILENAME);
	}
}
