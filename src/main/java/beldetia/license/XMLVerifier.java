/*
 * Reads licenses from an XML stream and keeps only those whose DSA signature checks out against a
 * public key built from the decimal constants below. verifyXML hands the stream to XMLReader, then
 * runs verify on each License's data and signature text, removing any that fail. The key is
 * rebuilt from P, Q, G and Y by initKey on every verify call, using the shared keyFactory. main
 * runs this on the file named by the first argument and only prints any exception.
 */
package beldetia.license;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLVerifier {
    /**
     * The DSA prime modulus p.
     */
    private static final String P = "13232376895198612407547930718267435757728527029623408872245156039757713029036368719146452186041204237350521785240337048752071462798273003935646236777459223";

    /**
     * The DSA subprime q.
     */
    private static final String Q = "857393771208094202104259627990318636601332086981";

    /**
     * The DSA base g.
     */
    private static final String G = "5421644057436475141609648488325705128047428394380474376834667300766108262613900542681289080713724597310673074119355136085795982097390670890367185141189796";

    /**
     * The DSA public key value y.
     */
    private static final String Y = "10328400754623195006538232250445646173234515198616849995947710377130869330924088628017619811358599344440291439192721234623603691213749518356778136132486588";

    /**
     * KeyFactory.getInstance throws NoSuchAlgorithmException when no provider supplies DSA, which
     * is why the constructor declares it.
     */
    KeyFactory keyFactory = KeyFactory.getInstance("DSA");

    public static void main(String[] args) throws Exception {
        try {
            XMLVerifier verifier = new XMLVerifier();

            // args[0] is the path of the license XML file; the verified list returned below is
            // discarded here.
            InputStream is = new FileInputStream(args[0]);

            verifier.verifyXML(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty body; the only work at construction is the keyFactory field initializer.
     */
    public XMLVerifier() throws NoSuchAlgorithmException{}

    private PublicKey initKey() throws InvalidKeySpecException {
        BigInteger p = new BigInteger(P, 10);
        BigInteger q = new BigInteger(Q, 10);
        BigInteger g = new BigInteger(G, 10);
        BigInteger y = new BigInteger(Y, 10);

        // DSAPublicKeySpec takes y first, then p, q, g, unlike the order of the constants above.
        DSAPublicKeySpec pubKS = new DSAPublicKeySpec(y, p, q, g);
        return keyFactory.generatePublic(pubKS);
    }

    public ArrayList verifyXML(InputStream xmlIS)  throws Exception {
        // With a null logger no warnings or failure messages are written.
        return verifyXML(xmlIS, null);
    }
   
    
    /**
     * Verifies the input stream which must contain a valid XML document.
     * This method can throw ParserConfigurationException, InvalidKeySpecException, NoSuchAlgorithmException, 
     *      InvalidKeyException, SignatureException, IOException, SAXException, LicenseProcessingException  
     * @param xmlIS
     * @param logger
     * 
     * @return An ArrayList which contains the verified License objects
     *
     */
    public ArrayList<License> verifyXML(InputStream xmlIS, Logger logger) throws ParserConfigurationException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, SAXException, LicenseProcessingException{
        XMLReader reader = new XMLReader();
        ArrayList<License> licenses = reader.readXML(xmlIS);

        Iterator<License> iterator = licenses.iterator();
        // The explicit Iterator is needed because remove is called mid-loop; removing through the
        // list itself would make the next call to next fail.
        while(iterator.hasNext()){
            License license = iterator.next();
            boolean verified = verify(license.getLicenseData(), license.getSignature(), logger);
            if (!verified){
                if (logger != null){
                    logger.severe("License could not be verified:\n"+license.getLicenseData() +"------------------------------");
                }
                // Failed licenses are dropped from the returned list, so a caller sees only
                // verified entries, possibly none.
                iterator.remove();
            }
        }

        return licenses;
    }


    /**
     * Verifies the DSA signature of the license data with the built-in public key.
     *
     * @param data
     * @param textEncodedSign
     */
    private boolean verify(String data, String textEncodedSign, Logger logger) throws ParserConfigurationException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, SAXException, LicenseProcessingException {
        // A license with no signature is reported as unverified, not as an error, so verifyXML
        // drops it.
        if (textEncodedSign == null) { // unsigned licenses
            if (logger != null){
                logger.warning("Signature is missing from the license");
            }
            return false;
        }

        PublicKey publicKey = initKey();

        // Signum 1 reads the decoded bytes as a non-negative number; toByteArray below
        // re-serializes it in minimal two's-complement form, so a leading zero byte is removed and
        // a first byte of 0x80 or more gains a zero prefix.
        BigInteger sign = new BigInteger(1, Base64.decode(textEncodedSign));

        Signature dsa = java.security.Signature.getInstance("SHA1withDSA");

        dsa.initVerify(publicKey);

        // The signed bytes come from String.getBytes, which uses the platform default charset.
        dsa.update(data.getBytes());

        return dsa.verify(sign.toByteArray());
    }

}
