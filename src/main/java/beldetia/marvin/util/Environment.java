package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.ole.MarvinOleServer;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * This class collects some info about the running application's (java) environment,
 * and provides a few routines whose function depends on the said environment.
 */

public class Environment extends BasicEnvironment {

    /**
     * true if running on Linux
     */
    public static final boolean LINUX;
    /**
     * true if running on Macintosh
     */
    public static final boolean MACOS;
    /**
     * true if running on Windows
     */
    public static final boolean MSWINDOWS;
    /**
     * true if the security manager denies access to system properties
     */    
    public static final boolean UNTRUSTED;
    /**
     * true if running in an applet
     */
    public static final boolean APPLET;
    /**
     * true if running from command line. This is an estimate. See code for details.
     */
    public static final boolean LIKELY_COMMAND_LINE;
    /**
     * true if running webstarted
     */
    public static final boolean JAVAWEBSTART;
    /**
     * true if java version is 1.4 or above
     */
    public static final boolean JAVA14_COMPATIBLE;
    /**
     * true if java version is 1.4.2 or above
     */
    public static final boolean JAVA142_COMPATIBLE;
    /**
     * true if java version is 1.5 or above
     */
    public static final boolean JAVA15_COMPATIBLE;
    /**
     * true if java version is 1.6 or above
     */
    public static final boolean JAVA16_COMPATIBLE;

    /**
     * true if copying images to the clipboard is enabled
     */
    public static final boolean IMAGECOPY_ENABLED;

    private static int      isMarvinInJar = -1;

    private static boolean isSkinEnabled = false;
    
    private static boolean safariOnMac = false;
    
    private static boolean useDefaultDatatransferConfig = false;

    static {
        String os = System.getProperty("os.name");
        // os.name is read without a guard, so a missing property would fail class initialization.
        LINUX = os.startsWith("Linux");
        MACOS = os.startsWith("Mac OS");
        MSWINDOWS = os.startsWith("Windows");

        // untrusted if the security manager does not allow reading "user.home"
        boolean flag = false;
        try {
            SecurityManager sm = System.getSecurityManager();
            if ( sm != null )
                sm.checkPropertyAccess("user.home");
        } catch( Throwable thw ) {
            // Any throwable from the check, including a security exception, marks the environment
            // as untrusted.
            flag = true;
        }
        UNTRUSTED = flag;

        if (!UNTRUSTED) {
            flag = false;
        } else {
            flag = true;
        }

        // concentrate applet related tests here

        if (!UNTRUSTED) {
            String s;
            // Applet mode is detected only through this property when trusted; an untrusted
            // environment is always treated as an applet.
            s = System.getProperty("os.name.applet");
            flag = s != null && s.equals("true");
        }   
        APPLET = flag;

        flag = false;
        if (!APPLET) try {
            // Web Start detection is skipped for applets, and a failure to read the properties
            // leaves it false.
            flag = ((System.getProperty("deployment.javaws.version")) != null) || ((System.getProperty("javawebstart.version")) != null);
        } catch (Throwable thw) {
        }
        JAVAWEBSTART = flag;

        String jver = System.getProperty("java.version");
        // Versions are checked by prefix, so any version string not starting with 1.0 to 1.3
        // counts as at least 1.4.
        JAVA14_COMPATIBLE = !(jver.startsWith("1.3") || jver.startsWith("1.2") || jver.startsWith("1.1") || jver.startsWith("1.0"));
        // Each flag builds on the previous one, so a version counts as compatible only if it also
        // meets the earlier checks.
        JAVA142_COMPATIBLE = JAVA14_COMPATIBLE && !jver.startsWith("1.4.1");
        JAVA15_COMPATIBLE = JAVA142_COMPATIBLE && !jver.startsWith("1.4");
        JAVA16_COMPATIBLE = JAVA15_COMPATIBLE && !jver.startsWith("1.5");
        IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;

        LIKELY_COMMAND_LINE = checkCommandLine();
    }

    private static boolean checkCommandLine() {
        // to make an estimate, these are used:
        //  user.dir must differ from user.home
        //  $SHELL must be set and must not be /bin/sh
        //  on Mac: $TERM must be set as well
        try {
            String home = System.getProperty("user.home");
            String cwd = System.getProperty("user.dir");
            if (home == null || cwd == null || home.equals(cwd)) return false;
            String shell = System.getenv("SHELL");
            if (shell == null) return false;
            if (shell.equals("/bin/sh")) return false;
            // On Mac a shell alone is not enough, and TERM must also be set.
            if (!MACOS || (MACOS && System.getenv("TERM")!=null))
                return true;
        } catch (Throwable thw) { // maybe security exception
        }
        return false; // conservative choice.
    }

    /**
     * Tests if the current user is an admin (or root) user.
     */
    public static synchronized boolean isAdmin() {
        boolean flag = false;
        // When untrusted, file access is not attempted and the result is false.
        if (!UNTRUSTED) try {
            File dir = null;
            if (MSWINDOWS) {
                // search java.library.path for \System32.
                String jlibpath = System.getProperty("java.library.path");
                StringTokenizer st = new StringTokenizer(jlibpath,
                        System.getProperty("path.separator"));
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    String lws = s.toLowerCase();
                    // Both forms, with and without a trailing backslash, are matched
                    // case-insensitively.
                    if (lws.endsWith("\\system32") || lws.endsWith("\\system32\\")) {
                        dir = new File(s);
                        break;
                    }
                }
            }
            if (dir == null) {
                // No clue... try the java.home property.
                dir = new File(System.getProperty("java.home"));
            }
            // A missing directory returns false instead of reporting admin rights.
            if (!dir.exists() || !dir.isDirectory())
                return flag;
            // test if able to write files into this directory
            File f = new File(dir, ".beldetia-writecheck.tmp");
            // Admin rights are judged by whether a file can be written into a system directory;
            // any I/O or security failure means false.
            FileOutputStream fout = new FileOutputStream(f);
            fout.write(0);
            fout.close();
            f.delete();
            flag = true;
        } catch (IOException ioex) {
        } catch (SecurityException sex) {
        }
        return flag;
    }

    /**
     * Multilook and Feel mode switch
     * @param b enables Multilook and Feel mode (not installs Plastic L&F)
     */
    public static synchronized void setSkinEnabled(boolean b) {
        isSkinEnabled = b;
    }
    
    /**
     * Returns true if Multilook and Feel mode is enabled
     */
    public static boolean isSkinEnabled() {
        return isSkinEnabled;
    }
    
    /**
     * Installs Plastic Look and Feel
     * @param set sets generally the L&F for the application (can be overriden)
     * @return true if the installation succeed
     */
    public static boolean installPlasticLookAndFeel(boolean set) {
        try {
            // PlasticLook and feel by jgoodies
            Class<?> plfClass = Class.forName("com.jgoodies.looks.plastic.PlasticLookAndFeel");
            Class<?> themeClass = Class.forName("com.jgoodies.looks.plastic.PlasticTheme");
            Method setThemeMethod = plfClass.getMethod("setPlasticTheme", themeClass);
            Class<?> skyBluerClass = Class.forName("com.jgoodies.looks.plastic.theme.SkyBluer");
            Object skyBluer = skyBluerClass.getConstructor().newInstance();
            setThemeMethod.invoke(null, skyBluer);
            UIManager.installLookAndFeel("JGoodies Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("JGoodies Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            if (set) {
                Class<?> plfXPClass = Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
                LookAndFeel plf = (LookAndFeel)plfXPClass.getConstructor().newInstance();
                UIManager.setLookAndFeel(plf);
            }
            return true;
        } catch(Exception e) {
            return false;
        }        
    }
    
    /**
     * Fetch the code base URL.
     */
    public static URL getCodeBase() {
        return codeBase;
    }

    /**
     * Set the code base URL.
     */
    public static synchronized void setCodeBase(URL url) {
        codeBase = url;
        try {
            // A null URL throws NullPointerException here, after the field has already been set.
            System.setProperty("beldetia.marvin.util.codeBase", url.toString());
        } catch( SecurityException ignored) {
        }
    }
    
    /**
     * @return false always
     * @deprecated 
     */
    @Deprecated
    public static boolean isDesktopApplication() {
        return false;
    }

    /**
     * Does nothing.
     * @deprecated 
     */
    @Deprecated
    public static void registerAsDesktopApplication() {
    }

    /**
     * Tests if the environment provides appropriate settings for MSpaceControl. See also {@link beldetia.marvin.space.MSpaceInstaller MSpaceInstaller}.
     */
    public static boolean isMSpaceEnabled() {
        boolean enabled = false;
        if (!UNTRUSTED && JAVA15_COMPATIBLE) {
            enabled = true;
            // Without a code base, the feature is enabled only if the installer class can be
            // loaded.
            if (getCodeBase() == null) {
                try {
                    Class.forName("beldetia.marvin.space.MSpaceInstaller");
                } catch (Exception e) {
                    enabled = false;
                }
            }
        }
        return enabled;
    }

    /**
     * Get a resource from the code base.
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename) {
        return BasicEnvironment.getResourceAsStream(cl, filename);
    }

    /**
     * Get a resource from the code base, optionally ignoring the cache.
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename, boolean ignoreCache) {
        return BasicEnvironment.getResourceAsStream(cl, filename, ignoreCache);
    }

    public static URL getLocalURL(Class<?> cl, String filename) {
        String s = filename;
        if (!s.startsWith("/"))
            s = "/" + s;
        URL url = null;
        try {
            // The normalized path s is not used; the original filename is passed.
            url = FindCodeBase.getResource(cl, filename);
        } catch (SecurityException sex) {
            sex.printStackTrace();
        }
        return url;
    }

    public static synchronized void printMem() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        StringBuffer sb = new StringBuffer("Memory: ");
        DecimalFormat fmt = new DecimalFormat("0.0");
        sb.append(fmt.format(total / 1048576.));
        sb.append("MB total\t");
        sb.append(fmt.format((total - free) / 1048576.));
        sb.append("MB used");
        System.err.println(sb.toString());
    }

    public static void downloadURL(URL url, File localfile) throws IOException {
        int buff_size = 1000;
        BufferedInputStream is = new BufferedInputStream(url.openStream());
        File parentDir = localfile.getParentFile();
        if (parentDir != null && !parentDir.exists())
            parentDir.mkdirs();
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localfile));
        byte[] buff = new byte[buff_size];
        int size;
        // Streams are closed only on success, and an exception while copying leaves them open.
        while ((size = is.read(buff, 0, buff_size)) != -1) {
            os.write(buff, 0, size);
        }
        os.flush();
        is.close();
        os.close();
    }

    public static boolean isOLECopyPlatform() {
        if (MSWINDOWS && !UNTRUSTED)
            return true;
        else
            return false;
    }
    
    public static boolean isOLESupported() {
        // The class-ID lookup is made only after the platform check succeeds.
        return isOLECopyPlatform() && MarvinOleServer.getMarvinDocClsid() != null;
    }

    public static boolean isOLEServerPlatform() {
        return MSWINDOWS && !UNTRUSTED && !APPLET && isMarvinInJar();        
    }

    public static boolean isMarvinInJar() {
        // The result is cached after the first call, with -1 meaning not yet checked, 1 in a jar
        // and 0 otherwise.
        if (isMarvinInJar == -1) {
            URL u = Environment.class.getResource("/beldetia/marvin/util/Environment.class");
            if (u != null && u.getProtocol().equals("jar"))
                isMarvinInJar = 1;
            else
                isMarvinInJar = 0;
        }
        return isMarvinInJar == 1;        
    }

    /**
     * @deprecated do not use, does nothing
     */
    @Deprecated
    public static void inputFileAddedAtStart() {
    }

    /**
     * @return always false
     * @deprecated
     */
    @Deprecated
    public static boolean savedFileChooserCwdUseableAtFirstTime() {
        return false;
    }
    
    /**
     * Returns the number of available processors from the java runtime object
     */
    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }    
    
    /**
     * Returns true if this host has more than 1 processors
     */
    public static boolean hasMultipleProcessors() {
        return getProcessorCount() > 1;
    }    

    /**
     * Sets whether the applet runs in Safari on Mac.
     */
    public static void setSafariOnMac(boolean b) {
        safariOnMac = b;
    }

    /**
     * Returns true in case of an applet running on Mac in Safari
     */
    public static boolean isSafariOnMac() {
        return (MACOS && APPLET && safariOnMac);
    }
       

    /**
     * Sets whether the default data transfer configuration is used. Has effect only in applets.
     */
    public static void setUseDefaultDatatransferConfig(boolean isdefault) {
        // only applets may change this setting
        if (!APPLET) {
            return;
        }
        useDefaultDatatransferConfig = isdefault;
    }

    /**
     * Returns true if the default data transfer configuration is used; always false outside applets.
     */
    public static boolean isUseDefaultDatatransferConfig() {
        if (!APPLET) {
            return false;
        }
        return useDefaultDatatransferConfig;
    }    
}
