package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffered input stream counting the bytes and lines read, with the character
 * encoding of the input.
 */
public class PositionedInputStream extends InputStream {
    protected InputStream in;
    protected byte[] buf;
    protected int count;
    protected int pos;
    protected Encoding encoding;
    protected ByteBuffer lineByteBuffer;
    protected int lineCurrentColumn;
    private long filePointer;
    private long bufStart;
    private int lineCount;
    private int desiredBufferSize;
    /**
     * The previous byte, so that "\r\n" counts as a single line break; -1 before any byte and
     * after resetFilePointer.
     */
    private int prev = -1;

    public PositionedInputStream(InputStream is, int bufsize, String enc, int lineBufSize) {
        in = is;
        buf = new byte[bufsize];
        desiredBufferSize = bufsize;
        encoding = enc != null ? new Encoding(enc) : null;
        lineByteBuffer = ByteBuffer.allocate(lineBufSize);
        setByteOrder(lineByteBuffer);
    }

    /** Reads the next byte into the buffer, refilling it when all of it was read. */
    protected int bufincRead() throws IOException {
        if (pos >= count && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    private boolean fill() throws IOException {
        // bufStart advances by the size of the buffer that is being replaced, before count is
        // reset.
        bufStart += count;
        // A new size takes effect only at a refill, so bytes already buffered are kept.
        if (buf.length != desiredBufferSize && desiredBufferSize > 0) {
            buf = new byte[desiredBufferSize];
        }
        pos = 0;
        count = 0;
        int n = in.read(buf, 0, buf.length);
        // A read of zero bytes is also treated as end of input.
        if (n <= 0) {
            return false;
        }
        count = n;
        return true;
    }

    @Override
    public int read() throws IOException {
        int c = bufincRead();
        if (c >= 0) {
            filePointer++;
            // '\r', '\n' and "\r\n" each count as one line, e.g. "a\r\nb\nc" gives 2.
            if (c == '\r' || (c == '\n' && prev != '\r')) {
                lineCount++;
            }
            prev = c;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            // Once some bytes have been copied, the method returns instead of refilling when the
            // source has nothing available, so it only blocks for the first bytes.
            if (pos >= count && (n > 0 && in.available() <= 0 || !fill())) {
                break;
            }
            int k = Math.min(len - n, count - pos);
            for (int i = 0; i < k; i++) {
                int c = buf[pos + i] & 0xff;
                if (c == '\r' || (c == '\n' && prev != '\r')) {
                    lineCount++;
                }
                prev = c;
            }
            System.arraycopy(buf, pos, b, off + n, k);
            pos += k;
            n += k;
            filePointer += k;
        }
        // -1 only if end of input comes before any byte; a request for 0 bytes returned 0 earlier.
        return n == 0 ? -1 : n;
    }

    @Override
    public int available() throws IOException {
        return count - pos + in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /** Sets the size of the buffer used at the next refill. */
    protected void setDesiredBufferSize(int size) {
        desiredBufferSize = size;
    }

    /** Starts counting the file position and the lines from the current buffer position. */
    protected void resetFilePointer() {
        // Bytes already taken from the current buffer count toward the new position.
        filePointer = pos;
        lineCount = 0;
        prev = -1;
    }

    /** The number of bytes read so far. */
    public long getFilePointer() {
        return filePointer;
    }

    /** Number of lines read so far. */
    public int getLineCount() {
        return lineCount;
    }

    /** The recognized encoding, or null for single byte text. */
    public Encoding getEncoding() {
        return encoding;
    }

    protected void setByteOrder(ByteBuffer bb) {
        // Without an encoding the order is big endian; the order matters only for 2- and 4-byte
        // words.
        bb.order(encoding == null || encoding.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads a code unit of the encoding's word length at the given byte index. */
    protected int getWord(ByteBuffer bb, int index) {
        int wlen = encoding != null ? encoding.wordLength() : 1;
        switch (wlen) {
            // getChar returns 0 to 65535; getInt can be negative for 4-byte words.
            case 2: return bb.getChar(index);
            case 4: return bb.getInt(index);
            // The mask keeps single bytes in 0 to 255.
            default: return bb.get(index) & 0xff;
        }
    }

    /** Writes a code unit of the encoding's word length at the given byte index. */
    protected void setWord(ByteBuffer bb, int index, int c) {
        int wlen = encoding != null ? encoding.wordLength() : 1;
        switch (wlen) {
            case 2: bb.putChar(index, (char) c); break;
            case 4: bb.putInt(index, c); break;
            default: bb.put(index, (byte) c);
        }
    }
}
