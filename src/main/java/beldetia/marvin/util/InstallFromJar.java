package beldetia.marvin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A utility class providing static methods to extract one or all entries from a jar file.
 *
 */
public class InstallFromJar
{
    private static boolean DEBUG = false;

    /**
     *
     * Extract all entries of a jar file directly under a target directory.
     * @param jarf - jar file
     * @param todir - target directory
     * @throws IOException
     */
    public static void extractJar(File jarf, File todir)
        throws IOException
    {
	// "*" extracts every non-directory entry except those under META-INF/.
	extractFromJar(jarf, "*", todir);
    }

    /**
     *
     * Extract an entry or entries of a jar file directly under a target directory.
     * @param jarf - jar file
     * @param queryentry - the name of the entry to be extracted or <code>"*"</code>
     *                     to extract all entries except those under <code>META-INF</code> 
     * @param todir - target directory
     * @throws IOException
     */
    public static void extractFromJar(final File jarf, final String queryentry, final File todir)
        throws IOException
    {
        if (!jarf.exists()) {
            throw new IOException(jarf.getAbsolutePath()+" is not found.");
        }

	// The JarFile is closed when extraction ends.
	JarFile jarfile = new JarFile(jarf.getAbsolutePath());
	try {
        report(jarfile.getName());
	
	Enumeration e = jarfile.entries();

	while (e.hasMoreElements()) {
	    JarEntry je = (JarEntry) e.nextElement();

	    if (je.isDirectory()) 
            {
                continue;
            }

	    String name = je.getName();

	    // An exact name match also selects META-INF entries, because the META-INF/ exclusion
	    // applies only when the wildcard "*" is used.
	    if (name.equals(queryentry) || (queryentry.equals("*") && !name.startsWith("META-INF/"))) 
            {
		// A new 8 KB copy buffer is allocated for each matched entry.
		byte[] buf = new byte[8192];
		installFile(todir, jarfile, name, buf);
	    }
	}
	} finally {
	    jarfile.close();
	}
    }

    private static void installFile(File installDir, JarFile jar,
                             String fileName, byte[] buf)
        throws IOException {

        JarEntry entry = jar.getJarEntry(fileName);
        if (entry == null) {
            throw new IOException(jar.getName()+"does not include "+fileName);
        }

        InputStream is = jar.getInputStream(entry);
        BufferedOutputStream out = null;
        int len;

	File outputFile = new File(installDir, fileName);
	// Canonical-path containment keeps entries with names such as "../x" or absolute paths from
	// being written outside installDir. A violation aborts the whole extraction, and files already
	// written are left in place.
	if (!isInside(installDir, outputFile)) {
            throw new IOException(fileName+" is outside of "+installDir.getPath());
	}
	// Parent directories are created as needed, because directory entries are skipped during
	// iteration.
	if (outputFile.getParent() != null) {
            outputFile.getParentFile().mkdirs();
	}
        try {
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (Exception e) {
            throw new IOException("Cannot open "+fileName+" for writing");
        }

	try {
	    // A read() that returns 0 also ends the copy loop, not only -1.
	    while ((len = is.read(buf)) > 0) {
		out.write(buf, 0, len);
	    }
            out.flush();
	    out.close();
	} catch (IOException ioe) {
            // On a write failure the partial file is removed, and the original exception is
            // replaced by a generic message.
            outputFile.delete();
            throw new IOException("Cannot write "+fileName+" to local machine");
	}

        String outputPath;
        try {
            // The path is only used for the report message, so the absolute path is good enough if
            // canonicalization fails.
            outputPath = outputFile.getCanonicalPath();
        } catch (IOException ioe) {
            outputPath = outputFile.getAbsolutePath();
        }
        report("Save "+fileName+" from "+jar.getName()+" as "+outputPath);
    }

    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The separator is appended so that "/a/b" does not accept a sibling such as "/a/bc/x".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static void report(String msg) {
        if (DEBUG) {
            System.err.println(msg);
        }
    }

}
