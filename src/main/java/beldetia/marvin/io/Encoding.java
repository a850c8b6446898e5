package beldetia.marvin.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A character encoding of molecule files, with the word length of its code units.
 */
public class Encoding {
    public static final Encoding DEFAULT = new Encoding("UTF-8");

    private final String name;
    private final int wordLength;
    private final boolean bigEndian;

    public Encoding(String name) {
        // Charset.forName resolves aliases to the canonical name, so "utf8" is stored as "UTF-8";
        // an unknown name throws.
        this.name = Charset.forName(name).name();
        String n = this.name.toUpperCase();
        wordLength = n.startsWith("UTF-32") ? 4 : n.startsWith("UTF-16") ? 2 : 1;
        // Only names ending in "LE" are little endian; plain "UTF-16" and single-byte charsets
        // count as big endian.
        bigEndian = !n.endsWith("LE");
    }

    public String name() { return name; }

    /** Number of bytes of a code unit. */
    public int wordLength() { return wordLength; }

    public boolean isBigEndian() { return bigEndian; }

    public String convert(byte[] b, int off, int len) throws UnsupportedEncodingException {
        return new String(b, off, len, name);
    }

    @Override
    public String toString() { return name; }
}
