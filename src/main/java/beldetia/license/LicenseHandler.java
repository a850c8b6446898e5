package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseHandler {

    public static final String JCHEM = "JChem Base";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";
    public static final String SHAREPOINT = "SharePoint";
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    public static final String ALIGNMENT = "3D Alignment";
    public static final String SCREEN_3D = "3D Screen";
    public static final String MCES = "MCES";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String NMR = "NMR Predictor";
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
    public static final String STRUCTURE_TO_NAME = "Structure to Name Plugin";
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    public static final String STRUCTURAL_FRAMEWORKS = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";
    public static final String FREE_PLUGIN = "Free Plugin";

    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";
    public static final String MOLSEARCH = "Structure Search";

    static final String LICENSE_PROBLEM = "No valid license has been found";
    static final String LICENSE_CONTACT = "Please contact sales@vendor.example to obtain the corresponding license.\nStudents and academic researchers are entitled of free use\nthrough our Academic Package, for more information\nplease visit: http://www.vendor.example/acpack_conditions.html";

    // HTML version of LICENSE_CONTACT
    static final String LICENSE_CONTACT_HTML = "Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\nStudents and academic researchers are entitled of free use through our Academic Package, for more information\nplease visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";

    private static ArrayList<String> productList = new ArrayList<String>( Arrays.asList(LicenseConverter.products));
    private static ArrayList<String> pluginList = new ArrayList<String>( Arrays.asList(LicenseConverter.plugins));

    private boolean processed = false;
    boolean addTestLicenses = false;
    boolean allowIJCRegistration = false;

    private HashMap<String, Long> validLicenses = new HashMap<String, Long>();
    private HashMap<String, HashMap<String, Long>> internalLicenseUsages = new HashMap<String, HashMap<String, Long>>();
    private InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();

    boolean ignoreReadLicenses = false;
    boolean ignoreRefresh = false;
    //This object is used in synchronized (getIsLicensedLock()), we use this object oriented way
    //to easily redefine this lock object when needed.
    private static Object isLicensedLock = new Object();
    
    private static Logger installLogger = Logger.getLogger("cxl.license.install");
    private static Logger verifyLogger = Logger.getLogger("cxl.license.verify");

    /**
     * Constructor of the LicenseHandler class.
     */
    protected LicenseHandler() {
        //Loggers must be initialized first, because the other objects use it
        initLoggers();
        // The reader needs the loggers before reading, so this step must come before read().
        LicenseReader.getInstance().setLoggers(installLogger, verifyLogger);

        // Built-in licenses go in before anything is read, and removeAllReadLicenses adds them
        // again after clearing.
        addBuiltInLicenses();
        LicenseReader.getInstance().read();
    }
    
    private static class SingletonHolder {

        /**
         * The holder class is loaded on the first getInstance call, so the constructor runs once,
         * lazily, with thread safety given by class initialization.
         */
        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }

    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Processes the read licenses once.
     */
    public synchronized void init() {
        // A failed first pass still sets processed, so init does not try again; only refresh,
        // setLicense or setLicenseFile process again.
        if (!processed) {
            try {
                process();
            } catch (LicenseProcessingException e) {
                installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
            }
            processed = true;
        }
    }

    /**
     * Fetches the read licenses and converts them to technical licenses.
     *
     * @throws LicenseProcessingException
     */
    public synchronized void process() throws LicenseProcessingException {
        // process() adds to the existing maps without clearing them, so entries from earlier reads
        // stay until they expire.
        LicenseReader.getInstance().fetch();
        convertToTechnicalLicense(LicenseReader.getInstance().getReadLicenses());
    }

    /**
     * Rereads and processes the licenses.
     */
    public synchronized void refresh() {
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    /**
     * Resets the {@link beldetia.license.LicenseHandler} with new license file.
     *
     * @param licensePath path of the license file
     * @throws beldetia.license.LicenseProcessingException
     */
    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // This and setLicense are not synchronized themselves; process() takes the lock.
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    /**
     * Sets the given licenses and processes them.
     *
     * @param s license string
     * @throws beldetia.license.LicenseProcessingException
     */
    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    /** Adds built-in licenses to validLicenses list.
     */
    private synchronized void addBuiltInLicenses() {
        LicenseConverter.addBuiltInLicenses(addTestLicenses, validLicenses, internalLicenseUsages);
    }
    
    /**
     * Setting either system property to any value turns on FINER logging for that logger. A
     * SecurityException leaves the levels unchanged.
     */
    private synchronized void initLoggers() {
        try {
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                installLogger.setLevel(Level.FINER);
                setFinerLevel(installLogger, installLogger.getHandlers());
            }
            if (System.getProperty("beldetia.license.verify.verbose") != null) {
                verifyLogger.setLevel(Level.FINER);
                setFinerLevel(verifyLogger, verifyLogger.getHandlers());
            }
        } catch (SecurityException se) {
            //this can be caused by a caller class has no privileges for it
        }
    }
    
    private void setFinerLevel(Logger logger, Handler[] handlers) {
        // With no handlers a new console handler is added; otherwise only existing console
        // handlers are raised to FINER.
        if (handlers.length == 0) {
            Handler h = new ConsoleHandler();
            h.setLevel(Level.FINER);
            try {
                logger.addHandler(h);
            } catch (SecurityException se) {
                //this can be caused by a caller class has no privileges for it
                return;
            }
        } else {
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] instanceof ConsoleHandler) {
                    handlers[i].setLevel(Level.FINER);
                }
            }
        }

    }

    /**
     * Returns the name of the products.
     *
     * @param      includePlugins  whether to include plugins or not
     * @return     a list of the name of the products.
     */
    public synchronized ArrayList<String> getProductList(boolean includePlugins) {
        if (includePlugins) {
            // Without plugins the shared static list is returned, so changes by a caller affect
            // every later caller.
            ArrayList<String> list = new ArrayList(productList);
            list.addAll(pluginList);
            return list;
        } else {
            return productList;
        }
    }

    /**
     * Returns the name of the plugins.
     *
     * @return     a list of the name of the plugins.
     */
    public synchronized ArrayList<String> getPluginList() {
        return pluginList;
    }

    /**
     * @return     message to be displayed in case of LicenseException
     */
    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * @param      product    name of the product or plugin to check for
     * @return     message to be displayed in case of LicenseException
     */
    public String getLicenseExceptionMessage(String product) {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
    }

    /**
     * Returns the full path of successfully read Licenses.
     *
     * @return     full path(s) of successfully read licenses.
     */
    public String getFullLicensePath() {
        return LicenseReader.getInstance().getFullLicensePath();
    }

    /**
     * Returns the full path of the last specified license file.
     *
     * @return     full path of the last specified license file.
     */
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }

    /**
     * Test helper: clears read licenses and internal usages, keeping only the built-ins.
     */
    synchronized void removeAllReadLicenses() {
        LicenseReader.getInstance().clear();
        validLicenses.clear();
        internalLicenseUsages.clear();
        addBuiltInLicenses(); 
    }

    public synchronized boolean isLicensed(String product) {
        return isLicensed(product, "");
    }

    /**
     * This utility method checks whether the plugin is licensed, but should be running in demo mode.
     * @param plugin
     * @return true if the plugin has no valid license but a license environment
     * on the call stack permits it
     */
    public synchronized boolean isDemoModePluginOnly(String plugin) {
        if (NAME_TO_STRUCTURE.equals(plugin)
                || STRUCTURE_TO_NAME.equals(plugin)) {
            return false;
        }

        init();
        long time = System.currentTimeMillis();
        // True only when no read or built-in license exists but an environment registered for the
        // plugin is on the call stack. The naming plugins are never reported as demo mode.
        return !hasValidLicense(plugin, time) && internalUsageChecker.isLicensed(plugin, time);
    }

    
    /**
     * Checks whether you have a valid License for the given product and environment.
     *
     * @param      product   name of the product to check
     * @param      env	env name of the environment to check
     * @return     <tt>true</tt>	if there is a valid License for the given product
     *		   <tt>false</tt>	otherwise
     */
    public synchronized boolean isLicensed(String product, String env) {

        // The shared static lock is taken inside the instance monitor, so every isLicensed call in
        // the process runs one at a time; getIsLicensedLock can be overridden to hand out a
        // different lock object.
        synchronized (getIsLicensedLock()) {
            if (ignoreReadLicenses) {
                return false;
            }
            init();
            long time = System.currentTimeMillis();

            // Reactor called from the cartridge or the cartridge stub is decided by the call stack only
            if (product.equals(REACTOR)) {
                // A Reactor request from this cartridge class is decided only by its internal
                // usage entry, and returns false rather than falling back to read licenses when
                // that entry is missing or expired.
                if (internalUsageChecker.isLegalEnvironment("beldetia.jchem.cartridge.servlets.react.InteropReactor")) {
                    return internalUsageChecker.isLicensed(REACTOR, time);
                }
                // The cartridge stub counts only while test licenses are switched on, so it cannot
                // stand in for the cartridge in normal runs.
                if (addTestLicenses && internalUsageChecker.isLegalEnvironment("beldetia.license.util.CartridgeStub")) {
                    return internalUsageChecker.isLicensed(REACTOR, time);
                }
            }

            // The checks run from cheapest to costliest: a plain map lookup, then a call stack
            // walk for registered environments, then the lookup for the exact environment name
            // passed in.
            if (hasValidLicense(product, time)) {
                verifyLogger.fine("Quick check passed: " + product);
                return true;
            }
            
            if (internalUsageChecker.isLicensed(product, time)) {
                return true;
            }

            if (isLicensedQuickCheck(product, env, time)) {
                return true;
            }
            
            // Structure to Name is also granted by the IUPAC naming license or a license named
            // "Structure to Name". Each recursive call takes both locks again, which is allowed
            // because Java monitors are reentrant.
            if (STRUCTURE_TO_NAME.equals(product)) {
                return (isLicensed(IUPAC_NAMING_PLUGIN, env) || isLicensed("Structure to Name", env));
            } else {
                return false;
            }
        }
    }

    /**
     * Expired entries are removed as they are found, so validLicenses shrinks over time and later
     * lookups for that product fail without comparing times. A refresh is needed to restore an
     * entry.
     */
    private boolean hasValidLicense(String product, long currentTime) {
        
        if (validLicenses.containsKey(product)) {
            long expTime = ((Long) validLicenses.get(product)).longValue();
            // The expiry time counts as still valid, and Long.MAX_VALUE works as a license that
            // never expires.
            if (currentTime <= expTime) {
                return true;
            } else {
                validLicenses.remove(product);
            }
        }
        return false;
    }    
    
    /**
     * The environment must match a key exactly; the empty string passed by the one-argument
     * overloads only matches an entry registered under "".
     */
    private boolean isLicensedQuickCheck(String product, String environment,  long currentTime) {
        if (internalLicenseUsages.containsKey(product)) {
            HashMap<String, Long> extraLicenses = (HashMap<String, Long>) internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {

                long expTime = ((Long) extraLicenses.get(environment)).longValue();
                if (currentTime <= expTime) {
                    verifyLogger.fine("Quick check passed: " + product + ", " + environment);
                    return true;
                } else {
                    // Once one environment has expired, every environment entry for this product
                    // is dropped, not just the expired one.
                    internalLicenseUsages.remove(product);
                }
            }
        }

        return false;
    }
    
    /**
     * Returns the strongest License instance for the given product.
     *
     * @param      product  name of the product to check
     * @return     strongest license for given product
     */
    public synchronized License getStrongestLicense(String product) {
        init();
        return LicenseReader.getInstance().getStrongestLicense(product);
    }

    /**
     * Returns the number of Search operations allowed by JChemLicense per minute.
     *
     * @return     number of Search operations allowed by JChemLicense per minute.
     */
    public synchronized int getJChemSearchPerMin() {
        init();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Returns the number of Search operations allowed by JChemLicense per minute in case of the specified environment.
     *
     * @param      env	name of the environment to check
     * @return     number of Search operations allowed by JChemLicense per minute in case of the specified environment,
     *		   unlimited for the Instant JChem environment.
     */
    public synchronized int getJChemSearchPerMin(String env) {
        init();
        // The Instant JChem environment has no per-minute search limit.
        return ("InstantJChemLicenseEnvironment".equals(env)) ? Integer.MAX_VALUE : LicenseReader.getInstance().getJChemSearchPerMin();

    }

    /**
     * Checks whether you have a valid License for the given product.
     *
     * @param      product   name of the product to check
     * @throws     LicenseException 	if there is no valid License for the given product
     */
    public synchronized void checkLicense(String product) throws LicenseException {
        checkLicense(product, "");
    }

    /**
     * Checks whether you have a valid License for the given product and environment.
     *
     * @param	   product   name of the product to check
     * @param      env	env name of the environment to check
     * @throws     LicenseException 	if there is no valid License for the given product
     */
    public final synchronized void checkLicense(String product, String env) throws LicenseException {

        // A failed check first rereads the license sources once and tries again, so a license
        // added while the program runs is picked up without a restart. With ignoreRefresh set it
        // fails at once.
        if (!isLicensed(product, env)) {
            if (ignoreRefresh) {
                throw new LicenseException(product, env);
            } else {
                refresh();
            }
            if (!isLicensed(product, env)) {
                // A Reactor failure under the cartridge environment names the product "Reactor
                // Professional" in the exception.
                if (product.equals(REACTOR) && env != null && env.equals(CARTRIDGE)) {
                    throw new LicenseException(product + " " + "Professional", env);
                } else {
                    throw new LicenseException(product, env);
                }
            }
        }
    }

    /** Registers a license environment for the given products.
     * @param clazz the full class name of the given license environment
     * @param licenses the license names of the products
     */
    public synchronized void registerInternalLicense(String clazz, List<String> licenses) {
        // Registration is accepted only when one of these two classes is on the call stack; any
        // other caller is ignored silently.
        if (internalUsageChecker.isLegalEnvironment("com.im.commons.misc.LicenseRegistration")) {
            // only JChem Base unless IJC registration is allowed
            for (String license : licenses) {
                // Without allowIJCRegistration, the first name other than JChem Base stops the
                // loop, and names listed before it stay registered.
                if (!license.equals(JCHEM)
                        && !allowIJCRegistration) {
                    return;
                }
                HashMap<String, Long> extraLicenses = internalLicenseUsages.get(license);
                if (extraLicenses == null) {
                    extraLicenses = new HashMap<String, Long>();
                }
                // Registered environments never expire, because their time is Long.MAX_VALUE.
                extraLicenses.put(clazz, Long.MAX_VALUE);

                internalLicenseUsages.put(license, extraLicenses);
            }
        } else if (internalUsageChecker.isLegalEnvironment("beldetia.license.LicenseEnvironmentAcceptanceTest")) {
            for (String license : licenses) {

                HashMap<String, Long> extraLicenses = internalLicenseUsages.get(license);
                if (extraLicenses == null) {
                    extraLicenses = new HashMap<String, Long>();
                }
                extraLicenses.put(clazz, Long.MAX_VALUE);

                internalLicenseUsages.put(license, extraLicenses);
            }
        }

    }

    /**
     * Returns a list of the License instances for the given product and term.
     *
     * @param      product   name of the product to check
     * @param      term	business period
     * @return     the matching licenses.
     */
    public synchronized ArrayList<License> getLicenses(String product, String term) {
        init();
        return LicenseReader.getInstance().getLicenses(product, term);
    }

    /**
     * Reports the read Licenses.
     *
     * @return     report of the read licenses.
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    /** Reports the licenses available for the given product and
     *  the given business period.
     *
     * @param      product   to check
     * @param      term	business period
     * @return     a string report, similar to report()
     */
    public synchronized String report(String product, String term) {
        init();
        return LicenseReader.report(product, term);
    }

    /** Reports the licenses available for the given product and
     *  the given business period.
     *
     * @param      product   name of product to check
     * @param      term	period of the license
     * @param      expired passed on to the license reader's report
     * @return     a string report, similar to report()
     */
    public synchronized String report(String product, String term, boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, term, expired);
    }

    /**
     * Technical report of the licenses.
     *
     * @return     always an empty String.
     */
    public synchronized String techreport() {
        // Always an empty string; init still runs so the licenses are processed.
        init();
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }

    /**
     * Checks the expiration of the licenses found for the given product.
     *
     * @param      product   name of the Product to check
     * @return     true if expired.
     */
    public synchronized boolean isExpired(String product) {
        init();
        return LicenseReader.getInstance().isExpired(product);
    }

    /**
     * Checks whether the licenses found for the given product are about to expire.
     *
     * @param      product   name of the Product to check
     * @return     true if about to expire.
     */
    public synchronized boolean isAboutToExpire(String product) {
        init();
        return LicenseReader.getInstance().isAboutToExpire(product);
    }

    /**
     * Sets the ignore flag according to the parameter.
     * While it is set, isLicensed always returns false.
     */
    public void ignoreReadLicenses(boolean b) {
        ignoreReadLicenses = b;
    }

    /**
     * While set, checkLicense does not call refresh() before failing.
     */
    public void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
    }

    public Object getIsLicensedLock() {
        return isLicensedLock;
    }

    /**
     * Call this with true to add dummy licenses.
     * @param b 
     */
    public void addTestLicenses(boolean b) {
        addTestLicenses = b;
    }

    /**
     * Converts all read Licenses to technical licenses.
     *
     * @param      readLicenses the licenses read by LicenseReader
     */
    private void convertToTechnicalLicense(ArrayList<License> readLicenses) {

        for (License license : readLicenses) {
            LicenseConverter.convert(license, validLicenses, internalLicenseUsages);
        }
    }

    /**
     * Prints the report for the license file given as the first argument; with no argument the
     * exception is caught and its stack trace printed.
     */
    public static void main(String[] args) {
        try {
            LicenseReader.getInstance().setLicenseFile(args[0]);
            installLogger.finer(getInstance().report());
            installLogger.finer("----------");

            installLogger.finer(getInstance().techreport());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the class names of the current call stack.
     */
    public Vector<String> getCurrentCallStack() {
        return internalUsageChecker.getCallStack();
    }

    /**
     * Grants internal license usages if a registered environment class is on the call stack.
     */
    final class InternalLicenseUsageChecker extends SecurityManager {

        /**
         * Checks for internal license usage.
         * @param product  
         * @param time
         * @return true if a registered environment is on the call stack and not expired
         */
        public boolean isLicensed(String product, long time) {
            
            // Entries are checked in map order and the first registered environment on the stack
            // that has not expired grants the license.
            HashMap<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }
            Iterator<String> iter = internalUsages.keySet().iterator();
            while (iter.hasNext()) {
                String environment = (String) iter.next();
                if (isLegalEnvironment(environment) && time <= ((Long) internalUsages.get(environment)).longValue()) {
                    verifyLogger.fine("License environment checker passed: " + product);
                    return true;
                }
            }
            return false;
        }

        public boolean isLegalEnvironment(String environment) {
            // A LicenseThread adds the stack recorded for it, so work handed to another thread
            // keeps the environment of the code that started it.
            Vector<String> callStack = getCallStack();
            // a LicenseThread also carries a recorded call stack
            if (Thread.currentThread() instanceof LicenseThread) {
                callStack.addAll(((LicenseThread) Thread.currentThread()).getCallStack());
            }


            // The match is an exact class name; subclasses and packages are not matched.
            return callStack.contains(environment);
        }

        /**
         * Returns the class names of the current call stack.
         */
        public Vector<String> getCallStack() {
            // getClassContext from SecurityManager gives the classes of the current execution
            // stack, so no security manager needs to be installed.
            Class[] classes = super.getClassContext();
            Vector<String> cs = new Vector<String>();

            for (Class c : classes) {
                cs.add(c.getName());
            }

            return cs;
        }
    }
}
