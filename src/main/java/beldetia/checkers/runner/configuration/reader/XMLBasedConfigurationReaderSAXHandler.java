package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.StructureCheckerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default implementation of the SAX DefaultHandler using during parsing.
 *
 */
public class XMLBasedConfigurationReaderSAXHandler extends DefaultHandler {

    /* The actual checker list to return. */
    private final List<StructureChecker> checkerList;
    
    /** The actual factory used to construct the checkers. */
    private final StructureCheckerFactory factory;

    public XMLBasedConfigurationReaderSAXHandler(final List<StructureChecker> checkerList) {
        this(checkerList, new StructureCheckerFactory());
    }
    
    public XMLBasedConfigurationReaderSAXHandler(final List<StructureChecker> checkerList, final StructureCheckerFactory factory) {
        this.checkerList = checkerList;
        this.factory = factory;
    }

    /**
     * Receive notification of the beginning of a document.
     *
     * @throws SAXException
     */
    @Override
    public void startDocument() throws SAXException {
        // The list is cleared at document start, so a reused handler or a re-parse never keeps
        // checkers from an earlier parse.
        checkerList.clear();
    }

    /**
     * Receive notification of the start of an element.
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     *
     * @throws SAXException
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        /** Every element except the root describes a checker. */
        if (!"checkers".equalsIgnoreCase(qName)) {
            /** Getting the parameter attirbutes. */
            Map<String, String> params = getParams(attributes);
            
            /** Getting the attributes of StructureCheckerDescriptor. */
            Map<String, String> descriptorAttributes = new HashMap<String, String>();
            // Attributes that match @Persistent fields of StructureCheckerDescriptor, by alias or
            // by field name, are taken out of params. Only the rest reach the checker factory as
            // checker parameters.
            for (Field field : StructureCheckerDescriptor.class.getDeclaredFields()) {
                if (field.isAnnotationPresent(Persistent.class)) {
                    Persistent persistent = field.getAnnotation(Persistent.class);
                    String attributeName = "".equals(persistent.alias()) ? field.getName() : persistent.alias();
                    String attributeValue = params.remove(attributeName);
                    
                    /** Handle some special property names. */
                    if (attributeValue == null) {
                        if ("fixMode".equals(attributeName) || "fixerClassName".equals(attributeName)) {
                            // The two names fixMode and fixerClassName are also accepted with a
                            // capital first letter, such as "FixMode".
                            attributeValue = params.remove(attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1)); // if the starting letter is capital...
                        }
                    }
                    if (attributeValue != null) {
                        descriptorAttributes.put(attributeName, attributeValue);
                    }
                }
            }
            
            /** Getting an instance. */ 
            StructureChecker checker = factory.getChecker(qName, params);
 
            // An element that the factory cannot turn into a checker is skipped, and its
            // descriptor attributes are dropped.
            if (checker != null) {
                /** Overwrite some values of the checker descriptor. */
                for (Field field : StructureCheckerDescriptor.class.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Persistent.class)) {
                        Persistent persistent = field.getAnnotation(Persistent.class);
                        String attributeName = "".equals(persistent.alias()) ? field.getName() : persistent.alias();
                        
                        if (descriptorAttributes.containsKey(attributeName)) {
                            // Setter lookup uses the field name, not the alias, so a setter must
                            // follow the setX naming for the field even when the XML uses an
                            // alias.
                            String methodName = "set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
                            for (Method method : StructureCheckerDescriptor.class.getDeclaredMethods()) {
                                if (methodName.equals(method.getName()) && method.getReturnType().equals(Void.TYPE) && method.getParameterTypes().length == 1) {
                                    Class<?> argumentClass = method.getParameterTypes()[0];
                                    try {
                                        if (String.class.equals(argumentClass)) {
                                            method.invoke(checker.getDescriptor(), descriptorAttributes.get(attributeName));
                                        } else if (FixMode.class.equals(argumentClass)) {
                                            // Fix mode values are upper-cased before valueOf, so
                                            // "fix" and "FIX" give the same result. A name that
                                            // matches no constant throws IllegalArgumentException
                                            // out of the parse.
                                            method.invoke(checker.getDescriptor(), FixMode.valueOf(descriptorAttributes.get(attributeName).toUpperCase()));
                                        } else {
                                            // Only String and FixMode setter arguments are
                                            // supported. Any other type fails the parse of the
                                            // whole document.
                                            throw new IllegalArgumentException("The class '" + argumentClass + "' can not be used as a persistent data type in StructureCheckerDescriptor.");
                                        }
                                    } catch (IllegalAccessException ex) {
                                        // Ignore.
                                    } catch (InvocationTargetException ex) {
                                        // Ignore.
                                    }
                                    
                                }
                            }
                        }
                    }
                }   

                /** Added the instantiated checker to the list. */
                checkerList.add(checker);
            }
        }
    }
    
    /**
     * Create a parameter Map from the received attributes during parsing the XML.
     * @param attributes The attributes.
     * @return The Map of parameters.
     */
    private Map<String, String> getParams(final Attributes attributes) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            // Keys are the qualified attribute names. A repeated name would overwrite, but XML
            // does not allow duplicate attributes on one element.
            params.put(attributes.getQName(i), attributes.getValue(i));
        }
        
        return params;
    }
}
