package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Reads and verifies the license.cxl file,
 * containing user specific licensing information
 * about beldetia products.
 * <p/>
 * Search order for license files:
 * <ul>
 * <li>license file set from API,</li>
 * <li>License file path set with Java system property: beldetia.license.url,</li>
 * <li>License file path set with environment variable: BELDETIA_LICENSE_URL, </li>
 * <li>License file possibly bundled under the jar's /beldetia/ directory, </li>
 * <li>License file under user home i.e., ${user.home}/.beldetia/license.cxl and
 * ${user.home}/.beldetia/licenses directory.</li>
 * </ul>
 */
public class LicenseReader {

    /**
     * File contents gathered by read() and the setters; fetch() verifies them later. Entries are
     * unique by content text only.
     */
    private static ArrayList<LicenseFileContent> cxlFileContents = new ArrayList<LicenseFileContent>();

    /**
     * Default name of the license file.
     */
    static final String DEFAULT_LICENSE_FILE = "license.cxl";
    /**
     * Default directory name of the license files.
     */
    static final String DEFAULT_LICENSE_DIRECTORY = "licenses";

    //contains licences after processing
    private static ArrayList<License> licenses = new ArrayList<License>();
    private static XMLVerifier verifier = null;
    private static String lastLicensePath = "";
    private static String fullLicensePath = "";
    /**
     * Only ever raised by setJChemSearchPerMin, so it holds the largest value seen, or
     * Integer.MAX_VALUE once "Unlimited" arrives.
     */
    private static int maximumSearchPerMin = 0;
    private static Logger installLogger = Logger.getLogger("cxl.license.install");
    private static Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    /**
     * Cleared when beldetia.license.url is set and turned back on by a "default" entry in a path
     * list, so it controls whether the bundled and home-directory files are read.
     */
    private boolean readUserHome = true;
    private static final String DEFAULT = "default";

    private LicenseReader() {
    }

    /**
     * Holder idiom: the instance is made on first use of getInstance, and the JVM makes that lazy
     * creation thread-safe.
     */
    private static class SingletonHolder {
        private static final LicenseReader INSTANCE = new LicenseReader();
    }

    public static LicenseReader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sets the logger for install and verification actions.
     *
     * @param installLog logger for install actions.
     * @param verifyLog  logger for verification actions.
     */
    public void setLoggers(Logger installLog, Logger verifyLog) {
        installLogger = installLog;
        verifyLogger = verifyLog;
    }

    /**
     * Clears the license list.
     */
    public void clear() {
        // Only the collected data is cleared; the path strings, the search limit and the
        // readUserHome flag keep their values.
        licenses.clear();
        cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().setLicenseRead(false);
    }

    /**
     * Reads all the licenses from the prior sources.
     */
    public void read() {

        // The order matters: the system property is read first so it can turn off readUserHome
        // before the environment variable and the home-directory steps check the flag.
        readSystemProperty();
        readEnvironmentVariable();
        if (readUserHome) {
            readBuiltIn();
            readUserHome();
        }

    }


    /**
     * Verifies the license files, only after
     * all of them are set.
     *
     * @throws LicenseProcessingException if problem occurs during license processing.
     */
    public void fetch() throws LicenseProcessingException {

        // The content is encoded again with the platform default charset before verification, so a
        // license that is not ASCII depends on that charset.
        for (LicenseFileContent license : cxlFileContents) {
            verifyCXLContents(new ByteArrayInputStream(license.getContent().getBytes()), license.isUrlPath(), licenses);
        }

    }


    /**
     * Returns the maximum number of JChem searches per minute.
     *
     * @return max number of searches per minute.
     */
    public synchronized int getJChemSearchPerMin() {
        return maximumSearchPerMin;
    }


    /**
     * Sets the maximum number of JChem searches per minute.
     * Only a greater value than the current one is accepted.
     *
     * @param spm searches per minute, or "Unlimited".
     */
    void setJChemSearchPerMin(String spm) {
        // A null argument throws NullPointerException here. Values that cannot be parsed, and
        // values no larger than the current one, leave the limit unchanged.
        if (spm.equals("Unlimited")) {
            maximumSearchPerMin = Integer.MAX_VALUE;
        } else {
            try {
                int s = Integer.parseInt(spm);
                if (s > maximumSearchPerMin) {
                    maximumSearchPerMin = s;
                }
            } catch (NumberFormatException nfe) {
                //just ignore if can not be parsed
            }
        }
    }

    /**
     * Sets the license.
     *
     * @param lic license content
     */
    public synchronized void setLicense(String lic) {
        // Content given directly is marked as URL-sourced, so verifyCXLContents drops licenses
        // whose "Server Use" restriction is "Not Allowed".
        cxlFileContents.add(new LicenseFileContent(lic, true));
    }

    /**
     * Sets the license file by the provided path.
     *
     * @param licensePath path to the license file.
     * @throws LicenseProcessingException if problem occurs during license processing.
     */
    public synchronized void setLicenseFile(String licensePath) throws LicenseProcessingException {

        // The path is recorded before the open is tried, so a path that cannot be found still
        // shows up in getFullLicensePath.
        setLastLicensePath(licensePath);
        installLogger.config("Setting license file: " + licensePath);
        LicenseInputStream is = getInputStream(licensePath);
        if (is == null) {
            installLogger.warning("License file not found: " + licensePath);
            // Code 3 means not found and code 2 means a read failure; this is how callers tell the
            // two apart.
            throw new LicenseProcessingException(3,
                    null, licensePath);
        } else {
            try {
                addLicenseFileContent(is.getInputStream(), is.isUrlPath(), cxlFileContents);
            } catch (IOException ioex) {
                installLogger.warning("Problem reading license file: " + licensePath);
                throw new LicenseProcessingException(2,
                        ioex, licensePath);
            }
        }
    }

    /**
     * Reads licences from the given file.
     *
     * @param path the path or address of the licence file.
     * @return list of read Licenses.
     * @throws LicenseProcessingException if error occur during processing.
     */
    public synchronized ArrayList<License> readLicensesFromFile(String path) throws LicenseProcessingException {

        // Local lists are used, so this parse never touches the shared licenses and
        // cxlFileContents.
        ArrayList<LicenseFileContent> contents = new ArrayList<LicenseFileContent>();
        ArrayList<License> licenses = new ArrayList<License>();

        LicenseInputStream is = getInputStream(path);
        if (is == null) {
            return licenses;
        } else {
            try {
                addLicenseFileContent(is.getInputStream(), is.isUrlPath(), contents);
                for (LicenseFileContent license : contents) {
                    verifyCXLContents(new ByteArrayInputStream(license.getContent().getBytes()),
                            license.isUrlPath(), licenses);
                }
            } catch (Exception e) {
                installLogger.warning("Problem reading license file: " + path);
                throw new LicenseProcessingException(2, e, path);
            }
        }

        return licenses;
    }

    /**
     * Adds license path to the full license path.
     *
     * @param path the actual path.
     */
    private void addLicensePath(String path) {
        // Paths are joined with ';', for example "a.cxl" then "b.cxl" gives "a.cxl;b.cxl".
        // Duplicates are not removed.
        fullLicensePath = "".equals(fullLicensePath) ? path : fullLicensePath + ";" + path;
        lastLicensePath = path;
        LicenseExceptionHandler.getInstance().setLicensePath(path);
    }

    /**
     * Saves the license path.
     *
     * @param path the actual path.
     */
    public void setLastLicensePath(String path) {
        fullLicensePath = "".equals(fullLicensePath) ? path : fullLicensePath + ";" + path;
        lastLicensePath = path;
        LicenseExceptionHandler.getInstance().setLicensePath(path);
    }

    /**
     * Gets full license path.
     *
     * @return full license path.
     */
    public String getFullLicensePath() {
        return fullLicensePath;
    }

    /**
     * Gets last license path.
     *
     * @return last license path.
     */
    public String getLastLicensePath() {
        return lastLicensePath;
    }


    /**
     * Returns the complete list of Licenses.
     * Only returns those Licenses successfully checked,
     * each call return the same License objects.
     *
     * @return List of Licenses successfully checked.
     */
    public synchronized ArrayList<License> getReadLicenses() {
        ArrayList<License> list = new ArrayList<License>();
        // A copy of the list is returned, but it holds the same License objects, so changes made
        // through it reach the stored licenses.
        list.addAll(licenses); // To avoid a concurrent modification issue
        return list;
    }


    /**
     * Returns a copy of the first non-expired License read for a specific product.
     *
     * @param product Product name of the desired License.
     * @return Copy of the first matching License, or an empty License if none matches.
     */
    public synchronized License getStrongestLicense(String product) {
        License license = new License();
        int strongest = -1;
        for (int i = 0; i < licenses.size(); i++) {
            License lic = licenses.get(i);
            // Only the first license that matches and has not expired is copied, because strongest
            // stops changing after it is set. The product name is compared without regard to case.
            if (lic.getSoftware().toLowerCase().equals(product.toLowerCase())
                    && !LicenseStateChecker.isExpired(lic)
                    && strongest == -1) {
                strongest = i;
                license.setLicensee(lic.getLicensee());
                license.setLicenseTerm(lic.getLicenseTerm());
                license.setSoftware(lic.getSoftware());
                license.setExpirationDate(lic.getExpirationDate());
            }
        }

        return license;
    }


    /**
     * Returns with specific products of Licenses.
     *
     * @param lic  Product name of desired Licenses.
     * @param term License term of desired Licenses.
     * @return List of Licenses as a result of a search,
     *         with a specific product name or
     *         with a specific license term.
     */
    public synchronized ArrayList<License> getLicenses(String lic, String term) {
        ArrayList<License> retlic = new ArrayList<License>();
        for (License lice : licenses) {
            if ((lic != null && !lice.getSoftware().toLowerCase().equals(lic.toLowerCase()))
                    || (term != null && !lice.getLicenseTerm().equals(term))) {
                continue;
            }
            try {
                // Clones are returned, so callers cannot change the stored licenses. If clone
                // fails, only the licenses gathered up to that point are returned.
                retlic.add((License) lice.clone());
            } catch (CloneNotSupportedException cne) {

                return retlic;
            }
        }

        return retlic;
    }

    /**
     * Tries to read license file from file/URL/resource.
     * Exceptions are just logged as warning.
     */
    private void readSystemProperty() {
        String licPath = null;
        installLogger.config("Searching for license file given with Java system property: beldetia.license.url");

        try {
            licPath = System.getProperty("beldetia.license.url");
            if (licPath != null) {
                // An explicit property turns off the built-in and user-home sources, unless one of
                // its entries is "default".
                readUserHome = false;
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            installLogger.warning("Reading Java system property is not allowed: " + licPath);
        }
    }

    /**
     * Reads multiple license paths, separated by ';' char.
     *
     * @param pathString license paths separated by ';'
     */
    private void readPaths(String pathString) {
        // A "default" entry puts back the usual search. Its name goes into the path list, but no
        // file is read for it.
        String[] paths = pathString.split(";");
        for (int i = 0; i < paths.length; i++) {
            if (DEFAULT.equals(paths[i])) {
                addLicensePath(paths[i]);
                readUserHome = true;
            } else {
                // Entries are tried as URLs first and then as file paths. A path that cannot be
                // opened is skipped without a warning.
                LicenseInputStream is = getInputStreamFromVariable(paths[i]);
                if (is != null) {
                    try {
                        addLicenseFileContent(is.getInputStream(), is.isUrlPath(), cxlFileContents);
                        addLicensePath(paths[i]);
                        installLogger.config("Reading license file from: " + paths[i]);
                    } catch (IOException e) {
                        installLogger.warning("Reading file given as Java system property failed:" + paths[i]);
                    }
                }
            }
        }
    }

    /**
     * Tries to read license file from file/URL/resource.
     * Exceptions are just logged as warning.
     */
    private void readEnvironmentVariable() {
        String licPath = null;
        installLogger.config("Searching for license file given with environment variable: BELDETIA_LICENSE_URL");
        try {
            licPath = System.getenv("BELDETIA_LICENSE_URL");
            if (licPath != null) {
                // The environment variable turns off the home-directory search only when nothing
                // was recorded before it. If the system property already recorded a path, the flag
                // is left as it is.
                if (readUserHome && "".equals(getLastLicensePath())) {
                    readUserHome = false;
                }
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            installLogger.warning("Reading environment variable is not allowed: " + licPath);
        }
    }


    /**
     * Tries to find built-in license file at /beldetia/license.cxl.
     *
     * @return true if license file has been read successfully.
     *         False if doesn't exist or couldn't be read.
     */
    private boolean readBuiltIn() {
        try {
            String path = "/beldetia/license.cxl";
            InputStream is = BasicEnvironment
                    .getResourceAsStream(
                            beldetia.license.LicenseHandler.class,
                            path);
            if (is == null) return false;
            installLogger.fine("Reading built-in license.cxl");
            addLicenseFileContent(is, false, cxlFileContents);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }


    /**
     * Gets default license file path.
     *
     * @return license file path.
     */
    public String getDefaultLicensePath() {
        return DotfileUtil.getDotDir()
                + File.separator
                + DEFAULT_LICENSE_FILE;
    }

    /**
     * Tries to find license file under the user's home directory
     * ${user.home}/.beldetia/license.cxl and ${user.home}/.beldetia/licenses
     */
    private void readUserHome() {
        try {

            readFileFromUserHome(getDefaultLicensePath());

            File f = new File(DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_DIRECTORY);
            if (f.exists() && f.isDirectory()) {
                // listFiles can return null if the directory cannot be read. Every entry is read
                // as a license file, whatever its name.
                File licenseFiles[] = f.listFiles();
                for (int i = 0; i < licenseFiles.length; i++) {
                    readFileFromUserHome(licenseFiles[i].getPath());
                }
            }

        } catch (SecurityException se) {
            installLogger.warning("Reading license.cxl file from user home is not allowed: " + lastLicensePath);
        }
    }

    /**
     * Reads license file from common user home and
     * licences/ directories.
     *
     * @param path licence file path.
     */
    private void readFileFromUserHome(String path) {
        try {
            // The path is recorded only after the file opens, but a failure while reading still
            // leaves it recorded.
            InputStream is = new FileInputStream(path);
            addLicensePath(path);
            addLicenseFileContent(is, false, cxlFileContents);
            installLogger.config("Reading license file from user home: " + path);
        } catch (IOException fne) {
            installLogger.config("Reading license file from user home failed: " + path);
        }
    }

    private void addLicenseFileContent(InputStream is, boolean urlPath, ArrayList<LicenseFileContent> licenseFileContents) throws IOException {
        // This is marked as read before any content is parsed, so a stream that fails partway
        // still counts as a license read.
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        String fileContent = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            fileContent += line + '\n';
        }
        LicenseFileContent lfc = new LicenseFileContent(fileContent, urlPath);
        // LicenseFileContent.equals compares content only, so the same file reached through two
        // sources is stored once, and the first urlPath flag wins.
        if (!licenseFileContents.contains(lfc)) {
            licenseFileContents.add(lfc);
        }
        // The streams are closed only on success. An IOException from readLine leaves them open.
        br.close();
        is.close();
    }


    /**
     * Gets input stream for the specified license file path.
     *
     * @param path the actual path of the license file.
     * @return qualified license file input stream.
     */
    private LicenseInputStream getInputStream(String path) {
        InputStream is = null;

        try {
            // Lookup order is local file, then classpath resource, then URL. A resource counts as
            // URL-sourced for the "Server Use" check.
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            installLogger.fine("Creating FileInputStream from " + path);
            return new LicenseInputStream(fis, false);
        } catch (FileNotFoundException fnf) {
            //try get resource
            is = BasicEnvironment.getResourceAsStream(beldetia.license.LicenseHandler.class, path);

            if (is != null) {
                installLogger.fine("Creating ResourceStream from " + path);
                return new LicenseInputStream(is, true);
            } else {
                //try URL
                installLogger.fine("Creating URLStream from " + path);
                return getURLStream(path);
            }
        } catch (SecurityException se) {
            return null;
        }
    }


    /**
     * Gets input stream from environment variable (and system property).
     * BELDETIA_LICENSE_URL and beldetia.license.url variables
     * could be set to a URL or a file path.
     *
     * @param licPath Value of the environment variable or system
     *                property.
     * @return qualified license file input stream.
     */
    private LicenseInputStream getInputStreamFromVariable(String licPath) {
        LicenseInputStream is = getURLStream(licPath);
        if (is != null) {
            return is;
        }
        try {
            return new LicenseInputStream(new FileInputStream(licPath), false);
        } catch (FileNotFoundException fne) {
            installLogger.config("FileInputStream could not created from " + licPath);
            return null;
        }
    }

    /**
     * Gets input stream from the URL.
     *
     * @param path the actual path of the URL.
     * @return URL address stream.
     */
    private LicenseInputStream getURLStream(String path) {
        try {
            URL url = new URL(path);
            // Any failure, including a malformed URL, returns null, so the caller falls back to
            // trying a file.
            return new LicenseInputStream(url.openConnection().getInputStream(), true);
        } catch (Exception ex) {
            installLogger.config("URL stream could not be created from " + path);
        }
        return null;
    }


    /**
     * Verifies given license file XML InputStream and
     * extends the list of already read licenses.
     *
     * @param licenseInputStream XML InputStream.
     * @param isURLPath          is it a URL.
     * @param licenses           list of already verified licenses to extend.
     * @throws LicenseProcessingException if problem occurs during license processing.
     */
    private synchronized void verifyCXLContents(InputStream licenseInputStream, boolean isURLPath, ArrayList<License> licenses)
            throws LicenseProcessingException {
        ArrayList readLicenses;

        // The verifier is created lazily and reused. A missing crypto algorithm becomes error code
        // 4.
        if (verifier == null) {
            try {
                verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException e) {
                installLogger.severe("Fatal error - required java cryptography algorithm is not available.");
                throw new LicenseProcessingException(4, e);
            }
        }

        try {
            readLicenses = verifier.verifyXML(licenseInputStream, verifyLogger);
        } catch (LicenseProcessingException e) {
            installLogger.warning(e.getMessage());
            throw e;
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + lastLicensePath);
            throw new LicenseProcessingException(1,
                    e, lastLicensePath);
        }

        for (int i = 0; i < readLicenses.size(); i++) {
            License lic = (License) readLicenses.get(i);
            if (!licenses.contains(lic) && !(
                    isURLPath && lic.getRestriction("Server Use").equals("Not Allowed"))) {
                // Only licenses added here are marked validated, and LicenseStateChecker maps that
                // flag to a validation state.
                lic.validated = true;
                licenses.add(lic);
            }
        }

    }


    /**
     * Creates the report string of all license data
     *
     * @return the report string
     */
    public synchronized String report() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < licenses.size(); i++) {
            sb.append(licenses.get(i).getLicenseData());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Creates report string with the given Product name
     * and given License term.
     *
     * @param product Product name of the given licenses.
     * @param term    License term of the given licenses.
     * @return License report string with a given condition.
     */
    public synchronized static String report(String product, String term) {
        StringBuffer sb = new StringBuffer();
            for (License lic : licenses) {
                // This static overload compares product names with case, unlike getLicenses, and
                // matches call toString rather than getLicenseData.
                if ((product != null && !lic.getSoftware().equals(product))
                    || (term != null && !lic.getLicenseTerm().equals(term))) {}
                else {
	            sb.append(lic.toString());
                sb.append("\n");
                }
            }

        if (sb.length() == 0) {
            sb.append("License is not found with the given condition.");
        }

        return sb.toString();
    }


    /**
     * Creates report string of Licenses with the given product name and
     * given license term.
     *
     * @param product Product name of the Licenses.
     * @param term    License term of the Licenses.
     * @param expired Expiration state of the Licenses.
     * @return License report string with a given condition.
     */
    public synchronized String report(String product, String term, boolean expired) {
        StringBuffer sb = new StringBuffer();

        for (License lic : licenses) {
            if ((product != null && !lic.getSoftware().equals(product))
                    || (term != null && !lic.getLicenseTerm().equals(term))
                    || (isExpired(lic.getSoftware()) != expired)) {
                continue;
            }
            sb.append(lic.toString());
            sb.append("\n");
        }

        if (sb.length() == 0) {
            sb.append("License is not found with the given condition.");
        }

        return sb.toString();
    }


    /**
     * Determines whether the Licenses, with the given product name,
     * are about to expire or not.
     *
     * @param product Product name of the interesting Licenses.
     * @return If the up to this point set Licenses are about to expire or not.
     */
    public synchronized boolean isAboutToExpire(String product) {
        boolean expires = false;

        // Returns false as soon as one unexpired license for the product is outside its grace
        // window. This means a newer license outweighs one that is in grace.
        for (License lic : licenses) {
            if (lic.getSoftware().toLowerCase().equals(product.toLowerCase())
                    && !LicenseStateChecker.isExpired(lic)) {
                if (LicenseStateChecker.isAboutToExpire(lic)) {
                    expires = true;
                } else {
                    return false;
                }
            }
        }
        return expires;
    }

    /**
     * Determines whether the Licenses, with the given product name,
     * are expired or not.
     *
     * @param product Product name of the interesting Licenses.
     * @return If the up to this point set Licenses are expired or not.
     */
    public synchronized boolean isExpired(String product) {
        long time = System.currentTimeMillis();
        for (License lic : licenses) {
            if (lic.getSoftware().toLowerCase().equals(product.toLowerCase())
                    && !LicenseStateChecker.isExpired(lic, time)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a description of the current validation state
     * of the given license
     *
     * @param lic License to check
     * @return Validation state.
     */
    public String getValidationState(License lic) {
        return getValidationState(lic, System.currentTimeMillis());
    }

    /*
     * Returns a validation state using the given time
     * instead of the system time (0 means the system time).
     */
    public String getValidationState(License lic, long timeStamp) {
        // 0 means the current time. The "Invalid" state only checks membership in the loaded list,
        // after the expiry checks.
        if (timeStamp == 0) {
            return getValidationState(lic, System.currentTimeMillis());
        }
        if (LicenseStateChecker.isExpired(lic, timeStamp)) {
            return "Expired";
        } else if (LicenseStateChecker.isAboutToExpire(lic, timeStamp)) {
            return "About to Expire";
        } else if (!licenses.contains(lic)) { //Other constraints fulfilled
            return "Invalid";
        }
        return "Valid";
    }

    private final class LicenseFileContent {

        private String content;
        private boolean urlPath;

        private LicenseFileContent(String content, boolean urlPath) {
            this.content = content;
            this.urlPath = urlPath;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LicenseFileContent that = (LicenseFileContent) o;

            // urlPath is left out of equals but included in hashCode, so equal objects can hash
            // differently. Lookups must go through List.contains, not hashed collections.
            if (content != null ? !content.equals(that.content) : that.content != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (urlPath ? 1 : 0);
            return result;
        }
    }

    private final class LicenseInputStream{

        private InputStream inputStream;
	private boolean urlPath;

        private LicenseInputStream(InputStream inputStream, boolean urlPath) {
            this.inputStream = inputStream;
            this.urlPath = urlPath;
        }

	public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }
    }
}
