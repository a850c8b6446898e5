/*
 * Installs a named component's jar into a per-user lib directory on first use and reports the
 * directory holding its extracted files. get makes an instance, and getInstalledDir calls install
 * only while installedDir is null, then returns the cached directory. install reuses an existing
 * directory, or extracts into a fresh numbered temporary directory and renames it into place. The
 * jar is downloaded from Environment.getCodeBase() when that gives a URL; otherwise it comes from
 * a code base URL under Java Web Start, or from a local jar found by findLocalJar.
 */
package beldetia.marvin.util;

import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstalledComponent {
	private String name;

	/**
         * Get the object for jar file <tt>name</tt>.
         * With this method we get the name of the jar file to install locally.
	 */
	public static InstalledComponent get(String name) {
		// Each call makes a new instance, so installedDir is not shared between instances with the
		// same name; a second instance repeats the check in install, which then finds the existing
		// directory.
		return new InstalledComponent(name);
	}

	/**
         * Get the directory for locally installed classes.
	 */
	public synchronized File getInstalledDir() throws IOException {
		// If install throws, installedDir stays null and the next call tries again; synchronized
		// keeps two threads of one instance from installing at once.
		if (installedDir == null) {
			install();
		}
		return installedDir;
	}

	private InstalledComponent(String name) {
		this.name = name;
	}

	private String className = null;
	private File installedDir = null;

	private void install() throws IOException {
		// Checked before any file is touched, so an untrusted environment leaves nothing on disk.
		if (Environment.UNTRUSTED) throw new SecurityException("Non secure context: "+name+" component cannot be installed locally");
		File futureInstalledDir = DotfileUtil.getDotFile("lib" + "/" + name);
		// An existing directory is taken as a finished install; its contents are not checked.
		if (futureInstalledDir.exists()) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, 
                                       name + " is already installed in "
                                       + futureInstalledDir);
                        }
			installedDir = futureInstalledDir;
                } else {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Starting installation of "
                                   + name 
                                   + " into "
                                   + futureInstalledDir);
                    }
                    // Take a part of it optimistically.  If a parallel
                    // process is taking a part of it, then at the end
                    // one of the part-takers will get the whole.
                    // There is always a possibility that a busybody
                    // process erases the existing partial installation.
                    for (int i = 0; ; ++i) {
                        // Tries name.tmp0, name.tmp1 and so on, claiming the first that does not
                        // exist; for example, if name.tmp0 is left from another process, name.tmp1
                        // is used. The loop ends only at the break or an exception.
                        File tmpDir = DotfileUtil.getDotFile("lib" + "/" 
                                                             + name 
                                                             + ".tmp" + i);
                        if (!tmpDir.exists()) {
                            // mkdirs also returns false if another process created this directory
                            // after the exists check, which ends the install with an exception
                            // instead of trying the next number.
                            if (!tmpDir.mkdirs()) {
                                throw new IOException("Cannot create "
                                                      + tmpDir.
                                                      getAbsolutePath());
                            }
                            if (logger.isLoggable(Level.FINER)) {
                                logger.log(Level.FINER, 
                                           "Installing "
                                           + name 
                                           + " into "
                                           + tmpDir
                                           + " first");
                            }
                            URL codebase = Environment.getCodeBase();
                            if (codebase!=null) {
                                appletInstall(tmpDir, codebase);
                            }
                            else {
                                nonAppletInstall(tmpDir);
                            }
			
                            // On failure the filled temporary directory is left behind.
                            if (tmpDir.renameTo(futureInstalledDir)) {
                                installedDir = futureInstalledDir;
                            } else {
                                throw new IOException("Cannot rename "
                                                      + tmpDir + " to "
                                                      + futureInstalledDir);
                            }
                            break;
                        }
                    }
                }
	}

	private String getCodeBaseDir() {

		String codeBaseDir = null;

		try {
			// Any failure here, errors included, falls through to the lookup without a class name.
			codeBaseDir = FindCodeBase.getCodeBaseDir(className);
		}
		catch (Throwable thw) {
		}

		if (codeBaseDir==null) {
			codeBaseDir = FindCodeBase.getCodeBaseDir();
		}
		return codeBaseDir;
	}

	private void nonAppletInstall(File tmpDir) throws IOException {

		String codeBaseDir = getCodeBaseDir();
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, 
                               "Non-applet install of " 
                               + name
                               + " from "
                               + "codeBaseDir=" + codeBaseDir);
                }
		// Under Java Web Start a code base that is a URL is downloaded the same way as a code base
		// from Environment; any other code base is searched as a local directory.
		if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codeBaseDir)) {
			URL codebase = new URL(codeBaseDir);
			appletInstall(tmpDir, codebase);
		} else {
			File localJar = findLocalJar(codeBaseDir);
			InstallFromJar.extractJar(localJar, tmpDir);
		}
	}

	/* Looks for the jar of the component in the directory given by the
	   CHEMAXONLIB environment variable, then in codeBaseDir, then in
	   the lib directory next to codeBaseDir.
	   Under Java Web Start the jar name has an "RM" prefix.
	*/
	private File findLocalJar(String codeBaseDir) throws IOException {

					// TODO: refactor names to constants and use them everywhere
                String localJarName = getJarName(Environment.JAVAWEBSTART ? "RM" : null);

		File localJar;
                String dir; 

                // Under a security manager getenv may throw; that is treated like an unset
                // variable.
                try {
                    dir = System.getenv("CHEMAXONLIB");
                }
                catch (SecurityException e) {
                    dir = null;
                }
                if (dir!=null) {
                        localJar = new File(dir, localJarName);
                        if (exists(localJar)) return localJar;
                }
		localJar = new File(codeBaseDir, localJarName);
		if (exists(localJar)) return localJar;

		// For codeBaseDir /opt/x/bin this checks /opt/x/bin/../lib/name.jar.
		localJar = new File(codeBaseDir + File.separator + ".." + File.separator + "lib", localJarName);
		if (exists(localJar)) return localJar;

		throw new IOException("I'm sorry, I could not find " + localJarName);
	}

	private boolean exists(File file) {

		boolean res = file.exists();

		// Misses are logged only at FINE, so a failed search is traced through the log before the
		// exception below.
		if (!res && logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, file.getPath() + " does not exist");
		}
		return res;
	}
    private void appletInstall(File tmpDir, URL codebase) throws IOException {
        String jarName = getJarName(null);
        URL remotejar = new URL(codebase, jarName);
        // The downloaded jar sits inside tmpDir, so it is renamed along with the extracted files.
        File localjar = new File(tmpDir,jarName);
        Environment.downloadURL(remotejar, localjar);
        InstallFromJar.extractJar(localjar, tmpDir);
    }

	private String getJarName(String prefix) {

		// For name foo and prefix RM this gives RMfoo.jar; a null prefix gives foo.jar.
		String jarName = name + ".jar";
		if (prefix!=null) {
			jarName = prefix + jarName;
		}
		return jarName;
	}

        private final static Logger logger = 
            Logger.getLogger(InstalledComponent.class.getName());
}
