package beldetia.marvin.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides bit-level output of data items to an <code>OutputStream</code>.
 *
 * @see beldetia.marvin.io.BitInputStream
 *
 */
public class BitOutputStream extends FilterOutputStream {
    /** bits of the partially filled byte, filled in low-high order */
    private int bufferedBits = 0;
    /** the number of bits of the last byte of the stream */
    private int nbuffered = 0;
    /** current bit-position in the stream */
    private long bitPosition = 0;

    public BitOutputStream(OutputStream os) {
        super(os);
    }

    /**
     * Writes a byte to the stream.
     */
    @Override
    public void write(int value) throws IOException {
        write(value & 255, 8);
    }

    /**
     * Writes a bit pattern to the stream of length <code>nbits</code>.
     * @param bits bits to write to the stream
     * @param nbits number of bits to write
     * @throws IOException
     */
    public void write(int bits, int nbits) throws IOException {
        if (nbits == 0) {
            return;
        }
        // Only the bits that fit into the current byte (the low 8 - nbuffered of the value) go in
        // here; higher bits are written in the loop below.
        bufferedBits |= (bits << nbuffered) & 255;
        if ((nbuffered + nbits) < 8) {
            nbuffered += nbits;
        } else {
            int ibit = (8 - nbuffered);
            out.write(bufferedBits);
            // Writes full bytes while at least 8 bits of the value remain. For nbuffered 5 and
            // nbits 20: 3 bits complete the first byte, bytes hold bits 3 to 10 and 11 to 18, and
            // bit 19 stays buffered.
            for (; ibit < nbits - 7; ibit += 8) {
                out.write((bits >>> ibit) & 255);
            }
            // Shifting an int by 32 or more wraps in Java, so a fully consumed 32-bit value must
            // leave an empty buffer instead.
            bufferedBits = ibit < 32 ? (bits >>> ibit) & 255 : 0;
            // The new fill is the bits left over after whole bytes, e.g. (5 + 20) & 7 = 1.
            nbuffered = (nbuffered + nbits) & 7;
        }
        bitPosition += nbits;
    }

    /**
     * Writes a bit pattern of <code>boolean</code> type value to the stream.
     * @param v value to write (true, false)
     * @throws IOException
     */
    public void writeBoolean(boolean v) throws IOException {
        int bits = v ? 1 : 0;
        bufferedBits |= (bits << nbuffered) & 255;
        if (nbuffered < 7) {
            nbuffered += 1;
        } else {
            int ibit = (8 - nbuffered);;
            out.write(bufferedBits);
            // ibit is 1 here, so shifting the single bit clears the buffer.
            bufferedBits = (bits >>> ibit) & 255;
            nbuffered = 0;
        }
        bitPosition += 1;
    }

    /**
     * Returns the bit position of the next bit to be written, relative to
     * the start of the stream.
     * @return bit position of the next bit to be written
     */
    public long getBitPosition() {
        return bitPosition;
    }

    /**
     * Fills up the last byte with zero bits.
     * @throws IOException
     */
    public void byteAlign() throws IOException {
        if (nbuffered != 0) {
            // The padding counts as written so the position stays a multiple of 8 and matches
            // skipFractionalByte on the reader side.
            bitPosition += (8 - nbuffered);
            out.write(bufferedBits);
            nbuffered = 0;
        }
        bufferedBits = 0;
    }

    /**
     * Calls byteAlign() then flush() of the underlying OutputStream.
     */
    public void flush() throws IOException {
        byteAlign();
        super.flush();
    }

    /**
    * Calls byteAlign() then close() of the underlying OutputStream.
    */
    public void close() throws IOException {
        byteAlign();
        super.close();
    }

    /**
     * Returns the number of bits used to represent [0, max].
     * Negative values give 32, values from 2<sup>22</sup> up give 31.
     * @param max the maximum
     * @return number of bits
     */
    public static int countBits(int max) {
        if (max < 0) {
            return 32;
        } else if (max >= 1 << 22) {
            return 31;
        } else if (max == 0) {
            return 0;
        } else {
            int nbits = 1;
            // Finds the smallest n with 2^n > max, e.g. max 5 gives 3 and max 8 gives 4.
            while ((1 << (nbits - 1)) <= max) {
                ++nbits;
            }
            return nbits - 1;
        }
    }


}
