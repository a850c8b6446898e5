/*
 * Builds a DOM tree in the reader's format: a Services root with one Service element per
 * descriptor, whose fields and properties become attributes. Under each Service, an Arguments
 * element holds one Argument per argument, with a nested Evaluate element for dynamic arguments.
 * The tree is then serialized by an identity Transformer as indented UTF-8 to the given stream.
 * Errors are only printed, so callers cannot tell whether the write succeeded.
 */
package beldetia.marvin.services.config;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorWriter;

import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an XML file based service descriptor writer.
 * 
 *
 */
public class XMLBasedServiceDescriptorWriter implements ServiceDescriptorWriter {

	/*
	 * (non-Javadoc)
	 * @see
	 * beldetia.marvin.services.ServiceDescriptorWriter#writeServiceDescriptors
	 * (java.util.List, java.io.OutputStream)
	 */
	public void writeServiceDescriptors(List<ServiceDescriptor> descriptors, OutputStream output) {
		try {
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element root = document.createElement("Services");
			
			document.appendChild(root);

			for (ServiceDescriptor descriptor : descriptors) {
				final Element element = document.createElement("Service");
				
				element.setAttribute("name", descriptor.getName());
				
				if (descriptor.getAlias() != null) {
					element.setAttribute("alias", descriptor.getAlias());
				}
				
				element.setAttribute("method", descriptor.getMethodName());
				element.setAttribute("descriptor", descriptor.getClass().getCanonicalName());
				element.setAttribute("url", descriptor.getURL());
				
				// Properties are written after the fixed attributes and replace them when keys
				// match; since the reader stores every Service attribute as a property, values
				// such as name and url come back through this loop.
				for (String key : descriptor.getPropertyKeys()) {
					final String value = descriptor.getProperty(key);
					
					if (value != null) {
						element.setAttribute(key, value);
					}
				}
				
				final List<ServiceArgument<?>> arguments = descriptor.getArguments();
				
				// A descriptor without arguments gets no Arguments element.
				if (arguments.size() > 0) {
					final Element elements = document.createElement("Arguments");
					
					for (ServiceArgument<?> argument : arguments) {
						final Element argumentElement = document.createElement("Argument");
						
						// The reader gives Evaluate precedence at the Argument end tag, so these
						// arguments are read back as dynamic ones, with the argument object's own
						// class instantiated as the evaluator.
						if (argument instanceof DynamicArgument) {
							final Element evaluatorElement = document.createElement("Evaluate");
							
							if (((DynamicArgument)argument).getExpression() != null) {
								evaluatorElement.setAttribute("expression", ((DynamicArgument)argument).getExpression());
							}
							
							evaluatorElement.setAttribute("class", argument.getClass().getCanonicalName());
							argumentElement.appendChild(evaluatorElement);
						}
						
						// The value is written as text and parsed back according to the class
						// attribute; for example, Integer 5 becomes "5".
						if (argument.getValue() != null) {
							argumentElement.setAttribute("value", String.valueOf(argument.getValue()));
						}
						
						// The literal "null" names no loadable class, so the reader drops such an
						// argument.
						argumentElement.setAttribute("class", (argument.getType() == null) ? "null" : argument.getType().getCanonicalName());
						
						if (argument.getAlias() != null) {
							argumentElement.setAttribute("alias", argument.getAlias());
						}
						
						if (argument.getName() != null) {
							argumentElement.setAttribute("name", argument.getName());
						}
						
						elements.appendChild(argumentElement);
					}
						
					element.appendChild(elements);
				}
				
				root.appendChild(element);
			}
			
			final Transformer optimusPrime = TransformerFactory.newInstance().newTransformer();

			optimusPrime.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			optimusPrime.setOutputProperty(OutputKeys.INDENT, "yes");
			// Indent amount is a processor-specific property, set under both namespaces; a
			// processor ignores a namespaced key it does not recognize.
			optimusPrime.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			optimusPrime.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
		    optimusPrime.transform(new DOMSource(document), new StreamResult(output));
		} catch (Exception e) {
			// A failure during transform can leave the stream partly written.
			e.printStackTrace();
		}
	}
}
