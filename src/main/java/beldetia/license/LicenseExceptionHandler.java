/*
 * Keeps one shared record of whether licenses were read and from which path, and turns it into the
 * text of a missing-license message. The setters and the path message lock the same instance, so
 * both fields are read in one locked step.
 */
package beldetia.license;

/**
 * Composes the message shown when a product has no valid license, from whether and where
 * licenses were read.
 */
public class LicenseExceptionHandler {

    private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();

    private boolean licenseRead = false;
    private String licensePath = null;

    public static LicenseExceptionHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void setLicenseRead(boolean licenseRead) {
        this.licenseRead = licenseRead;
    }

    public synchronized void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public synchronized String getLicenseExceptionMessage() {
        // The path is named only when a read was recorded and a path is set; otherwise the generic
        // no-file text is used.
        return licenseRead && licensePath != null ? "No valid license found in " + licensePath + "."
                : "No license file found.";
    }

    public String getLicenseExceptionMessage(String product) {
        return "No valid license for " + product + ". " + getLicenseExceptionMessage();
    }
}
