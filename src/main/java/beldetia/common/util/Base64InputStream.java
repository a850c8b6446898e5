/*
 * Decodes Base64 text read from a wrapped stream back into bytes, one byte per read() call.
 * Whenever the three-slot buffer is empty, read() pulls one four-character group, maps each
 * character through VALS64 and fills bufferedOutput; bufferedOutputPosition hands out the
 * remaining slots on later calls. decode repeats the group arithmetic on four given characters in
 * the same shared buffer, so using it between read() calls overwrites pending bytes.
 */
package beldetia.common.util;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream{

    private InputStream inputStream;
    private boolean inputStreamEndReached = false;
    /**
     * Maps every byte value 0..255 to its 6-bit Base64 value, or -1 outside the alphabet, so one
     * lookup both decodes and validates.
     */
    private static final int[] VALS64 = new int[256];
    private int[] bufferedOutput = new int[3];
    /**
     * 0 means the buffer must be refilled; 1 and 2 name the next slot to return, and returning
     * slot 2 resets it to 0.
     */
    private int bufferedOutputPosition = 0;

    static{
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for(int i = 0;i < 256;i++){
            VALS64[i] = -1;
        }
        for(int i = 0;i < 64;i++){
            VALS64[s.charAt(i)] = i;
        }
    }

    /**
     * Creates an Base64InputStream
     *
     * @param is inputstream containing base64 encoded data
     */
    public Base64InputStream(InputStream is){
        inputStream = is;
    }

    public int read() throws IOException{
        if(bufferedOutputPosition == 0){
            int b0;

            // skip whitespace
            while(true){
                b0 = inputStream.read();
                if(b0 < 0){
                    return -1;
                }
                // Only space, tab, CR and LF are skipped, and only before a group's first
                // character; whitespace inside a group fails the table lookup.
                if(!(b0 == 32 || b0 == 9 || b0 == 13 || b0 == 10)){
                    break;
                }
            }

            int b1 = inputStream.read();
            int b2 = inputStream.read();
            int b3 = inputStream.read();
            // A group is always four characters, so input ending after its first character is an
            // error, not end of stream.
            if(b1 < 0 || b2 < 0 || b3 < 0){
                throw new IOException("Unexpected end of file");
            }
            int v0 = VALS64[b0];
            int v1 = VALS64[b1];

            if(v0 < 0 || v1 < 0){
                throw new IOException("Invalid character");
            } else if(b2 == 61){

                // With '=' (61) as the third character only one byte is produced and b3 is not
                // examined; slots 1 and 2 hold -1, which the next two read() calls return before a
                // new group is read.
                bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
                bufferedOutput[1] = -1;
                bufferedOutput[2] = -1;

                bufferedOutputPosition = 1;
                return bufferedOutput[0];
            } else if(b3 == 61){
                int v2 = VALS64[b2];
                if(v2 < 0){
                    throw new IOException("Invalid character");
                }

                bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
                bufferedOutput[1] = ((v1 << 4) | (v2 >> 2)) & 255;
                bufferedOutput[2] = -1;

                bufferedOutputPosition = 1;
                return bufferedOutput[0];
            } else{

                int v2 = VALS64[b2];
                int v3 = VALS64[b3];

                if(v2 < 0 || v3 < 0){
                    throw new IOException("Invalid character");
                }

                // Example: "TWFu" gives 19, 22, 5, 46; (19<<2)|(22>>4) = 77, (22<<4)|(5>>2) = 353
                // & 255 = 97, (5<<6)|46 = 366 & 255 = 110, i.e. "Man".
                bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
                bufferedOutput[1] = ((v1 << 4) | (v2 >> 2)) & 255;
                bufferedOutput[2] = ((v2 << 6) | v3) & 255;
                bufferedOutputPosition = 1;
                return bufferedOutput[0];
            }

        } else if(bufferedOutputPosition == 2){
            bufferedOutputPosition = 0;
            return bufferedOutput[2];
        } else{
            return bufferedOutput[bufferedOutputPosition++];
        }
    }

    public void close() throws IOException{
    }

    /**
     * Leaves bufferedOutputPosition untouched and returns the shared buffer itself, so its
     * contents change on the next decode or refill.
     */
    public int[] decode(int b0, int b1 , int b2, int b3) throws IOException{
        //check the input values
        if(b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0){
            throw new IOException("Unexpected end of file");
        }
        int v0 = VALS64[b0];
        int v1 = VALS64[b1];

        if(v0 < 0 || v1 < 0){
            throw new IOException("Invalid character");
        } else if(b2 == 61){
            // XY== -> one decoded byte
            bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
            bufferedOutput[1] = -1;
            bufferedOutput[2] = -1;

        } else if(b3 == 61){
            // XYZ= -> two decoded bytes
            int v2 = VALS64[b2];
            if(v2 < 0){
                throw new IOException("Invalid character");
            }
            bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
            bufferedOutput[1] = ((v1 << 4) | (v2 >> 2)) & 255;
            bufferedOutput[2] = -1;
        } else{
            // XYZA -> three decoded bytes
            int v2 = VALS64[b2];
            int v3 = VALS64[b3];

            if(v2 < 0 || v3 < 0){
                throw new IOException("Invalid character");
            }

            bufferedOutput[0] = ((v0 << 2) | (v1 >> 4)) & 255;
            bufferedOutput[1] = ((v1 << 4) | (v2 >> 2)) & 255;
            bufferedOutput[2] = ((v2 << 6) | v3) & 255;
        }
        return bufferedOutput;
    }
}
