/*
 * Encodes bytes written to it as Base64 text on a wrapped stream, adding '\n' after every 76
 * characters. Single-byte writes collect in bufferedInput until three arrive and go out as one
 * four-character group; array writes first complete that partial group, encode all whole triples
 * into one array, then feed one or two leftover bytes back through write(int). encodedCharCount is
 * shared by both paths so line breaks fall at the same place. close() pads any leftover group with
 * '=' and ends the last line; until it is called up to two bytes stay unwritten.
 */
package beldetia.common.util;

import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends OutputStream{
    private OutputStream outputStream;
    private static final byte[] CHARS64 = new byte[64];
    private byte[] bufferedInput = new byte[3];
    /**
     * Reused for every group, so the array returned by the two-argument convertBase64 is
     * overwritten by the next group.
     */
    private byte[] bufferedOutput = new byte[4];
    private int bufferedInputCount = 0;
    /**
     * Characters emitted so far, newlines excluded; a newline follows each multiple of 76, i.e.
     * every 19 groups.
     */
    private long encodedCharCount = 0L;

    static{
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for(int i = 0;i < 64;i++){
            CHARS64[i] = (byte)s.charAt(i);
        }
    }

    /**
     * Creates an outputstream that base64 encodes data before writing it into
     * the specific output stream
     *
     * @param os the output stream
     */
    public Base64OutputStream(OutputStream os){
        outputStream = os;
    }

    /**
     * Any length other than 1 or 2 is treated as 3; missing bytes become '=' (61), giving "XY=="
     * or "XYZ=". Does not update encodedCharCount.
     */
    public byte[] convertBase64(byte[] input, int length){
        byte[] out = bufferedOutput;
        int b0 = input[0] & 255;
        out[0] = CHARS64[b0 >> 2];
        if(length == 2){
            int b1 = input[1] & 255;
            out[1] = CHARS64[((b0 << 4) & 48) | ((b1 >> 4) & 15)];
            out[2] = CHARS64[((b1 << 2) & 60)];
            out[3] = 61;
        } else if(length == 1){
            out[1] = CHARS64[((b0 << 4) & 48)];
            out[2] = 61;
            out[3] = 61;
        } else{
            int b1 = input[1] & 255;
            int b2 = input[2] & 255;
            out[1] = CHARS64[((b0 << 4) & 48) | ((b1 >> 4) & 15)];
            out[2] = CHARS64[((b1 << 2) & 60) | ((b2 >> 6) & 3)];
            out[3] = CHARS64[(b2 & 63)];
        }
        return out;
    }

    public void write(int b) throws IOException{
        bufferedInput[bufferedInputCount++] = (byte)b;
        if(bufferedInputCount == 3){
            byte[] out = bufferedOutput;
            int b0 = bufferedInput[0] & 255;
            int b1 = bufferedInput[1] & 255;
            int b2 = bufferedInput[2] & 255;
            // Example: "Man" = 77, 97, 110 gives indices 77>>2 = 19, 16|6 = 22, 4|1 = 5 and 110&63
            // = 46, i.e. "TWFu"; the masks select each byte's bits for each 6-bit index.
            out[0] = CHARS64[b0 >> 2];
            out[1] = CHARS64[((b0 << 4) & 48) | ((b1 >> 4) & 15)];
            out[2] = CHARS64[((b1 << 2) & 60) | ((b2 >> 6) & 3)];
            out[3] = CHARS64[(b2 & 63)];
            outputStream.write(out);
            bufferedInputCount = 0;
            encodedCharCount += 4L;
            if(encodedCharCount % 76L == 0L){
                outputStream.write('\n');
            }
        }
    }

    public void write( byte[] data, int off, int len) throws IOException{
        if(len == 0){
            return;
        }
        // Completes a group left by earlier single-byte writes so triples stay aligned: with one
        // byte buffered two are taken, with two buffered one.
        if(bufferedInputCount > 0){
            write(data[off++]);
            len--;
            if(bufferedInputCount == 2){
                if(len == 0){
                    return;
                }
                write(data[off++]);
                len--;
            }
        }
        if(len == 0){
            return;
        }
        int ni0 = 3*(len/3);
        int nout = 4*(len/3);
        // Adds one slot per multiple of 76 the count crosses. Example: 72 characters out and len 6
        // give ni0 = 6, nout = 8; (72+8)/76 - 72/76 = 1, so nout = 9, newline after the first
        // group.
        nout += (int)((encodedCharCount + (long)nout)/76L - encodedCharCount/76L);

        byte[] out = convertBase64(off, data, ni0, nout, true);

        outputStream.write(out);
        // Leftover bytes go through write(int) after the bulk array so they start the next
        // buffered group in order.
        if(len == ni0+2){
            write(data[off+ni0]);
            write(data[off+ni0 + 1]);
        } else if(len == ni0+1){
            write(data[off+ni0]);
        }
    }

    public void close() throws IOException{
        byte[] out = bufferedOutput;
        // Pads the remainder through the shared buffer and ends the line; the wrapped stream
        // itself is not closed.
        if(bufferedInputCount == 2){
            out = convertBase64(bufferedInput, bufferedInputCount);
            bufferedInputCount = 0;
            outputStream.write(out);
            outputStream.write('\n');
        } else if(bufferedInputCount == 1){
            out = convertBase64(bufferedInput, bufferedInputCount);
            bufferedInputCount = 0;
            outputStream.write(out);
            outputStream.write('\n');
        } else if(encodedCharCount % 76L != 0L){
            outputStream.write('\n');
        }
    }

    /**
     * Encodes ni0 bytes (a multiple of 3) from off into a new array of size nout, advancing
     * encodedCharCount and, when newline is true, inserting '\n' at each multiple of 76; nout must
     * already count those slots.
     */
    public byte[] convertBase64(int off, byte[] data, int ni0, int nout, boolean newline){
        byte[] out = new byte[nout];
        int j = 0;

        for(int i = 0;i < ni0;i += 3){
            int b0 = data[off+i] & 255;
            int b1 = data[off+i + 1] & 255;

            int b2 = data[off+i + 2] & 255;

            out[j++] = CHARS64[b0 >> 2];
            out[j++] = CHARS64[((b0 << 4) & 48) | ((b1 >> 4) & 15)];
            out[j++] = CHARS64[((b1 << 2) & 60) | ((b2 >> 6) & 3)];
            out[j++] = CHARS64[(b2 & 63)];
            encodedCharCount += 4;
            if(newline && encodedCharCount % 76L == 0L){
                out[j++] = '\n';
            }
        }

        return out;
    }
}
