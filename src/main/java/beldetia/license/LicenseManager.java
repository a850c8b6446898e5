package beldetia.license;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * This class is used to check the validity of Licenses.
 * It delegates to LicenseHandler and LicenseManagerGUI.
 *
 */
public class LicenseManager {

    /**
     * These names are meant to match the strings in LicenseHandler, because licenses are looked up
     * by exact string.
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";
    public static final String MARVIN_BEANS = "Marvin Beans";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String JCHEM = "JChem Base";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String MCES = "MCES";
    public static final String SCREEN3D = "3D Screen";
    public static final String ALIGNMENT = "3D Alignment";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Name to Structure";
    public static final String STRUCTURE_TO_NAME = "Structure to Name Plugin";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String WEB_SERVICES_SERVER = "Web Services Server";
    public static final String SHAREPOINT = "SharePoint";
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";

    /**
     * Returns the name of the products and plugins.
     *
     * @param      includePlugins  whether to include plugins or not
     * @return     a list of the name of the products and plugins.
     */
    public static ArrayList<String> getProductList(boolean includePlugins) {
        // A static front end for the LicenseHandler singleton; the first call here creates it and
        // reads the licenses.
        return LicenseHandler.getInstance().getProductList(includePlugins);
    }

    /**
     * Returns the name of the plugins.
     *
     * @return     a list of the name of the plugins.
     */
    public static ArrayList<String> getPluginList() {
        // The returned list is the shared one, not a copy.
        return LicenseHandler.getInstance().getPluginList();
    }

    /** Use this to get the exception message. */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }

    /** Use this to get the exception panel. */
    public static JPanel getLicenseExceptionPanel(String product) {
        // Panel building is left to LicenseManagerGUI so that this class only forwards calls.
        return LicenseManagerGUI.getLicenseExceptionPanel(product);
    }

    /** Use this to get the exception panel. */
    public static JPanel getLicenseExceptionPanel(LicenseException exc) {
        return LicenseManagerGUI.getLicenseExceptionPanel(exc);
    }

    public static JPanel createLicenseManagerPanel() {
        return LicenseManagerGUI.createLicenseManagerPanel();
    }

    /**
     * Resets the {@link beldetia.license.LicenseHandler} with new license file.
     *
     * @param licensePath path of the license file
     */
    public static void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // Errors while processing the new file are passed on to the caller as they are.
        LicenseHandler.getInstance().setLicenseFile(licensePath);
    }

    /**
     * Sets the given licenses.
     *
     * @param s license string
     * @throws beldetia.license.LicenseProcessingException
     */
    public static void setLicense(String s) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicense(s);
    }

    /**
     * Rereads and processes the licenses.
     */
    public static void refresh() {
        // Rereads all sources; a failure is logged, not thrown.
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Checks whether you have a valid License for the given product.
     *
     * @param      product   name of the product to check
     * @return     <tt>true</tt>	if there is a valid License for the given product
     * 	           <tt>false</tt>	otherwise
     */
    public static boolean isLicensed(String product) {
        // Checks with an empty environment name and never refreshes; checkLicense is the path that
        // retries after a refresh.
        return LicenseHandler.getInstance().isLicensed(product);
    }
}
