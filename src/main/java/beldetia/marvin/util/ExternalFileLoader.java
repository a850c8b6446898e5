/*
 * Locates a named file on disk or at a URL next to the application code base, so it can be read
 * from outside the packaged archive. The constructor normalizes the name and resolves the location
 * once through findOutJar. getFileOutJar exposes that location, and openFileOutJar opens a new
 * stream on each call. I/O and malformed-URL failures are turned into null rather than thrown.
 */
package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ExternalFileLoader opens a file found outside the jar.
 */

public class ExternalFileLoader {
    private String filename = null;
    private String fileOutJar = null;

    /**
     * Looks up the given file outside the jar.
     */
    public ExternalFileLoader(String filename) {
        // Only one leading slash is removed, so "/a/b.txt" becomes "a/b.txt" and is joined as a
        // relative name to a directory or URL.
        if (filename.startsWith("/")) {
            this.filename = filename.substring(1);
        } else {
            this.filename = filename;
        }
        // Resolved once here, so a file that appears later is not seen by this instance.
        fileOutJar = findOutJar();
    }

    public String getFilename() {
        return filename;
    }

    public String getFileOutJar() {
        return fileOutJar;
    }

    /**
     * Opens the file found outside the jar, or returns null if it cannot be opened.
     */
    public InputStream openFileOutJar() {
        InputStream is = null;
        if (fileOutJar == null) {
            return null;
        }
        // The stored location is either a URL string or a canonical file path, and the same test
        // used in findOutJar picks how to open it.
        if (FindCodeBase.isURL(fileOutJar)) {
            try {
                URL url = new URL(fileOutJar);
                return url.openStream();
            } catch (MalformedURLException muex) {
            } catch (IOException ioex) {
            }
        } else {
            try {
                return (new FileInputStream(fileOutJar));
            } catch (IOException ioex) {
            }
        }
        // Reached only when opening failed, so is is still null.
        return is;
    }

    /* find it outside the jar */
    private String findOutJar() {
        String cbdir = FindCodeBase.getCodeBaseDir();
        // When running from a jar, the code base directory is searched first and then its parent.
        if (Environment.isMarvinInJar()) {
            try {
                if (!FindCodeBase.isURL(cbdir)) {
                    File fdir = new File(cbdir);
                    File f = new File(fdir, filename);
                    if (f.exists()) {
                        return f.getCanonicalPath();
                    } else {
                        // If the code base directory has no parent, getParentFile gives null and
                        // java.io.File then resolves filename against the current directory.
                        fdir = fdir.getParentFile();
                        f = new File(fdir, filename);
                        if (f.exists()) {
                            return f.getCanonicalPath();
                        }
                    }
                } else {
                    // For a URL code base the name is resolved relative to it, without checking
                    // that anything exists there. If cbdir lacks a trailing slash, its last path
                    // segment is replaced.
                    URL cbdirUrl = new URL(cbdir);
                    URL url = new URL(cbdirUrl, filename);
                    return url.toString();
                }
            } catch (MalformedURLException muex) {
                return null;
            } catch (IOException ioex) {
                return null;
            }
        } else { /* from the code base directory */

            // Outside a jar only the code base directory itself is checked, and only when access
            // to system properties is not denied.
            if (!Environment.UNTRUSTED) {
                try {
                    File fdir = new File(cbdir);
                    if (!fdir.exists()) {
                        return null;
                    }
                    File f = new File(fdir, filename);
                    if (f.exists()) {
                        return f.getCanonicalPath();
                    }
                } catch (IOException ioex) {
                    return null;
                }
            }
        }
        return null;
    }
}
