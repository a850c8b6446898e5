/*
 * Reads a request body of known or unknown length into memory. If the content type has no
 * multipart boundary, the whole body is kept as the upload. Otherwise the body is split into
 * parts: a part with a filename becomes the upload content, and other named parts become text
 * parameters. The content is written to a temporary file in tmpDir, then renamed into dir under
 * the uploader's base name. saved and finished are volatile so another thread can read progress
 * and stop the loop while readAndSaveRequest runs; the file getters reflect a finished call.
 */
package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an uploaded HTTP request body (multipart/form-data, or a plain body) and saves the
 * uploaded file. The form fields become parameters. The number of bytes read so far can be
 * asked while reading (for a progress bar).
 */
public class HttpStreamToFile {
    private final String contentType;
    /**
     * Declared body length; a negative value means unknown, and reading then goes on to the end of
     * the stream.
     */
    private final int length;
    private final InputStream in;
    private final File dir;
    private final File tmpDir;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    /**
     * Bytes read so far, updated after each read so getSavedData can report progress from another
     * thread.
     */
    private volatile int saved;
    private volatile boolean finished;
    private File file;
    private String oldFileName;
    /**
     * Bytes of the upload; when several parts carry a filename, the last one wins.
     */
    private byte[] content;

    /** Saves the file into the temporary directory. */
    public HttpStreamToFile(String contentType, int length, InputStream in) {
        this(contentType, length, in, null, null);
    }

    public HttpStreamToFile(String contentType, int length, InputStream in, String dir) {
        this(contentType, length, in, dir, null);
    }

    /** @param tmp directory for the file while it is read, null for the system temporary one */
    public HttpStreamToFile(String contentType, int length, InputStream in, String dir, String tmp) {
        this.contentType = contentType;
        this.length = length;
        this.in = in;
        this.tmpDir = new File(tmp != null ? tmp : System.getProperty("java.io.tmpdir"));
        // Without a target directory, the file stays in the temporary one.
        this.dir = dir != null ? new File(dir) : tmpDir;
    }

    /** Reads the body (stopping early if setFinished(true) is called) and saves the file. */
    public void readAndSaveRequest() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] buf = new byte[8192];
        int n;
        // Each read asks for at most the bytes still declared, so with length 10000 the second
        // read asks for 1808 after 8192. The loop ends on finished, on reaching length, or when
        // read returns 0 or -1.
        while (!finished && (length < 0 || saved < length)
               && (n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - saved))) > 0) {
            body.write(buf, 0, n);
            saved += n;
        }
        byte[] data = body.toByteArray();
        String boundary = getBoundary();
        if (boundary == null) {
            content = data;
        } else {
            parseMultipart(data, boundary);
        }
        if (content != null) {
            File tmp = File.createTempFile("upload", ".tmp", tmpDir);
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(content);
            }
            // Backslashes become slashes, so a sent name like C:\dir\a.txt keeps only a.txt;
            // without a filename the temporary name is reused.
            String name = oldFileName != null ? new File(oldFileName.replace('\\', '/')).getName() : tmp.getName();
            file = new File(dir, name);
            // When the temporary file already is the target, nothing is renamed; a failed rename
            // leaves the upload at the temporary path.
            if (!tmp.equals(file) && !tmp.renameTo(file)) {
                file = tmp;
            }
        }
    }

    private String getBoundary() {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        int k = contentType.indexOf("boundary=");
        if (k < 0) {
            return null;
        }
        // Nine is the length of boundary=, and the rest of the header is taken, so boundary="abc"
        // gives abc once the quotes are removed.
        String b = contentType.substring(k + 9).trim();
        // The length test keeps a lone quote, which both starts and ends with a quote, from being
        // cut to an invalid range.
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
            b = b.substring(1, b.length() - 1);
        }
        return b;
    }

    private void parseMultipart(byte[] data, String boundary) {
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets and getBytes
        // restores the exact bytes.
        String s = new String(data, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        int pos = s.indexOf(sep);
        while (pos >= 0) {
            int start = pos + sep.length();
            // A separator followed by -- is the closing delimiter, so no part follows it.
            if (s.startsWith("--", start)) {
                break;
            }
            int next = s.indexOf("\r\n" + sep, start);
            if (next < 0) {
                break;
            }
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String headers = part.substring(0, h);
                // The value runs up to the CRLF before the next separator, and that CRLF is not
                // included.
                String value = part.substring(h + 4);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                if (filename != null) {
                    oldFileName = filename;
                    content = value.getBytes(StandardCharsets.ISO_8859_1);
                } else if (name != null) {
                    // Field values are decoded as UTF-8 from their raw bytes.
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1),
                                                StandardCharsets.UTF_8));
                }
            }
            // Skips the CRLF so pos points at the next separator.
            pos = next + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        // The space or semicolon before the key keeps name from matching inside filename=".
        int k = headers.indexOf(" " + key + "=\"");
        if (k < 0) {
            k = headers.indexOf(";" + key + "=\"");
        }
        if (k < 0) {
            return null;
        }
        // The key starts one char after k and is followed by =", hence the 3.
        int b = k + key.length() + 3;
        int e = headers.indexOf('"', b);
        return e < 0 ? null : headers.substring(b, e);
    }

    /** Number of bytes read so far. */
    public int getSavedData() {
        return saved;
    }

    public void setFinished(boolean f) {
        // The read loop checks this before each read; what was read so far is still parsed and
        // saved.
        finished = f;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file != null ? file.getName() : null;
    }

    /** Name of the file on the uploading side, null if not sent. */
    public String getOldFileName() {
        return oldFileName;
    }

    public int getFileSize() {
        return content != null ? content.length : 0;
    }

    /** The file content as text (UTF-8). */
    public String getFileContent() {
        return content != null ? new String(content, StandardCharsets.UTF_8) : null;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    public String getParameter(String name) {
        return params.get(name);
    }
}
