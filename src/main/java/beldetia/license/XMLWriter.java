/*
 * Serializes a list of License objects as an indented XML document with a leading comment and a
 * BeldeTia root holding one License element per entry. Each License element gets a Field child per
 * non-null field, a Restriction child per restriction name and a Signature child when a signature
 * exists, all carrying Name and Value attributes. The file-name overload opens the file and
 * delegates to the stream overload, which builds a DOM and copies it out through a Transformer.
 */
package beldetia.license;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XMLWriter {

    public void writeXML(ArrayList<License> licenses, String outputFileName)  throws Exception{
        writeXML(licenses, new FileOutputStream(outputFileName));
        System.out.println("XML Output Save to File: " + outputFileName);
    }

    public void writeXML(ArrayList<License> licenses, OutputStream outputStream)  throws Exception{
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder().newDocument();

        // Added as a top-level sibling before the root element, so it appears above BeldeTia in
        // the output.
        doc.appendChild(doc.createComment("PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION."));

        org.w3c.dom.Element root = doc.createElement("BeldeTia");

        for(License license : licenses) {

            org.w3c.dom.Element licenseElement = doc.createElement("License");

            for (int j = 0; j < license.getFieldCount(); j++) {
                // Fields whose value is null produce no element at all, not an empty Value
                // attribute.
                if(license.getFieldValue(j) == null){
                    continue;
                }
                org.w3c.dom.Element field = doc.createElement("Field");
                field.setAttribute("Name", license.getFieldName(j));
                field.setAttribute("Value", license.getFieldValue(j));
                licenseElement.appendChild(field);

            }

            Iterator restrictionIterator  = license.getRestrictionNames().iterator();

            while(restrictionIterator.hasNext()) {
                org.w3c.dom.Element res = doc.createElement("Restriction");
                // The restriction names are read through a raw Iterator, so each is cast to
                // String.
                String restrictionName = (String)restrictionIterator.next();
                res.setAttribute("Name", restrictionName);
                res.setAttribute("Value", license.getRestriction(restrictionName));
                licenseElement.appendChild(res);               
            }

          // Unsigned licenses are written without a Signature element; XMLVerifier treats a null
          // signature as unverified.
          if (license.getSignature() != null) {
              org.w3c.dom.Element sig = doc.createElement("Signature");
              sig.setAttribute("Value", license.getSignature());
              licenseElement.appendChild(sig);
          }
          root.appendChild(licenseElement);
        }

        // The root is attached only after all License children are built, giving the document its
        // single root element.
        doc.appendChild(root);

        //TRANSFORM AND SAVE THE XML
        javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory .newInstance();
        // A Transformer with no stylesheet copies the DOM unchanged to the stream; INDENT asks it
        // to add line breaks and indentation.
        javax.xml.transform.Transformer trans = tf.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        javax.xml.transform.dom.DOMSource source = new DOMSource(doc);
        javax.xml.transform.stream.StreamResult result = new StreamResult(outputStream);

        trans.transform(source, result);
    }

}
