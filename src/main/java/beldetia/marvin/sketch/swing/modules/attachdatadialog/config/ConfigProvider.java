/*
 * Parses the XML resource once, in the constructor, into a list of Context objects and the default
 * context's name. It then answers lookups by name, display name or offered field name, scanning
 * the list in document order and returning the first match or null. A missing resource silently
 * leaves the list empty. A read or parse failure is printed to standard error and keeps whatever
 * contexts were added before it. getDefaultContext falls back to the first context when the named
 * default is not found.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The contexts of the attach data dialog, read from an XML resource next to this class:
 * <pre>
 * &lt;contexts default="..."&gt;
 *   &lt;context name="..." displayName="..." nameFieldEditable="true"&gt;
 *     &lt;name name="..." tag="..." valueFieldEditable="true" multipleSelect="false"&gt;
 *       &lt;value&gt;...&lt;/value&gt; &lt;unit&gt;...&lt;/unit&gt;
 *     &lt;/name&gt;
 *   &lt;/context&gt;
 * &lt;/contexts&gt;
 * </pre>
 */
public class ConfigProvider {

    /**
     * Holds the contexts in document order. Every lookup returns the first match, so a duplicate
     * name is shadowed by the earlier entry.
     */
    private final List<Context> contexts = new ArrayList<Context>();
    /**
     * Stays null if the resource is missing or parsing fails before the root is read. DOM
     * getAttribute gives an empty string, not null, for an absent attribute.
     */
    private String defaultContext;

    public ConfigProvider(String resource) {
        try {
            // The resource is resolved relative to this class's package unless its name starts
            // with a slash.
            InputStream in = ConfigProvider.class.getResourceAsStream(resource);
            if (in == null) {
                return;
            }
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                defaultContext = root.getAttribute("default");
                for (Element ce : children(root, "context")) {
                    Context c = new Context(ce.getAttribute("name"),
                            ce.getAttribute("displayName").length() > 0 ? ce.getAttribute("displayName") : null);
                    // The field is editable unless the attribute is exactly "false", so an absent
                    // attribute means editable. multipleSelect below works the other way round: it
                    // is off unless the attribute is exactly "true".
                    c.setNameFieldEditable(!"false".equals(ce.getAttribute("nameFieldEditable")));
                    for (Element ne : children(ce, "name")) {
                        Name n = new Name(ne.getAttribute("name"));
                        n.setValueFieldEditable(!"false".equals(ne.getAttribute("valueFieldEditable")));
                        n.setMultipleSelect("true".equals(ne.getAttribute("multipleSelect")));
                        if (ne.getAttribute("tag").length() > 0) {
                            n.setDefaultTag(ne.getAttribute("tag"));
                        }
                        // Values are appended after the "" entry that Name keeps first while its
                        // value field is editable.
                        for (Element v : children(ne, "value")) {
                            n.addValue(v.getTextContent());
                        }
                        // the units list always offers "no unit" first
                        n.addUnit("");
                        for (Element u : children(ne, "unit")) {
                            n.addUnit(u.getTextContent());
                        }
                        c.addDataName(n);
                    }
                    contexts.add(c);
                }
            } finally {
                // Closed in finally so the stream is released whether parsing succeeds or throws.
                in.close();
            }
        } catch (Exception e) {
            // Every exception is caught, so a bad resource never fails construction. Contexts
            // completed before the error stay in the list.
            System.err.println("Cannot read " + resource + ": " + e);
        }
    }

    /**
     * Returns only the direct child elements with exactly this tag, in document order. Text,
     * comments and deeper descendants are skipped, unlike getElementsByTagName, which searches the
     * whole subtree.
     */
    private static List<Element> children(Element e, String tag) {
        List<Element> r = new ArrayList<Element>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                r.add((Element) n);
            }
        }
        return r;
    }

    /**
     * Returns display names in list order; these equal the names wherever no displayName was
     * given.
     */
    public List<String> getContextNames() {
        List<String> r = new ArrayList<String>();
        for (Context c : contexts) {
            r.add(c.getDisplayName());
        }
        return r;
    }

    /** The context of the name, or null. */
    public Context getContext(String name) {
        for (Context c : contexts) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public Context getContextByDisplayName(String displayName) {
        for (Context c : contexts) {
            if (c.getDisplayName().equals(displayName)) {
                return c;
            }
        }
        return null;
    }

    /** The first context that offers the field name, or null. */
    public Context getContextByFieldName(String fieldName) {
        for (Context c : contexts) {
            if (c.containsName(fieldName)) {
                return c;
            }
        }
        return null;
    }

    public Context getDefaultContext() {
        Context c = getContext(defaultContext);
        // Example: with default="atom", no such context and contexts [molecule, bond], this
        // returns molecule. With no contexts it returns null, as it also does for a null default.
        return c != null || contexts.isEmpty() ? c : contexts.get(0);
    }
}
