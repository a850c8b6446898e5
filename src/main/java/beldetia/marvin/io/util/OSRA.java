package beldetia.marvin.io.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs the OSRA optical structure recognition program on images. The program is looked up
 * as the "osra.path" system property or as "osra" on the PATH.
 */
public class OSRA {
    private OSRA() {
    }

    private static File executable() {
        String p = System.getProperty("osra.path");
        // When the property is set, it alone decides. A path that cannot be executed gives null,
        // with no PATH lookup.
        if (p != null) {
            File f = new File(p);
            return f.canExecute() ? f : null;
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            // Directories are searched in PATH order, and the first executable match wins.
            for (String name : new String[] {"osra", "osra.exe"}) {
                File f = new File(dir, name);
                if (f.isFile() && f.canExecute()) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Whether the OSRA program can be run. */
    public static boolean isAvailable() {
        return executable() != null;
    }

    /** Recognizes the structures of an image; returns them as SDF text. */
    public static String readSDFFromStream(InputStream is) throws IOException {
        File exe = executable();
        if (exe == null) {
            throw new IOException("OSRA is not available");
        }
        // The temporary image is deleted in the finally block, whether recognition works or not.
        File img = File.createTempFile("osra", ".img");
        try {
            Files.copy(is, img.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Process p = new ProcessBuilder(exe.getPath(), "-f", "sdf", img.getPath())
                    .redirectErrorStream(false).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is read to the end before waitFor, so a large SDF cannot fill the pipe and
            // block the process. Error output is discarded for the same reason.
            p.getInputStream().transferTo(out);
            p.waitFor();
            return out.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("OSRA was interrupted", ex);
        } finally {
            img.delete();
        }
    }
}
