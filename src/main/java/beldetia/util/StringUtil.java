package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class StringUtil provides a few static String method.
 */
public class StringUtil {

	/**
	 * Lower-case hex digits, indexed by nibble value 0..15.
	 */
	private static final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 *
	 * Splits <code>text</code> into substrings of the
	 * <code>StringTokenizer</code> using <code>pattern</code> as delimiter.
	 * All the substrings are trimmed, i.e. if there are are leading or trailing
	 * whitespaces they willbe omitted.
	 *
	 * @param text the original string
	 * @param pattern the string pattern
	 * @return a string array
	 */
	public static String[] split(final String text, final String pattern) {
		// A null text gives null, not an empty array. StringTokenizer drops empty tokens, so
		// adjacent delimiters never produce empty entries.
		if (text == null)
			return null;
		final StringTokenizer tok = new StringTokenizer(text, pattern);
		final int s = tok.countTokens();
		final String[] ret = new String[s];
		for (int i = 0; i < s; i++)
			ret[i] = tok.nextToken().trim();
		return ret;
	}

	/**
	 * Convert a long string into multiline format. It tries to break lines
	 * between any delimiter.
	 *
	 * @param text The String to be converted
	 * @param separators Token delimiters
	 * @param lineLength The maximum length of each line
	 * @return Multiline String
	 */
	public static String convertToMultiLine(final String text, final String separators, final int lineLength) {
		return convertToMultiLine(text, separators, "\n", lineLength);
	}

	/**
	 * Convert a long string into multiline format. It tries to break lines
	 * between any delimiter.
	 *
	 * @param text the String to be converted
	 * @param separators token delimiters
	 * @param newLine EOL to be applied for separating lines
	 * @param lineLength The maximum length of each line
	 * @return Multiline String
	 */
	public static String convertToMultiLine(final String text, final String separators, final String newLine, final int lineLength) {
		// With returnDelims set to true, each separator comes back as a one-character token and is
		// kept in the output.
		final StringTokenizer st = new StringTokenizer(text, separators, true);
		final StringBuffer buf = new StringBuffer();
		StringBuffer line = new StringBuffer();
		while (st.hasMoreTokens()) {
			final String token = st.nextToken();
			// Only tokens longer than one character cause a break, so separators and one-letter
			// words always stay on the current line. A single token longer than lineLength is
			// never split. For example, with lineLength 10, the line "hello " (6) plus "world" (5)
			// gives 11, so the break goes before "world".
			if (token.length() > 1 && line.length() > 0 && line.length() + token.length() > lineLength) {
				buf.append(line.toString());
				buf.append(newLine);
				line = new StringBuffer();
			}
			line.append(token);
		}
		buf.append(line.toString());
		return new String(buf);
	}

	/**
	 * Replaces the leftmost occurrence of substring in text to replacement.
	 * <p>
	 * e.g.:<br>
	 * text="meeting": substring="meet", replacement="great" returns "greating"
	 *
	 * @param text
	 *            original string.
	 * @param substring
	 *            substring to be found in text.
	 * @param replacement
	 *            the string to replace substring.
	 * @return the modified string.
	 */
	public static String replaceFirst(final String text, final String substring, final String replacement) {
		if (text.equals(substring))
			return replacement;
		final int fromindex = text.indexOf(substring);
		if (fromindex < 0)
			return text;
		final StringBuffer sb = new StringBuffer(text);
		sb.replace(fromindex, fromindex + substring.length(), replacement);
		return sb.toString();
	}

	/**
	 * Replaces the all occurrences of substring in text to replacement.
	 * <p>
	 * e.g.:<br>
	 * text="meeting": substring="meet", replacement="great" returns "greating"
	 *
	 * @param text
	 *            original string.
	 * @param substring
	 *            substring to be found in text.
	 * @param replacement
	 *            the string to replace substring.
	 * @return the modified string.
	 */
	public static String replaceAll(final String text, final String substring, final String replacement) {
		// Matches are non-overlapping and taken left to right. Without a match the same text
		// object is returned.
		if (text.equals(substring))
			return replacement;
		if (text.indexOf(substring) == -1)
			return text;
		final StringBuffer sb = new StringBuffer();
		int fromindex = 0;
		int toindex = text.indexOf(substring, 0);
		final int len = substring.length();
		while (toindex > -1) {
			sb.append(text.substring(fromindex, toindex));
			sb.append(replacement);
			fromindex = toindex + len;
			toindex = text.indexOf(substring, fromindex);
		}
		sb.append(text.substring(fromindex));
		return sb.toString();
	}

	/**
	 * Gets an array of integers stored as a space delimeted string.
	 *
	 * @param intsString
	 *            Array of integers stored as a delimited string.
	 *
	 * @return An array of integer values.
	 *
	 * @see #getNextSeparator
	 * @see #getNextDigit
	 *
	 * @throws NumberFormatException
	 */
	public static int[] parseInts(final String intsString) throws NumberFormatException {
		final int len = intsString.length();
		// The text length is an upper bound on the count, because each number needs at least one
		// character. The array is trimmed to ind at the end.
		final int[] ints = new int[len];
		int ind = 0;
		// Any run of non-digits separates numbers, not only spaces, and a minus sign is treated as
		// a separator. For example, "3, -10;7" gives {3, 10, 7}.
		int from = getNextDigit(intsString, 0, len);
		int to = 0;
		while (from != len) {
			to = getNextSeparator(intsString, from, len);
			try {
				// A digit run too large for int throws NumberFormatException to the caller.
				ints[ind++] = Integer.parseInt(intsString.substring(from, to));
			}
			catch (final NumberFormatException e) {
				throw e;
			}
			from = getNextDigit(intsString, to, len);
		}
		final int[] rints = new int[ind];
		System.arraycopy(ints, 0, rints, 0, ind);
		return rints;
	}

	/**
	 * Returns the index of the first non-digit at or after from, or limit if there is none.
	 */
	private static int getNextSeparator(final String str, final int from, final int limit) {
		for (int i = from; i < limit; i++) {
			if (!Character.isDigit(str.charAt(i)))
				return i;
		}
		return limit;
	}

	/**
	 * Returns the index of the first digit at or after from. Returning limit ends the loop in
	 * parseInts.
	 */
	private static int getNextDigit(final String str, final int from, final int limit) {
		for (int i = from; i < limit; i++) {
			if (Character.isDigit(str.charAt(i)))
				return i;
		}
		return limit;
	}

	/**
	 * Convert a string to another.
	 *
	 * @param input String
	 * @param query String to query
	 * @param replacement String to be inserted
	 * @return Converted string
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
	 * <p>
	 * Removes every new line characters are replaced and replace them with new line characters used by UNIX systems.
	 *
	 * @param input Input string
	 * @return String with UNIX new line characters
	 */
	public static String convertToUNIXStyle(final String input) {
		String value = input;
		// "\r\n" is replaced first so that each CRLF becomes one newline, not two.
		value = StringUtil.replaceString(value, "\r\n", "\n");
		value = StringUtil.replaceString(value, "\r", "\n");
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
		boolean inDelimBlock = delimiters.indexOf(string.charAt(0)) != -1;
        int skipped = 0;
		while (pos < string.length()) {
			final char ch = string.charAt(pos);
			if (delimiters.indexOf(ch) != -1)
				inDelimBlock = true;
			else if (inDelimBlock) {
				inDelimBlock = false;
				if (++skipped >= count)
					return pos;
			}
			++pos;
		}
		return -1; 
	}

	/**
	 * Encrypts a string.
	 *
	 * @param string Input String
	 * @return Encrypted String
	 */
	public static String encrypt(final String string) {
		// Layout: marker, 20 key characters, one character per input character, marker.
		// StringConverter.megfejt reads exactly this layout, and an empty input gives the minimal
		// 32 characters.
		final StringBuffer result = new StringBuffer("$CxCr$");
		final byte[] key = new byte[20];
		for (int x = 0; x < key.length; x++)
			key[x] = (byte)(32.0 + Math.random() * 95.0);
		byte[] original = null;
		try {
			// Characters that cannot be mapped to ASCII are encoded as '?'.
			original = string.getBytes("ASCII");
		}
		catch (final UnsupportedEncodingException e) {
			// conversion error
		}
		final int size = original.length;
		final byte[] encrypted = new byte[size];
		for (int x = 0; x < size; x++) {
			// Shifts by the key byte modulo 96, so output stays in 32..127. Only input characters
			// 32..127 decode back to themselves. For example, 'C'(67) with key 33 gives
			// 67+33-32=68, and 32+68 is 100, which is 'd'.
			final int nn = (original[x] + key[x % key.length]) - 32;
			encrypted[x] = (byte)(32 + nn % 96);
		}
		try {
			result.append(new String(key, "ASCII"));
			result.append(new String(encrypted, "ASCII"));
		}
		catch (final UnsupportedEncodingException e) {
			// conversion error
		}
		result.append("$CxCr$");
		return result.toString();
	}

    /**
     * Hashes the ASCII bytes of input and returns 32 lower-case hex characters.
     */
    public static String getMD5String(final String input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (final NoSuchAlgorithmException e) {
			// MD5 algorithm is always available
		}
		byte[] inb = new byte[0];
		try {
			inb = input.getBytes("ASCII");
		}
		catch (final UnsupportedEncodingException e) {
			// ASCII is always supported
		}
		final byte[] outb = md.digest(inb);
		return bytesToHexString(outb);
	}

	/**
	 * Tokenizes input string into substrings separated by delimiter.
	 * @param string input string
	 * @param delimiter delimiter string
	 * @return List of substrings.
	 */
	final public static ArrayList tokenize(final String string, final String delimiter) {
		// Unlike split, this keeps the empty pieces between adjacent delimiters but drops a
		// trailing empty piece. For example, "a,,b," with "," gives [a, "", b], and ",a" gives
		// ["", a].
		ArrayList result = new ArrayList();
        int pos = 0;
        final int length = string.length();
        final int delimLength = delimiter.length();
        while(true)
        {
            final int idx = string.indexOf(delimiter, pos);
            if (idx == -1)
            {
                if (pos < length)
                    result.add(string.substring(pos, length));
                break;
            }
            result.add(string.substring(pos, idx));
            pos = idx + delimLength;
        }
        return result;
	}

	/**
	 * Converts a byte array to hexadecimal string.
	 * @param arr byte arrays
	 * @return hexadecimal string
	 */
	final public static String bytesToHexString(final byte[] arr) {
		final int len = arr.length;
        final StringBuffer sb = new StringBuffer(len * 2);
        for (int i=0; i<len; i++)
        {
            // The byte is promoted with its sign, so the mask keeps only the high nibble. For
            // example, 0xAB gives "a" then "b".
            int hi = (arr[i] >>> 4) & 0x0f;
			sb.append(hex[hi]);
            int low = arr[i] &0x0f;
            sb.append(hex[low]);
        }
        return sb.toString();
	}

	final public static String arrayToString(final int[] arr, final String sep) {
		return arrayToString(arr, 0, sep);
	}

	/**
	 * inc is added to each value. For example, {0, 1} with inc 1 and "," gives "1,2".
	 */
	final public static String arrayToString(final int[] arr, final int inc, final String sep) {
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0)
				b.append(sep);
			b.append(arr[i] + inc);
		}
		return new String(b);
	}

	/**
	 * @param text
	 * @return null, empty, or string contains only whitespace characters
	 */
	final public static boolean isBlank(final String text) {
		// Null and "" count as blank. Otherwise every character must satisfy
		// Character.isWhitespace.
		if (!isNullOrEmpty(text)) {
			for (int i = 0; i < text.length(); i++) {
				if (!Character.isWhitespace(text.charAt(i)))
					return false;
			}
		}
		return true;
	}

	/**
	 * @param text
	 * @return true if text is null or its length is 0
	 */
	final public static boolean isNullOrEmpty(final String text) {
		return text == null || text.length() == 0;
	}

}
