package beldetia.util;

public class ConversionUtil {
	
	public static int joinToInt ( byte[] b){
		 return joinToInt( b, 0, b.length);
	}
	public static int joinToInt ( byte[] b, int len){
		 return joinToInt( b, 0, len);
	}
	
	/**
	 * Little-endian: b[from] is the lowest byte, e.g. {0x01,0x02} gives 0x0201. More than four
	 * bytes shift the first ones out. A reversed range returns -1.
	 */
	public static int joinToInt ( byte[] b, int from, int to){
		if (to - from < 0) return -1;
		  int num = 0;
		  for(int i=0; i < (to - from);i++)	{
			 num <<= 8;
			 // The mask stops a negative byte from sign-extending over the higher bits already
			 // collected.
			 num |= (b[to- i-1]) & 0xff;
		  }
		 
	 return num;
	}
	
	/**
	 * joins a decimal integer into a byte array.
	 * @param b   byte array where the result should be placed
	 * @param x   number to store (must be greater than zero)
	 * @return    number of bytes used to store the number (i.e. the smallest number
	 *            n so that 2^(8*n) > x.)
	 *            If the result could not have been fitted into the array
	 *            (i.e. the return value would be larger than the array length),
	 *            then the negative of this value is returned.
	 */
	public static int joinToBytes( byte [] b, int x){
		// Bytes are written lowest first, matching joinToInt. Zero writes nothing and returns 0.
		int i=0;
		while (x != 0) {
			if (i < b.length) b[i] = (byte)(x & 0xFF);
			i++;
			 // Arithmetic shift: a negative x never reaches 0, so this loop does not end for
			 // negative input.
			 x >>= 8;
		}
		// Counting continues past the array end so the caller learns how many bytes were needed,
		// e.g. 0x10000 into two bytes returns -3.
		return i <= b.length ? i : -i;
	 }
	
}
