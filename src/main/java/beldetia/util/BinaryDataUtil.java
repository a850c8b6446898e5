package beldetia.util;

/**
 * This class contains simple routines to help with binary data.
 * 
 */
public class BinaryDataUtil {

    /** Returns one integer in the given position. (Position starts from 0.)
     *
     */
    public static int getFingerprintInInt(byte[] fingerprint, int position) {
        // Position counts ints, not bytes: position 2 reads bytes 8 to 11.
        return readIntFromByteArray(fingerprint, position * 4);
    }

    public static int get4BytesInInt(byte[] bytes, int position) {
        return readIntFromByteArray(bytes, position * 4);
    }

    /** Converts four bytes starting at the given offset to one integer in big-endian order.
     * Bytes beyond the end of the array count as 0.
     */
    public static int readIntFromByteArray(byte[] bytes, int offset) {
        int result = 0;
        for(int i=offset; i<offset+4; i++) {
            // Missing bytes are read as zero, so a 6-byte array at offset 4 gives bytes 4 and 5
            // followed by two zero bytes.
            int b = i<bytes.length ? (bytes[i] & 0xFF) : 0;
            result = (result<<8) | b;
        }
        return result;
    }

    /**
     * Converts an integer into four bytes in big-endian order.
     */
    public static byte[] getIntIn4Bytes(int integer) {
        return getIntsInBytes(new int[] { integer });
    }

    public static byte[] getFingerprintInBytes(int[] ints) {
        return getIntsInBytes(ints);
    }

    /**
     * Converts the given ints into bytes in big-endian order.
     */
    public static byte[] getIntsInBytes(int[] ints) {
        // Four bytes are produced per int, so the output length is ints.length * 4.
        byte[] bytes = new byte[ints.length << 2];
        for(int i = 0, j = 0; i < ints.length; i++) {
            int x = ints[i];
            bytes[j++] = (byte)((x >>> 24) & 0xff);
            bytes[j++] = (byte)((x >>> 16) & 0xff);
            bytes[j++] = (byte)((x >>> 8) & 0xff);
            bytes[j++] = (byte)(x & 0xff);
        }
        return bytes;
    }

    /**
     * Converts the bytes into ints.
     * Uses {@link #getBytesInInts(byte[], int, int)}.
     *
     * @see #getBytesInInts(byte[], int, int)
     */
    public static int[] getBytesInInts(byte[] bytes) {
        // Rounds up so a partial trailing int is kept: 5 bytes give 2 ints, with the second
        // zero-padded.
        return getBytesInInts(bytes, 0, (bytes.length & 3) == 0 ? (bytes.length >> 2) : (bytes.length >> 2) + 1);
    }

    /**
     * Converts the bytes into ints.
     *
     *@param bytes The array of bytes
     *@param position The start position in int count.
     *@param size The size of the result array.
     */
    public static int[] getBytesInInts(byte[] bytes, int position, int size) {
        int[] ints = new int[size];
        // Reads past the end of the array produce zero ints instead of throwing.
        int bytePos = position * 4;
        for(int i = 0; i < ints.length; i++) {
            ints[i] = readIntFromByteArray(bytes, bytePos);
            bytePos += 4;
        }
        return ints;
    }

    /** The number of bits is truly 32 times more than the number of ints.
     *
     *@param intCount The int count.
     *@return The number of bits
     */
    public static int translateIntCountToBitCount(int intCount) {
        // Example: 4 ints give 128 bits.
        return intCount << 5;
    }

    /**
     * Makes the first byte array the logical OR of the 2
     */
    public static void or(byte[] fp, byte[] fp1) {
        // Iterates over fp's length, so fp1 must be at least that long.
        for (int i = 0; i < fp.length; i++) {
            fp[i] |= fp1[i];
        }
    }

    /**
     * Makes the first byte array the logical AND of the 2
     */
    public static void and(byte[] fp, byte[] fp1) {
        // As in or(), fp1 must be at least as long as fp.
        for (int i = 0; i < fp.length; i++) {
            fp[i] &= fp1[i];
        }
    }

    /**
     * Rounds up: 9 bits need 2 bytes.
     */
    public static int translateBitCountToByteCount(int bitCount) {
        return (bitCount & 7) == 0 ? (bitCount >> 3) : (bitCount >> 3) + 1;
    }

    /**
     * Returns the number of integers needed to accommodate the given number of bits.
     */
    public static int translateBitCountToIntCount(int bitCount) {
        // Rounds up: 33 bits need 2 ints.
        return (bitCount & 31) == 0 ? (bitCount >> 5) : (bitCount >> 5) + 1;
    }

    /**
     * index 0 selects the lowest byte; for example index 3 on 0x12345678 gives 0x12.
     */
    public static byte getByte(int i, int index) {
        return (byte)((i >> (index << 3)) & 0xFF);
    }
}
