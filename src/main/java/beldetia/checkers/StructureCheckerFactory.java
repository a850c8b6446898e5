/*
 * Maps checker ids to StructureChecker classes read from XML configuration, and creates checker
 * instances from those classes by reflection. getMap parses an internal stream and then an
 * optional external stream into one HashMap, so an id defined in both ends up mapped to the
 * external class. Any parse or I/O failure leaves that map empty. The default constructor shares
 * one static map, built when the class loads from the bundled resource and the user's dotfile.
 * getChecker picks a public constructor that matches whether settings were passed, and
 * getAvailableCheckers instantiates each mapped id without settings and keeps the checkers that
 * report themselves available.
 */
package beldetia.checkers;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Retrieves {@link StructureChecker}s based on identification strings.
 * 
 */
public final class StructureCheckerFactory {

	public static final String CHECKERCONFIG_XML = "checkerconfig.xml";
	/**
	 * Name of the user's own configuration, resolved to a file through DotfileUtil.getDotFile in
	 * getExternalStream.
	 */
	public static final String USER_DEFINED_CHECKERCONFIG_XML = "userdefinedcheckers.xml";
	/**
	 * Classpath resource parsed as the internal configuration for the shared default map.
	 */
	public static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/checkers/resource/defaultcheckerconfig.xml";
	/**
	 * XSD classpath resource handed to the parser factory when it can be found.
	 */
	public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/resource/checkerconfig.xsd";
	/**
	 * Prepended directly to an id to form a class name, but only when the factory's map is empty.
	 */
	private static final String CHECKER_PACKAGE_PREFIX = "beldetia.checkers"; 
	
	/**
	 * Built once at class load; if the user file cannot be opened, only the bundled configuration
	 * is parsed.
	 */
	private static final Map<String, Class<StructureChecker>> DEFAULT_MAP = getMap(StructureCheckerFactory.class.
			getResourceAsStream(DEFAULT_CONFIGURATION_PATH), getExternalStream());

	/**
	 * Id to checker class; an id may be null if a checker element had no id attribute.
	 */
	private Map<String, Class<StructureChecker>> map;

    /**
     * Creates a {@link StructureCheckerFactory} with default
     * configuration settings.
     */
	public StructureCheckerFactory() {
		// Shares the static map object rather than copying it.
		map = DEFAULT_MAP;
	}

    /**
     * Creates a {@link StructureCheckerFactory} based on the given
     * configuration files.
     *  
     * @param path source for the internal configuration file
     * @param externalPath source for the external configuration file,
     * may be null
     */
	public StructureCheckerFactory(String path, String externalPath) {
		InputStream internalCheckerConfigStream = null;
		InputStream externalCheckerConfigStream = null;
		try {
			// Resolved relative to this class's package unless the path starts with a slash; a
			// resource that cannot be found gives null, which getMap skips.
			internalCheckerConfigStream = this.getClass().getResourceAsStream(path);
			if (externalPath != null) {
				File file = new File(externalPath);
				// The external file is opened only if it is an existing, readable regular file;
				// otherwise only the internal configuration is parsed.
				if (file.isFile() && file.canRead()) {
					externalCheckerConfigStream = new FileInputStream(file);
				}
			}
			// The finally block closes whichever streams were opened, which also covers the case
			// where opening the external file fails before getMap runs.
			map = getMap(internalCheckerConfigStream, externalCheckerConfigStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			map.clear();
		} finally {
			if (internalCheckerConfigStream != null) {
				try {
					internalCheckerConfigStream.close();
				} catch (IOException e) {
				}
			}
			if (externalCheckerConfigStream != null) {
				try {
					externalCheckerConfigStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

    /**
     * Returns all available {@link StructureChecker}s.
     * 
     * @return {@link List} of all available {@link StructureChecker}s
     */
	public List<StructureChecker> getAvailableCheckers() {
		final List<StructureChecker> list = new ArrayList<StructureChecker>();

		for (String id : map.keySet()) {
			// An empty settings map means only classes with a public no-argument constructor can
			// produce a checker here.
			final StructureChecker checker = getChecker(id, Collections.<String, String>emptyMap());
			// getChecker returns null when a class cannot be instantiated, and such ids are
			// skipped.
			if (checker != null && checker.isAvailable()) {
				list.add(checker);
			}
		}
		
		// A new list on each call, in HashMap iteration order rather than configuration order.
		return list;
	}

	/**
	 * Parses the internal stream first and then the external one into the same map, so put lets an
	 * external entry replace an internal one with the same id. A failure in either stream empties
	 * the whole map, including entries already read, and both streams are closed before the method
	 * returns.
	 */
	private static Map<String, Class<StructureChecker>> getMap(final InputStream internalCheckerConfigStream, final InputStream externalCheckerConfigStream) {
		final Map<String, Class<StructureChecker>> map = new HashMap<String, Class<StructureChecker>>();
		SAXParser parser;
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// Disabling external general and parameter entities keeps the parser from loading
				// entity content from outside the document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException ex) {
				// feature not supported by this parser
			}
			final URL schemaURL = StructureCheckerFactory.class.getResource(
					DEFAULT_CONFIGURATION_SCHEMA);

			if (schemaURL != null) {
		        final SchemaFactory schemaFactory = 
		            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		        // A schema that cannot be compiled throws SAXException, which ends in an empty
		        // map.
		        final Schema schema = schemaFactory.newSchema(schemaURL);
		        try {
		        	factory.setSchema(schema);//throws unsupported exception on some parsers, which is ignored
		        } catch (UnsupportedOperationException ex) {
		        	//the schema cannot be associated with the parser
		        }
			}
			// One parser is used for both documents, one after the other.
			parser = factory.newSAXParser();

			if (internalCheckerConfigStream != null) {
				// Each parse gets its own handler, but both handlers write into the same map.
				parser.parse(internalCheckerConfigStream, new CheckerFactoryHandler(map));
			}
			if (externalCheckerConfigStream != null) {
				parser.parse(externalCheckerConfigStream, new CheckerFactoryHandler(map));
			}
		} catch (final ParserConfigurationException e) {
			map.clear();
		} catch (final SAXException e) {
			map.clear();
		} catch (final IOException e) {
			map.clear();
		} finally {
			if (internalCheckerConfigStream != null) {
				try {
					internalCheckerConfigStream.close();
				} catch (IOException e) {
				}
			}
			if (externalCheckerConfigStream != null) {
				try {
					externalCheckerConfigStream.close();
				} catch (IOException e) {
				}
			}
		}

		return map;
	}

    /**
     * Returns the {@link StructureChecker} identified by the key or null.
     * If the map is empty, the method looks the checker class up by name
     * with the checker package prefix.
     * 
     * @param id string identifier of the checker.
     * @param params {@link Map} of settings, or empty {@link Map} for
     * default.
     * @return checker specified by id, or null if not found 
     */
	public StructureChecker getChecker(String id, final Map<String, String> params) {
		StructureChecker ret = null;
		Class<?> clazz= null;
		try {
			// A non-empty map returns null for an unknown id; an empty map looks the class up by
			// name, and a ClassNotFoundException also leads to a null result.
			clazz = (map.isEmpty()) ? Class.forName(CHECKER_PACKAGE_PREFIX + id) : map.get(id);
		} catch (ClassNotFoundException e) {
			clazz = null;
		}

		if (clazz != null) {
			// Constructors are tried in the order getConstructors returns them, and the first one
			// that yields an instance is used.
			for (final Constructor<?> constructor : clazz.getConstructors()) {
			    StructureChecker result = null;
				// An empty settings map selects only no-argument constructors, and a non-empty map
				// selects only one-argument constructors, which receive the map.
				if (params.isEmpty() && constructor.getParameterTypes().length == 0) {
					try {
						// A null argument array is accepted for a constructor with no parameters.
						result = (StructureChecker) constructor.newInstance((Object[])null);
					} catch (IllegalArgumentException e) {
						result = null;
					} catch (InstantiationException e) {
						result = null;
					} catch (IllegalAccessException e) {
						result = null;
					} catch (InvocationTargetException e) {
						// An exception thrown inside the checker's constructor is swallowed, and
						// the next constructor is tried.
						result = null;
					}
				} else if (!params.isEmpty() && constructor.getParameterTypes().length == 1) {
					try {
						// If the single parameter cannot accept a Map, IllegalArgumentException is
						// raised and treated as no match.
						result = (StructureChecker) constructor.newInstance(new Object[] {params});
					} catch (IllegalArgumentException e) {
						result = null;
					} catch (InstantiationException e) {
						result = null;
					} catch (IllegalAccessException e) {
						result = null;
					} catch (InvocationTargetException e) {
						result = null;
					}
				}
				if (result != null) {
					ret = result;
					break;
				}
			}
		}
		return ret;
	}
	
	private static InputStream getExternalStream() {
		InputStream externalStream = null;
		try {
			// If the dotfile cannot be opened, null is returned and the default map comes from the
			// bundled configuration alone.
			externalStream = new FileInputStream(DotfileUtil.getDotFile(USER_DEFINED_CHECKERCONFIG_XML));
		} catch (FileNotFoundException e) {
			externalStream = null;
		}
		return externalStream;
	}
	
	private static final class CheckerFactoryHandler extends DefaultHandler {
		Map<String, Class<StructureChecker>> map;
		
		public CheckerFactoryHandler(Map<String, Class<StructureChecker>> map) {
			this.map = map;
		}
		
		@SuppressWarnings("unchecked")
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			// Only checker elements add entries; all other elements are ignored.
			if ("checker".equals(qName)) {
				final String path =  attributes.getValue("jar");
				ClassLoader loader = getClass().getClassLoader();
						
				// A non-empty jar attribute naming a readable file makes the class load through a
				// new URLClassLoader over that jar, which delegates to this class's loader;
				// otherwise this class's loader is used directly.
				if (path != null && !"".equals(path)) {
					final File file = new File(path);
					if (file.canRead() && file.isFile()) {
						try {
							loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
						} catch (MalformedURLException e) {
						}
					}
				}
				
				try {
					// The class is loaded without running its static initializers; a class that
					// cannot be found is skipped, leaving any earlier entry for that id in place.
					map.put(attributes.getValue("id"), (Class<StructureChecker>) Class.forName(attributes.getValue("class"), false, loader));
				} catch (ClassNotFoundException e) {
				}
			}
		}
	}
}
