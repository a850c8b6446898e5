/*
 * Writes checkers as XML under a checkers root, with one element per checker named after its
 * class. Each element's attributes come from the Persistent fields of the checker and of its
 * descriptor, read through public getters found by naming convention. An identity transform then
 * writes the tree to the caller's stream, which is left open.
 */
package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLBasedConfigurationWriter implements ConfigurationWriter {

    /**
     * Only fields declared on the runtime class are visited, so inherited Persistent fields are
     * skipped. A getter result of null leaves the attribute out.
     */
    private static void addPersistentValueToElement(Object instance, Element element) {
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Persistent.class)) {
                Persistent persistent = field.getAnnotation(Persistent.class);
                try {
                    // Example: field threshold gives the suffix Threshold, so getThreshold is
                    // tried first and isThreshold second.
                    String functionSuffix = field.getName().substring(0,1).toUpperCase() + field.getName().substring(1);

                    Method method = null;
                    try {
                        // getMethod finds only public methods, inherited ones included. If neither
                        // accessor exists, the second NoSuchMethodException reaches the outer
                        // catch.
                        method = field.getDeclaringClass().getMethod("get" + functionSuffix, (Class[]) null);
                    } catch (NoSuchMethodException ex) {
                        method = field.getDeclaringClass().getMethod("is" + functionSuffix, (Class[]) null);
                    }

                    Object result = method.invoke(instance, (Object[]) null);

                    if (result != null) {
                        // An alias equal to the empty string falls back to the field name.
                        element.setAttribute(
                                "".equals(persistent.alias()) ? field.getName() : persistent.alias(),
                                result.toString()
                        );
                    }
                } catch (Exception e) {
                    // The writeConfiguration catches do not match this unchecked exception, so it
                    // ends the whole write.
                    throw new IllegalArgumentException(
                            "The persistent field '" +
                                    field.getName() +
                                    "' of '" +
                                    field.getDeclaringClass().getName() +
                                    "' can not be saved.",
                            e
                    );
                }
            }
        }
    }

    @Override
    public void writeConfiguration(List<StructureChecker> checkerList, OutputStream output) {
        try {
            Document document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .newDocument();
            Element root = document.createElement("checkers");
            document.appendChild(root);
            for (StructureChecker checker : checkerList) {
                Element checkerElement = document.createElement(checker.getClass().getSimpleName());
                addPersistentValueToElement(checker, checkerElement);
                // Descriptor attributes are set after the checker's, and setAttribute replaces an
                // existing value, so the descriptor wins on a name clash.
                addPersistentValueToElement(checker.getDescriptor(), checkerElement);
                root.appendChild(checkerElement);
            }
            Transformer megatron = TransformerFactory.newInstance().newTransformer();
            megatron.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            megatron.setOutputProperty(OutputKeys.INDENT, "yes");
            // Output properties in a namespace that a transformer does not recognise are ignored,
            // so setting both keys does not fail.
            megatron.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            megatron.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            megatron.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException e) {
            // These failures are printed but not rethrown, so the caller gets no signal.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
