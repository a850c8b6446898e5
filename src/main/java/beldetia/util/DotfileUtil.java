package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the user's settings directory, ${user.home}/.beldetia (the system property
 * "beldetia.dotdir" can point elsewhere).
 */
public final class DotfileUtil {
    private DotfileUtil() {
    }

    /** The settings directory path. */
    public static String getDotDir() {
        String d = System.getProperty("beldetia.dotdir");
        // The property replaces the whole path, not just the directory name.
        return d != null ? d : System.getProperty("user.home") + File.separator + ".beldetia";
    }

    /** The file of the given relative path (a leading "/" is allowed) in the settings directory. */
    public static File getDotFile(String name) {
        // All leading separators are stripped so the name stays relative to the settings
        // directory; "/a/b" becomes "a/b".
        while (name.startsWith("/") || name.startsWith(File.separator)) {
            name = name.substring(1);
        }
        // '/' is turned into the platform separator, so "a/b.txt" works on every system.
        return new File(getDotDir(), name.replace('/', File.separatorChar));
    }

    /** Like getDotFile, with the parent directories created. */
    public static File getDotFileWithEnsuredPath(String name) {
        File f = getDotFile(name);
        File p = f.getParentFile();
        // Only the directories are created, not the file itself.
        if (p != null && !p.isDirectory()) {
            p.mkdirs();
        }
        return f;
    }

    /** Last modification time of the file, 0 if it does not exist. */
    public static long lastModified(String name) {
        return getDotFile(name).lastModified();
    }

    public static InputStream open(String name) throws IOException {
        return new FileInputStream(getDotFile(name));
    }

    /** Creates (overwrites) the file, making the directories as needed. */
    public static OutputStream create(String name) throws IOException {
        // An existing file is truncated.
        return new FileOutputStream(getDotFileWithEnsuredPath(name));
    }
}
