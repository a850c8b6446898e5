package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

/**
 * File writing helpers of the load/save module, and the panel it works for.
 */
public abstract class LoadSaveBase {
    protected MolPanel molPanel;

    /** Option dialog that returns the index of the chosen option, or -1. */
    protected static class MessagePanel {
        public static int showOptionDialog(Component parent, String title, String message,
                String[] options, String initial) {
            return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, initial);
        }
    }

    protected boolean simpleWrite(File f, String s, boolean append) {
        // Encoded with the platform default charset.
        return simpleWrite(f, s.getBytes(), append);
    }

    /** Writes s with its line ends replaced by eol. */
    protected boolean simpleWrite(File f, String s, boolean append, String eol) {
        // CRLF is collapsed to LF first so that it is not doubled. For example, "a\r\nb" with eol
        // "\r\n" stays "a\r\nb" rather than becoming "a\r\r\nb".
        return simpleWrite(f, s.replace("\r\n", "\n").replace("\n", eol), append);
    }

    /** Writes the data to f; a failure is reported and gives false. */
    protected boolean simpleWrite(File f, byte[] data, boolean append) {
        try (OutputStream os = new FileOutputStream(f, append)) {
            os.write(data);
            return true;
        } catch (IOException ex) {
            if (molPanel != null) {
                // Without a panel, the only sign of failure is the false result.
                molPanel.getErrorDisplay().error("Cannot write " + f, ex);
            }
            return false;
        }
    }

    /** Replaces the bytes from start to end of the file with data, moving the rest. */
    protected void replaceFileContents(RandomAccessFile raf, long start, long end, byte[] data)
            throws IOException {
        long len = raf.length();
        // The tail after end is held in memory first, because data written at start can overwrite
        // it when it is longer than end - start.
        byte[] rest = new byte[(int) (len - end)];
        raf.seek(end);
        raf.readFully(rest);
        raf.seek(start);
        raf.write(data);
        raf.write(rest);
        // Truncates when data is shorter than the range it replaces. For example, a length of 100
        // with 10..30 replaced by 5 bytes gives 85.
        raf.setLength(start + data.length + rest.length);
    }
}
