/*
 * Parses an XML service configuration with SAX into a list of ServiceDescriptor objects,
 * validating it against a schema loaded from the classpath. One anonymous handler keeps the
 * descriptor and argument being built in its fields. A Service start tag creates the descriptor,
 * and Argument and Evaluate start tags record class, name, alias, value and expression. The
 * Argument end tag turns these into a static or dynamic argument through the static helpers, and
 * the Service end tag appends the descriptor to the result. Any exception during setup or parsing
 * empties the list, so callers get either every descriptor or none.
 */
package beldetia.marvin.services.config;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
 * This is an XML file based service descriptor reader.
 * 
 *
 */
public class XMLBasedServiceDescriptorReader implements ServiceDescriptorReader {
	
	/**
	 * The default schema location.
	 */
	public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/marvin/services/config/resources/serviceconfiguration.xsd";

	/*
	 * (non-Javadoc)
	 * @see
	 * beldetia.marvin.services.ServiceDescriptorReader#readServiceDescriptors
	 * (java.io.InputStream)
	 */
	public List<ServiceDescriptor> readServiceDescriptors(InputStream input) {
		// The handler below captures this list and fills it as Service elements close.
		final List<ServiceDescriptor> descriptorList = new ArrayList<ServiceDescriptor>();
		final SAXParserFactory factory = SAXParserFactory.newInstance();
        // The schema is resolved through this class's loader; if it is absent, parsing is
        // abandoned rather than done without validation.
        final URL schemaURL = this.getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
		
		try {
            if (schemaURL != null) {
                // Once the schema is set, validation errors reach the handler's error method,
                // which rethrows them, so an invalid document aborts the whole read.
                final Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaURL);
                try {
                    // If the factory rejects schemas, parsing goes on unvalidated, and missing
                    // attributes then show up as null names, which classForName turns into null
                    // classes.
                    factory.setSchema(schema);
                } catch (UnsupportedOperationException e) {
                    // The SAX parser does not support schema validation.
                }
            } else {
                // This is thrown inside the try, so it ends in the catch below and yields an empty
                // list.
                throw new SAXException("Could not find XSD Schema at location: " + DEFAULT_CONFIGURATION_SCHEMA);
            }

            // Do not resolve external entities.
            try {
                // These are set before newSAXParser so that the parser created below picks them
                // up.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // The SAX parser does not support these features.
            }
            
            final SAXParser parser = factory.newSAXParser();
            
			// SAX delivers events in document order, and the handler relies on Evaluate being
			// nested inside Argument so that the evaluator fields are set before the Argument end
			// tag reads them.
			parser.parse(input, new DefaultHandler() {
				
				// This is null outside a Service element, so an Argument outside a Service is
				// dropped at its end tag.
				private ServiceDescriptor descriptor = null;
				private Class<?> argumentClass = null;
				private String argumentValue = null;
				// A non-null value selects a dynamic argument at the Argument end tag.
				private Class<?> evaluatorClass = null;
				private String evaluatorValue = null;
				private String argumentName = null;
				private String argumentAlias = null;
				
				/*
				 * (non-Javadoc)
				 * @see
				 * org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException
				 * )
				 */
				public void error(SAXParseException e) throws SAXException {
					// Throw all errors.
					throw new SAXException(e);
				}
				
				/*
				 * (non-Javadoc)
				 * @see
				 * org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax
				 * .SAXParseException)
				 */
				public void fatalError(SAXParseException e) throws SAXException {
					// Throw all errors.
					throw new SAXException(e);
				}
				
				/*
				 * (non-Javadoc)
				 * @see
				 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang
				 * .String, java.lang.String, java.lang.String,
				 * org.xml.sax.Attributes)
				 */
				@SuppressWarnings("unchecked")
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if ("Service".equals(qName)) {
						// The cast is unchecked, so a class that is not a descriptor fails on
						// assignment inside the try below and also becomes an UnavailableService.
						final Class<? extends ServiceDescriptor> descriptorClass = (Class<? extends ServiceDescriptor>) classForName(attributes.getValue("descriptor"));
						
						if (descriptorClass != null) {
							try {
								// newInstance needs an accessible no-arg constructor; on failure
								// an UnavailableService takes its place, so the entry is kept
								// rather than lost.
								this.descriptor = descriptorClass.newInstance();
							} catch (Exception e) {
								// Unregistered or malformed descriptor class. 
								this.descriptor = new UnavailableService();
							}
						} else {
							// Unregistered or malformed descriptor class. 
							this.descriptor = new UnavailableService();
						}
						
						// Every attribute, descriptor included, is stored as a property; for
						// example name="a" url="b" gives the properties name and url.
						for (int i = 0; i < attributes.getLength(); i++) {
							
							// Setting service property values.
							this.descriptor.setProperty(attributes.getQName(i), attributes.getValue(i));
						}
					} else if ("Argument".equals(qName)) {
						// This is null when the class attribute is missing or unknown, which makes
						// the end tag skip the argument.
						this.argumentClass = classForName(attributes.getValue("class"));
						
						this.argumentName = attributes.getValue("name");
						this.argumentAlias = attributes.getValue("alias");
						
						// The value is kept as raw text and converted by createArgument at the end
						// tag.
						this.argumentValue = attributes.getValue("value");
					} else if ("Evaluate".equals(qName)) {
						this.evaluatorClass = classForName(attributes.getValue("class"));
						this.evaluatorValue = attributes.getValue("expression");
					}
				}
				
				/*
				 * (non-Javadoc)
				 * @see
				 * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String
				 * , java.lang.String, java.lang.String)
				 */
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// After a Service start tag the descriptor is never null, because both failure
					// paths fall back to UnavailableService.
					if ("Service".equals(qName)) {
						if (this.descriptor != null) {
							descriptorList.add(this.descriptor);
						}
						
						this.descriptor = null;
					} else if ("Argument".equals(qName)) {
						// An argument whose class cannot be resolved is dropped without error.
						if ((this.descriptor != null) && (this.argumentClass != null)) {
							if (this.evaluatorClass != null) {
								// Unlike createArgument, this throws SAXException on failure,
								// which aborts the whole parse and empties the result.
								final ServiceArgument<?> argument = createEvaluationArgument(this.argumentClass, this.evaluatorClass, this.evaluatorValue);

								if (argument != null) {
									argument.setName(this.argumentName);
									argument.setAlias(this.argumentAlias);
									this.descriptor.addArgument(argument);
								}
								
							} else {
								final ServiceArgument<?> argument = createArgument(this.argumentClass, this.argumentValue);
								
								argument.setName(this.argumentName);
								argument.setAlias(this.argumentAlias);
								
								this.descriptor.addArgument(argument);
							}
						}
						
						// These are reset so the next Argument does not inherit an evaluator;
						// argumentValue is overwritten at the next Argument start tag instead.
						this.argumentClass = null;
						this.evaluatorClass = null;
						this.evaluatorValue = null;
						this.argumentName = null;
						this.argumentAlias = null;
					}
				}
			});
		} catch (Exception e) {
			// Clearing also discards descriptors read before the failure.
			descriptorList.clear();
			e.printStackTrace();
		}
		
		return descriptorList;
	}

	//==========================================================================
	//= Static methods
	//==========================================================================
	
	/**
	 * Return the class object for the given class name.
	 * 
	 * @param className the name to find
	 * @return null if there's no such class 
	 */
	private static Class<?> classForName(String className) {
		Class<?> argumentClass = null;

		if (className == null) {
			// No class name given.
			return null;
		}

		try {
			// Passing false loads the class without running its static initializers, and only
			// classes visible to this reader's class loader are found.
			argumentClass = Class.forName(className, false, XMLBasedServiceDescriptorReader.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Not found.
		}

		return argumentClass;
	}

	/**
	 * Creates a dynamic evaluator service argument.
	 * 
	 * @param argumentClass the argument class
	 * @param evaluatorClass the evaluator class
	 * @param expression the expression string
	 * @throws SAXException if the argument can not be created
	 */
	private static ServiceArgument<?> createEvaluationArgument(Class<?> argumentClass, Class<?> evaluatorClass, String expression) throws SAXException {
		try {
			// The evaluator class is instantiated with its no-arg constructor; the object must be
			// both a DynamicArgument and a ServiceArgument, otherwise the casts fail and the error
			// is wrapped below.
			final Object arg = evaluatorClass.newInstance();
			
			if (arg instanceof DynamicArgument) {
				((DynamicArgument)arg).setExpression(expression);
				((DynamicArgument)arg).setType(argumentClass);
			} else {
				// The catch below also catches this exception and wraps it again with a generic
				// message.
				throw new SAXException("Not a " + DynamicArgument.class.getName() + " instance: " + evaluatorClass.getName());
			}
			
			return (ServiceArgument<?>)arg;
		} catch (Exception e) {
			throw new SAXException("Could not create dynamic argument.", e);
		}
	}

	/**
	 * Creates a static service argument.
	 * 
	 * @param argumentClass the argument type
	 * @param value the argument value
	 */
	private static ServiceArgument<?> createArgument(Class<?> argumentClass, String value) {
		ServiceArgument<?> argument = null;

		// The class is matched exactly against wrapper types, so a primitive such as int falls
		// through to the String branch.
		if (Integer.class.equals(argumentClass)) {
			Integer i = null;
			
			// Empty or unparsable text leaves a null Integer; for example "abc" makes parseInt
			// throw, and i stays null.
			if (!"".equals(value)) {
				try {
					i = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// Invalid number format.
				}
			}
			
			argument = ServiceArgument.createArgumentAs(i, Integer.class);
		} else if (Float.class.equals(argumentClass)) {
			Float f = null;
			
			if (!"".equals(value)) {
				try {
					f = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					// Invalid number format.
				}
			}
			
			argument = ServiceArgument.createArgumentAs(f, Float.class);
		} else if (Double.class.equals(argumentClass)) {
			Double d = null;
			
			if (!"".equals(value)) {
				try {
					d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					// Invalid number format.
				}
			}
			
			argument = ServiceArgument.createArgumentAs(d, Double.class);
		} else if (Long.class.equals(argumentClass)) {
			Long l = null;
			
			if (!"".equals(value)) {
				try {
					l = Long.parseLong(value);
				} catch (NumberFormatException e) {
					// Invalid number format.
				}
			}
			
			argument = ServiceArgument.createArgumentAs(l, Long.class);
		} else if (Boolean.class.equals(argumentClass)) {
			// parseBoolean yields true only for "true" in any case, and false for null or any
			// other text, so a boolean argument always has a value.
			argument = ServiceArgument.createArgumentAs(Boolean.parseBoolean(value), Boolean.class);
		} else {
			// Any other resolved class, for example java.util.Date, is stored as a String argument
			// holding the raw text.
			final String s = (value == null) ? null : value.toString();
			
			argument = ServiceArgument.createArgumentAs(s, String.class);
		}

		return argument;
	}
}
