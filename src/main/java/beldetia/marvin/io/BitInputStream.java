package beldetia.marvin.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides bit-level input of data items from an <code>InputStream</code>.
 *
 * @see beldetia.marvin.io.BitOutputStream
 *
 */
public final class BitInputStream extends InputStream {

    private InputStream inputStream;
    /** the current byte, its bits are consumed in low-high order */
    private int bufferedBits;
    /** number of bits read from the stream so far */
    private long bitPosition;

    public BitInputStream(InputStream is) {
        inputStream = is;
        bufferedBits = 0;
        bitPosition = 0;
    }

    public int read() throws IOException {
        try {
            return read(8);
        } catch (EOFException ex) {
            return -1;
        }
    }

    /**
     * Reads a value of bit length <code>nbits</code>, least significant bit first.
     */
    public int read(int nbits) throws IOException, EOFException {
        if (nbits == 0) {
            return 0;
        }
        int res;
        // Bit offset inside the current byte; 0 means the buffered byte is fully used and a new
        // one must be read.
        int bufpos = (int) (bitPosition & 7);
        if (bufpos == 0) {
            if ((bufferedBits = inputStream.read()) == -1) {
                throw new EOFException("End of file reached");
            }
        }
        res = 0;
        if (nbits <= 8 - bufpos) {
            // all requested bits are in the current byte
            int mask = (-1 >>> (32 - nbits));
            res = (bufferedBits >>> bufpos) & mask;
        } else {
            // the value spans several bytes
            int ibit = (8 - bufpos);
            int mask = (-1 >>> (32 - ibit));
            res = (bufferedBits >>> bufpos) & mask;
            // Whole middle bytes are read while at least 8 more bits are still needed. For bufpos
            // 5 and nbits 20: 3 bits from the buffer, one byte for bits 3 to 10, one for 11 to 18,
            // then 1 bit from a new buffered byte.
            for (; ibit < nbits - 7; ibit += 8) {
                int b = inputStream.read();
                if (b == -1) {
                    throw new EOFException("End of file reached");
                }
                res |= ((b & 0xFF) << ibit);
            }
            if (ibit != nbits) {
                if ((bufferedBits = inputStream.read()) == -1) {
                    throw new EOFException("End of file reached");
                }
                // The remaining bits of this byte stay buffered for the next read, because
                // bitPosition then has a nonzero offset.
                mask = (-1 >>> (32 - (nbits - ibit))); // complete buffered bits (2^(nbits-ibit))-1
                res |= ((bufferedBits & mask) << ibit);
            }
        }
        bitPosition += nbits;
        return res;
    }

    public boolean readBoolean() throws IOException, EOFException {
        int res;
        int bufpos = (int) (bitPosition & 7);
        if (bufpos == 0) {
            if ((bufferedBits = inputStream.read()) == -1) {
                throw new EOFException("End of file reached");
            }
        }
        res = (bufferedBits >>> bufpos) & 1;
        bitPosition += 1;
        return (res == 1);
    }


    /**
     * Returns the bit position of the next bit to be read, relative to
     * the start of the stream.
     * @return current bit position
     */
    public long getBitPosition() {
        return bitPosition;
    }


    /**
     * Skip fractional byte.
     */
    public void skipFractionalByte() {
        // Only bitPosition advances; the rest of the buffered byte is dropped because the next
        // read sees offset 0 and fetches a fresh byte.
        int bufpos = (int) (bitPosition & 7);
        if (bufpos != 0) {
            bitPosition += (8 - bufpos);
            bufpos = 0;
        }
    }


    public void close() throws IOException {
        inputStream.close();
    }

}
