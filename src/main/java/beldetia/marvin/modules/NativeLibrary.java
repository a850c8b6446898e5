package beldetia.marvin.modules;

import beldetia.marvin.modules.win.UnsupportedPlatformException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Base class for managing a native library.
 * 
 */
public abstract class NativeLibrary {

    protected boolean isInitFailed = false;

    /** x86 or x64 depending on system */
    private static final String arch;

    static {
        // An "unknown" value counts as absent. Otherwise an os.arch containing "64" (for example
        // "amd64") means 64 bits, and the default is 32. Only "32" maps to x86; anything else maps
        // to x64.
        String archBits = System.getenv("sun.arch.data.model");

        if (archBits != null && archBits.equalsIgnoreCase("unknown")) {
            archBits = null;
        }
        if (archBits == null) {
            final String osArch = System.getProperty("os.arch");
            if (osArch != null && osArch.contains("64")) {
                archBits = "64";
            }
        }
        if (archBits == null) {
            archBits = "32";
        }
        arch = archBits.equals("32") ? "x86" : "x64";
    }

    private File libraryDir;

    private String libName;

    /** either the jar name of the jar to be downloaded or the jar name in the full zip */
    private String jarFile;

    /** the canonical path of the library after it is extracted */
    protected String dllPath;

    /**
     * Initializes a native library.
     * @param name library name
     * @param jarname name of the jar file where this native library is included
     * @param libdir directory of library files
     */
    public NativeLibrary(final String name, final String jarname, final File libdir) {

        // The abstract methods run from this constructor, before any subclass field initializers.
        // On another OS the fields stay null and no exception is thrown.
        if (!this.isPreferredOS()) {
            this.initializationFailed();
            return;
        }

        // An untrusted context throws rather than reporting through initializationFailed.
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: " + name + " is not accessible.");
        }

        this.libName = name.contains("%arch%") ? name.replace("%arch%", NativeLibrary.arch) : name;
        this.libraryDir = libdir;
        this.jarFile = jarname.contains("%arch%") ?
            jarname.replace("%arch%", NativeLibrary.arch) : jarname;
        try {
            // install sets dllPath, which init loads, so the order matters. An IOException from
            // either step is reported through initializationFailed.
            this.install();
            this.init();
        } catch (final IOException e) {
            this.initializationFailed();
        }
    }

    /**
     * @return true if this class should be initialized on this operating system.
     *
     */
    protected abstract boolean isPreferredOS();

    /**
     * Called when initialization failed on this platform.
     *
     */
    protected abstract void initializationFailed();

    /**
     * Statically loads the library locally.
     * @throws IOException if it failed to load the library
     */
    protected void init() throws IOException {
        // Load failures become IOException so the constructor can handle them in one catch.
        // System.load needs an absolute path, which install provides through getCanonicalPath.
        if (this.isPreferredOS() && !Environment.UNTRUSTED) {
            try {
                System.load(this.dllPath);
            } catch (final UnsatisfiedLinkError e) {
                throw new IOException("File " + this.dllPath + " cannot be loaded, file did not found.");
            } catch (final SecurityException e) {
                throw new IOException("File " + this.dllPath + " cannot be loaded due to security problems.");
            } catch (final NullPointerException e) {
                throw new IOException("Dll file name cannot be calculated for " + this.libName + ".");
            }
        } else {
            throw new UnsupportedPlatformException(this.libName + " are not supported in this platform.");
        }
    }

    /**
     * Installs the native library locally from a remote or local jar file.
     * @throws IOException if some IO error occurred
     */
    protected void install() throws IOException {
        if (!this.libraryDir.exists() && !this.libraryDir.mkdirs()) {
            throw new IOException("Cannot create " + this.libraryDir.getAbsolutePath());
        }
        final File dllfile = new File(this.libraryDir, this.libName);
        final URL codebase = Environment.getCodeBase();
        File localjar = null;
        String natjarname = this.getNativeJarName(null, null);

        if (codebase != null) {
            // With a codebase, the jar is downloaded on every install, even when the library file
            // is already extracted.
            final URL remotejar = new URL(codebase, natjarname);
            localjar = new File(this.libraryDir, natjarname);
            Environment.downloadURL(remotejar, localjar);

        } else {
            final String codebasedir = FindCodeBase.getCodeBaseDir();
            if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(codebasedir)) {
                // Under Java Web Start a non-null prefix is permanently prepended to the stored
                // jar name: "RM" and "a.jar" give "RMa.jar", and each further call adds it again.
                natjarname = this.getNativeJarName("RM", null);
            }
            localjar = new File(codebasedir, natjarname);
            // If the jar is missing from the codebase directory, the directory named by this
            // environment variable is tried next.
            if (!localjar.exists() && System.getenv("CHEMAXONLIB") != null) {
                localjar = new File(System.getenv("CHEMAXONLIB"), natjarname);
            }
        }

        // An existing library file is reused as is and never extracted again.
        if (!dllfile.exists()) {
            InstallFromJar.extractFromJar(localjar, this.libName, this.libraryDir);
        }
        if (!dllfile.canRead()) {
            throw new IOException("Cannot find " + dllfile.getAbsolutePath());
        }
        this.dllPath = dllfile.getCanonicalPath();
    }

    private String getNativeJarName(final String cachePrefix, final String cachePostfix) {
        if (Environment.JAVAWEBSTART) {
            if (cachePrefix != null) {
                this.jarFile = cachePrefix + this.jarFile;
            }
            if (cachePostfix != null) {
                this.jarFile += cachePostfix;
            }
        }
        return this.jarFile;
    }
}
