/*
 * Follows a slash-separated list of tag names from root. It takes the elements named by the first
 * step, then under the first match of each step the elements named by the next step. It returns
 * the last list, or null. Each step searches descendants at any depth, not only direct children.
 */
package beldetia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPathUtil {
	public static NodeList getFirstNodeListFromPath(final String path, final Element root) {
		if (path == null || root == null)
			return null;
		String xpath = path;
		if (xpath.startsWith("/"))
			xpath = xpath.substring(1);
		if (xpath.endsWith("/"))
			xpath = xpath.substring(0, xpath.length());
		final String[] xpathArray = xpath.split("/");
		NodeList nodeList = root.getElementsByTagName(xpathArray[0]);
		Element e = null;
		for (int i = 1; i < xpathArray.length; i++) {
			e = (Element)nodeList.item(0);
			if (e == null)
				return null;
			nodeList = e.getElementsByTagName(xpathArray[i]);
		}
		return nodeList;
	}
}
