package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the license XML file.
 * <p/>
 * BeldeTia's xml licences have the following structure:
 * <pre>
 * &lt;BeldeTia&gt;                 // XML main node; license data source
 * &lt;License&gt;                // License data source
 * ...
 * &lt;Signature Value="..."/&gt; // Verification key
 * &lt;/License&gt;
 * &lt;/BeldeTia&gt;
 * </pre>
 * The signature part
 * looks like this, where the attributes are in plain
 * text form:
 * <pre>
 * ...
 * &lt;Field Name="Licensee" Value="Example Corp"/&gt;  // Person or company
 * ...
 * &lt;Field Name="Application" Value="Marvin"/&gt;     // Name of the software
 * ...
 * &lt;Field Name="Version" Value="5.0"/&gt;            // Version of the software
 * ...
 * &lt;Field Name="License Term" Value="Developer"/&gt; // License type
 * ...
 * &lt;Field Name="Start Date" Value="2004-12-17"/&gt;  // Purchase date
 * ...
 * &lt;Field Name="Expiration Date" Value="Never"/&gt;
 * ...
 * &lt;Field Name="Support Expiration Date" Value="2005-12-17"/&gt;
 * ...
 * &lt;Restriction Name="Server Use" Value="Not Allowed"/&gt;
 * ...
 * &lt;Restriction Name="Supported Platforms" Value="Three"/&gt;
 * ...
 * &lt;Signature Value="..."/&gt;
 * ...
 * </pre>
 */
public class XMLReader {

    /**
     * Creates an ArrayList of Licenses, which are identified by the input InputStream.
     *
     * @param is - InputStream to be parsed.
     *
     * @return - ArrayList of Licenses, or null if the root element is not BeldeTia.
     *
     * @throws ParserConfigurationException
     *    if there is no configuration available.
     *
     * @throws IOException
     *    if the file cannot be read.
     *
     * @throws SAXException
     *    if the parsing encounters a problem.
     *
     * @throws LicenseProcessingException
     *          if the license file is invalid
     *
     */
    public ArrayList<License> readXML(InputStream is) throws ParserConfigurationException, IOException, SAXException, LicenseProcessingException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        //external entities are not resolved
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        org.w3c.dom.Document doc = docBuilder.parse(is);
        org.w3c.dom.Element root = doc.getDocumentElement();

        // Returns null rather than an empty list when the root is not BeldeTia, so callers must
        // check for null.
        if (!root.getNodeName().equals("BeldeTia")) {
            return null;
        }

        // getElementsByTagName searches all descendants, so License elements nested at any depth
        // are collected.
        org.w3c.dom.NodeList licenseNodes = root.getElementsByTagName("License");
        org.w3c.dom.Node licenseNode;
        org.w3c.dom.Element licenseElement;

        ArrayList<License> licenses = new ArrayList<License>(licenseNodes.getLength());
        for (int i = 0; i < licenseNodes.getLength(); i++) {
            License license = new License();

            licenseNode = licenseNodes.item(i);

            if (licenseNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                licenseElement = (org.w3c.dom.Element) licenseNode;
                //field values are read from the signed content
                org.w3c.dom.NodeList fieldList = licenseElement
                        .getElementsByTagName("Field");
                for (int j = 0; j < fieldList.getLength(); j++) {
                    org.w3c.dom.Node field = fieldList.item(j);
                    if (field.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        org.w3c.dom.Element fieldElement = (org.w3c.dom.Element) field;
                        String name = fieldElement.getAttribute("Name");
                        String value = fieldElement.getAttribute("Value");
                        // An empty or missing Value attribute rejects the whole file, not just
                        // this license.
                        if (value.length() == 0) {
                            throw new LicenseProcessingException("Bad license for " +
                                    license.getSoftware() + ", missing field value: " + name);
                        }
                        license.setField(name, value);
                    }
                }
                //restriction values are read from the signed content
                org.w3c.dom.NodeList resList = licenseElement
                        .getElementsByTagName("Restriction");
                for (int j = 0; j < resList.getLength(); j++) {
                    org.w3c.dom.Node res = resList.item(j);
                    if (res.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        org.w3c.dom.Element resElement = (org.w3c.dom.Element) res;
                        String name = resElement.getAttribute("Name");
                        String value = resElement.getAttribute("Value");
                        if (value.length() == 0) {
                            throw new LicenseProcessingException("Bad license for " +
                                    license.getSoftware() + ", missing restriction value: " + name);
                        }
                        license.setRestriction(name, value);
                    }
                }

                //read out the signature information from the signature block.
                org.w3c.dom.NodeList sigList =
                        licenseElement.getElementsByTagName("Signature");
                // The signature is set only when there is exactly one Signature element. When
                // there are none or several, the signature is left unset.
                if (sigList.getLength() == 1) {
                    org.w3c.dom.Node sig = sigList.item(0);
                    if (sig.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        org.w3c.dom.Element signature = (org.w3c.dom.Element) sig;
                        license.setSignature(signature.getAttribute("Value"));
                    }
                }
            }
            // Every License node adds an entry, even one that is not an element, and such an entry
            // stays empty.
            licenses.add(license);
        }

        return licenses;
    }
}
