/*
 * Feeds the license code licenses that carry no signature or a made-up one, and checks that none
 * of them grants anything. The XML verifier must return an empty result for either. The
 * command-line handler must load a forged file without printing an exception and leave the product
 * unlicensed. The plugin-to-license name converter must print a known plugin's license name and a
 * dash for an unknown class.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/** The license verifier and report of job 15: a forged or unsigned license grants nothing. */
public class LicenseRefusalTest {

    /**
     * Builds a license document with three fixed fields; a null signature leaves out the Signature
     * element entirely, giving an unsigned license.
     */
    private static String license(String signature) {
        return "<?xml version=\"1.0\"?><BeldeTia><License>"
                + "<Field Name=\"Software\" Value=\"Structure Checker\"/>"
                + "<Field Name=\"Licensee\" Value=\"Nobody\"/>"
                + "<Field Name=\"Expiration Date\" Value=\"Never\"/>"
                + (signature == null ? "" : "<Signature Value=\"" + signature + "\"/>")
                + "</License></BeldeTia>";
    }

    @Test
    public void verifierDropsUnsignedAndForgedLicenses() throws Exception {
        XMLVerifier v = new XMLVerifier();
        assertTrue(v.verifyXML(new ByteArrayInputStream(license(null).getBytes(StandardCharsets.UTF_8))).isEmpty());
        // Eight fixed bytes, Base64-encoded, fill the Signature attribute, so the document looks
        // signed although nothing was signed over its fields.
        String forged = Base64.getEncoder().encodeToString(new byte[] {48, 6, 2, 1, 1, 2, 1, 1});
        assertTrue(v.verifyXML(new ByteArrayInputStream(license(forged).getBytes(StandardCharsets.UTF_8))).isEmpty());
    }

    @Test
    public void reportOfAForgedLicenseFileLicensesNothing() throws Exception {
        String forged = Base64.getEncoder().encodeToString(new byte[] {48, 6, 2, 1, 1, 2, 1, 1});
        File f = File.createTempFile("forged", ".cxl");
        f.deleteOnExit();
        Files.write(f.toPath(), license(forged).getBytes(StandardCharsets.UTF_8));
        // System.err is swapped for a buffer and restored in the finally block, so anything the
        // handler prints, stack traces included, can be searched afterwards.
        PrintStream err = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e));
        try {
            LicenseHandler.main(new String[] {f.getPath()});
        } finally {
            System.setErr(err);
        }
        assertFalse(e.toString(), e.toString().contains("Exception"));
        assertFalse(LicenseManager.isLicensed("Structure Checker"));
        try {
            LicenseHandler.getInstance().checkLicense("Structure Checker");
            fail("licensed by a forged license");
        } catch (LicenseException ex) {
            assertEquals("Structure Checker", ex.getProduct());
        }
    }

    @Test
    public void converterNamesThePluginsLicense() {
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        try {
            CalculatorPluginLicenseNameConverter.main(new String[] {"beldetia.marvin.calculations.logDPlugin"});
            CalculatorPluginLicenseNameConverter.main(new String[] {"no.such.Plugin"});
        } finally {
            System.setOut(out);
        }
        // Each main call prints one line: the license name for the known plugin class and a dash
        // for the unknown one.
        assertEquals("Partitioning Plugin Group\n-", o.toString().trim());
    }
}
