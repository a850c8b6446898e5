package beldetia.fixers;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
 * Factory implementation for structure fixers.
 */
public class StructureFixerFactory {

    /**
     * Default configuration filename.
     */
    private static final String FIXERFACTORYCONFIG_XML = "fixerfactoryconfig.xml";

    /**
     * Default configuration file.
     */
    private static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/fixers/resource/defaultfixerfactoryconfig.xml";
    /**
     * If this schema resource is missing, configurations are parsed without schema validation.
     */
    private static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/fixers/resource/fixerconfiguration.xsd";

    /**
     *  Default properties.
     */
    private static final Properties DEFAULT_PROPERTIES = new Properties();

    /**
     * Default fixer class mappings.
     */
    private static final Map<String, Class<StructureFixer>> DEFAULT_MAP = getFixerIdFixerClassMap(
            StructureFixerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH), // Internal factory
            getExternalStream(), // Factory configuration in the dotdir
            DEFAULT_PROPERTIES);

    private Map<String, Class<StructureFixer>> fixerIdFixerClassMap;
    private Properties properties = new Properties();

    /**
     * Fixers are created lazily on the first getFixer or getFixers call, once per factory.
     */
    private boolean initialized = false;
    
    private final List<StructureFixer> fixers = new ArrayList<StructureFixer>();
    private final Map<String, StructureFixer> fixerIdFixerMap = new HashMap<String, StructureFixer>();

    /**
     * Constructor with default fixer configuration file.
     */
    public StructureFixerFactory() {
        // Shares the static map and properties with every other default-constructed factory; fixer
        // objects are still created per factory.
        fixerIdFixerClassMap = DEFAULT_MAP;
        properties = DEFAULT_PROPERTIES;
    }

    /**
     * Constructor with path to the fixer configuration file.
     *
     * @param path path to the fixer configuration file
     */
    public StructureFixerFactory(final String path) {
        try {
            // Only the given file is read; the internal and dotdir configurations are not merged
            // in.
            fixerIdFixerClassMap = getFixerIdFixerClassMap(
                    new FileInputStream(path), null, properties);
        } catch (FileNotFoundException e) {
            // A missing file yields a factory with no fixers rather than an exception.
            fixerIdFixerClassMap = new HashMap<String, Class<StructureFixer>>();
            properties.clear();
        }
    }

    /**
     * Gets fixer specified by {@code fixerId}.
     *
     * @param fixerId identifier of the fixer
     * @return fixer specified by {@code fixerId}
     */
    public StructureFixer getFixer(final String fixerId) {
        if (!initialized) {
            initialize();
        }
        // Returns null for an unknown id or for a class that could not be instantiated.
        return fixerIdFixerMap.get(fixerId);
    }

    /**
     * Gets all registered fixers.
     *
     * @return all registered fixers
     */
    public List<StructureFixer> getFixers() {
        if (!initialized) {
            initialize();
        }
        // This is the factory's own list, not a copy.
        return fixers;
    }

    /**
     * Gets fixer objects based on the map and the properties.
     */
    private void initialize() {
        // Set before the loop so fixers are created only once, even if none can be built.
        initialized = true;
        // HashMap key order is unspecified, so the order of getFixers() is too.
        for (final String id : fixerIdFixerClassMap.keySet()) {
            final Class<StructureFixer> fixerClass = fixerIdFixerClassMap.get(id);
            // getConstructors lists only public constructors; a class without a public no-argument
            // one is silently skipped.
            for (final Constructor<?> constructor : fixerClass.getConstructors()) {
                if (constructor.getParameterTypes().length == 0) {
                    StructureFixer fixer;
                    try {
                        // A null argument array is accepted for a constructor with no parameters.
                        fixer = (StructureFixer) constructor.newInstance((Object[]) null);
                    } catch (IllegalArgumentException e) {
                        fixer = null;
                    } catch (InstantiationException e) {
                        fixer = null;
                    } catch (IllegalAccessException e) {
                        fixer = null;
                    } catch (InvocationTargetException e) {
                        fixer = null;
                    }
                    // Instantiation failures are dropped silently, leaving no entry for this id.
                    if (fixer != null) {
                        // Names come from the loaded bundles as id.name, defaulting to Unnamed;
                        // the description falls back to the name.
                        fixer.setName(properties.getProperty(id + ".name", "Unnamed"));
                        fixer.setDescription(properties.getProperty(id + ".description",
                                fixer.getName()));
                        fixers.add(fixer);
                        fixerIdFixerMap.put(id, fixer);
                    }
                }
            }
        }
    }

    /**
     * Returns fixer configuration.
     *
     * @param internalFixerConfigStream inner configuration stream
     * @param externalFixerConfigStream external configuration stream
     * @param defaultProperties properties describing the loaded class
     * @return the configuration maps
     */
    private static Map<String, Class<StructureFixer>> getFixerIdFixerClassMap(
            final InputStream internalFixerConfigStream,
            final InputStream externalFixerConfigStream, final Properties defaultProperties) {
        final Map<String, Class<StructureFixer>> map = new HashMap<String, Class<StructureFixer>>();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // External entities are turned off so entity references in configuration files are
                // not resolved from outside; parsers lacking these features are used as they are.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException | ParserConfigurationException ex) {
                // the parser does not support these features
            }
            final URL schemaURL = StructureFixerFactory.class.getResource(DEFAULT_CONFIGURATION_SCHEMA);
            if (schemaURL != null) {
                final Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaURL);
                try {
                    // A factory that cannot take a schema parses without validation.
                    factory.setSchema(schema);
                } catch (UnsupportedOperationException ex) {
                }
            }

            // One parser serves both streams in turn; the external one is parsed second, so its
            // ids replace internal ones.
            final SAXParser parser = factory.newSAXParser();
            if (internalFixerConfigStream != null) {
                parser.parse(internalFixerConfigStream, new FixerFactoryHandler(map,
                        defaultProperties));
            }
            if (externalFixerConfigStream != null) {
                parser.parse(externalFixerConfigStream, new FixerFactoryHandler(map,
                        defaultProperties, true));
            }
        } catch (IOException ex) {
            // Any failure in either stream discards everything, including entries already read
            // from the internal configuration.
            clearData(defaultProperties, map);
        } catch (SAXException ex) {
            clearData(defaultProperties, map);
        } catch (ParserConfigurationException ex) {
            clearData(defaultProperties, map);
        }
        return map;
    }

    /**
     * Clears map and property data.
     *
     * @param defaultProperties properties to be cleared
     * @param map map to be cleared
     */
    private static void clearData(final Properties defaultProperties,
            final Map<String, Class<StructureFixer>> map) {
        map.clear();
        defaultProperties.clear();
    }

    /**
     * Gets the external config file stream.
     * 
     * @return external config file
     */
    private static InputStream getExternalStream() {
        try {
            // A missing dotdir file returns null, and only the internal configuration is read.
            return new FileInputStream(DotfileUtil.getDotFile(FIXERFACTORYCONFIG_XML));
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Handler class for fixer configuration file events. The class looks for fixer tags
     * and adds them to a map.
     */
    private static class FixerFactoryHandler extends DefaultHandler {

        private final Map<String, Class<StructureFixer>> map;
        private final Properties properties;
        /**
         * Decides whether bundle paths resolve through the dotdir or as class resources, and
         * whether a failed bundle clears properties.
         */
        private final boolean isExternal;

        /**
         * Construction with a map to insert fixer classes and id pairs.
         *
         * @param map to be updated from xml
         * @param properties to store properties
         */
        public FixerFactoryHandler(final Map<String, Class<StructureFixer>> map,
                final Properties properties) {
            this.map = map;
            this.properties = properties;
            isExternal = false;
        }

        /**
         * Construction with a map to insert fixer classes and id pairs.
         *
         * @param map to be updated from xml
         * @param properties to store properties
         * @param isExternal is a dotfile or not
         */
        public FixerFactoryHandler(final Map<String, Class<StructureFixer>> map,
                final Properties properties, final boolean isExternal) {
            this.map = map;
            this.properties = properties;
            this.isExternal = isExternal;
        }

        /**
         * @see DefaultHandler#startElement(String, String, String, Attributes)
         */
        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            // Matches the qualified name as written in the file, including any prefix.
            if ("bundle".equals(qName)) {
                InputStream inStream = null;

                try {
                    inStream = isExternal ? DotfileUtil.open(attributes.getValue("base"))
                            : getClass().getResourceAsStream(attributes.getValue("base"));

                    if (inStream == null) {
                        throw new FileNotFoundException(attributes.getValue("base"));
                    }
                    properties.load(inStream);
                } catch (IOException ex) {
                    // An internal bundle that fails clears all properties; an external failure
                    // keeps what was already loaded.
                    if (!isExternal) {
                        properties.clear();
                    }
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            inStream = null;
                        }
                    }
                }
            } else if ("fixer".equals(qName)) {
                Class<StructureFixer> fixerClass;
                try {
                    ClassLoader loader = getClass().getClassLoader();
                    final String path = attributes.getValue("jar");
                    // Without a readable jar file the class is looked up through this class's own
                    // loader.
                    if (path != null && !"".equals(path)) {
                        File file = new File(path);
                        if (file.canRead() && file.isFile()) {
                            try {
                                // The jar loader delegates to this class's loader first, so
                                // classes already visible there are taken from it.
                                loader = new URLClassLoader(
                                        new URL[] {file.toURI().toURL() },
                                        getClass().getClassLoader());
                            } catch (MalformedURLException e) {
                            }
                        }
                    }
                    // Loaded without running static initialisers, which run when initialize()
                    // first instantiates the class; the cast is unchecked here.
                    fixerClass = (Class<StructureFixer>) Class.forName(attributes.getValue("class"),
                            false, loader);
                    // A later fixer with the same id replaces the earlier entry; an unknown class
                    // leaves no entry.
                    map.put(attributes.getValue("id"), fixerClass);
                } catch (ClassNotFoundException e) {
                }
            }
        }

    }
}
