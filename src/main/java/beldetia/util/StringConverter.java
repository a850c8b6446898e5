package beldetia.util;

import java.io.UnsupportedEncodingException;

public class StringConverter {
	/**
	 * Replaces every non-overlapping occurrence of query from left to right, and each search
	 * resumes just past the last match. For example, "aaa" with query "aa" and replacement "X"
	 * gives "Xa".
	 */
	public static String replaceString(final String input, final String query, final String replacement) {
		final StringBuffer sb = new StringBuffer();
		int from, pos;
		for (from = 0; (pos = input.indexOf(query, from)) >= 0; from = pos + query.length()) {
			if (pos > from)
				sb.append(input.substring(from, pos));
			sb.append(replacement);
		}
		if (input.length() > from)
			sb.append(input.substring(from, input.length()));
		return sb.toString();
	}

	/**
	 * Converts a string to UNIX style.
	 * 
	 * Removes every new line characters are replaced and replace them with new line characters used by UNIX systems.
	 * 
	 * @param input Input string
	 * @return String with UNIX new line characters
	 */
	public static String convertToUNIXStyle(final String input) {
		String value = input;
		// "\r\n" must be replaced before a lone "\r". In the opposite order every CRLF would
		// become two newlines.
		value = StringConverter.replaceString(value, "\r\n", "\n");
		value = StringConverter.replaceString(value, "\r", "\n");
		return value;
	}

	/**
	 * Skips the characters, which are contained in the given set of delimiter characters.
	 * 
	 * @param string String where you want to search the characters.
	 * @param delimiters Characters, which you want to skip. Every value of string mean any set boolean function is true i.e. every delimiter character in the string.
	 * @param pos Specifies where the search should begin.
	 * @param count Specifies how many sets of delimiters should be left between the characters to be skipped.
	 * @return Returns -1 the first character after the expected series of delimiters otherwise.
	 */
	public static int skipDelimiters(final String string, final String delimiters, int pos, final int count) {
		// Whether the scan starts inside a delimiter run is decided by the first character of the
		// string, not by the character at pos.
		boolean inDelimBlock = delimiters.indexOf(string.charAt(0)) != -1;
		int skipped = 0;
		while (pos < string.length()) {
			final char ch = string.charAt(pos);
			if (delimiters.indexOf(ch) != -1)
				inDelimBlock = true;
			else if (inDelimBlock) {
				inDelimBlock = false;
				// Stops at the first non-delimiter after the count-th delimiter run, so a count of
				// 0 or 1 both stop after the first run.
				if (++skipped >= count)
					return pos;
			}
			++pos;
		}
		return -1;
	}

	/**
	 * Decrypts an encrypted string.
	 * 
	 * @param string Encrypted String
	 * @return Decrypted String
	 */
	public static String megfejt(final String string) {
		if (string == null)
			return null;
		// Only text with the marker at both ends and at least 32 characters (6 + 20 key + 6) is
		// decoded. Any other text is returned unchanged.
		if (string.startsWith("$CxCr$") && string.endsWith("$CxCr$") && string.length() >= 32) {
			String result = null;
			try {
				// Characters 6 to 25 are the 20-byte key and the rest before the closing marker is
				// the payload, the same layout StringUtil.encrypt writes.
				final byte[] key = string.substring(6, 26).getBytes("ASCII");
				final byte[] code = string.substring(26, string.length() - 6).getBytes("ASCII");
				for (int x = 0; x < code.length; x++) {
					// Reverses the modulo-96 shift inside the range 32..127: subtract the key
					// byte, wrap negatives up by 96, then add 32 again. For example, 'd'(100) with
					// key '!'(33) gives 100-32-33=35, then 35+32=67, which is 'C'.
					int nn = (code[x] - 32 - key[x % key.length]);
					while (nn < 0)
						nn += 96;
					nn += 32;
					code[x] = (byte)nn;
				}
				result = new String(code, "ASCII");
			}
			catch (final UnsupportedEncodingException e) {
				// conversion error
			}
			return result;
		}
		return string;
	}
}
